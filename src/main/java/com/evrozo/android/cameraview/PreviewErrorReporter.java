/*
 * Reports a preview that still failed to restart after a capture: if mPreviewErrorCallback is set,
 * it receives the exception with a fixed message, on the thread the preview view posts to.
 */
package com.evrozo.android.cameraview;

class PreviewErrorReporter implements Runnable {

    final PreviewRestartRunnable restartTask;
    final RuntimeException exception;

    PreviewErrorReporter(PreviewRestartRunnable restartTask, RuntimeException e) {
        this.restartTask = restartTask;
        this.exception = e;
    }

    @Override
    public void run() {
        if (restartTask.task.camera1.mPreviewErrorCallback != null) {
            restartTask.task.camera1.mPreviewErrorCallback.onPreviewError(exception, "拍照后无法再次预览错误");
        }
    }

}
