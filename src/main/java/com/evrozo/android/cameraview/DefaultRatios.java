/*
 * Holds one shared 4:3 AspectRatio constant, created once at class load.
 */
package com.evrozo.android.cameraview;

/**
 * 默认宽高比 4:3
 */
class DefaultRatios {
    static final AspectRatio DEFAULT = AspectRatio.of(4, 3);
}
