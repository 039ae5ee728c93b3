/*
 * Recognizes a driving licence from a camera frame through the engine handle and copies ten
 * licence fields plus the full OCR text into a RecognitionResult. Each entry point loads the
 * bitmap, optionally saves it, runs OCR, reads the field buffers while the image is loaded, and
 * frees the image before returning. recognizeWithMargin gates OCR on the engine's edge judgement
 * for the finder rectangle, which it also pushes to the FinderView. It returns null unless the
 * card-number state is OK and a non-empty number was read. recognize has no edge check and reports
 * failures as code-0 results; it accepts any non-null number.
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
 * 驾驶证引擎
 */

public class DrivingLicenseEngine implements Recognizer {
    private static final String TAG = DrivingLicenseEngine.class.getSimpleName();
    /**
     * Latest result, reset to null at the start of each call, so early returns yield null rather
     * than a stale value.
     */
    RecognitionResult result = null;

    /**
     * Margin mode returns null on load failure, on a rejected edge judgement, on any OCR status
     * other than TR_OK or HTTP 400, on a card-number state that is not TR_OK, or on a missing or
     * empty number. It returns code 400 on HTTP 400 and code 200 with the fields on success.
     */
    @Override
    public RecognitionResult recognizeWithMargin(Bitmap bm, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig config) {
        result = null;
        // Nothing is loaded when this fails, so the return skips TR_FreeImage. Every other handle
        // call depends on this load succeeding.
        if (trecapi.TR_LoadMemBitMap(bm) == TStatus.TR_FAIL) {
            DebugLog.info("engine load bitmap faild");
            return result;
        }

        // The name joins the millis and the rectangle edges. For example, rect (0,50,640,410)
        // gives "<savePath>/<millis>(0_50_640_410).jpg".
        if (config.isEngineSaveBitmap()) {
            trecapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + rect.left + "_" + rect.top + "_" + rect.right + "_" + rect.bottom + ")" + ".jpg");
        }

        //确认是否找到基准框
        int ret = trecapi.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
        // The view gets the raw judgement before the accept test, so the guide lines reflect
        // rejected frames too.
        finderView.setAlignmentLine(ret);
        DebugLog.info("finded ret:" + ret);

        // Only these five values proceed to OCR. Everything else frees the image and yields null.
        if (ret == 15 || ret == 7 || ret == 11 || ret == 13 || ret == 14) {
            TStatus recStatus = trecapi.TR_RECOCR();
            DebugLog.info("recStatus:" + recStatus);

            // HTTP 400 returns a code-400 result with no fields or bitmap. It frees the image
            // itself because it skips the shared free at the end.
            if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
                result = new RecognitionResult();
                result.getInfoCollection().setCode(400);
                result.getInfoCollection().setDesc("信息检验失败");
                trecapi.TR_FreeImage();
                return result;
            }

