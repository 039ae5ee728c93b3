/*
 * Mutable holder that pairs a crop rectangle with an image size; both fields start null and change
 * only through the setters.
 */
package com.evrozo.android.cameraview;

import android.graphics.Rect;

/**
 * 取景框在预览帧或照片中的位置, 以及所对应的图像尺寸
 */
public class CropRegion {
    private Rect rect;
    private CameraSize size;

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public CameraSize getSize() {
        return size;
    }

    public void setSize(CameraSize size) {
        this.size = size;
    }
}
