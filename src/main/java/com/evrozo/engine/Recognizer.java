/*
 * Common contract for the engines that EngineFactory returns. Each call receives the bitmap,
 * target rectangle, finder view, Android context, engine handle and EngineConfig, and yields a
 * RecognitionResult.
 */
package com.evrozo.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.syrirex.TRECAPI;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.RecognitionResult;

public interface Recognizer {
    /**
     * 识别一帧图像
     */
    RecognitionResult recognizeWithMargin(Bitmap inData, Rect recognizeRect, FinderView finderView,
                          Context context, TRECAPI engine, EngineConfig engineConfig);

    /**
     * 识别裁剪后的图像
     */
    RecognitionResult recognize(Bitmap inData, Rect recognizeRect, FinderView finderView,
                            Context context, TRECAPI engine, EngineConfig engineConfig);
}
