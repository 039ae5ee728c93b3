package com.evrozo.android.cameraview;

import android.content.Context;

/**
 * Placeholder until the Camera2 path is written (its own issue): it runs the Camera1 path.
 */
class Camera2Impl extends Camera1Impl {
    Camera2Impl(PreviewHost preview, Context context) {
        super(preview, context);
    }
}
