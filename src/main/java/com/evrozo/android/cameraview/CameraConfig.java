package com.evrozo.android.cameraview;

import android.os.Build;

/**
 * 相机接口的选择: 宿主设置, CameraView 创建相机时读取
 */
public class CameraConfig {
    /** 使用 Camera1 接口 (默认) */
    public static boolean useCamera1 = true;
    /** 可使用 Camera2 接口的最低系统版本 */
    public static int minCamera2Sdk = Build.VERSION_CODES.LOLLIPOP;
}
