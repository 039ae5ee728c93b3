package com.evrozo.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.syrirex.TRECAPI;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.RecognitionResult;

/**
 * 识别接口
 */
public interface Recognizer {
    /**
     * 先检测取景框内的卡片边框，再对图片进行识别
     */
    public RecognitionResult recognizeWithMargin(Bitmap bitmap, Rect framingRect, FinderView finderView,
                                                 Context context, TRECAPI engine, EngineConfig engineConfig);
    /**
     * 对图片进行识别
     */
    public RecognitionResult recognize(Bitmap bitmap, Rect framingRect, FinderView finderView,
                                       Context context, TRECAPI engine, EngineConfig engineConfig);
}
