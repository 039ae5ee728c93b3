package com.evrozo.standin;

/*
 * STAND-IN for the surface of a SurfaceView, which Robolectric never creates: once the attached
 * view is laid out with a size, its holder's callbacks hear surfaceCreated and surfaceChanged
 * with that size, as on a device. Registered for every test in robolectric.properties.
 */

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class SurfaceViewStandIn extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private int width;
    private int height;

    /**
     * Never sends surfaceDestroyed, which the platform sends when the surface goes.
     */
    @Implementation
    protected void updateSurface() {
        int w = view.getWidth();
        int h = view.getHeight();
        if (!view.isAttachedToWindow() || w == 0 || h == 0 || (w == width && h == height)) {
            return;
        }
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        if (width == 0) {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        width = w;
        height = h;
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, w, h);
    }
}
