/*
 * Immutable pixel width and height of a preview or picture size; equals compares both sides, while
 * compareTo orders by area only.
 */
package com.evrozo.android.cameraview;

import androidx.annotation.NonNull;

/**
 * 相机预览或拍照的尺寸（像素）；按面积从小到大排序
 */
public class CameraSize implements Comparable<CameraSize> {
    private final int width;
    private final int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CameraSize && width == ((CameraSize) o).width && height == ((CameraSize) o).height;
    }

    @Override
    public int hashCode() {
        // Rotates width by 16 bits and XORs in height, so 4x3 gives 0x40003 and 3x4 gives 0x30004.
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public int compareTo(@NonNull CameraSize another) {
        // Sizes of the same area compare as 0, e.g. 4x3 and 2x6.
        return width * height - another.width * another.height;
    }
}
