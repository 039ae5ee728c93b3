/*
 * Runs licence-plate recognition through the TRECAPI engine on a camera frame or a cropped image
 * and returns the plate number, colour, full text and JSON in a RecognitionResult. Each call loads
 * the bitmap, optionally saves it, runs TR_RECOCR and reads the fields, then frees the image on
 * every path after a successful load. The frame method also reports the margin check to
 * FinderView, accepts a plate only when the card-number state is TR_OK and returns null otherwise.
 * The crop method returns a result with code 200, 400 or 0 on every path after a successful load.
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

public class LprEngine implements Recognizer {

	/**
	 * Reset to null at the start of each call, then filled in and returned.
	 */
	RecognitionResult result = null;
	
	@Override
	public RecognitionResult recognizeWithMargin(Bitmap frameBitmap, Rect rect, FinderView finderView,
			Context context, TRECAPI tRecapi, EngineConfig config) {
		result = null;
		
		//调用引擎接口，将Bitmap传入引擎
		if(tRecapi.TR_LoadMemBitMap(frameBitmap) == TStatus.TR_FAIL) {
			DebugLog.error("engine load bitmap faild");
			return result;
		}		
		//检查是否保存引擎接收的Bitmap 
		if(config.isEngineSaveBitmap())
			tRecapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + rect.left
					+ "_" + rect.top + "_" + rect.right + "_" + rect.bottom 
					+ ")" + ".jpg");
		
		// The margin result only drives the alignment line and the log; recognition runs whatever
		// value comes back.
		int marginResult = tRecapi.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
		finderView.setAlignmentLine(marginResult);
		
		DebugLog.error("finded ret:" + marginResult);
		
		//识别车牌
		TStatus recStatus = tRecapi.TR_RECOCR();
		DebugLog.error("recStatus:" + recStatus);
		if(recStatus == TStatus.ERR_HTTP_RECEIVE_400){
			result = new RecognitionResult();
			result.getInfoCollection().setCode(400);
			result.getInfoCollection().setDesc("信息检验失败");
			//释放引擎传入的图片
			tRecapi.TR_FreeImage();
			return result;
		}
		
		//车牌是否不在框内
		boolean bOutTheRect = false;	
		
		if(recStatus!=null && recStatus == TStatus.TR_OK)
		{
			// A card-number state that is null or not TR_OK marks the plate as outside the frame
			// and leaves the result null.
			TStatus cardNumState = tRecapi.TR_GetCardNumState();
			if(cardNumState != null && cardNumState == TStatus.TR_OK)
				bOutTheRect = false;
			else
				bOutTheRect = true;
			if(!bOutTheRect)
			{
				String plateNum = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.LPR_NUM);
				String plateColor = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.LPR_PLATECOLOR);
				
				String allInfo = tRecapi.TR_GetOCRStringBuf();
				String jsonInfo = tRecapi.TR_GetJsonStringBuffer();
				
				//增加车牌号为空的判断
				if(plateNum!=null&&!"".equals(plateNum)){
					
					// A null or empty plate number skips this block, so the method returns null;
					// on success the framing rectangle is always stored.
					result = new RecognitionResult();
					
					result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
					
					result.getInfoCollection().setFieldString(TFieldID.LPR_NUM, plateNum);
					result.getInfoCollection().setFieldString(TFieldID.LPR_PLATECOLOR, plateColor);
					
					
					result.getInfoCollection().setAllinfo(allInfo);
					result.getInfoCollection().setJsonInfo(jsonInfo);
					
					// The input frame itself becomes the take bitmap; no field image is fetched
					// from the engine.
					result.setTakeBitmap(frameBitmap);
					
					//返回识别成功状态
					result.getInfoCollection().setCode(200);
					result.getInfoCollection().setDesc("识别完成");
				}
			}
		}
		//释放引擎传入的图片
		tRecapi.TR_FreeImage();
		return result;
	}

	@Override
	public RecognitionResult recognize(Bitmap cropBitmap, Rect rect,
			FinderView finderView, Context context, TRECAPI tRecapi, EngineConfig config) {
		result = null;
		
		//调用引擎接口，将Bitmap传入引擎
		if(tRecapi.TR_LoadMemBitMap(cropBitmap) == TStatus.TR_FAIL) {
			DebugLog.error("engine load bitmap faild");
			return result;
		}
		//检查是否保存引擎接收的Bitmap 
		if(config.isEngineSaveBitmap())
			tRecapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
		//识别车牌
		TStatus recStatus = tRecapi.TR_RECOCR();
		if(recStatus == TStatus.ERR_HTTP_RECEIVE_400){
			result = new RecognitionResult();
			result.getInfoCollection().setCode(400);
			result.getInfoCollection().setDesc("信息检验失败");
			//释放引擎传入的图片
			tRecapi.TR_FreeImage();
			return result;
		}
		if(recStatus!=null && recStatus == TStatus.TR_OK)
		{
			String plateNum = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.LPR_NUM);
			String plateColor = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.LPR_PLATECOLOR);
			
			String allInfo = tRecapi.TR_GetOCRStringBuf();
			String jsonInfo = tRecapi.TR_GetJsonStringBuffer();
			
			// An empty plate number is a miss, as in frame mode.
			if(plateNum!=null&&!"".equals(plateNum))
			{
				result = new RecognitionResult();
				
				result.getInfoCollection().setFieldString(TFieldID.LPR_NUM, plateNum);
				result.getInfoCollection().setFieldString(TFieldID.LPR_PLATECOLOR, plateColor);
				result.getInfoCollection().setAllinfo(allInfo);
				result.getInfoCollection().setJsonInfo(jsonInfo);
				
				// The rectangle is stored only when decodeInRectOfTakeMode is off, as in the
				// ID-card crop path.
				if(!config.isDecodeInRectOfTakeMode()){
					result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
				}
				
				result.setTakeBitmap(cropBitmap);
				//返回识别成功状态
				result.getInfoCollection().setCode(200);
				result.getInfoCollection().setDesc("识别完成");
			}else{
				// An empty plate and a non-OK status both give code 0 with the same description.
				result = new RecognitionResult();
				result.getInfoCollection().setCode(0);
				result.getInfoCollection().setDesc("识别失败");
			}
		}else{
			result = new RecognitionResult();
			result.getInfoCollection().setCode(0);
			result.getInfoCollection().setDesc("识别失败");
		}
		//释放引擎传入的图片
		tRecapi.TR_FreeImage();
		return result;
	}

	
}
