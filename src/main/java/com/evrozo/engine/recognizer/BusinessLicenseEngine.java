/*
 * Recognizes a business licence from a camera frame through the engine handle passed in, and packs
 * the recognized fields into a RecognitionResult. Both entry points make the same sequence of
 * calls on the handle: load the bitmap, optionally save it to disk, run OCR, read the field
 * buffers, then free the image. recognizeWithMargin first asks the engine to judge the card edges
 * against the finder rectangle and reports that value to the FinderView; it returns null whenever
 * no usable fields come back. recognize skips the edge check and instead returns a result with
 * code 0 on failure. Both methods write the shared result field, which each call first resets.
 */
package com.evrozo.engine.recognizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.syrirex.TFieldID;
import com.syrirex.TRECAPI;
import com.syrirex.TStatus;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.RecognitionResult;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.Recognizer;

/**
 * 营业执照引擎
 */

public class BusinessLicenseEngine implements Recognizer {
    private static final String TAG = BusinessLicenseEngine.class.getSimpleName();
    /**
     * Holds the result of the latest call. Each entry point sets it back to null first, so a frame
     * that is rejected never returns the result of an earlier frame.
     */
    RecognitionResult result = null;
    /**
     * Margin mode returns null when the bitmap fails to load, when the edge judgement is not one
     * of the accepted values, when the card-number state is TR_FAIL, when OCR is neither OK nor
     * HTTP 400, or when both code and name are null. It returns a code-400 result on HTTP 400 and
     * a code-200 result otherwise.
     */
    @Override
    public RecognitionResult recognizeWithMargin(Bitmap bm, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig config) {
        result = null;
        // Every later handle call acts on the loaded image, so loading comes first. On failure
        // nothing is loaded, which is why this return skips TR_FreeImage.
        if (trecapi.TR_LoadMemBitMap(bm) == TStatus.TR_FAIL) {
            DebugLog.info("engine load bitmap faild");
            return result;
        }

        // The file name holds the current millis and the finder rectangle, so saved frames can be
        // matched to the rectangle used. For example, rect (10,20,300,200) gives
        // "<savePath>/<millis>(10_20_300_200).jpg".
        if (config.isEngineSaveBitmap()) {
            trecapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + rect.left + "_" + rect.top + "_" + rect.right + "_" + rect.bottom + ")" + ".jpg");
        }

        //确认是否找到基准框
        int ret = trecapi.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
        // The judgement goes to the finder view before it is tested, so the alignment lines update
        // even for frames that are then rejected.
        finderView.setAlignmentLine(ret);
        DebugLog.info("finded ret:" + ret);

        // Only these five judgement results go on to OCR. Any other value falls through to free
        // the image and return null.
        if (ret == 15 || ret == 7 || ret == 11 || ret == 13 || ret == 14) {
            TStatus recStatus = trecapi.TR_RECOCR();
            DebugLog.info("recStatus:" + recStatus);

            // HTTP 400 from OCR ends the call with a code-400 result that has no fields, bitmap or
            // rectangle. The image is freed here because this return bypasses the free at the end.
            if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
                result = new RecognitionResult();
                result.getInfoCollection().setCode(400);
                result.getInfoCollection().setDesc("信息检验失败");
                trecapi.TR_FreeImage();
                return result;
            }

            // This check runs before recStatus is tested for TR_OK. On TR_FAIL the method frees
            // the image and returns the still-null result.
            if (trecapi.TR_GetCardNumState() == TStatus.TR_FAIL) {
                DebugLog.info("status check faild");
                trecapi.TR_FreeImage();
                return result;
            }

