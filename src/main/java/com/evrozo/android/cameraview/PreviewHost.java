package com.evrozo.android.cameraview;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * 预览视图托管器: 提供相机预览所画的 Surface, 并在 Surface 变化时通知相机
 */
abstract class PreviewHost {

    /**
     * Called only when the surface has a non-zero size, never when it goes away.
     */
    interface SurfaceListener {
        void onSurfaceChanged();
    }

    // Bound to the main looper, so posting works before the view is attached.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceListener surfaceListener;
    private int width;
    private int height;

    abstract View getView();

    abstract Class getSurfaceClass();

    /**
     * Null by default. Only the SurfaceView host overrides this, and getSurfaceClass tells which
     * of the two getters applies.
     */
    SurfaceHolder getSurfaceHolder() {
        return null;
    }

    Object getSurfaceTexture() {
        return null;
    }

    void setSurfaceListener(SurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    /**
     * Records the surface size; a size of 0 means there is no surface. A real size is passed on
     * to the listener.
     */
    protected void onSurfaceSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (isAvailable() && surfaceListener != null) {
            surfaceListener.onSurfaceChanged();
        }
    }

    /**
     * A zero in either dimension counts as unavailable, so 1080x0 is unavailable.
     */
    boolean isAvailable() {
        return width != 0 && height != 0;
    }

    Handler getHandler() {
        return handler;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
