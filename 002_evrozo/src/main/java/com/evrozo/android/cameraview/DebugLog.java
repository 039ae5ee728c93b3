package com.evrozo.android.cameraview;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simple wrapper for logging.This make adjust logging behavior easy for run-time and
 * publish.
 */

public class DebugLog {
    public static enum LogLevel {
        VERBOSE(Log.VERBOSE), ///< verbose.
        DEBUG(Log.DEBUG), ///< debug, maps to Log.d().
        INFO(Log.INFO), ///< info, maps to Log.i().
        WARN(Log.WARN), ///< warn, maps to Log.w().
        ERROR(Log.ERROR), ///< error, maps to Log.e().
        ASSERT(Log.ASSERT),// assert
        /**
         * 17 is above every android.util.Log level (ASSERT is 7), so using it as minLevel stops
         * every file write while logcat output continues.
         */
        NOTSAVE(17); // Not save to File.

        private int mValue = -1;

        private LogLevel(int on) {
            mValue = on;
        }

        public int getValue() {
            return mValue;
        }
    }

    private static boolean enabled = false;

    private static String callerClassName;
    private static String callerMethodName;
    private static String callerFileTag;
    private static int callerLineNumber;

    private static LogLevel minLevel = LogLevel.VERBOSE;

    /**
     * When enabled is false, the logging methods return before anything reaches logcat or a file.
     */
    public static void configure(boolean enabled, boolean verbose) {
        DebugLog.enabled = enabled;
        
        if (verbose) {
            minLevel = LogLevel.VERBOSE;
        } else {
            // Non-verbose mode keeps logcat output but writes nothing to files.
            minLevel = LogLevel.NOTSAVE;
        }
    }

    private static boolean isEnabled() {
        return enabled;
    }

    private static String formatMessage(String logStr) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("[");
        buffer.append(callerClassName);
        buffer.append(" ");
        buffer.append(callerMethodName);
        buffer.append("()");
        buffer.append(" line:");
        buffer.append(callerLineNumber);
        buffer.append("]");
        buffer.append(" ");
        buffer.append(logStr);

