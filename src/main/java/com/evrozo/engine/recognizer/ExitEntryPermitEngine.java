/*
 * Recognizes an exit-entry permit from a camera frame through the engine handle and copies seven
 * permit fields plus the full OCR text into a RecognitionResult. Both entry points load the
 * bitmap, optionally save it, run OCR, read fields while the image is loaded, and free it before
 * returning. recognizeWithMargin first has the engine judge the card edges against the finder
 * rectangle and reports the value to the FinderView. It returns null unless the frame passes that
 * check, the card-number state is not TR_FAIL, and a number is read. recognize skips the edge and
 * state checks and returns code-0 results on failure.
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
 * 出入境引擎
 */

public class ExitEntryPermitEngine implements Recognizer {
    private static final String TAG = ExitEntryPermitEngine.class.getSimpleName();
    /**
     * Latest result; each call resets it to null, so early returns never carry over an earlier
     * frame's data.
     */
    RecognitionResult result = null;

    /**
     * Margin mode returns null on load failure, a rejected judgement, a card-number state of
     * TR_FAIL, an OCR status other than TR_OK or HTTP 400, or a null number. It returns code 400
     * on HTTP 400 and code 200 with the fields otherwise.
     */
    @Override
    public RecognitionResult recognizeWithMargin(Bitmap bm, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig config) {
        result = null;
        // A failed load means no image to free, so this return skips TR_FreeImage.
        if (trecapi.TR_LoadMemBitMap(bm) == TStatus.TR_FAIL) {
            DebugLog.info("engine load bitmap faild");
            return result;
        }

        // For example, rect (20,40,600,400) saves as "<savePath>/<millis>(20_40_600_400).jpg",
        // tying each saved frame to its rectangle.
        if (config.isEngineSaveBitmap()) {
            trecapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + rect.left + "_" + rect.top + "_" + rect.right + "_" + rect.bottom + ")" + ".jpg");
        }

        //确认是否找到基准框
        int ret = trecapi.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
        // The view is updated with the raw judgement first, so alignment feedback appears for
        // rejected frames as well.
        finderView.setAlignmentLine(ret);
        DebugLog.info("finded ret:" + ret);

        // Only these five judgement values lead to OCR.
        if (ret == 15 || ret == 7 || ret == 11 || ret == 13 || ret == 14) {
            TStatus recStatus = trecapi.TR_RECOCR();
            DebugLog.info("recStatus:" + recStatus);

            // HTTP 400 yields a code-400 result with no fields, bitmap or rectangle, and frees the
            // image because it returns early.
            if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
                result = new RecognitionResult();
                result.getInfoCollection().setCode(400);
                result.getInfoCollection().setDesc("信息检验失败");
                trecapi.TR_FreeImage();
                return result;
            }

            // Only an explicit TR_FAIL aborts here; any other state lets the call go on. This runs
            // before recStatus is tested, and it returns the still-null result.
            if (trecapi.TR_GetCardNumState() == TStatus.TR_FAIL) {
                DebugLog.info("status check faild");
                trecapi.TR_FreeImage();
                return result;
            }

            if (recStatus != null && recStatus == TStatus.TR_OK) {
                // The seven permit fields and the full text are read before the image is freed at
                // the end.
                String engineNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_NUM);
                String engineName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_NAME);
                String engineBirth = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_BIRTH);
                String engineSex = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_SEX);
                String enginePeriod = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_PERIOD);
                String enginePlaceIssue = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_PLACE_ISSUE);
                String engineMachineRCode = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_MACHINE_RCODE);

                String allinfo = trecapi.TR_GetOCRStringBuf();

                // The number alone decides acceptance. The other fields may be null and are stored
                // as they are. A null number leaves result null.
                if (engineNum != null) {
                    result = new RecognitionResult();
                    result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
                    result.getInfoCollection().setFieldString(TFieldID.EEP_NUM, engineNum);
                    result.getInfoCollection().setFieldString(TFieldID.EEP_NAME, engineName);
                    result.getInfoCollection().setFieldString(TFieldID.EEP_BIRTH, engineBirth);
                    result.getInfoCollection().setFieldString(TFieldID.EEP_SEX, engineSex);
                    result.getInfoCollection().setFieldString(TFieldID.EEP_PERIOD, enginePeriod);
                    result.getInfoCollection().setFieldString(TFieldID.EEP_PLACE_ISSUE, enginePlaceIssue);
                    result.getInfoCollection().setFieldString(TFieldID.EEP_MACHINE_RCODE, engineMachineRCode);
                    result.getInfoCollection().setAllinfo(allinfo);

                    result.setTakeBitmap(bm);
                    result.getInfoCollection().setCode(200);
                    result.getInfoCollection().setDesc("识别完成");
                }
            }
        }
        // Common exit; together with the early returns it frees the image once on every path after
        // a successful load.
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

        // Same early HTTP 400 return as margin mode, freeing the image before leaving.
        if (ocrStatus == TStatus.ERR_HTTP_RECEIVE_400) {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(400);
            result.getInfoCollection().setDesc("信息检验失败");
            trecapi.TR_FreeImage();
            return result;
        }

        if (ocrStatus != null && ocrStatus == TStatus.TR_OK) {
            String engineNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_NUM);
            String engineName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_NAME);
            String engineBirth = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_BIRTH);
            String engineSex = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_SEX);
            String enginePeriod = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_PERIOD);
            String enginePlaceIssue = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_PLACE_ISSUE);
            String engineMachineRCode = trecapi.TR_GetOCRFieldStringBuf(TFieldID.EEP_MACHINE_RCODE);
            String allinfo = trecapi.TR_GetOCRStringBuf();

            // Any non-null number, even an empty one, is accepted here.
            if (engineNum != null) {
                result = new RecognitionResult();
                result.getInfoCollection().setFieldString(TFieldID.EEP_NUM, engineNum);
                result.getInfoCollection().setFieldString(TFieldID.EEP_NAME, engineName);
                result.getInfoCollection().setFieldString(TFieldID.EEP_BIRTH, engineBirth);
                result.getInfoCollection().setFieldString(TFieldID.EEP_SEX, engineSex);
                result.getInfoCollection().setFieldString(TFieldID.EEP_PERIOD, enginePeriod);
                result.getInfoCollection().setFieldString(TFieldID.EEP_PLACE_ISSUE, enginePlaceIssue);
                result.getInfoCollection().setFieldString(TFieldID.EEP_MACHINE_RCODE, engineMachineRCode);
                result.getInfoCollection().setAllinfo(allinfo);
                // The rectangle is attached only when take-mode decoding inside the rectangle is
                // off.
                if (!config.isDecodeInRectOfTakeMode()) {
                    result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
                }

                result.setTakeBitmap(bm);
                result.getInfoCollection().setCode(200);
                result.getInfoCollection().setDesc("识别完成");
            } else {
                // OCR succeeded without a number, so the caller gets code 0 rather than null.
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

        // Freed on every path that got past the load.
        trecapi.TR_FreeImage();
        return result;
    }
}
