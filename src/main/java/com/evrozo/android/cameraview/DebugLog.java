/*
 * Static logger that sends each message to logcat and, when a save path and level allow it,
 * appends it to rotating text files. Every public log method returns at once unless configure
 * enabled logging. Otherwise it records the caller's class, file, method and line from a fresh
 * stack trace into shared static fields, builds the message prefix from them and logs it, all
 * inside the class lock, so another thread cannot overwrite those fields in between. File output
 * goes to a single-thread executor, which formats the line, picks or creates a cvlog_*.txt file in
 * logPath and appends to it. A file is replaced once it reaches 1,000,000 bytes, and the oldest is
 * deleted when more than five exist.
 */
package com.evrozo.android.cameraview;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志打印工具类
 */
public class DebugLog {
    /**
     * False by default, so nothing is logged anywhere until configure(true, ...) is called.
     */
    private static boolean enabled = false;
    /**
     * File-saving threshold compared in dispatchLog; it never filters logcat output.
     */
    private static LogLevel level = LogLevel.VERBOSE;
    private static String logPath;
    /**
     * One worker thread, so file writes run one at a time and in the order they were dispatched.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * File currently appended to; setLogPath clears it, and appendToLog picks a new one when it is
     * null or full.
     */
    private static File currentLogFile;

