package com.evrozo.android.cameraview;

import android.graphics.Bitmap;

import com.evrozo.engine.InfoCollection;

/**
 * 识别结果：识别信息、大图（帧、照片或卡片截图）与小图（卡号条或身份证头像）
 */
public class RecognitionResult {
    private final InfoCollection infoCollection = new InfoCollection();
    private Bitmap takeBitmap;
    private Bitmap smallBitmap;

    public InfoCollection getInfoCollection() {
        return infoCollection;
    }

    public InfoCollection getInfo() {
        return infoCollection;
    }

    public InfoCollection info() {
        return infoCollection;
    }

    public void setOriginalBitmap(Bitmap bitmap) {
        takeBitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        takeBitmap = bitmap;
    }

    public void setSrcBitmap(Bitmap bitmap) {
        takeBitmap = bitmap;
    }

    public void setCardImage(Bitmap bitmap) {
        takeBitmap = bitmap;
    }

    public Bitmap getCardImage() {
        return takeBitmap;
    }

    public Bitmap getTakeBitmap() {
        return takeBitmap;
    }

    public void setFieldBitmap(Bitmap bitmap) {
        smallBitmap = bitmap;
    }

    public void setCardBitmap(Bitmap bitmap) {
        smallBitmap = bitmap;
    }

    public void setHeadImage(Bitmap bitmap) {
        smallBitmap = bitmap;
    }

    public Bitmap getSmallBitmap() {
        return smallBitmap;
    }
}
