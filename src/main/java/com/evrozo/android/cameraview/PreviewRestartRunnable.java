/*
 * Second attempt to restart the preview after a capture, posted by PostCaptureTask. On success it
 * marks previewActive; if startPreview throws again, it posts a PreviewErrorReporter to the
 * preview view instead of retrying.
 */
package com.evrozo.android.cameraview;

class PreviewRestartRunnable implements Runnable {

    final PostCaptureTask task;

    PreviewRestartRunnable(PostCaptureTask task) {
        this.task = task;
    }

    public void run() {

        try {
            task.camera.startPreview();
            task.camera1.previewActive.set(true);
        } catch (RuntimeException e) {
            e.printStackTrace();
            DebugLog.logDebug("catch again camera.startPreview()");
            task.camera1.mPreviewHost.getView().post(new PreviewErrorReporter(this, e));
        }

    }

}
