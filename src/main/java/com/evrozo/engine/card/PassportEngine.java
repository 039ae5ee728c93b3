/*
 * Runs passport OCR on one camera bitmap through the TRECAPI engine and packs the recognized
 * fields into a RecognitionResult. Both entry points follow the same order: load the bitmap into
 * the engine, optionally save it to disk, run TR_RECOCR, read each passport field, build the
 * result, then call TR_FreeImage. recognizeWithMargin first asks the engine whether card edges lie
 * inside the finder rectangle and passes that code to the FinderView before recognizing. recognize
 * skips that gate. The result field is shared by both methods and is reset at the start of each
 * call.
 */
package com.evrozo.engine.card;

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
 *护照
 */
public class PassportEngine implements Recognizer{

    /**
     * Set to null at the start of each call and assigned only on paths that build a result, so it
     * always holds exactly what the current call returns.
     */
    RecognitionResult result = null;
    public PassportEngine() {

    }

    /**
     * Returns null for any frame that fails to load, fails the edge gate, fails the card-number
     * state check, has a status other than TR_OK or 400, or lacks a passport number or name. Only
     * a 400 status or a full read produces an object, so a caller can move on to the next frame
     * when it gets null.
     */
    @Override
    public RecognitionResult recognizeWithMargin(Bitmap bitmap, Rect finderRect, FinderView viewFinder, Context ctx, TRECAPI api,
                                                    EngineConfig config) {
        result = null;

        // Every later engine call works on the image loaded here. A failed load returns null at
        // once, and this is the only return that skips TR_FreeImage.
        TStatus loadRet = api.TR_LoadMemBitMap(bitmap);
        if (loadRet == TStatus.TR_FAIL){
            DebugLog.error("engine load bitmap faild");
            return result;
        }



        if(config.isEngineSaveBitmap()) {
            // The file name holds the time in milliseconds and the finder rectangle. For example,
            // a rect with left 10, top 20, right 300, bottom 200 saved at time 12345 gives
            // <path>/12345(10_20_300_200).jpg.
            api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + finderRect.left + "_"
                    + finderRect.top + "_" +
                    finderRect.right + "_" + finderRect.bottom + ")" + ".jpg");
        }

        // The engine checks for card edges inside the finder rectangle and returns a code. That
        // code goes to the FinderView before the gate below, so the alignment guide updates even
        // on frames that are then skipped.
        int findRet = api.TR_BankJudgeExist4Margin(
                finderRect.left, finderRect.top,
                finderRect.right, finderRect.bottom);
        viewFinder.setAlignmentLine(findRet);
        DebugLog.error("finded ret:" + findRet);
        // Recognition runs only when findRet is 15, 7, 11, 13 or 14 (three or four edges); any
        // other value frees the image and returns null, so the caller gets no result for this frame.
        if (findRet == 15 ||findRet == 7|| findRet ==11 || findRet == 13 || findRet == 14 ) {
            TStatus recStatus = api.TR_RECOCR();
            DebugLog.error("recStatus:"+recStatus);
            // A 400 status is turned into its own result with code 400 and no fields. It is
            // handled before the card-number state check, so it reaches the caller even if that
            // check would fail.
            if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
                result = new RecognitionResult();
                result.getInfoCollection().setCode(400);
                result.getInfoCollection().setDesc(
                        "信息检验失败");

                api.TR_FreeImage();
                return result;
            }