            // All nine licence fields and the full text buffer are read while the image is still
            // loaded, since TR_FreeImage comes only afterwards.
            if (recStatus != null && recStatus == TStatus.TR_OK) {
                String engineCode = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_CODE);
                String engineName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_NAME);
                String engineType = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_TYPE);
                String engineAddr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_ADDR);
                String enginePerson = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_PERSON);
                String engineCaptial = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_CAPTIAL);
                String engineDate = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_DATE);
                String enginePeriod = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_PERIOD);
                String engineIssue = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_ISSUE);
                String allinfo = trecapi.TR_GetOCRStringBuf();

                // Either code or name is enough to accept the frame. The other fields may be null
                // and are stored unchanged. If both are null, result stays null and the method
                // returns null.
                if (engineCode != null || engineName != null) {
                    result = new RecognitionResult();
                    result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
                    result.getInfoCollection().setFieldString(TFieldID.BLIC_CODE, engineCode);
                    result.getInfoCollection().setFieldString(TFieldID.BLIC_NAME, engineName);
                    result.getInfoCollection().setFieldString(TFieldID.BLIC_TYPE, engineType);
                    result.getInfoCollection().setFieldString(TFieldID.BLIC_ADDR, engineAddr);
                    result.getInfoCollection().setFieldString(TFieldID.BLIC_PERSON, enginePerson);
                    result.getInfoCollection().setFieldString(TFieldID.BLIC_CAPTIAL, engineCaptial);
                    result.getInfoCollection().setFieldString(TFieldID.BLIC_DATE, engineDate);
                    result.getInfoCollection().setFieldString(TFieldID.BLIC_PERIOD, enginePeriod);
                    result.getInfoCollection().setFieldString(TFieldID.BLIC_ISSUE, engineIssue);
                    result.getInfoCollection().setAllinfo(allinfo);
                    result.setTakeBitmap(bm);
                    result.getInfoCollection().setCode(200);
                    result.getInfoCollection().setDesc("识别完成");
                }
            }
        }
        // This is the common exit for rejected judgements, non-OK OCR status and accepted results.
        // Together with the early returns, every path after a successful load frees the image
        // exactly once.
        trecapi.TR_FreeImage();
        return result;
    }

    /**
     * Full-frame mode has no edge check. It returns null only when the bitmap fails to load.
     * Otherwise it returns code 400 on HTTP 400, code 0 when OCR is not OK or both code and name
     * are null, and code 200 with the fields on success.
     */
    @Override
    public RecognitionResult recognize(Bitmap bm, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig config) {
        result = null;
        if (trecapi.TR_LoadMemBitMap(bm) == TStatus.TR_FAIL) {
            DebugLog.info("engine load bitmap faild");
            return result;
        }

        if (config.isEngineSaveBitmap()){
            // The saved name here holds only the millis, because no rectangle is judged in this
            // mode.
            trecapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
        }

        TStatus ocrStatus = trecapi.TR_RECOCR();
        if (ocrStatus == TStatus.ERR_HTTP_RECEIVE_400) {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(400);
            result.getInfoCollection().setDesc("信息检验失败");
            trecapi.TR_FreeImage();
            return result;
        }

        // Unlike recognizeWithMargin, this method makes no card-number state check before the
        // fields are read.
        if (ocrStatus != null && ocrStatus == TStatus.TR_OK) {
            String engineCode = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_CODE);
            String engineName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_NAME);
            String engineType = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_TYPE);
            String engineAddr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_ADDR);
            String enginePerson = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_PERSON);
            String engineCaptial = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_CAPTIAL);
            String engineDate = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_DATE);
            String enginePeriod = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_PERIOD);
            String engineIssue = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BLIC_ISSUE);
            String allinfo = trecapi.TR_GetOCRStringBuf();

            // Both key fields missing counts as a failed recognition. Even though OCR reported
            // TR_OK, the caller gets code 0 rather than null.
            if (engineCode == null && engineName == null) {
                result = new RecognitionResult();
                result.getInfoCollection().setCode(0);
                result.getInfoCollection().setDesc("识别失败");
            } else {
                result = new RecognitionResult();
                result.getInfoCollection().setFieldString(TFieldID.BLIC_CODE, engineCode);
                result.getInfoCollection().setFieldString(TFieldID.BLIC_NAME, engineName);
                result.getInfoCollection().setFieldString(TFieldID.BLIC_TYPE, engineType);
                result.getInfoCollection().setFieldString(TFieldID.BLIC_ADDR, engineAddr);
                result.getInfoCollection().setFieldString(TFieldID.BLIC_PERSON, enginePerson);
                result.getInfoCollection().setFieldString(TFieldID.BLIC_CAPTIAL, engineCaptial);
                result.getInfoCollection().setFieldString(TFieldID.BLIC_DATE, engineDate);
                result.getInfoCollection().setFieldString(TFieldID.BLIC_PERIOD, enginePeriod);
                result.getInfoCollection().setFieldString(TFieldID.BLIC_ISSUE, engineIssue);
                result.getInfoCollection().setAllinfo(allinfo);

                // The framing rectangle is stored only when take-mode decoding inside the
                // rectangle is off. Otherwise the rectangle array is not set on the result.
                if (!config.isDecodeInRectOfTakeMode()) {
                    result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
                }


                result.setTakeBitmap(bm);
                result.getInfoCollection().setCode(200);
                result.getInfoCollection().setDesc("识别完成");
            }
        } else {
            // Any OCR status other than TR_OK or HTTP 400, including null, ends up here with a
            // code-0 result.
            result = new RecognitionResult();
            result.getInfoCollection().setCode(0);
            result.getInfoCollection().setDesc("识别失败");
        }

        // Freed on every path that got past the load, matching the early free on the HTTP 400
        // return.
        trecapi.TR_FreeImage();
        return result;
    }
}
