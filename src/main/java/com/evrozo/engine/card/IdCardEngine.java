/*
 * Reads the BQ_NUM field through TRECAPI for one frame, using the same load, optional save,
 * TR_RECOCR, read and TR_FreeImage sequence as the bank-card engine. Before loading, each method
 * passes the framing area and the bitmap size to the engine through TR_SetParam, so these
 * parameters are in place before the image is loaded and recognized. recognizeWithMargin also
 * checks the card-number state and returns null when nothing is found. recognize returns a coded
 * result after any successful load. Both reset the shared result field at the start of each call.
 */
package com.evrozo.engine.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.syrirex.TFieldID;
import com.syrirex.TParam;
import com.syrirex.TRECAPI;
import com.syrirex.TStatus;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.RecognitionResult;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.Recognizer;

public class IdCardEngine implements Recognizer {
    /**
     * The latest call's result, reset to null at the start of each call.
     */
    RecognitionResult result = null;


    @Override
    public RecognitionResult recognizeWithMargin(Bitmap originalBitmap, Rect lastFramingRect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig engineConfig) {
        result = null;
        //设置识别区域与图像尺寸
        trecapi.TR_SetParam(TParam.T_SET_AREA_LEFT, lastFramingRect.left);
        trecapi.TR_SetParam(TParam.T_SET_AREA_WIDTH, lastFramingRect.width());
        trecapi.TR_SetParam(TParam.T_SET_AREA_TOP, lastFramingRect.top);
        trecapi.TR_SetParam(TParam.T_SET_AREA_HEIGHT, lastFramingRect.height());

        // originalBitmap must not be null: getWidth is called before the load status is checked.
        trecapi.TR_SetParam(TParam.T_SET_BQ_WIDTH, originalBitmap.getWidth());
        trecapi.TR_SetParam(TParam.T_SET_BQ_HEIGHT, originalBitmap.getHeight());

        TStatus loadStatus = trecapi.TR_LoadMemBitMap(originalBitmap);

        // Only TR_FAIL returns early, with null and without TR_FreeImage, since no image was
        // loaded.
        if (loadStatus == TStatus.TR_FAIL) {
            DebugLog.error("engine load bitmap faild");
            return result;
        }

        if (engineConfig.isEngineSaveBitmap()) {
            trecapi.TR_SaveImage(engineConfig.getEngineSavePath() + "/"
                    + System.currentTimeMillis() + "("
                    + lastFramingRect.left + "_"
                    + lastFramingRect.top + "_"
                    + lastFramingRect.right + "_"
                    + lastFramingRect.bottom + ")" + ".jpg");
        }
        // There is no margin check before OCR, unlike the bank-card margin path.
        TStatus recStatus = trecapi.TR_RECOCR();
        DebugLog.error("recStatus:" + recStatus);
        if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(400);
            result.getInfoCollection().setDesc("信息检验失败");

            trecapi.TR_FreeImage();
            return result;
        }

        // TR_FAIL here returns null even when recStatus was TR_OK.
        TStatus cardNumState = trecapi.TR_GetCardNumState();
        if (cardNumState == TStatus.TR_FAIL) {
            DebugLog.error("status check faild");
            trecapi.TR_FreeImage();
            return result;
        }

        // Success hinges on BQ_NUM alone. allInfo is the engine's whole OCR text rather than a
        // string built here.
        if (null != recStatus && recStatus == TStatus.TR_OK) {
            String strBQNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BQ_NUM);
            String allInfo = trecapi.TR_GetOCRStringBuf();
            String jsonInfo = trecapi.TR_GetJsonStringBuffer();

