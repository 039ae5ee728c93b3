/*
 * Runs passport recognition on one camera frame through a TRECAPI instance and packs the extracted
 * fields into a RecognitionResult. Both methods follow the same order: load the bitmap into the
 * engine, optionally save the loaded image, run OCR, read each passport field, then release the
 * image with TR_FreeImage before returning. recognizeWithMargin first asks the engine whether the
 * frame edges lie inside rect, passes that value to the FinderView, and returns null whenever it
 * cannot build a usable result. recognize skips the edge step and, once the bitmap has loaded,
 * always returns a result object. The instance field result is reset to null at the start of every
 * call and holds the value last returned.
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

public class PassportEngine implements Recognizer {
	
	private final static String TAG = PassportEngine.class.getSimpleName();
	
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
        // A failed load returns null before any TR_FreeImage call, so the free step only runs on
        // paths where a bitmap was actually loaded.
        if (loadBitmapStatus == TStatus.TR_FAIL) {
        	DebugLog.info("engine load bitmap faild");
        	// 直接返回null
            return result;
        }
        
        // 保存中间结果
        if(config.isEngineSaveBitmap()){
        		// The file name joins the save path, the current time in milliseconds and the
        		// frame rectangle; with path "/data/x", time 12345 and rect (10, 20, 300, 200) it
        		// becomes "/data/x/12345(10_20_300_200).jpg". The save comes after the load check
        		// because it writes the image the engine has just loaded.
        		trapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + rect.left + "_" 
        				+ rect.top + "_" + rect.right + "_" + rect.bottom +")" + ".jpg");
        }
        
        // 检测边线
        int ret = trapi.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
        // The raw edge value reaches the finder view before it is tested, so the view is updated
        // on every frame, including frames that are rejected just below.
        finderView.setAlignmentLine(ret);
        // The accepted values 7, 11, 13, 14 and 15 are the five 4-bit numbers with at least three
        // bits set; any other value skips OCR and the method ends with a null result.
        DebugLog.info("finded ret:" + ret);
        
        // 至少找到3条边
        if(ret == 7 || ret == 11 || ret == 13 || ret == 14 || ret == 15){
        	
        	// 识别
        	TStatus recStatus = trapi.TR_RECOCR();
        	// Only ERR_HTTP_RECEIVE_400 and TR_OK are handled specially; any other status still
        	// goes through the card state check and then ends with null.
        	DebugLog.info( "recStatus:" + recStatus);
        	
        	// 信息检验失败
        	if(recStatus ==TStatus.ERR_HTTP_RECEIVE_400){
        		
        		// The 400 case is tested before TR_GetCardNumState, so it returns a code 400
        		// result even when the state check would have failed.
        		result = new RecognitionResult();
        		result.getInfoCollection().setCode(400);
        		result.getInfoCollection().setDesc("信息检验失败");
        		
        		trapi.TR_FreeImage();
        		return result;
        	}
        	
        	// 检查类别是否中通
        	TStatus state = trapi.TR_GetCardNumState();
        	
        	// A failed state check frees the image and returns the result that is still null at
        	// this point.
        	if(state == TStatus.TR_FAIL){
        		DebugLog.info("status check faild");
        		
        		// 释放
        		trapi.TR_FreeImage();
        		return result;
        	}
			
        	// 识别成功
        	if (recStatus != null && recStatus == TStatus.TR_OK) {
				// 护照 护照号
				String pasno = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_PASNO);
				// 护照 姓名
				String name = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_NAME);
				// 护照 性别
				String sex = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_SEX);
				// 证件号码
				String idcardNumber = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_IDCARDNUM);
				// 出生日期
				String birthday = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_BIRTH);
				// 出生地
				String placeOfBirth = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_PLACE_BIRTH);
				// 签发日期
				String dateOfIssue = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_DATE_ISSUE);
				// 有效期至
				String dateOfExpiry = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_DATE_EXPIRY);
				// 签发机关
				String placeOfIssue = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_PLACE_ISSUE);
				// 国别
				String nations = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_NATION_NAME);
				// 机读码
				String mrz = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_MACHINE_RCODE);
				// 所有信息
				String allInfo = trapi.TR_GetOCRStringBuf();

				// 护照号和姓名都识别到才认为识别成功
				if (pasno != null && name != null
						) {
					
					// 封装结果
					result = new RecognitionResult();
					// 成功
					result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
					// Only passport number and name must be present; sex, dates and the other
					// fields are stored as read, so any of them may be null in a result that
					// reports success.
					result.getInfoCollection().setFieldString(TFieldID.PAS_PASNO, pasno);
					result.getInfoCollection().setFieldString(TFieldID.PAS_NAME, name);
					result.getInfoCollection().setFieldString(TFieldID.PAS_SEX, sex);
					result.getInfoCollection().setFieldString(TFieldID.PAS_IDCARDNUM, idcardNumber);
					result.getInfoCollection().setFieldString(TFieldID.PAS_BIRTH, birthday);
					result.getInfoCollection().setFieldString(TFieldID.PAS_PLACE_BIRTH, placeOfBirth);
					result.getInfoCollection().setFieldString(TFieldID.PAS_DATE_ISSUE, dateOfIssue);
					result.getInfoCollection().setFieldString(TFieldID.PAS_DATE_EXPIRY, dateOfExpiry);
					result.getInfoCollection().setFieldString(TFieldID.PAS_PLACE_ISSUE, placeOfIssue);
					result.getInfoCollection().setFieldString(TFieldID.PAS_NATION_NAME, nations);
					result.getInfoCollection().setFieldString(TFieldID.PAS_MACHINE_RCODE, mrz);
					result.getInfoCollection().setAllinfo(allInfo);

					// 保存图片
					result.setTakeBitmap(bitmap);
					
					// Code 200 is set only after all fields and the bitmap are stored. If the
					// number or the name was missing, no result is built and the method falls
					// through to free the image and return null.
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
	 * Same sequence as recognizeWithMargin but without edge detection and without the
	 * TR_GetCardNumState check. After a successful load, every path returns a non-null result
	 * carrying code 400, 200 or 0.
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
        		// Unlike the margin variant, the name has no rectangle part, e.g.
        		// "/data/x/12345.jpg", so two saves within the same millisecond produce the same
        		// file name.
        		trapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
        }
        
        // 去识别
        TStatus recStatus = trapi.TR_RECOCR();
        
        // 信息检验失败
    	if(recStatus ==TStatus.ERR_HTTP_RECEIVE_400){
    		
    		// Identical to the margin variant: code 400 with the image freed before the early
    		// return.
    		result = new RecognitionResult();
    		result.getInfoCollection().setCode(400);
    		result.getInfoCollection().setDesc("信息检验失败");
    		
    		trapi.TR_FreeImage();
    		return result;
    	}
    	
		// 识别成功
		if (recStatus != null && recStatus == TStatus.TR_OK) {
			// 护照 护照号
			String pasno = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_PASNO);
			// 护照 姓名
			String name = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_NAME);
			// 护照 性别
			String sex = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_SEX);
			// 证件号码
			String idcardNumber = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_IDCARDNUM);
			// 出生日期
			String birthday = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_BIRTH);
			// 出生地
			String placeOfBirth = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_PLACE_BIRTH);
			// 签发日期
			String dateOfIssue = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_DATE_ISSUE);
			// 有效期至
			String dateOfExpiry = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_DATE_EXPIRY);
			// 签发机关
			String placeOfIssue = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_PLACE_ISSUE);
			// 国别
			String nations = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_NATION_NAME);
			// 机读码
			String mrz = trapi.TR_GetOCRFieldStringBuf(TFieldID.PAS_MACHINE_RCODE);
			// 所有信息
			String allInfo = trapi.TR_GetOCRStringBuf();

			// 护照号和姓名都识别到才认为识别成功
			if (pasno != null && name != null
					) {
				// A missing passport number or name here leads to the code 0 branch instead of the
				// null that recognizeWithMargin returns.
				result = new RecognitionResult();
				// 成功
				result.getInfoCollection().setFieldString(TFieldID.PAS_PASNO, pasno);
				result.getInfoCollection().setFieldString(TFieldID.PAS_NAME, name);
				result.getInfoCollection().setFieldString(TFieldID.PAS_SEX, sex);
				result.getInfoCollection().setFieldString(TFieldID.PAS_IDCARDNUM, idcardNumber);
				result.getInfoCollection().setFieldString(TFieldID.PAS_BIRTH, birthday);
				result.getInfoCollection().setFieldString(TFieldID.PAS_PLACE_BIRTH, placeOfBirth);
				result.getInfoCollection().setFieldString(TFieldID.PAS_DATE_ISSUE, dateOfIssue);
				result.getInfoCollection().setFieldString(TFieldID.PAS_DATE_EXPIRY, dateOfExpiry);
				result.getInfoCollection().setFieldString(TFieldID.PAS_PLACE_ISSUE, placeOfIssue);
				result.getInfoCollection().setFieldString(TFieldID.PAS_NATION_NAME, nations);
				result.getInfoCollection().setFieldString(TFieldID.PAS_MACHINE_RCODE, mrz);
				result.getInfoCollection().setAllinfo(allInfo);
				
				// 拍照模式下框内识别时不返回选框坐标
				if(!config.isDecodeInRectOfTakeMode()){
					// In take mode rect is left out, so callers of recognize cannot rely on the
					// framing array being set, while recognizeWithMargin always sets it.
					result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
				}
				
				// 保存图片
				result.setTakeBitmap(bitmap);
				
				result.getInfoCollection().setCode(200);
				result.getInfoCollection().setDesc("识别完成");
			}else{
				// 识别失败
				result = new RecognitionResult();
				// Code 0 marks both a missing required field and a non-OK OCR status, so the
				// result alone cannot tell the two cases apart.
				result.getInfoCollection().setCode(0);
				result.getInfoCollection().setDesc("识别失败");
			}
		}else{
			// 识别失败
			result = new RecognitionResult();
			// Reached for any OCR status other than TR_OK and ERR_HTTP_RECEIVE_400, including
			// null.
			result.getInfoCollection().setCode(0);
			result.getInfoCollection().setDesc("识别失败");
		}
		
		// Every branch after a successful load, including the 400 return above, frees the image
		// once before returning.
		trapi.TR_FreeImage();
		return result;
	}

}
