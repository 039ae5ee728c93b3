/*
 * Runs one OCR pass on a bitmap and packs the outcome into an InfoCollection. decodeImage sets the
 * order: configureEngine picks the engine and sets its parameters, the bitmap is loaded into the
 * engine, buildResult runs recognition and reads the results back, and then the engine image is
 * freed. The TRECAPI object holds state between these calls, so setup, load, recognition and
 * read-out must happen in that order. Result codes and their texts come from one shared table, and
 * recognized crops are passed on through static bitmap fields of CameraActivity.
 */
package com.evrozo.android.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrirex.TFieldID;
import com.syrirex.TParam;
import com.syrirex.TRECAPI;
import com.syrirex.TStatus;
import com.syrirex.TengineID;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import java.util.HashMap;
import java.util.Map;

/**
 * OCR识别类，用于识别图片返回识别结果
 */
public class CustomOcrDecode {

    /**
     * Maps each result code set on an InfoCollection to its description text. Callers look up the
     * description with the same code they set, so a new code needs an entry here, or Map.get
     * returns null and the description is null.
     */
    private static final Map<Integer, String> descriptions = new HashMap<Integer, String>() {{
        put(200, "TR_RECOCR OK");
        put(400, "HTTP_RECEIVE Fail(信息检验失败)");
        put(800, "TR_RECOCR Fail");
        put(801, "engineParam() Fail");
        put(802, "TR_LoadImage Fail");
        put(803, "File type not support");
    }};

    /**
     * 识别图片
     *
     * @param config 识别参数配置
     * @param image   图片数据
     * @return 返回识别结果
     */
    public static InfoCollection decodeImage(EngineConfig config, Bitmap image,
                                             TRECAPI trecapi, TengineID id) {

        InfoCollection decodeImageObject = new InfoCollection();
        // 设置参数
        if (configureEngine(config, trecapi, id, image) != TStatus.TR_OK) {
            // Any non-OK status from configureEngine becomes code 801, so the engine's own status
            // value is not passed on to the caller.
            decodeImageObject.setCode(801);
            decodeImageObject.setDesc(descriptions.get(801));
            return decodeImageObject;
        }

        // 加载图片
        TStatus sLoadImage = trecapi.TR_LoadMemBitMap(image);
        if (sLoadImage != TStatus.TR_OK) {
            decodeImageObject.setCode(802);
            decodeImageObject.setDesc(descriptions.get(802));
            return decodeImageObject;
        }
        // OCR识别
        decodeImageObject = buildResult(config, trecapi, id);

        // Called only after buildResult has read every field and image buffer, so freeing never
        // comes before the read-out.
        trecapi.TR_FreeImage(); // 释放图像
        return decodeImageObject;
    }

    /**
     * Returns the status of TR_SetSupportEngine and stops there if it is not OK. The return values
     * of the TR_SetParam calls are not checked, so the result reflects engine selection only.
     */
    private static TStatus configureEngine(EngineConfig config, TRECAPI trecapi, TengineID id, Bitmap bitmap) {
        TStatus status = trecapi.TR_SetSupportEngine(id);
        if (status != TStatus.TR_OK) {
            return status;
        }
        // 识别模式：银行卡为1，其他为0
        if (id == TengineID.TIDBANK) {
            trecapi.TR_SetParam(TParam.T_SET_RECMODE, 1);
        } else {
            trecapi.TR_SetParam(TParam.T_SET_RECMODE, 0);
        }
        // 头像
        trecapi.TR_SetParam(TParam.T_SET_HEADIMG, 1);
        trecapi.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 1);
        trecapi.TR_SetParam(TParam.T_SET_ROTATE_180, 0);
        trecapi.TR_SetParam(TParam.T_SET_EVALUE_QUALITY, 0);
        trecapi.TR_SetParam(TParam.T_SET_DETECT_MODE, 0);
        trecapi.TR_SetParam(TParam.T_SET_SCAN_MODE, 0);

