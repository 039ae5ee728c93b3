/*
 * Finishes a capture for Camera1Impl: it clears pictureInProgress, passes the undecoded bytes to
 * rawPictureCallback, has handlePictureData decode them in the background, then cancels autofocus
 * and restarts the preview. If startPreview throws, a PreviewRestartRunnable is posted to the
 * preview view to retry after 500 ms.
 */
package com.evrozo.android.cameraview;

import android.hardware.Camera;

class PostCaptureTask implements Runnable {
    final Camera camera;
    final Camera1Impl camera1;
    final CameraViewImpl.DATA_FROM_TYPE dataType;
    final byte[] data;

    PostCaptureTask(Camera1Impl camera1, byte[] data, CameraViewImpl.DATA_FROM_TYPE dataType, Camera camera) {
        this.camera1 = camera1;
        this.data = data;
        this.dataType = dataType;
        this.camera = camera;
    }

    @Override
    public void run() {
        // Cleared first, since PreviewFrameListener skips every frame while it is set.
        camera1.pictureInProgress.set(false);
        if (camera1.rawPictureCallback != null) {
            camera1.rawPictureCallback.onPictureTaken(data, camera1.getOrientationForPicture());
        }
        // The picture size is passed, which only the POSTVIEW decode uses.
        camera1.handlePictureData(data, camera1.pictureSize.getWidth(), camera1.pictureSize.getHeight(), dataType);
        if (camera != null) {
            DebugLog.logDebug("camera.cancelAutoFocus()");
            camera.cancelAutoFocus();
            try {
                DebugLog.logDebug("camera.atartPreview() start");
                camera.startPreview();
                // previewActive is set only after startPreview returns without throwing.
                camera1.previewActive.set(true);
                DebugLog.logDebug("camera.atartPreview() end");
            } catch (RuntimeException e) {
                e.printStackTrace();
                DebugLog.logDebug("catch camera.startPreview()");
                camera1.mPreviewHost.getView().postDelayed(new PreviewRestartRunnable(this), 500);
            }
        }
    }
}
