/*
 * Reads name, number, short number, validity period and bank number from one camera frame through
 * TRECAPI and returns them in a RecognitionResult. Both methods share one sequence: load the
 * bitmap, optionally save it, run OCR, read the fields, then call TR_FreeImage.
 * recognizeWithMargin runs OCR only when TR_BankJudgeExist4Margin returns an accepted value and
 * the card state check passes, and returns null when nothing usable is found. recognize has no
 * such gate and, once the bitmap loads, returns a result with code 400, 200 or 0. Either the name
 * or the number being present is enough for success.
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

public class SscCardEngine implements Recognizer {
	
	private final static String TAG = SscCardEngine.class.getSimpleName();
	
	// 最近一次的结果
	RecognitionResult result = null;
	
	// 识别
	@Override
	public RecognitionResult recognizeWithMargin(Bitmap bitmap, Rect rect,
			FinderView finderView, Context context, TRECAPI trapi,
			EngineConfig config) {
		
		// 返回的结果
		result = null;
		
		// 加载整张图片
		TStatus loadBitmapStatus = trapi.TR_LoadMemBitMap(bitmap);
        // Returning here skips TR_FreeImage, which is correct only because nothing was loaded.
        if (loadBitmapStatus == TStatus.TR_FAIL) {
        	DebugLog.info("engine load bitmap faild");
        	// 直接返回null
            return result;
        }
        
        // 保存中间结果
        if(config.isEngineSaveBitmap()){
        		// Example name: path "/data/x", time 12345, rect (10, 20, 300, 200) gives
        		// "/data/x/12345(10_20_300_200).jpg".
        		trapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + rect.left + "_" 
        				+ rect.top + "_" + rect.right + "_" + rect.bottom +")" + ".jpg");
        }
        
        // 检测边线
        int ret = trapi.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
        // The finder view receives the edge value on every frame, before the acceptance test
        // below.
        finderView.setAlignmentLine(ret);
        // OCR runs only for 7, 11, 13, 14 or 15, the 4-bit values with at least three bits set;
        // for any other value result stays null.
        DebugLog.info("finded ret:" + ret);
        
        // 至少找到3条边
        if(ret == 7 || ret == 11 || ret == 13 || ret == 14 || ret == 15){
        	
        	// 识别
        	TStatus recStatus = trapi.TR_RECOCR();
        	DebugLog.info( "recStatus:" + recStatus);
        	
        	// 信息检验失败
        	if(recStatus ==TStatus.ERR_HTTP_RECEIVE_400){
        		
        		// Checked before the card state, so a 400 status produces a code 400 result
        		// regardless of TR_GetCardNumState.
        		result = new RecognitionResult();
        		result.getInfoCollection().setCode(400);
        		result.getInfoCollection().setDesc("信息检验失败");
        		
        		trapi.TR_FreeImage();
        		return result;
        	}
        	
        	// 检查类别是否中通
        	TStatus state = trapi.TR_GetCardNumState();
        	
        	// On failure the image is freed and null is returned, since result has not been
        	// assigned yet.
        	if(state == TStatus.TR_FAIL){
        		DebugLog.info("status check faild");
        		
        		// 释放
        		trapi.TR_FreeImage();
        		return result;
        	}
			
        	// 识别成功
        	if (recStatus != null && recStatus == TStatus.TR_OK) {
				// 名字
				String name = trapi.TR_GetOCRFieldStringBuf(TFieldID.SSC_NAME);
				// 号码
				String number = trapi.TR_GetOCRFieldStringBuf(TFieldID.SSC_NUM);
				// 短号
				String shortNum = trapi.TR_GetOCRFieldStringBuf(TFieldID.SSC_SHORTNUM);
				// 有效期限
				String date = trapi.TR_GetOCRFieldStringBuf(TFieldID.SSC_PERIOD);
				
				// 银行号码
				String bankNum =trapi.TR_GetOCRFieldStringBuf(TFieldID.SSC_BANKNUM);
				
				// 所有信息
				String allInfo = trapi.TR_GetOCRStringBuf();

				// 哪怕有一个失败的，也认为识别成功
				if (number != null || name != null) {
					
					// 封装结果
					result = new RecognitionResult();
					// 成功
					result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
					// Success needs only one of name or number, so the other, and any optional
					// field, may be stored as null.
					result.getInfoCollection().setFieldString(TFieldID.SSC_NAME, name);
					result.getInfoCollection().setFieldString(TFieldID.SSC_NUM, number);
					result.getInfoCollection().setFieldString(TFieldID.SSC_SHORTNUM, shortNum);
					result.getInfoCollection().setFieldString(TFieldID.SSC_PERIOD, date);
					result.getInfoCollection().setFieldString(TFieldID.SSC_BANKNUM, bankNum);
					result.getInfoCollection().setAllinfo(allInfo);

					
					// 保存图片
					result.setTakeBitmap(bitmap);
					
					// When both name and number are null, or the status is not TR_OK, this block
					// is skipped and the method returns null after freeing the image.
					result.getInfoCollection().setCode(200);
					result.getInfoCollection().setDesc("识别完成");
				}
			}
        }
        
        // 释放资源
		trapi.TR_FreeImage();
		// 返回值
		return result;
	}
	
	/**
	 * Differs from recognizeWithMargin in three ways: no edge test, no card state check, and
	 * failures return a code 0 result instead of null.
	 */
	@Override
	public RecognitionResult recognize(Bitmap bitmap, Rect rect, FinderView finderView,
			Context context, TRECAPI trapi, EngineConfig config) {
		// 返回的结果
		result = null;
		
		// 加载整张图片
		TStatus loadBitmapStatus = trapi.TR_LoadMemBitMap(bitmap);
        if (loadBitmapStatus == TStatus.TR_FAIL) {
        	DebugLog.info("engine load bitmap faild");
        	// 直接返回null
            return result;
        }
        
        // 保存中间结果
        if(config.isEngineSaveBitmap()){
        		trapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
        }
        
        // 去识别
        TStatus recStatus = trapi.TR_RECOCR();
        
        // 信息检验失败
    	if(recStatus ==TStatus.ERR_HTTP_RECEIVE_400){
    		
    		// Same 400 handling as the margin variant, freeing the image before the early return.
    		result = new RecognitionResult();
    		result.getInfoCollection().setCode(400);
    		result.getInfoCollection().setDesc("信息检验失败");
    		
    		trapi.TR_FreeImage();
    		return result;
    	}
    	
		// 识别成功
		if (recStatus != null && recStatus == TStatus.TR_OK) {
			// 名字
			String name = trapi.TR_GetOCRFieldStringBuf(TFieldID.SSC_NAME);
			// 号码
			String number = trapi.TR_GetOCRFieldStringBuf(TFieldID.SSC_NUM);
			// 短号
			String shortNum = trapi.TR_GetOCRFieldStringBuf(TFieldID.SSC_SHORTNUM);
			// 有效期限
			String date = trapi.TR_GetOCRFieldStringBuf(TFieldID.SSC_PERIOD);
			
			// 银行号码
			String bankNum =trapi.TR_GetOCRFieldStringBuf(TFieldID.SSC_BANKNUM);
			
			// 所有信息
			String allInfo = trapi.TR_GetOCRStringBuf();
			
			// 哪怕有一个失败的，也认为识别成功
			if (number == null && name == null) {
				
				// 识别失败
				result = new RecognitionResult();
				// Reached only when both name and number are null; the optional fields are read
				// but discarded.
				result.getInfoCollection().setCode(0);
				result.getInfoCollection().setDesc("识别失败");
				
			}else{
				result = new RecognitionResult();
				// 成功
				result.getInfoCollection().setFieldString(TFieldID.SSC_NAME, name);
				result.getInfoCollection().setFieldString(TFieldID.SSC_NUM, number);
				result.getInfoCollection().setFieldString(TFieldID.SSC_SHORTNUM, shortNum);
				result.getInfoCollection().setFieldString(TFieldID.SSC_PERIOD, date);
				
				// 银行卡号
				result.getInfoCollection().setFieldString(TFieldID.SSC_BANKNUM, bankNum);
				result.getInfoCollection().setAllinfo(allInfo);
				
				// 拍照模式下框内识别时不返回选框坐标
				if(!config.isDecodeInRectOfTakeMode()){
					// The framing array is set only outside take mode, so it may be absent from a
					// successful result.
					result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
				}
				
				// 保存图片
				result.setTakeBitmap(bitmap);
				
				result.getInfoCollection().setCode(200);
				result.getInfoCollection().setDesc("识别完成");
			}
		}else{
			// 识别失败
			result = new RecognitionResult();
			// Covers any OCR status other than TR_OK or ERR_HTTP_RECEIVE_400.
			result.getInfoCollection().setCode(0);
			result.getInfoCollection().setDesc("识别失败");
		}
		
		// Every path after a successful load frees the image exactly once before returning.
		trapi.TR_FreeImage();
		return result;
	}


}
