/*
 * Carries one recognition outcome: an InfoCollection created with the object and never replaced,
 * plus two bitmaps that stay null until set.
 */
package com.evrozo.android.cameraview;

import android.graphics.Bitmap;

import com.evrozo.engine.InfoCollection;

/**
 * 识别结果：识别信息、大图（帧、照片或卡片截图）与小图（卡号条或身份证头像）
 */
public class RecognitionResult {
    /**
     * Final, so callers fill it in place through getInfoCollection() instead of replacing it.
     */
    private final InfoCollection infoCollection = new InfoCollection();
    private Bitmap takeBitmap;
    private Bitmap smallBitmap;

    public InfoCollection getInfoCollection() {
        return infoCollection;
    }

    public void setTakeBitmap(Bitmap bitmap) {
        takeBitmap = bitmap;
    }

    public Bitmap getTakeBitmap() {
        return takeBitmap;
    }

    public void setSmallBitmap(Bitmap bitmap) {
        smallBitmap = bitmap;
    }

    public Bitmap getSmallBitmap() {
        return smallBitmap;
    }
}
