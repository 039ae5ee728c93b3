/*
 * Delivers the frame stored on camera1 to previewFrameCallback with its cached size and picture
 * orientation, then clears frameInProgress so PreviewFrameListener accepts the next frame.
 */
package com.evrozo.android.cameraview;

class FrameDispatchTask implements Runnable {
    final PreviewFrameListener l;

    FrameDispatchTask(PreviewFrameListener l) {
        this.l = l;
    }

    @Override
    public void run() {
        l.camera1.previewFrameCallback.onFrame(l.camera1.previewData, l.camera1.previewWidth,
                l.camera1.previewHeight, l.camera1.getOrientationForPicture());
        l.camera1.frameInProgress.set(false);
    }
}
