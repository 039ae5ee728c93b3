package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.StreamConfigurationMap;

/**
 * Camera2 path for high-resolution pictures (API 23): the picture sizes include the camera's
 * high-resolution JPEG sizes.
 */
class Camera2Api23Impl extends Camera2Impl {
    Camera2Api23Impl(PreviewHost preview, Context context) {
        super(preview, context);
    }

    @Override
    void collectPictureSizes(StreamConfigurationMap map) {
        // High-resolution JPEG sizes go into the same map as the regular ones, and both pass the
        // same maxPictureWidth filter.
        addSizes(pictureSizes, map.getHighResolutionOutputSizes(ImageFormat.JPEG), maxPictureWidth);
        super.collectPictureSizes(map);
    }
}