        // Only the TIDBQLABLE engine gets the input size. For example, a 1280×720 bitmap sets
        // T_SET_BQ_WIDTH to 1280 and T_SET_BQ_HEIGHT to 720. With a null bitmap, neither value is
        // set.
        if (id == TengineID.TIDBQLABLE) {
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();// 传入图片的宽和高
                trecapi.TR_SetParam(TParam.T_SET_BQ_WIDTH, width);
                trecapi.TR_SetParam(TParam.T_SET_BQ_HEIGHT, height);
            }
        }
        return status;
    }

    /**
     * 执行识别并组装识别结果
     */
    private static InfoCollection buildResult(EngineConfig config, TRECAPI trecapi, TengineID cardType) {
        TStatus status;
        InfoCollection decodeOcr = new InfoCollection();
        status = trecapi.TR_RECOCR();
        // The TR_RECOCR status picks the code. ERR_HTTP_RECEIVE_400 gives 400 and no fields. TR_OK
        // gives 200 and a read-out that depends on cardType. Any other status, such as
        // TR_TIME_OUT, gives 800.
        if (status == TStatus.ERR_HTTP_RECEIVE_400) {
            decodeOcr.setCode(400);
            decodeOcr.setDesc(descriptions.get(400));
            return decodeOcr;
        }
        if (status == TStatus.TR_OK) {
            decodeOcr.setCode(200);
            decodeOcr.setDesc(descriptions.get(200));
            if (cardType == TengineID.TIDBANK) {
                // 获得识别结果
                String sBankNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM);
                String sBankName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME);
                String sOrgCode = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE);
                String sClass = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS);
                String sCardName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);
                // 拼接文本结果
                String sStringAll = "";
                // The summary is built by hand with one labeled line per field. A field that comes
                // back null appears as the text "null", because Java string concatenation renders
                // null that way.
                sStringAll += "银行卡号: " + sBankNum + "\n";
                sStringAll += "发卡行    : " + sBankName + "\n";
                sStringAll += "机构代码: " + sOrgCode + "\n";
                sStringAll += "卡种         : " + sClass + "\n";
                sStringAll += "卡名         : " + sCardName + "\n";
                String jsonStringAll = trecapi.TR_GetJsonStringBuffer();

                decodeOcr.setFieldString(TFieldID.TBANK_NUM, sBankNum);
                decodeOcr.setFieldString(TFieldID.TBANK_NAME, sBankName);
                decodeOcr.setFieldString(TFieldID.TBANK_ORGCODE, sOrgCode);
                decodeOcr.setFieldString(TFieldID.TBANK_CLASS, sClass);
                decodeOcr.setFieldString(TFieldID.TBANK_CARD_NAME, sCardName);

                decodeOcr.setAllinfo(sStringAll);
                decodeOcr.setJsonInfo(jsonStringAll);
                // The card-image stream is read only when a card name was recognized.
                // TR_GetFieldImageSize gives the byte count to decode, and it must be positive
                // with a non-empty array. If decoding fails, BitmapFactory returns null, which is
                // stored in smallBitmap as is.
                if (sCardName != null && !sCardName.equals("")) {
                    byte[] sBankImage = trecapi.TR_GetFieldImage(TFieldID.TBANK_IMG_STREAM);
                    int nLen = trecapi.TR_GetFieldImageSize();
                    if (nLen > 0 && sBankImage != null && sBankImage.length > 0)
                        CameraActivity.smallBitmap = BitmapFactory.decodeByteArray(sBankImage, 0, nLen);
                }
            } else if (cardType == TengineID.TIDCARD2) {
                // Each ID-card field is read on its own. The combined text comes from
                // TR_GetOCRStringBuf rather than being built by hand as in the bank branch.
                String sNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.NUM);
                String sName = trecapi.TR_GetOCRFieldStringBuf(TFieldID.NAME);
                String sBirthday = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);
                String sAddress = trecapi.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);
                String sFolk = trecapi.TR_GetOCRFieldStringBuf(TFieldID.FOLK);
                String sSex = trecapi.TR_GetOCRFieldStringBuf(TFieldID.SEX);
                String passNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);
                String period = trecapi.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);
                String issue = trecapi.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);
                String sStringAll = trecapi.TR_GetOCRStringBuf();
                String sJsonAll = trecapi.TR_GetJsonStringBuffer();
                trecapi.TR_GetCardType();
                trecapi.TR_GetParam(TParam.T_SET_ROTATE_180);

                decodeOcr.setFieldString(TFieldID.NAME, sName);
                decodeOcr.setFieldString(TFieldID.SEX, sSex);
                decodeOcr.setFieldString(TFieldID.FOLK, sFolk);
                decodeOcr.setFieldString(TFieldID.BIRTHDAY, sBirthday);
                decodeOcr.setFieldString(TFieldID.ADDRESS, sAddress);
                decodeOcr.setFieldString(TFieldID.NUM, sNum);
                decodeOcr.setFieldString(TFieldID.IDC_PASS_NUM, passNum);
                decodeOcr.setFieldString(TFieldID.PERIOD, period);
                decodeOcr.setFieldString(TFieldID.ISSUE, issue);
                decodeOcr.setAllinfo(sStringAll);
                decodeOcr.setJsonInfo(sJsonAll);
                // The portrait crop is fetched only when small pictures are enabled and a name was
                // read. The decoded bitmap is copied to an immutable RGB_565 bitmap, which uses
                // two bytes per pixel, before it is stored. A failed decode leaves the earlier
                // smallBitmap in place.
                if (config.isOpenSmallPicture() && (sName != null && !"".equals(sName))) {

                    byte[] headImg = trecapi.TR_GetHeadImgBuf();
                    int nLen = trecapi.TR_GetHeadImgBufSize();
                    if (nLen > 0 && headImg != null && headImg.length > 0) {
                        Bitmap headImgBitmap = BitmapFactory.decodeByteArray(headImg, 0, nLen);
                        if (headImgBitmap != null) {
                            CameraActivity.smallBitmap = headImgBitmap.copy(Bitmap.Config.RGB_565, false);
                        }
                    }

                }

                // The condition reads as matting enabled AND (name non-empty OR issue non-empty),
                // so a result where only the issue field is filled still yields the full card
                // image.
                if (config.isbMattingOfIdcard() && (sName != null && !"".equals(sName) || (issue != null && !"".equals(issue)))) {
                    byte[] sIDCardFullImage = trecapi.TR_GetFieldImage(TFieldID.TR_FULL_IMAGE);
                    int nLen = trecapi.TR_GetFieldImageSize();
                    if (nLen > 0 && sIDCardFullImage != null && sIDCardFullImage.length > 0) {
                        // An exception while decoding or copying is printed, and takeBitmap keeps
                        // its earlier value, instead of failing the whole result.
                        try {
                            Bitmap sIDCardFullImageBitmap = BitmapFactory.decodeByteArray(sIDCardFullImage, 0, nLen);
                            if (sIDCardFullImageBitmap != null) {
                                CameraActivity.takeBitmap = sIDCardFullImageBitmap.copy(Bitmap.Config.RGB_565, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                // Other engines store only the combined text and JSON. No per-field values or
                // images are kept for them.
                String sStringAll = trecapi.TR_GetOCRStringBuf();
                String sJsonAll = trecapi.TR_GetJsonStringBuffer();
                decodeOcr.setAllinfo(sStringAll);
                decodeOcr.setJsonInfo(sJsonAll);
            }
        } else {
            decodeOcr.setCode(800);
            decodeOcr.setDesc(descriptions.get(800));
        }
        return decodeOcr;
    }

}
