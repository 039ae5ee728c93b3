package com.evrozo.standin;

/*
 * STAND-IN for the SurfaceTexture of a TextureView, which Robolectric never creates (it has no
 * hardware drawing): once the view is laid out with a size, it gets a SurfaceTexture and its
 * listener hears onSurfaceTextureAvailable with that size, then onSurfaceTextureSizeChanged on
 * each new size, as on a device. Registered for every test in robolectric.properties.
 */

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

@Implements(TextureView.class)
public class TextureViewStandIn extends ShadowView {
    @RealObject
    private TextureView view;

    /**
     * onSurfaceTextureDestroyed and onSurfaceTextureUpdated are never called here, unlike on a
     * device.
     */
    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (width == 0 || height == 0) {
            return;
        }
        if (view.getSurfaceTexture() == null) {
            view.setSurfaceTexture(new SurfaceTexture(0));
            if (listener != null) {
                listener.onSurfaceTextureAvailable(view.getSurfaceTexture(), width, height);
            }
        } else if (listener != null) {
            listener.onSurfaceTextureSizeChanged(view.getSurfaceTexture(), width, height);
        }
    }
}
