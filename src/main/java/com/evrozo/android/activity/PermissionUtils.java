/*
 * Wraps runtime permission checks: checkPermission asks for one permission only when it is
 * missing, and isCameraGranted reports whether the camera permission is held.
 */
package com.evrozo.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * app权限控制类
 */

public class PermissionUtils {
    /**
     * 申请权限
     */
    public static void checkPermission(Activity activity, String permission, int permissionCode) {
        // Below API 23, permissions are granted at install, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        } else {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

                // The request is asynchronous. The user's answer reaches the activity's
                // onRequestPermissionsResult, tagged with permissionCode.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionCode);
            }
        }
    }

    /**
     * 判断相机的权限是否获取
     */
    public static boolean isCameraGranted(Context context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        return (result == PackageManager.PERMISSION_GRANTED);
    }

}
