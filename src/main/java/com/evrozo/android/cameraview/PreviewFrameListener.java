/*
 * Receives camera preview frames and forwards at most one at a time to previewFrameCallback
 * through frameHandler. A frame is dropped, with a debug log, when data is null, a picture is
 * being taken, no handler exists, or an earlier frame is still being delivered.
 */
package com.evrozo.android.cameraview;

import android.hardware.Camera;

/**
 * 用来监听帧数据
 */
class PreviewFrameListener implements Camera.PreviewCallback {
    final Camera1Impl camera1;

    PreviewFrameListener(Camera1Impl camera1) {
        this.camera1 = camera1;
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || camera1.pictureInProgress.get() || camera1.frameHandler == null) {
            if (data == null) {
                DebugLog.logDebug("onPreviewFrame() data is null");
            } else {
                if (camera1.pictureInProgress.get()) {
                    DebugLog.logDebug("isPictureCaptureInProgress");
                } else if (camera1.frameHandler == null) {
                    DebugLog.logDebug("mFrameHandler is null");
                }
            }
        } else if (!camera1.frameInProgress.get() && camera1.frameHandler != null) {
            // Set before posting and cleared by FrameDispatchTask, so at most one frame waits on
            // the handler.
            camera1.frameInProgress.set(true);
            if (camera1.previewFrameCallback != null) {
                camera1.previewData = data;
                // The size is read from the camera parameters only while it is still zero; later
                // frames reuse the cached value.
                if (camera1.previewWidth == 0) {
                    camera1.previewWidth = camera.getParameters().getPreviewSize().width;
                }
                if (camera1.previewHeight == 0) {
                    camera1.previewHeight = camera.getParameters().getPreviewSize().height;
                }
                // Posts only when the size is known and the data is non-empty.
                if (camera1.previewHeight > 0 && camera1.previewWidth > 0 && camera1.previewData.length > 0) {
                    camera1.frameHandler.post(new FrameDispatchTask(this));
                }
            }
        } else if (camera1.frameInProgress.get()) {
            DebugLog.logDebug("isPreviewInProgress");
        } else if (camera1.frameHandler == null) {
            DebugLog.logDebug("mFrameHandler is null");
        }
    }
}
