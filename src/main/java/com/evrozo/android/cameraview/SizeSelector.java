package com.evrozo.android.cameraview;

/**
 * 由宿主提供: 拍照图片的旋转角度 (0, 90, 180 或 270)
 */
public interface SizeSelector {
    /**
     * Nothing here checks that the value is one of the four allowed angles.
     */
    int getOrientation();
}