            if (null != strBQNum) {
                result = new RecognitionResult();
                // On the margin path the rectangle is always stored, as [left, top, right,
                // bottom].
                result.getInfoCollection().setFramingRectIntArr(new int[]{lastFramingRect.left,
                        lastFramingRect.top,
                        lastFramingRect.right,
                        lastFramingRect.bottom});



                result.getInfoCollection().setFieldString(TFieldID.BQ_NUM, strBQNum);
                result.getInfoCollection().setAllinfo(allInfo);
                result.getInfoCollection().setJsonInfo(jsonInfo);

                // Only the original frame is attached; this engine reads no cropped field image.
                result.setTakeBitmap(originalBitmap);
                result.getInfoCollection().setCode(200);
                result.getInfoCollection().setDesc("识别完成");
            }
        }
        // Reached on a miss, leaving result null, or after a successful fill.
        trecapi.TR_FreeImage();
        return result;
    }

    /**
     * Single-shot path: unlike recognizeWithMargin it never returns null after a successful load. A
     * miss becomes code 0 "识别失败" (recognition failed), and the number-state check is not run.
     */
    @Override
    public RecognitionResult recognize(Bitmap originalBitmap, Rect lastFramingRect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig engineConfig) {
        result = null;
        //设置识别区域与图像尺寸
        trecapi.TR_SetParam(TParam.T_SET_AREA_LEFT, lastFramingRect.left);
        trecapi.TR_SetParam(TParam.T_SET_AREA_WIDTH, lastFramingRect.width());
        trecapi.TR_SetParam(TParam.T_SET_AREA_TOP, lastFramingRect.top);
        trecapi.TR_SetParam(TParam.T_SET_AREA_HEIGHT, lastFramingRect.height());

        // As in the margin path, these calls need a non-null bitmap before the load can fail.
        trecapi.TR_SetParam(TParam.T_SET_BQ_WIDTH, originalBitmap.getWidth());
        trecapi.TR_SetParam(TParam.T_SET_BQ_HEIGHT, originalBitmap.getHeight());

        TStatus loadStatus = trecapi.TR_LoadMemBitMap(originalBitmap);

        if (loadStatus == TStatus.TR_FAIL) {
            DebugLog.error("engine load bitmap faild");
            return result;
        }

        if (engineConfig.isEngineSaveBitmap()) {
            trecapi.TR_SaveImage(engineConfig.getEngineSavePath() + "/"
                    + System.currentTimeMillis() + ".jpg");
        }
        // The receive-400 case yields a code-400 result and is checked before the generic TR_OK
        // test.
        TStatus recStatus = trecapi.TR_RECOCR();
        if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(400);
            result.getInfoCollection().setDesc("信息检验失败");

            trecapi.TR_FreeImage();
            return result;
        }

        if (null != recStatus && recStatus == TStatus.TR_OK) {
            String strBQNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BQ_NUM);
            String allInfo = trecapi.TR_GetOCRStringBuf();
            String jsonInfo = trecapi.TR_GetJsonStringBuffer();

            // A null BQ_NUM after a TR_OK scan falls to the code-0 branch.
            if (null != strBQNum) {
                result = new RecognitionResult();


                result.getInfoCollection().setFieldString(TFieldID.BQ_NUM, strBQNum);
                result.getInfoCollection().setAllinfo(allInfo);
                result.getInfoCollection().setJsonInfo(jsonInfo);
                // In take mode with in-rect decoding, the framing rectangle is not recorded.
                if (!engineConfig.isDecodeInRectOfTakeMode()) {
                    result.getInfoCollection().setFramingRectIntArr(new int[]{lastFramingRect.left,
                            lastFramingRect.top,
                            lastFramingRect.right,
                            lastFramingRect.bottom});
                }
                result.setTakeBitmap(originalBitmap);
                result.getInfoCollection().setCode(200);
                result.getInfoCollection().setDesc("识别完成");

            } else {
                result = new RecognitionResult();
                result.getInfoCollection().setCode(0);
                result.getInfoCollection().setDesc("识别失败");
            }
        } else {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(0);
            result.getInfoCollection().setDesc("识别失败");
        }
        // The image is freed on every normal return after a successful load.
        trecapi.TR_FreeImage();
        return result;
    }

}
