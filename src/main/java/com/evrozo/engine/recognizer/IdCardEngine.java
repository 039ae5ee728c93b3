/*
 * Turns one camera frame into an ID card RecognitionResult through the TRECAPI engine the caller
 * passes in. Both methods load the bitmap into the engine and may save it to disk. They then run
 * OCR, read the card fields, head photo, card type and rotation, and free the engine image before
 * returning. recognizeWithMargin first checks the frame against the finder rectangle, drives the
 * finder's alignment line from that answer and returns null on every failure. recognize skips that
 * check and reports failures as results with code 0.
 */
package com.evrozo.engine.recognizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.syrirex.TFieldID;
import com.syrirex.TParam;
import com.syrirex.TRECAPI;
import com.syrirex.TStatus;
import com.syrirex.TengineID;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.RecognitionResult;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;
import com.evrozo.engine.Recognizer;

public class IdCardEngine implements Recognizer {

    /**
     * Holds the result the current call builds and returns; each method resets it to null first,
     * so any early return before assignment yields null rather than an earlier frame's result.
     */
    RecognitionResult result = null ;

    @Override
    public RecognitionResult recognizeWithMargin(Bitmap bmp, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig engineConfig) {
        // The local TStatus declared next shadows this field, so the field is cleared here and
        // afterwards reached only as this.result.
        result = null;
        TStatus result = trecapi.TR_LoadMemBitMap(bmp);
        // Only TR_FAIL stops here; any other load status goes on. This is the one exit that
        // returns without calling TR_FreeImage.
        if(result == TStatus.TR_FAIL){
            DebugLog.info("engine load bitmap faild");
            return this.result;
        }

        if (engineConfig.isEngineSaveBitmap()){
            // The name joins the current time in milliseconds with the finder rectangle, e.g.
            // <millis>(100_200_900_700).jpg for left 100, top 200, right 900, bottom 700.
            trecapi.TR_SaveImage(engineConfig.getEngineSavePath()+"/"+System.currentTimeMillis()+"("+rect.left+"_"+rect.top+"_"+rect.right+"_"+rect.bottom+")"+".jpg");
        }

        // The engine checks the loaded frame against the finder rectangle's edges; its return is
        // passed unchanged to the finder view to draw the alignment line.
        int ret = trecapi.TR_BankJudgeExist4Margin(rect.left,rect.top,rect.right,rect.bottom);
        finderView.setAlignmentLine(ret);
        DebugLog.info("finded ret:"+ret);
        // Only these five return values of the margin check go on to OCR. Any other value skips
        // recognition and falls through to the free call, giving null.
        if(ret == 15 || ret == 7 || ret == 11 || ret == 13 || ret == 14){
            TStatus recStatus = trecapi.TR_RECOCR();
            DebugLog.info("recStatus:"+recStatus);
            // A 400 receive status is reported as a result with code 400 instead of null, so the
            // caller sees an information-check failure rather than an empty frame.
            if (recStatus ==  TStatus.ERR_HTTP_RECEIVE_400){
                this.result = new RecognitionResult();
                this.result.getInfoCollection().setCode(400);
                this.result.getInfoCollection().setDesc("信息检验失败");
                trecapi.TR_FreeImage();
                return this.result;
            }

            // The card-number state is read before recStatus is tested for TR_OK; only a TR_FAIL
            // state ends the call here, with null.
            TStatus tStatus = trecapi.TR_GetCardNumState();
            if ( tStatus == TStatus.TR_FAIL ){
                DebugLog.info("status check faild");
                trecapi.TR_FreeImage();
                return this.result;
            }

            // Any status other than TR_OK, null included, ends with null after freeing the image.
            if( recStatus == null || recStatus != TStatus.TR_OK ){
                trecapi.TR_FreeImage();
                return this.result;
            }

            String num = trecapi.TR_GetOCRFieldStringBuf(TFieldID.NUM);// 获取身份证号
            String name = trecapi.TR_GetOCRFieldStringBuf(TFieldID.NAME);// 获取姓名
            String birthday = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);// 获取出生年月
            String address = trecapi.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);// 获取地址
            String folk = trecapi.TR_GetOCRFieldStringBuf(TFieldID.FOLK);// 获取民族
            String sex = trecapi.TR_GetOCRFieldStringBuf(TFieldID.SEX);// 获取性别
            String passNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);// 获取证件号码
            String period = trecapi.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);// 获取有效期
            String issue = trecapi.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);// 获取签发单位

            String allInfo = trecapi.TR_GetOCRStringBuf();//获取整条文字信息


            // Card type and rotation are read before the number test, so these engine calls happen
            // even when no result is built.
            TengineID eType = trecapi.TR_GetCardType();
            int nValueRotate =trecapi.TR_GetParam(TParam.T_SET_ROTATE_180);
            // A null number skips straight to the final free and returns null; an empty string
            // still builds a full result.
            if( num != null ){
                this.result = new RecognitionResult();
                byte[] headBuf = trecapi.TR_GetHeadImgBuf();
                int nbuflen = trecapi.TR_GetHeadImgBufSize();
                // The decode uses the size the engine reports, not the array length; a size beyond
                // the array makes decodeByteArray throw, which the catch absorbs, leaving no head
                // image. Undecodable bytes give a null small bitmap.
                if (nbuflen > 0 && null !=headBuf && headBuf.length > 0){//获取头像
                    try{
                        this.result.setSmallBitmap(BitmapFactory.decodeByteArray(headBuf, 0, nbuflen));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                this.result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left,rect.top,rect.right,rect.bottom});
                this.result.getInfoCollection().setFieldString(TFieldID.NAME, name);
                this.result.getInfoCollection().setFieldString(TFieldID.SEX, sex);
                this.result.getInfoCollection().setFieldString(TFieldID.FOLK, folk);
                this.result.getInfoCollection().setFieldString(TFieldID.BIRTHDAY, birthday);
                this.result.getInfoCollection().setFieldString(TFieldID.ADDRESS, address);
                this.result.getInfoCollection().setFieldString(TFieldID.NUM, num);

                this.result.getInfoCollection().setFieldString(TFieldID.IDC_PASS_NUM, passNum);
                this.result.getInfoCollection().setFieldString(TFieldID.PERIOD, period);
                this.result.getInfoCollection().setFieldString(TFieldID.ISSUE, issue);
                this.result.getInfoCollection().setAllinfo(allInfo);

                // TIDCARD2 maps to IDFRONT and TIDCARDBACK to IDBACK; a null or any other card
                // type is stored as IDNONE.
                if (  eType == null || !(eType == TengineID.TIDCARD2 || eType == TengineID.TIDCARDBACK))
                    this.result.getInfoCollection().setIdCardType(InfoCollection.IDCardType.IDNONE);
                else
                    this.result.getInfoCollection().setIdCardType(
                            eType == TengineID.TIDCARD2 ? InfoCollection.IDCardType.IDFRONT : InfoCollection.IDCardType.IDBACK);

                if (engineConfig.isCheckCopyOfIdcard()){
                    // The copy-check parameter is read back from the engine and stored as the
                    // image property only when copy checking is enabled.
                    int nValue =trecapi.TR_GetParam(TParam.T_SET_CHECKCOPY_MODE);
                    this.result.getInfoCollection().setImageProperty(nValue);
                }

                // The rotate-180 value read earlier is stored on every built result, whatever the
                // config.
                this.result.getInfoCollection().setImageRotate(nValueRotate);

                if (engineConfig.isbMattingOfIdcard()){
                    TFieldID tFieldID = TFieldID.TR_FULL_IMAGE;
                    // TR_FULL_IMAGE is a shared static member, so setting nValue here changes it
                    // for every later use of that field ID, not only this call.
                    tFieldID.nValue = engineConfig.FULL_IMAGE_OUTSIDE;

                    byte[] s = trecapi.TR_GetFieldImage(tFieldID);
                    int fullImageLen = trecapi.TR_GetFieldImageSize();
                    // When the engine returns no cropped image, or it decodes to null, the
                    // original frame becomes the take bitmap; if the decode throws, no take bitmap
                    // is set here.
                    if (fullImageLen > 0 && null != s && s.length > 0){//获得抠图之后的图片
                        try{
                            this.result.setTakeBitmap( BitmapFactory.decodeByteArray(s, 0,fullImageLen));
                            if (null == this.result.getTakeBitmap()){
                                this.result.setTakeBitmap(bmp);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        this.result.setTakeBitmap(bmp);
                    }
                }else{
                    this.result.setTakeBitmap(bmp);
                }

                // Code 200 is set only after every field and image has been filled in.
                this.result.getInfoCollection().setCode(200);
                this.result.getInfoCollection().setDesc("识别完成");
            }
        }

        // Every exit after a successful load frees the engine image, including frames whose margin
        // value was not one of the five accepted ones.
        trecapi.TR_FreeImage();
        return this.result;
    }

    @Override
    public RecognitionResult recognize(Bitmap bmp, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig engineConfig) {
        // Unlike recognizeWithMargin, this method has no margin check and never reads the
        // card-number state; apart from a failed load it always returns a non-null result with
        // code 400, 200 or 0.
        result = null ;
        TStatus tresult = trecapi.TR_LoadMemBitMap(bmp);
        if(tresult == TStatus.TR_FAIL){
            DebugLog.info("engine load bitmap faild");
            return this.result;
        }
        if (engineConfig.isEngineSaveBitmap()) {
            trecapi.TR_SaveImage(engineConfig.getEngineSavePath()+"/"+System.currentTimeMillis()+".jpg");
        }

        TStatus recStatus = trecapi.TR_RECOCR();
        if (recStatus ==  TStatus.ERR_HTTP_RECEIVE_400){
            this.result = new RecognitionResult();
            this.result.getInfoCollection().setCode(400);
            this.result.getInfoCollection().setDesc("信息检验失败");
            trecapi.TR_FreeImage();
            return this.result;
        }

        if( recStatus != null && recStatus == TStatus.TR_OK ){
            String num = trecapi.TR_GetOCRFieldStringBuf(TFieldID.NUM);
            String name = trecapi.TR_GetOCRFieldStringBuf(TFieldID.NAME);
            String birthday = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);
            String address = trecapi.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);
            String folk = trecapi.TR_GetOCRFieldStringBuf(TFieldID.FOLK);
            String sex = trecapi.TR_GetOCRFieldStringBuf(TFieldID.SEX);

            String passNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);
            String period = trecapi.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);
            String issue = trecapi.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);

            String allInfo = trecapi.TR_GetOCRStringBuf();


            TengineID eType = trecapi.TR_GetCardType();
            int nValueRotate =trecapi.TR_GetParam(TParam.T_SET_ROTATE_180);
            if( num != null ){
                this.result = new RecognitionResult();
                byte[] headBuf = trecapi.TR_GetHeadImgBuf();
                int nbuflen = trecapi.TR_GetHeadImgBufSize();
                if (nbuflen > 0 && null !=headBuf && headBuf.length > 0){
                    try{
                        this.result.setSmallBitmap(BitmapFactory.decodeByteArray(headBuf, 0, nbuflen));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                this.result.getInfoCollection().setFieldString(TFieldID.NAME, name);
                this.result.getInfoCollection().setFieldString(TFieldID.SEX, sex);
                this.result.getInfoCollection().setFieldString(TFieldID.FOLK, folk);
                this.result.getInfoCollection().setFieldString(TFieldID.BIRTHDAY, birthday);
                this.result.getInfoCollection().setFieldString(TFieldID.ADDRESS, address);
                this.result.getInfoCollection().setFieldString(TFieldID.NUM, num);

                this.result.getInfoCollection().setFieldString(TFieldID.IDC_PASS_NUM, passNum);
                this.result.getInfoCollection().setFieldString(TFieldID.PERIOD, period);
                this.result.getInfoCollection().setFieldString(TFieldID.ISSUE, issue);
                this.result.getInfoCollection().setAllinfo(allInfo);

                if (  eType == null || !(eType == TengineID.TIDCARD2 || eType == TengineID.TIDCARDBACK))
                    this.result.getInfoCollection().setIdCardType(InfoCollection.IDCardType.IDNONE);
                else
                    this.result.getInfoCollection().setIdCardType(
                            eType == TengineID.TIDCARD2 ? InfoCollection.IDCardType.IDFRONT : InfoCollection.IDCardType.IDBACK);

                // In decode-in-rect take mode the framing rectangle is left unset; otherwise it is
                // stored as left, top, right, bottom.
                if(!engineConfig.isDecodeInRectOfTakeMode())
                    this.result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});

                if (engineConfig.isCheckCopyOfIdcard()){
                    int nValue =trecapi.TR_GetParam(TParam.T_SET_CHECKCOPY_MODE);
                    this.result.getInfoCollection().setImageProperty(nValue);
                }
                //身份证旋转180度
                this.result.getInfoCollection().setImageRotate(nValueRotate);

                if (engineConfig.isbMattingOfIdcard()){
                    TFieldID tFieldID = TFieldID.TR_FULL_IMAGE;
                    tFieldID.nValue = engineConfig.FULL_IMAGE_OUTSIDE;

                    byte[] s = trecapi.TR_GetFieldImage(tFieldID);
                    int fullImageLen = trecapi.TR_GetFieldImageSize();
                    if (fullImageLen > 0 && null != s && s.length > 0){
                        try{
                            this.result.setTakeBitmap( BitmapFactory.decodeByteArray(s, 0,fullImageLen));
                            if (null == this.result.getTakeBitmap()){
                                this.result.setTakeBitmap(bmp);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        this.result.setTakeBitmap(bmp);
                    }
                }else{
                    this.result.setTakeBitmap(bmp);
                }

                this.result.getInfoCollection().setCode(200);
                this.result.getInfoCollection().setDesc("识别完成");
            }else{
                // A TR_OK status with a null number gives code 0 with a "no recognition info"
                // description rather than null.
                this.result = new RecognitionResult();
                this.result.getInfoCollection().setCode(0);
                this.result.getInfoCollection().setDesc("识别失败(无识别信息)");
            }
        }else{
            // Any non-OK status, null included, gives code 0 with a "recognition status error"
            // description.
            this.result = new RecognitionResult();
            this.result.getInfoCollection().setCode(0);
            this.result.getInfoCollection().setDesc("识别失败(识别状态错误)");
        }

        trecapi.TR_FreeImage();
        return this.result ;
    }

}
