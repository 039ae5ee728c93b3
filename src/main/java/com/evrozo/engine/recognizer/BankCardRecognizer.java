/*
 * Runs bank-card OCR through the TRECAPI engine on a bitmap and packs the recognized fields,
 * summary text and images into a RecognitionResult. The first method checks for card borders
 * inside the finder rectangle and updates the FinderView's alignment lines before it recognizes
 * anything. The second method runs OCR on the whole loaded image. Both follow the same engine
 * order: load the bitmap, optionally save the engine image, run TR_RECOCR, read the fields, decode
 * the field image, then call TR_FreeImage. The result field is instance state that each call
 * overwrites.
 */
package com.evrozo.engine.recognizer;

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

public class BankCardRecognizer implements Recognizer {
    private static final String TAG = BankCardRecognizer.class.getSimpleName();
    /**
     * Holds the outcome of the latest call; each method sets it to null first, so an early return
     * never hands back a previous call's result.
     */
    RecognitionResult result = null;

    @Override
    public RecognitionResult recognizeWithMargin(Bitmap src, Rect rect, FinderView finderView, Context context,
                                                 TRECAPI engine, EngineConfig engineConfig) {
        result = null;
        // A failed load returns null straight away, before any image is held that would need
        // TR_FreeImage.
        if (engine.TR_LoadMemBitMap(src) == TStatus.TR_FAIL) {
            DebugLog.info("engine load bitmap faild");
            return result;
        }
        /** 保存引擎截图*/
        if (engineConfig.isEngineSaveBitmap()) {
            // The file name combines the current millisecond count with the finder rectangle; for
            // example, 12345 ms and rect (10,20,300,200) give ".../12345(10_20_300_200).jpg".
            engine.TR_SaveImage(engineConfig.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + rect.left +
                    "_" + rect.top + "_" + rect.right + "_" + rect.bottom + ")" + ".jpg");
        }
        /**首先确定是否在取景框内部分的图像中识别出卡片边框*/
        int ret = engine.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
        // The detection code reaches the finder view before the check below, so the alignment
        // lines update even when no recognition follows.
        finderView.setAlignmentLine(ret);
        DebugLog.info("finded ret:" + ret);
        // 识别出边框
        if (ret == 15 || ret == 7
                || ret == 11 ||
                ret == 13 || ret == 14 ||
                ret == 10) {
            TStatus recStatus = engine.TR_RECOCR();
            DebugLog.info("recStatus:" + recStatus);
            // A 400 status returns a result with code 400 instead of null, and the image is freed
            // here because this return skips the shared release at the end.
            if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
                result = new RecognitionResult();
                result.getInfoCollection().setCode(400);
                result.getInfoCollection().setDesc("信息检验失败");
                engine.TR_FreeImage();
                return result;
            }
            // This card-number state check runs after OCR; if it fails, the method returns null,
            // since result has not been assigned on this path.
            if (engine.TR_GetCardNumState() == TStatus.TR_FAIL) { // 检查结果
                DebugLog.info("status check faild");
                engine.TR_FreeImage();
                return result;
            }
            // Any status other than TR_OK leaves result null and falls through to the release at
            // the end.
            if (recStatus != null && recStatus == TStatus.TR_OK) {
                String bank_numString = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM); // 银行卡号
                String bank_nameString = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME); // 发卡行
                String bank_orgcodeString = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE); // 机构代码
                String bank_classString = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS); // 卡种
                String bank_cardNameString = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);// 卡名
                // Plain string concatenation, so a field the engine returned as null shows up as
                // the text "null" in the summary.
                String bank_info = "银行卡号: " + bank_numString + "\n发卡行    : " + bank_nameString + "\n机构代码: "
                        + bank_orgcodeString + "\n卡种         : " + bank_classString + "\n卡名         : " + bank_cardNameString
                        + "\n";
                // A result is built only when the card number is non-null; otherwise this path
                // returns null.
                if (bank_numString != null) {
                    Bitmap fieldBitmap = null;
                    // The field image is decoded only for a non-empty source bitmap, using the
                    // engine-reported size as the length. An exception leaves fieldBitmap null,
                    // and the result is still built without it.
                    if (src != null && src.getWidth() != 0 && src.getHeight() != 0) {
                        byte[] stream;
                        int size;
                        try {
                            stream = engine.TR_GetFieldImage(TFieldID.TBANK_IMG_STREAM);
                            size = engine.TR_GetFieldImageSize();
                            if (size > 0 && stream != null && stream.length > 0) {
                                fieldBitmap = BitmapFactory.decodeByteArray(stream, 0, size);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    result = new RecognitionResult();
                    // This path always records the finder rectangle, unlike recognize, where the
                    // take-mode setting decides.
                    result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
                    result.getInfoCollection().setFieldString(TFieldID.TBANK_NUM, bank_numString);
                    result.getInfoCollection().setFieldString(TFieldID.TBANK_NAME, bank_nameString);
                    result.getInfoCollection().setFieldString(TFieldID.TBANK_ORGCODE, bank_orgcodeString);
                    result.getInfoCollection().setFieldString(TFieldID.TBANK_CLASS, bank_classString);
                    result.getInfoCollection().setFieldString(TFieldID.TBANK_CARD_NAME, bank_cardNameString);
                    result.getInfoCollection().setAllinfo(bank_info);
                    result.setTakeBitmap(src);
                    result.setSmallBitmap(fieldBitmap);
                    result.getInfoCollection().setCode(200);
                    result.getInfoCollection().setDesc("识别完成");
                }
            }
        }
        // Every path that reaches here, whether or not it succeeded, frees the engine image.
        engine.TR_FreeImage();//引擎结束，释放资源
        return result;
    }

    @Override
    public RecognitionResult recognize(Bitmap src, Rect rect, FinderView finderView, Context context, TRECAPI engine,
                                       EngineConfig engineConfig) {
        // Reset so a failed load returns null rather than the previous result.
        result = null;
        if (engine.TR_LoadMemBitMap(src) == TStatus.TR_FAIL) {
            DebugLog.info("engine load bitmap faild");
            return result;
        }
        if (engineConfig.isEngineSaveBitmap()) {
            // Unlike the margin path, the saved file name carries only the timestamp, with no
            // rectangle.
            engine.TR_SaveImage(engineConfig.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
        }
        // No border detection and no TR_GetCardNumState check here; OCR runs directly on the whole
        // loaded image.
        TStatus recStatus = engine.TR_RECOCR();
        // As in the margin path, a 400 status frees the image itself, because it returns before
        // the shared release.
        if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(400);
            result.getInfoCollection().setDesc("信息检验失败");
            engine.TR_FreeImage();
            return result;
        }
        // Unlike the margin path, a non-OK status or a missing card number produces a result with
        // code 0 instead of null.
        if (recStatus != null && recStatus == TStatus.TR_OK) {
            String bank_numString = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM); // 银行卡号
            String bank_nameString = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME); // 发卡行
            String bank_orgcodeString = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE); // 机构代码
            String bank_classString = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS); // 卡种
            String bank_cardNameString = engine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);// 卡名
            String bank_info = "银行卡号: " + bank_numString + "\n发卡行    : " + bank_nameString + "\n机构代码: "
                    + bank_orgcodeString + "\n卡种         : " + bank_classString + "\n卡名         : " + bank_cardNameString
                    + "\n";
            if (bank_numString != null) {
                Bitmap fieldBitmap = null;
                if (src != null && src.getWidth() != 0 && src.getHeight() != 0) {
                    byte[] stream;
                    int size;
                    try {
                        stream = engine.TR_GetFieldImage(TFieldID.TBANK_IMG_STREAM);
                        size = engine.TR_GetFieldImageSize();
                        if (size > 0 && stream != null && stream.length > 0) {
                            fieldBitmap = BitmapFactory.decodeByteArray(stream, 0, size);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                result = new RecognitionResult();
                result.getInfoCollection().setFieldString(TFieldID.TBANK_NUM, bank_numString);
                result.getInfoCollection().setFieldString(TFieldID.TBANK_NAME, bank_nameString);
                result.getInfoCollection().setFieldString(TFieldID.TBANK_ORGCODE, bank_orgcodeString);
                result.getInfoCollection().setFieldString(TFieldID.TBANK_CLASS, bank_classString);
                result.getInfoCollection().setFieldString(TFieldID.TBANK_CARD_NAME, bank_cardNameString);
                result.getInfoCollection().setAllinfo(bank_info);
                // The framing rectangle is recorded only when take mode is not decoding inside the
                // rectangle, so consumers must allow for it being unset.
                if (!engineConfig.isDecodeInRectOfTakeMode()) {
                    result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
                }
                result.setTakeBitmap(src);
                result.setSmallBitmap(fieldBitmap);
                result.getInfoCollection().setCode(200);
                result.getInfoCollection().setDesc("识别完成");
            } else {
                // The card number is missing even though OCR reported TR_OK; this still counts as
                // a failure with code 0.
                result = new RecognitionResult();
                result.getInfoCollection().setCode(0);
                result.getInfoCollection().setDesc("识别失败");
            }
        } else {
            result = new RecognitionResult();
            result.getInfoCollection().setCode(0);
            result.getInfoCollection().setDesc("识别失败");
        }
        // Reached by every path except the 400 early return and the failed load, so the engine
        // image is always released here.
        engine.TR_FreeImage();//引擎结束，释放资源
        return result;
    }
}
