/*
 * Reads a licence plate number and plate colour from a camera frame through the caller's TRECAPI
 * engine, in the same two forms as the ID card recognizer. recognizeWithMargin draws the finder's
 * alignment line from a margin check but runs OCR whatever that check returns, and gives null on
 * most failures. recognize reports failures as code 0 results. Both copy the plate fields and
 * whole text into the result, with the unmodified frame as take bitmap, and free the engine image
 * on every exit after a successful load.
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

public class PlateEngine implements Recognizer {
    private static final String TAG = PlateEngine.class.getSimpleName();

    /**
     * Cleared to null at the start of each call, so early returns give null.
     */
    RecognitionResult result = null ;

    @Override
    public RecognitionResult recognizeWithMargin(Bitmap bmp, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig engineConfig) {
        result = null;
        TStatus tResult = trecapi.TR_LoadMemBitMap(bmp);
        if(tResult == TStatus.TR_FAIL){
            DebugLog.info("engine load bitmap faild");
            return this.result;
        }

        if (engineConfig.isEngineSaveBitmap()){
            trecapi.TR_SaveImage(engineConfig.getEngineSavePath()+"/"+System.currentTimeMillis()+"("+rect.left+"_"+rect.top+"_"+rect.right+"_"+rect.bottom+")"+".jpg");
        }

        // The margin value only moves the finder's alignment line and is logged; unlike the ID
        // card engine, it does not decide whether OCR runs.
        int ret = trecapi.TR_BankJudgeExist4Margin(rect.left,rect.top,rect.right,rect.bottom);
        finderView.setAlignmentLine(ret);
        DebugLog.info("finded ret:"+ret);
        TStatus recStatus = trecapi.TR_RECOCR();
        DebugLog.info("recStatus:"+recStatus);
        // A 400 receive status becomes a code 400 result; it is the only failure in this method
        // that does not return null.
        if (recStatus ==  TStatus.ERR_HTTP_RECEIVE_400){
            this.result = new RecognitionResult();
            this.result.getInfoCollection().setCode(400);
            this.result.getInfoCollection().setDesc("信息检验失败");
            trecapi.TR_FreeImage();
            return this.result;
        }

        if( recStatus == null || recStatus != TStatus.TR_OK ){
            trecapi.TR_FreeImage();
            return this.result;
        }

        TStatus tStatus = trecapi.TR_GetCardNumState();
        // Here the card-number state must be exactly TR_OK; null or any other status returns null.
        if ( tStatus == null || tStatus != TStatus.TR_OK ){
            trecapi.TR_FreeImage();
            return this.result;
        }

        String num = trecapi.TR_GetOCRFieldStringBuf(TFieldID.LPR_NUM);
        String plateColor = trecapi.TR_GetOCRFieldStringBuf(TFieldID.LPR_PLATECOLOR);

        String allInfo = trecapi.TR_GetOCRStringBuf();//获取整条文字信息

        // An empty plate number counts as no result here, as in recognize.
        if(num == null || "".equals(num)){
            trecapi.TR_FreeImage();
            return this.result;
        }else {
            this.result = new RecognitionResult();

            // This variant always stores the framing rectangle, whatever the take mode.
            this.result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});

            this.result.getInfoCollection().setFieldString(TFieldID.LPR_NUM, num);
            this.result.getInfoCollection().setFieldString(TFieldID.LPR_PLATECOLOR, plateColor);
            this.result.getInfoCollection().setAllinfo(allInfo);

            // The frame passed in is stored as the take bitmap; no cropped image is requested from
            // the engine.
            this.result.setTakeBitmap(bmp);

            this.result.getInfoCollection().setCode(200);
            this.result.getInfoCollection().setDesc("识别完成");
        }
        trecapi.TR_FreeImage();
        return this.result;
    }

    @Override
    public RecognitionResult recognize(Bitmap bmp, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig engineConfig) {
        // Apart from a failed load, every exit returns a non-null result: code 400, 200, or 0 with
        // the same failure text whether the status or the number was at fault.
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
            String num = trecapi.TR_GetOCRFieldStringBuf(TFieldID.LPR_NUM);
            String plateColor = trecapi.TR_GetOCRFieldStringBuf(TFieldID.LPR_PLATECOLOR);
            String allInfo = trecapi.TR_GetOCRStringBuf();

            if(num != null && !"".equals(num)){
                this.result = new RecognitionResult();

                this.result.getInfoCollection().setFieldString(TFieldID.LPR_NUM, num);
                this.result.getInfoCollection().setFieldString(TFieldID.LPR_PLATECOLOR, plateColor);
                this.result.getInfoCollection().setAllinfo(allInfo);
                // The framing rectangle is kept only outside decode-in-rect take mode.
                if(!engineConfig.isDecodeInRectOfTakeMode())
                    this.result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});

                this.result.setTakeBitmap(bmp);
                this.result.getInfoCollection().setCode(200);
                this.result.getInfoCollection().setDesc("识别完成");
            }else{
                this.result = new RecognitionResult();
                this.result.getInfoCollection().setCode(0);
                this.result.getInfoCollection().setDesc("识别失败");
            }
        }else{
            this.result = new RecognitionResult();
            this.result.getInfoCollection().setCode(0);
            this.result.getInfoCollection().setDesc("识别失败");
        }

        trecapi.TR_FreeImage();
        return this.result ;
    }

}