        return buffer.toString();
    }

    /**
     * trace[0] is the public logging method that created the Throwable and trace[1] is its caller,
     * so this must be called directly from error/info/debug/warn. An extra wrapper frame would
     * report the wrong caller. A file name such as "CameraView.java" yields the tag "CameraView".
     */
    private static void captureCaller(StackTraceElement[] trace) {

        callerClassName = trace[1].getClassName();
        String[] s = trace[1].getFileName().split("\\.");
        callerFileTag= s[0];
        callerMethodName = trace[1].getMethodName();
        callerLineNumber = trace[1].getLineNumber();
    }

    public static void error(String logStr) {

        if( ! isEnabled() ) {
            return;
        }

        StackTraceElement[] trace = new Throwable().getStackTrace();
        captureCaller(trace);
        String s = formatMessage(logStr);
        Log.e(callerFileTag, s);
        logAsync(callerFileTag, s, LogLevel.ERROR);
    }

    public static void info(String message) {

        if( ! isEnabled() ) {
            return;
        }
        StackTraceElement[] trace = new Throwable().getStackTrace();
        captureCaller(trace);
        String s = formatMessage(message);
        Log.i(callerFileTag, s);
        logAsync(callerFileTag, s, LogLevel.INFO);
    }

    public static void debug(String message) {
        if( ! isEnabled() ) {
            return;
        }
        StackTraceElement[] trace = new Throwable().getStackTrace();
        captureCaller(trace);
        String s = formatMessage(message);
        Log.d(callerFileTag, s);
        logAsync(callerFileTag, s, LogLevel.DEBUG);
    }

    public static void warn(String message) {
        if( ! isEnabled() ) {
            return;
        }
        StackTraceElement[] trace = new Throwable().getStackTrace();
        captureCaller(trace);
        String s = formatMessage(message);
        Log.w(callerFileTag, s);
        logAsync(callerFileTag, s, LogLevel.WARN);
    }

    private static String logDirectory;
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("MM-dd-HH-mm");
    private static final SimpleDateFormat entryTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    /**
     * Throws unless dir is an existing directory. This must succeed before any file logging,
     * because chooseLogFile builds its File from logDirectory.
     */
    public static void setLogDirectory(String dir) {
        File d = new File(dir);
        if (!d.exists() || !d.isDirectory()) {
            throw new InvalidParameterException();
        }

        logDirectory = dir;
    }

    /**
     * Returns true when the file is already absent. It stops at the first child that cannot be
     * deleted and returns false.
     */
    private static synchronized boolean deleteRecursively(File file) {
        if (null == file) {
            return true;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();

            if (null != children) {
                for (File child : children) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }

        return !file.exists() || file.delete();
    }

    /**
     * Returns an existing file unchanged. Returns null for an empty path, for a parent that cannot
     * be created, or when creation fails.
     */
    private static synchronized File createLogFile(String logFilePathName) {
        if (TextUtils.isEmpty(logFilePathName)) {
            return null;
        }
        File newLogFile = new File(logFilePathName);
        if (newLogFile.isFile()) {
            return newLogFile;
        }
        File parent = newLogFile.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            return null;
        }

        try {
            if (!newLogFile.createNewFile()) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return newLogFile;
    }

    /**
     * Opens in append mode on each call. Write errors are printed and not passed to the caller.
     */
    private static void appendToFile(String str, String oFilePath) {
        FileWriter fileWriter = null;

        try {
            fileWriter = new FileWriter(oFilePath, true);
            fileWriter.write(str);
            fileWriter.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void writeToFile(String str) {
        // Rollover is checked before appending, so a file can pass 1,000,000 bytes by the size of
        // one entry.
        if (currentLogFile == null || currentLogFile.length() >= 1000000) {
            currentLogFile = chooseLogFile();
        }
        appendToFile(str, currentLogFile.getPath());
    }

    private static File currentLogFile;

    private static File chooseLogFile() {
        File dir = new File(logDirectory);
        File[] logFiles = dir.listFiles(logFileFilter);

        if(logFiles==null || logFiles.length==0)
            return newLogFile();

        List<File> sortedFiles = sortFilesByModified(logFiles);

        // With more than five matching files, the one with the oldest modification time is
        // deleted. The newest file is reused while it is under the size limit.
        if (logFiles.length > 5) {
            deleteRecursively(sortedFiles.get(0));
        }

        File logFile = sortedFiles.get(sortedFiles.size() - 1);
        if (logFile.length() < 1000000) {
            return logFile;
        } else {
            return newLogFile();
        }
    }

    private static File newLogFile() {
        // Names have minute resolution, e.g. cvlog_03-14-09-26.txt. A second file requested in the
        // same minute gets the same path, and createLogFile returns the existing file.
        String logFile = logDirectory + "/cvlog_" + fileNameFormat.format(new Date()) + ".txt";

        return createLogFile(logFile);
    }

    private static List<File> sortFilesByModified(File[] files) {
        List<File> filesList = Arrays.asList(files);
        Collections.sort(filesList, new LastModifiedComparator());

        return filesList;
    }

    private static class LastModifiedComparator implements Comparator {
        public int compareLastModified(File src,
                                       File target) {
            // Sorts ascending by modification time, so index 0 is the oldest file and the last
            // index is the newest.
            return src.lastModified() < target.lastModified() ? -1 : 1;
        }

        @Override
        public int compare(Object obj0, Object obj1) {
            return compareLastModified((File) obj0, (File) obj1);
        }
    }

    private static FileFilter logFileFilter = new FileFilter() {

        @Override
        public boolean accept(File pathName) {
            String fileName = pathName.getName().toLowerCase();
            if(fileName.startsWith("cvlog_") && fileName.endsWith(".txt")){
                return true;
            }
            return false;
        }
    };

    /**
     * A single worker thread writes entries in submission order and keeps all file access on one
     * thread. The shared SimpleDateFormat instances are only used from this thread when formatting
     * entries and file names.
     */
    private static ExecutorService writerExecutor = Executors.newSingleThreadExecutor();

    private static void logAsync(final String tag, final String message, final LogLevel level) {
        // This filter only affects file output; the Log.x call in the caller has already run.
        if(level.getValue() < minLevel.getValue())
            return;

        writerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                enqueue(tag,message);
            }
        });
    }

    /**
     * Capacity 1 means add() throws once an entry is pending, so enqueue flushes after every add
     * to leave the queue empty. Each entry is written to the file as soon as it is formatted.
     */
    private static Queue<String> pendingEntries = new ArrayBlockingQueue<String>(1);

    private static void enqueue(String tag, String message) {
        String entry = formatEntry(tag, message);
        pendingEntries.add(entry);

        if (pendingEntries.size() >= 1) {
            flushPending();
        }
    }

    private static void flushPending() {
        StringBuilder str = new StringBuilder();

        for (String s : pendingEntries) {
            str.append(s);
        }
        writeToFile(str.toString());
        pendingEntries.clear();
    }

    private static String formatEntry(String tag, String message) {
        // Produces entries such as "03-14 09:26:01.123 pid=1234 CameraView: [...] msg" with a
        // trailing newline.
        return String.format("%s pid=%d %s: %s\n",
                entryTimeFormat.format(new Date()),
                android.os.Process.myPid(),
                tag,
                message);
    }
}