            // A failed card-number state drops the frame. Result is still null here, so null is
            // returned after the image is freed.
            TStatus cardNumState = api.TR_GetCardNumState();
            if (cardNumState == TStatus.TR_FAIL) {
                DebugLog.error("status check faild");
                api.TR_FreeImage();
                return result;
            }
            // A null status or any status other than TR_OK leaves result null and falls through to
            // the shared free-and-return at the end.
            if (recStatus != null) {
                if (recStatus == TStatus.TR_OK) {
                    String strField_PASNO = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_PASNO);
                    String strField_NAME = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_NAME);
                    String strField_SEX = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_SEX);
                    String strField_IDNUM = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_IDCARDNUM);
                    String strField_BIRTH = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_BIRTH);
                    String strField_PLACE_BIRTH = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_PLACE_BIRTH);
                    String strField_DATE_ISSUE = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_DATE_ISSUE);
                    String strField_DATE_EXPIRY = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_DATE_EXPIRY);
                    String strField_PLACE_ISSUE = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_PLACE_ISSUE);
                    String strField_NATION_NAME = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_NATION_NAME);
                    String strField_MACHINE_RCODE = api
                            .TR_GetOCRFieldStringBuf(TFieldID.PAS_MACHINE_RCODE);
                    String allinfo = api.TR_GetOCRStringBuf();
                    String jsoninfo = api.TR_GetJsonStringBuffer();
                    // Passport number and name must both be read. The other nine fields are stored
                    // as returned, even when null.
                    if (strField_PASNO != null && strField_NAME !=null) {
                        result = new RecognitionResult();

                        // In this method the finder rectangle is always recorded as left, top,
                        // right, bottom. In recognize, take mode can leave it unset.
                        result.getInfoCollection().setFramingRectIntArr(
                                new int[] { finderRect.left, finderRect.top,
                                        finderRect.right, finderRect.bottom });
                        result.getInfoCollection().setFieldString(TFieldID.PAS_PASNO, strField_PASNO);
                        result.getInfoCollection().setFieldString(TFieldID.PAS_NAME,
                                strField_NAME);
                        result.getInfoCollection().setFieldString(TFieldID.PAS_SEX,
                                strField_SEX);
                        result.getInfoCollection().setFieldString(TFieldID.PAS_IDCARDNUM,
                                strField_IDNUM);
                        result.getInfoCollection().setFieldString(TFieldID.PAS_BIRTH,
                                strField_BIRTH);
                        result.getInfoCollection().setFieldString(TFieldID.PAS_PLACE_BIRTH,strField_PLACE_BIRTH);
                        result.getInfoCollection().setFieldString(TFieldID.PAS_DATE_ISSUE,strField_DATE_ISSUE);
                        result.getInfoCollection().setFieldString(TFieldID.PAS_DATE_EXPIRY,strField_DATE_EXPIRY);
                        result.getInfoCollection().setFieldString(TFieldID.PAS_PLACE_ISSUE,strField_PLACE_ISSUE);
                        result.getInfoCollection().setFieldString(TFieldID.PAS_NATION_NAME,strField_NATION_NAME);
                        result.getInfoCollection().setFieldString(TFieldID.PAS_MACHINE_RCODE,strField_MACHINE_RCODE);
                        result.getInfoCollection().setAllinfo(allinfo);
                        result.getInfoCollection().setJsonInfo(jsoninfo);
                        // The caller's bitmap object itself is attached; no copy is made here.
                        result.setTakeBitmap(bitmap);
                        result.getInfoCollection().setCode(200);
                        result.getInfoCollection().setDesc(
                                "识别完成");
                    }

                }
            }
        }
        // Reached by every path after a successful load that did not already return, whether or
        // not a result was built.
        api.TR_FreeImage();
        return result;
    }


    /**
     * Unlike recognizeWithMargin, this method has no alignment check or card-number state check. Every
     * path after a successful load returns a non-null result: code 200, 400 or 0.
     */
    @Override
    public RecognitionResult recognize(Bitmap bitmap, Rect finderRect, FinderView viewFinder, Context ctx,
                                                     TRECAPI api, EngineConfig config) {
        // After this reset, only a load failure can leave it null. Every later path assigns a new
        // result.
        result = null;

        TStatus loadRet = api.TR_LoadMemBitMap(bitmap);
        if (loadRet == TStatus.TR_FAIL){
            DebugLog.error("engine load bitmap faild");
            return result;
        }



        if(config.isEngineSaveBitmap()) {
            // In this mode the file name carries only the millisecond time, for example
            // <path>/12345.jpg, with no rectangle.
            api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
        }
        // OCR runs on the loaded image with no edge check before it. There is no
        // TR_GetCardNumState step between it and the field reads.
        TStatus recStatus = api.TR_RECOCR();
        if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(400);
            result.getInfoCollection().setDesc(
                    "信息检验失败");

            api.TR_FreeImage();
            return result;
        }

        if (recStatus != null) {
            if (recStatus == TStatus.TR_OK) {
                String strField_PASNO = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_PASNO);
                String strField_NAME = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_NAME);
                String strField_SEX = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_SEX);
                String strField_IDNUM = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_IDCARDNUM);
                String strField_BIRTH = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_BIRTH);
                String strField_PLACE_BIRTH = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_PLACE_BIRTH);
                String strField_DATE_ISSUE = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_DATE_ISSUE);
                String strField_DATE_EXPIRY = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_DATE_EXPIRY);
                String strField_PLACE_ISSUE = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_PLACE_ISSUE);
                String strField_NATION_NAME = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_NATION_NAME);
                String strField_MACHINE_RCODE = api
                        .TR_GetOCRFieldStringBuf(TFieldID.PAS_MACHINE_RCODE);
                String allinfo = api.TR_GetOCRStringBuf();
                String jsoninfo = api.TR_GetJsonStringBuffer();

                // This is the same number-and-name test as in recognizeWithMargin. If either is
                // null, the code 0 result is returned instead of null.
                if (strField_PASNO != null && strField_NAME !=null) {
                    result = new RecognitionResult();

                    result.getInfoCollection().setFieldString(TFieldID.PAS_PASNO, strField_PASNO);
                    result.getInfoCollection().setFieldString(TFieldID.PAS_NAME,
                            strField_NAME);
                    result.getInfoCollection().setFieldString(TFieldID.PAS_SEX,
                            strField_SEX);
                    result.getInfoCollection().setFieldString(TFieldID.PAS_IDCARDNUM,
                            strField_IDNUM);
                    result.getInfoCollection().setFieldString(TFieldID.PAS_BIRTH,
                            strField_BIRTH);
                    result.getInfoCollection().setFieldString(TFieldID.PAS_PLACE_BIRTH,strField_PLACE_BIRTH);
                    result.getInfoCollection().setFieldString(TFieldID.PAS_DATE_ISSUE,strField_DATE_ISSUE);
                    result.getInfoCollection().setFieldString(TFieldID.PAS_DATE_EXPIRY,strField_DATE_EXPIRY);
                    result.getInfoCollection().setFieldString(TFieldID.PAS_PLACE_ISSUE,strField_PLACE_ISSUE);
                    result.getInfoCollection().setFieldString(TFieldID.PAS_NATION_NAME,strField_NATION_NAME);
                    result.getInfoCollection().setFieldString(TFieldID.PAS_MACHINE_RCODE,strField_MACHINE_RCODE);
                    result.getInfoCollection().setAllinfo(allinfo);
                    result.getInfoCollection().setJsonInfo(jsoninfo);

                    // When take mode decodes inside the rectangle, the framing rect stays unset on
                    // the result. Otherwise it is stored as in recognizeWithMargin.
                    if(!config.isDecodeInRectOfTakeMode()) {
                        result.getInfoCollection().setFramingRectIntArr(new int[] { finderRect.left, finderRect.top, finderRect.right, finderRect.bottom });
                    }
                    result.setTakeBitmap(bitmap);
                    result.getInfoCollection().setCode(200);
                    result.getInfoCollection().setDesc(
                            "识别完成");
                }else {
                    // Code 0 results carry no fields, no bitmap and no rectangle. The same shape
                    // is used for a non-OK status and for a null status below.
                    result = new RecognitionResult();
                    result.getInfoCollection().setCode(0);
                    result.getInfoCollection().setDesc(
                            "识别失败");
                }

            }else {
                result = new RecognitionResult();
                result.getInfoCollection().setCode(0);
                result.getInfoCollection().setDesc(
                        "识别失败");
            }
        }else {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(0);
            result.getInfoCollection().setDesc(
                    "识别失败");
        }

        // Frees the engine image on every path after a successful load except the 400 return,
        // which frees it before returning.
        api.TR_FreeImage();
        return result;
    }

}
