/*
 * Wraps a SurfaceView added to the given parent and turns its holder callbacks into PreviewHost
 * size reports, so the camera side reads availability from width and height alone.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 以 SurfaceView 显示相机预览
 */
class SurfaceViewPreview extends PreviewHost {
    private final SurfaceView surfaceView;

    SurfaceViewPreview(Context context, ViewGroup parent) {
        surfaceView = new SurfaceView(context);
        parent.addView(surfaceView);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            // Creation carries no size, so it is ignored; surfaceChanged follows with the real
            // size.
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                onSurfaceSize(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Reporting 0x0 makes isAvailable() false and sends no change to the listener.
                onSurfaceSize(0, 0);
            }
        });
    }

    @Override
    View getView() {
        return surfaceView;
    }

    @Override
    Class getSurfaceClass() {
        return SurfaceHolder.class;
    }

    @Override
    SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }
}
