/*
 * Wraps a TextureView added to the given parent and forwards its SurfaceTexture life cycle to
 * PreviewHost as sizes. The available and resized callbacks both report the new size, and
 * destroyed reports 0x0.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 以 TextureView 显示相机预览
 */
class TextureViewPreview extends PreviewHost {
    private final TextureView textureView;

    TextureViewPreview(Context context, ViewGroup parent) {
        textureView = new TextureView(context);
        parent.addView(textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // This callback and the resize callback both go through onSurfaceSize, so the
                // listener hears of the first size and of each later one.
                onSurfaceSize(width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                onSurfaceSize(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                onSurfaceSize(0, 0);
                // Returning true tells TextureView to release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    View getView() {
        return textureView;
    }

    @Override
    Class getSurfaceClass() {
        return SurfaceTexture.class;
    }

    @Override
    Object getSurfaceTexture() {
        // Null until the texture becomes available.
        return textureView.getSurfaceTexture();
    }
}
