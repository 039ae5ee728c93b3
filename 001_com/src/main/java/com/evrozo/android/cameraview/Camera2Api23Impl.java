package com.evrozo.android.cameraview;

import android.content.Context;

/**
 * Placeholder until the Camera2 path is written (its own issue): it runs the Camera1 path.
 */
class Camera2Api23Impl extends Camera2Impl {
    Camera2Api23Impl(PreviewHost preview, Context context) {
        super(preview, context);
    }
}