    /**
     * 待写入日志文件的内容
     */
    private static Queue<String> logQueue = new ArrayBlockingQueue<>(1);
    /**
     * Minute resolution, so log files created within the same minute get the same name, and
     * ensureLogFile returns the existing file. Like timeFormat, it is used only on the executor's
     * thread.
     */
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat(
            "MM-dd-HH-mm", Locale.CHINESE);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
            "MM-dd HH:mm:ss.SSS", Locale.CHINESE);
    /**
     * 日志打印的调用类
     */
    private static String callerClass;
    /**
     * 日志打印的调用文件
     */
    private static String callerFile;
    /**
     * 日志打印的调用方法
     */
    private static String callerMethod;
    /**
     * 日志打印的调用行号
     */
    private static int callerLine;

    /**
     * Use to filter log files by the name.
     */
    private static FileFilter logFileFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            // Lower-cased first, so names such as CVLOG_A.TXT also count as log files.
            String filename = f.getName().toLowerCase();
            return filename.startsWith("cvlog_") && filename.endsWith(".txt");
        }
    };

    /**
     * Sets whether logging is on and whether any level may be saved: VERBOSE lets every level
     * reach files, while NOTSAVE (17) is above every level, so dispatchLog saves none. Files are
     * written only once setLogPath has also succeeded.
     */
    public static void configure(boolean enable, boolean saveFile) {
        enabled = enable;
        if (saveFile) {
            level = LogLevel.VERBOSE;
        } else {
            level = LogLevel.NOTSAVE;
        }
    }

    private static boolean isEnabled() {
        return enabled;
    }

    private static String formatMessage(String msg) {
        StringBuffer stageInfo = new StringBuffer();
        stageInfo.append("[");
        stageInfo.append(callerClass);
        stageInfo.append(" ");
        stageInfo.append(callerMethod);
        stageInfo.append("()");
        stageInfo.append(" line:");
        stageInfo.append(callerLine);
        stageInfo.append("] --> ");
        stageInfo.append(msg);
        return stageInfo.toString();
    }

    /**
     * Index 1 is the public log method that called this, since it created the Throwable. The file
     * name is cut at its first dot to form the tag. Note that these caller fields are shared
     * statics, set and read by synchronized log methods.
     */
    private static void captureCallerInfo(StackTraceElement[] element) {
        callerClass = element[1].getClassName();
        callerFile = element[1].getFileName().split("\\.")[0];
        callerMethod = element[1].getMethodName();
        callerLine = element[1].getLineNumber();
    }

    public static synchronized void logError(String msg) {
        if (!isEnabled())
            return;
        // The Throwable is made here, so element 0 is logError itself and element 1 is its caller,
        // whose class, method and line get recorded.
        StackTraceElement[] stElements = new Throwable().getStackTrace();

        captureCallerInfo(stElements);

        msg = formatMessage(msg);

        Log.e(callerFile, msg);
        // Logcat gets the message at error priority whatever the level is; only dispatchLog
        // applies the saving threshold.
        dispatchLog(callerFile, msg, LogLevel.ERROR);
    }

    public static synchronized void logInfo(String msg) {
        if (!isEnabled())
            return;

        StackTraceElement[] stElements = new Throwable().getStackTrace();

        captureCallerInfo(stElements);

        msg = formatMessage(msg);

        Log.i(callerFile, msg);
        dispatchLog(callerFile, msg, LogLevel.INFO);
    }

    public static synchronized void logDebug(String msg) {
        if (!isEnabled())
            return;
        StackTraceElement[] stElements = new Throwable().getStackTrace();

        captureCallerInfo(stElements);

        msg = formatMessage(msg);

        Log.d(callerFile, msg);
        dispatchLog(callerFile, msg, LogLevel.DEBUG);
    }

    public static synchronized void logWarn(String msg) {
        if (!isEnabled())
            return;
        StackTraceElement[] stElements = new Throwable().getStackTrace();

        captureCallerInfo(stElements);

        msg = formatMessage(msg);

        Log.w(callerFile, msg);
        dispatchLog(callerFile, msg, LogLevel.WARN);
    }

    public static void error(String msg) {
        print(LogLevel.ERROR, msg);
    }

    public static void info(String msg) {
        print(LogLevel.INFO, msg);
    }

    public static void debug(String msg) {
        print(LogLevel.DEBUG, msg);
    }

    public static void warn(String msg) {
        print(LogLevel.WARN, msg);
    }

    /**
     * For the short names above, which call it directly: its own frame is dropped, so the caller
     * recorded is the one of the short name, as for logError and the others.
     */
    private static synchronized void print(LogLevel logLevel, String msg) {
        if (!isEnabled())
            return;
        StackTraceElement[] stElements = new Throwable().getStackTrace();

        captureCallerInfo(Arrays.copyOfRange(stElements, 1, stElements.length));

        msg = formatMessage(msg);

        // LogLevel values equal the android.util.Log priorities, so getValue() can go straight to
        // Log.println.
        Log.println(logLevel.getValue(), callerFile, msg);
        dispatchLog(callerFile, msg, logLevel);
    }

    /**
     * On success it records the path and clears currentLogFile, so the next write picks a file in
     * the new directory. A null or empty path, or a directory that cannot be made, switches level
     * to NOTSAVE and reports through logError, which then reaches logcat only.
     */
    public static void setLogPath(String logPath) {
        if (logPath != null && logPath.length() > 0) {
            // Check the directory is exist or not, creates it if it isn't exist.
            try {
                File f = new File(logPath);
                boolean exists = f.exists();
                if (!exists) {
                    boolean success = f.mkdirs();
                    if (!success || !f.isDirectory()) {
                        //create dir fail
                        level = LogLevel.NOTSAVE;
                        logError("Failed to set log save path");
                        return;
                    }
                }
                DebugLog.logPath = logPath;
                currentLogFile = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            level = LogLevel.NOTSAVE;
            logError("Failed to set log save path");
        }
    }

    /**
     * Delete the file or directory.
     */
    private static synchronized boolean deleteRecursively(File file) {
        // Depth-first: children are deleted before their directory, and the first failure stops
        // the walk and returns false, leaving the rest in place. A null or already missing file
        // counts as success.
        if (file == null) {
            return true;
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File subFile : files) {
                    if (!deleteRecursively(subFile)) {
                        return false;
                    }
                }
            }
        }

        if (file.exists()) {
            return file.delete();
        } else {
            return true;
        }
    }

    /**
     * Ensure the log file is exist and creates it if need. Retruns log file
     * after creates if success.
     *
     * @param path Log file's path.
     * @return The log file. Null if failed to create.
     */
    private static synchronized File ensureLogFile(String path) {
        // Returns an existing file unchanged; otherwise it creates the parent directories and the
        // file. It gives null for an empty path, a path with no parent, a directory that cannot be
        // made, createNewFile returning false, or any exception.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            File file = new File(path);
            if (file.isFile()) {
                return file;
            }
            File dir = file.getParentFile();
            if (dir == null) {
                return null;
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            if (file.createNewFile()) {
                return file;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the file in append mode for this one write and closes it in finally; any Throwable is
     * printed and swallowed, so a failed write loses only that text.
     */
    private static void writeToFile(String info, String filepath) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(filepath, true);
            fw.write(info);
            fw.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private static void appendToLog(String info) {
        // Reselects when no file is chosen yet or the current one has reached 1,000,000 bytes; for
        // example, at 1,000,200 bytes the next line goes to whatever file selectLogFile returns.
        if (currentLogFile == null || currentLogFile.length() >= 1000000) {
            currentLogFile = selectLogFile();
        }

        // With no usable file, the text is dropped silently.
        if (currentLogFile == null) {
            return;
        }

        writeToFile(info, currentLogFile.getPath());
    }

    /**
     * Lists the cvlog_*.txt files in logPath, oldest first. With none, it creates a new file;
     * otherwise it reuses the newest if that is under 1,000,000 bytes and creates one if not.
     * Example: with six files and the newest at 400,000 bytes, the oldest is deleted and the
     * newest reused.
     */
    private static File selectLogFile() {
        try {
            if (logPath == null) {
                return null;
            }
            File filesDir = new File(logPath);
            File[] files = filesDir.listFiles(logFileFilter);
            if (files == null || files.length == 0) {
                return createLogFile();
            }
            List<File> filesList = sortFilesByModified(files);
            // Only the single oldest file is deleted per call, even when more than six exist.
            if (files.length > 5) {
                deleteRecursively(filesList.get(0));
            }
            File lastFile = filesList.get(filesList.size() - 1);
            if (lastFile.length() < 1000000) {
                return lastFile;
            }
            return createLogFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static File createLogFile() {
        // The name follows cvlog_MM-dd-HH-mm.txt, which logFileFilter accepts.
        String filepath = logPath + "/" + "cvlog_" + fileNameFormat.format(new Date()) + ".txt";
        return ensureLogFile(filepath);
    }

    private static List<File> sortFilesByModified(File[] files) {
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, new FileModifiedComparator());
        return fileList;
    }

    private static void dispatchLog(final String tag, final String msg,
                                    final LogLevel level) {
        // Drops levels below the threshold: DEBUG (3) passes when the threshold is VERBOSE (2) but
        // not when it is NOTSAVE (17).
        if (level.getValue() < DebugLog.level.getValue()) {
            return;
        }

        if (logPath == null || "".equals(logPath) || logPath.length() <= 0) {
            // 不保存到文件
            return;
        }

        // tag and msg are captured as finals, so later calls that change callerFile do not affect
        // the queued write.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                enqueueLog(tag, msg);
            }
        });
    }

    /**
     * The queue holds one line, so each line is added and flushed at once and written by its own
     * append.
     */
    private static void enqueueLog(String tag, String msg) {
        try {
            String text = formatLine(tag, msg);
            if (logQueue.size() < 1) {
                logQueue.add(text);
            }
            if (logQueue.size() >= 1) {
                flushQueue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the queued lines, appends them, then clears the queue; it runs only on the executor's
     * thread, through enqueueLog.
     */
    private static void flushQueue() {
        StringBuilder buffer = new StringBuilder();
        for (String message : logQueue) {
            buffer.append(message);
        }

        appendToLog(buffer.toString());
        logQueue.clear();
    }

    /**
     * Produces lines like "MM-dd HH:mm:ss.SSS pid=1234 Foo: [...] --> msg" ending in a newline.
     */
    private static String formatLine(String tag, String msg) {
        return String.format(Locale.CHINESE, "%s pid=%d %s: %s\n",
                timeFormat.format(new Date()), android.os.Process.myPid(), tag, msg);
    }

    /**
     * Orders files oldest first by lastModified; compareModified returns -1 or 1 and never 0, so
     * equal times count as greater.
     */
    private static class FileModifiedComparator implements Comparator {
        private FileModifiedComparator() {
        }

        @Override
        public int compare(Object o, Object t1) {
            return compareModified((File) o, (File) t1);
        }

        public int compareModified(File o, File t1) {
            return o.lastModified() < t1.lastModified() ? -1 : 1;
        }
    }

    /**
     * Priorities match android.util.Log so print can pass them to Log.println; NOTSAVE sits above
     * all real levels, so nothing passes dispatchLog's threshold.
     */
    public enum LogLevel {
        /**
         * Same value as Log.VERBOSE.
         */
        VERBOSE(2),
        /**
         * Same value as Log.DEBUG.
         */
        DEBUG(3),
        /**
         * Same value as Log.INFO.
         */
        INFO(4),
        /**
         * Same value as Log.WARN.
         */
        WARN(5),
        /**
         * Same value as Log.ERROR.
         */
        ERROR(6),
        /**
         * Same value as Log.ASSERT.
         */
        ASSERT(7),
        /**
         * The log is not saved as a file.
         */
        NOTSAVE(17);

        private int mValue;

        LogLevel(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
