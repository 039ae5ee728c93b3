/*
 * Runs bank-card OCR through a TRECAPI instance for one camera frame and packs the fields it reads
 * into a RecognitionResult. Both methods follow the same steps: load the bitmap into the engine,
 * optionally save a copy, run TR_RECOCR, read the card fields and JSON, then call TR_FreeImage
 * before each normal return after a successful load. recognizeWithMargin first asks the engine
 * about the framing rectangle and passes that value to the FinderView, and runs OCR only for
 * certain values. recognize skips that check and turns misses into a code-0 result instead of
 * null. Each call first resets the shared result field and leaves its latest result there.
 */
package com.evrozo.engine.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.syrirex.TFieldID;
import com.syrirex.TRECAPI;
import com.syrirex.TStatus;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.RecognitionResult;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.Recognizer;

public class BankCardEngine implements Recognizer {
    /**
     * Holds the latest call's result; each method sets it to null first, so a null return means
     * the current call produced nothing.
     */
    RecognitionResult result = null;

    @Override
    public RecognitionResult recognizeWithMargin(Bitmap originalBitmap, Rect lastFramingRect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig engineConfig) {
        result = null;
        TStatus loadStatus = trecapi.TR_LoadMemBitMap(originalBitmap);

        // Only TR_FAIL stops here, and any other load status goes on. Nothing was loaded, so
        // TR_FreeImage is skipped and the caller gets null.
        if (loadStatus == TStatus.TR_FAIL) {
            DebugLog.error("engine load bitmap faild");
            return result;
        }
        if (engineConfig.isEngineSaveBitmap()) {
            // The file name carries the timestamp and the rectangle edges; for example,
            // Rect(100,200,900,700) gives "<path>/<millis>(100_200_900_700).jpg".
            trecapi.TR_SaveImage(engineConfig.getEngineSavePath() + "/"
                    + System.currentTimeMillis() + "("
                    + lastFramingRect.left + "_"
                    + lastFramingRect.top + "_"
                    + lastFramingRect.right + "_"
                    + lastFramingRect.bottom + ")" + ".jpg");
        }

        // The rectangle goes in as left, top, right, bottom. The returned int is handed to the
        // finder view before it decides whether OCR runs, so the view sees every value, including
        // ones that are rejected.
        int ret = trecapi.TR_BankJudgeExist4Margin(lastFramingRect.left, lastFramingRect.top, lastFramingRect.right, lastFramingRect.bottom);
        finderView.setAlignmentLine(ret);
        DebugLog.error("finded ret:" + ret);
        // Only these six values let OCR run. Any other value, such as 0 or 3, skips recognition,
        // frees the image and returns null.
        if (ret == 0xF || ret == 7 || ret == 0xB || ret == 0xD || ret == 0xE || ret == 0xA) {
            TStatus recStatus = trecapi.TR_RECOCR();
            DebugLog.error("recStatus:" + recStatus);
            // A receive-400 status yields a code-400 result ("information check failed") with no
            // fields, rather than null.
            if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
                result = new RecognitionResult();
                result.getInfoCollection().setCode(400);
                result.getInfoCollection().setDesc("信息检验失败");

                trecapi.TR_FreeImage();
                return result;
            }

            // This check runs even when recStatus is not TR_OK. TR_FAIL here returns null after
            // freeing the image.
            TStatus cardNumState = trecapi.TR_GetCardNumState();
            if (cardNumState == TStatus.TR_FAIL) {
                DebugLog.error("status check faild");
                trecapi.TR_FreeImage();
                return result;
            }

            if (null != recStatus && recStatus == TStatus.TR_OK) {
                //返回识别结果
                String bankNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM);
                String bankName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME);
                String bankOrgCode = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE);
                String bankClass = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS);
                String bankCardName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);
                // The readable summary has one labelled line per field: card number, issuing bank,
                // institution code, card type and card name. A missing field shows as the text
                // "null" because string concatenation turns null into "null".
                String allInfo = "银行卡号: " + bankNum + "\n"
                        + "发卡行    : " + bankName + "\n"
                        + "机构代码: " + bankOrgCode + "\n"
                        + "卡种         : " + bankClass + "\n"
                        + "卡名         : " + bankCardName + "\n";
                String jsonInfo = trecapi.TR_GetJsonStringBuffer();

                // Only the card number decides success; the other fields may be null and are
                // stored as they are.
                if (null != bankNum) {
                    Bitmap fieldBitmap = null;
                    // The cropped card image is optional. A failed decode or an exception leaves
                    // fieldBitmap null, and the result still succeeds.
                    if (originalBitmap != null && originalBitmap.getWidth() != 0 && originalBitmap.getHeight() != 0) {
                        try {
                            byte[] byteArray = trecapi.TR_GetFieldImage(TFieldID.TBANK_IMG_STREAM);
                            int size = trecapi.TR_GetFieldImageSize();
                            if (size > 0 && byteArray != null && byteArray.length > 0) {
                                // Decodes only the first size bytes, the length the engine
                                // reports, not byteArray.length.
                                fieldBitmap = BitmapFactory.decodeByteArray(byteArray, 0, size);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    result = new RecognitionResult();
                    // On the margin path the framing rectangle is always recorded, as [left, top,
                    // right, bottom].
                    result.getInfoCollection().setFramingRectIntArr(new int[]{lastFramingRect.left,
                            lastFramingRect.top,
                            lastFramingRect.right,
                            lastFramingRect.bottom});
                    result.getInfoCollection().setFieldString(TFieldID.TBANK_NUM, bankNum);
                    result.getInfoCollection().setFieldString(TFieldID.TBANK_NAME, bankName);
                    result.getInfoCollection().setFieldString(TFieldID.TBANK_ORGCODE, bankOrgCode);
                    result.getInfoCollection().setFieldString(TFieldID.TBANK_CLASS, bankClass);
                    result.getInfoCollection().setFieldString(TFieldID.TBANK_CARD_NAME, bankCardName);

                    result.getInfoCollection().setAllinfo(allInfo);
                    result.getInfoCollection().setJsonInfo(jsonInfo);

                    result.setTakeBitmap(originalBitmap);
                    result.setSmallBitmap(fieldBitmap);

                    result.getInfoCollection().setCode(200);
                    result.getInfoCollection().setDesc("识别完成");
                }
            }
        }
        // Reached when the margin value is rejected, when OCR is not TR_OK, or after a successful
        // fill. The engine image is released in each case.
        trecapi.TR_FreeImage();
        return result;
    }

    @Override
    public RecognitionResult recognize(Bitmap originalBitmap, Rect lastFramingRect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig engineConfig) {
        // Unlike the margin path, there is no position check here, and no card-number state check.
        result = null;
        TStatus loadStatus = trecapi.TR_LoadMemBitMap(originalBitmap);

        if (loadStatus == TStatus.TR_FAIL) {
            DebugLog.error("engine load bitmap faild");
            return result;
        }
        if (engineConfig.isEngineSaveBitmap()) {
            // Here the file name has only the timestamp and no rectangle edges.
            trecapi.TR_SaveImage(engineConfig.getEngineSavePath() + "/"
                    + System.currentTimeMillis() + ".jpg");
        }

        TStatus recStatus = trecapi.TR_RECOCR();
        if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(400);
            result.getInfoCollection().setDesc("信息检验失败");

            trecapi.TR_FreeImage();
            return result;
        }

        // The null test is redundant with the TR_OK comparison. Any status other than TR_OK or
        // receive-400 ends in the code-0 branch below.
        if (null != recStatus && recStatus == TStatus.TR_OK) {
            //返回识别结果
            String bankNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM);
            String bankName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME);
            String bankOrgCode = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE);
            String bankClass = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS);
            String bankCardName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);
            String allInfo = "银行卡号: " + bankNum + "\n"
                    + "发卡行    : " + bankName + "\n"
                    + "机构代码: " + bankOrgCode + "\n"
                    + "卡种         : " + bankClass + "\n"
                    + "卡名         : " + bankCardName + "\n";
            String jsonInfo = trecapi.TR_GetJsonStringBuffer();

            if (null != bankNum) {
                Bitmap fieldBitmap = null;
                if (originalBitmap != null && originalBitmap.getWidth() != 0 && originalBitmap.getHeight() != 0) {
                    try {
                        byte[] byteArray = trecapi.TR_GetFieldImage(TFieldID.TBANK_IMG_STREAM);
                        int size = trecapi.TR_GetFieldImageSize();
                        if (size > 0 && byteArray != null && byteArray.length > 0) {
                            fieldBitmap = BitmapFactory.decodeByteArray(byteArray, 0, size);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                result = new RecognitionResult();
                result.getInfoCollection().setFieldString(TFieldID.TBANK_NUM, bankNum);
                result.getInfoCollection().setFieldString(TFieldID.TBANK_NAME, bankName);
                result.getInfoCollection().setFieldString(TFieldID.TBANK_ORGCODE, bankOrgCode);
                result.getInfoCollection().setFieldString(TFieldID.TBANK_CLASS, bankClass);
                result.getInfoCollection().setFieldString(TFieldID.TBANK_CARD_NAME, bankCardName);

                result.getInfoCollection().setAllinfo(allInfo);
                result.getInfoCollection().setJsonInfo(jsonInfo);
                // In take mode with in-rect decoding, the framing rectangle is not set on the
                // result.
                if (!engineConfig.isDecodeInRectOfTakeMode()) {
                    result.getInfoCollection().setFramingRectIntArr(new int[]{lastFramingRect.left,
                            lastFramingRect.top,
                            lastFramingRect.right,
                            lastFramingRect.bottom});

                }
                result.setTakeBitmap(originalBitmap);
                result.setSmallBitmap(fieldBitmap);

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
        // Every return after a successful load in this method carries a non-null result.
        trecapi.TR_FreeImage();
        return result;
    }
}