            if (recStatus != null && recStatus == TStatus.TR_OK) {
                // The card-number state is read only after OCR reports TR_OK, and it must be
                // exactly TR_OK. A null state, or any other value, leaves result null.
                TStatus status = trecapi.TR_GetCardNumState();
                if (status != null && status == TStatus.TR_OK) {

                    // All fields are pulled before TR_FreeImage runs at the end, since the buffers
                    // belong to the loaded image.
                    String engineNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_NUM);
                    String engineName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_NAME);
                    String engineSex = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_SEX);
                    String engineCountry = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_COUNTRY);
                    String engineAddress = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_ADDRESS);
                    String engineBirthday = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_BIRTHDAY);
                    String engineIssueDate = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_ISSUE_DATE);
                    String engineClass = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_CLASS);
                    String engineValidFrom = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_VALIDFROM);
                    String engineValidFor = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_VALIDFOR);
                    String allinfo = trecapi.TR_GetOCRStringBuf();

                    // The number must be both non-null and non-empty, stricter than recognize,
                    // where an empty number is accepted. For example, engineNum "" leaves result
                    // null and the method returns null. The other fields may be null.
                    if (engineNum != null && !"".equals(engineNum)) {
                        result = new RecognitionResult();
                        result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
                        result.getInfoCollection().setFieldString(TFieldID.DL_NUM, engineNum);
                        result.getInfoCollection().setFieldString(TFieldID.DL_NAME, engineName);
                        result.getInfoCollection().setFieldString(TFieldID.DL_SEX, engineSex);
                        result.getInfoCollection().setFieldString(TFieldID.DL_COUNTRY, engineCountry);
                        result.getInfoCollection().setFieldString(TFieldID.DL_ADDRESS, engineAddress);
                        result.getInfoCollection().setFieldString(TFieldID.DL_BIRTHDAY, engineBirthday);
                        result.getInfoCollection().setFieldString(TFieldID.DL_ISSUE_DATE, engineIssueDate);
                        result.getInfoCollection().setFieldString(TFieldID.DL_CLASS, engineClass);
                        result.getInfoCollection().setFieldString(TFieldID.DL_VALIDFROM, engineValidFrom);
                        result.getInfoCollection().setFieldString(TFieldID.DL_VALIDFOR, engineValidFor);
                        result.getInfoCollection().setAllinfo(allinfo);
                        result.setTakeBitmap(bm);
                        result.getInfoCollection().setCode(200);
                        result.getInfoCollection().setDesc("识别完成");
                    }
                }
            }
        }
        // This is the shared exit for every path that passed the load but did not hit the HTTP 400
        // return. The image is freed once per call.
        trecapi.TR_FreeImage();
        return result;
    }

    /**
     * Full-frame mode returns null only on load failure. Otherwise it returns code 400 on HTTP
     * 400, code 0 when OCR is not OK or the number is null, and code 200 with the fields on
     * success. There is no card-number state check.
     */
    @Override
    public RecognitionResult recognize(Bitmap bm, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig config) {
        result = null;
        if (trecapi.TR_LoadMemBitMap(bm) == TStatus.TR_FAIL) {
            DebugLog.info("engine load bitmap faild");
            return result;
        }

        // The saved name holds only the millis, since no rectangle is judged here.
        if (config.isEngineSaveBitmap()) {
            trecapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
        }
        TStatus ocrStatus = trecapi.TR_RECOCR();

        // Same HTTP 400 handling as margin mode: a code-400 result with no data, and the image
        // freed before the early return.
        if (ocrStatus == TStatus.ERR_HTTP_RECEIVE_400) {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(400);
            result.getInfoCollection().setDesc("信息检验失败");
            trecapi.TR_FreeImage();
            return result;
        }

        if (ocrStatus != null && ocrStatus == TStatus.TR_OK) {
            String engineNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_NUM);
            String engineName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_NAME);
            String engineSex = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_SEX);
            String engineCountry = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_COUNTRY);
            String engineAddress = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_ADDRESS);
            String engineBirthday = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_BIRTHDAY);
            String engineIssueDate = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_ISSUE_DATE);
            String engineClass = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_CLASS);
            String engineValidFrom = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_VALIDFROM);
            String engineValidFor = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DL_VALIDFOR);
            String allinfo = trecapi.TR_GetOCRStringBuf();

            // Only a non-null number is required here. An empty string passes and yields a
            // code-200 result with an empty number.
            if (engineNum != null) {
                result = new RecognitionResult();
                result.getInfoCollection().setFieldString(TFieldID.DL_NUM, engineNum);
                result.getInfoCollection().setFieldString(TFieldID.DL_NAME, engineName);
                result.getInfoCollection().setFieldString(TFieldID.DL_SEX, engineSex);
                result.getInfoCollection().setFieldString(TFieldID.DL_COUNTRY, engineCountry);
                result.getInfoCollection().setFieldString(TFieldID.DL_ADDRESS, engineAddress);
                result.getInfoCollection().setFieldString(TFieldID.DL_BIRTHDAY, engineBirthday);
                result.getInfoCollection().setFieldString(TFieldID.DL_ISSUE_DATE, engineIssueDate);
                result.getInfoCollection().setFieldString(TFieldID.DL_CLASS, engineClass);
                result.getInfoCollection().setFieldString(TFieldID.DL_VALIDFROM, engineValidFrom);
                result.getInfoCollection().setFieldString(TFieldID.DL_VALIDFOR, engineValidFor);
                result.getInfoCollection().setAllinfo(allinfo);
                // The rectangle is recorded only when take-mode decoding inside the rectangle is
                // off.
                if (!config.isDecodeInRectOfTakeMode()) {
                    result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
                }

                result.setTakeBitmap(bm);
                result.getInfoCollection().setCode(200);
                result.getInfoCollection().setDesc("识别完成");
            } else {
                // OCR succeeded but no number was read, so the caller gets code 0 rather than
                // null.
                result = new RecognitionResult();
                result.getInfoCollection().setCode(0);
                result.getInfoCollection().setDesc("识别失败");
            }
        } else {
            // Covers every OCR status other than TR_OK and HTTP 400, including null.
            result = new RecognitionResult();
            result.getInfoCollection().setCode(0);
            result.getInfoCollection().setDesc("识别失败");
        }

        // Freed on every path after a successful load.
        trecapi.TR_FreeImage();
        return result;
    }
}
