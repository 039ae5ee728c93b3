/*
 * Reads rail ticket fields such as start and end station, departure time, seat, passenger name,
 * price, seat class and card number from one camera frame through TRECAPI and returns them in a
 * RecognitionResult. Both methods load the bitmap, optionally save it, run OCR, read the fields
 * and call TR_FreeImage before returning. recognizeWithMargin gates OCR on the edge value and a
 * card state check and returns null when no usable result is made. recognize skips both gates and
 * returns a code 0 result on failure. Success needs either the card number or the passenger name.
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

public class TicketEngine implements Recognizer {
	
	private final static String TAG = TicketEngine.class.getSimpleName();
	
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
        // A failed load returns null without calling TR_FreeImage, since no image is held by the
        // engine.
        if (loadBitmapStatus == TStatus.TR_FAIL) {
        	DebugLog.info("engine load bitmap faild");
        	// 直接返回null
            return result;
        }
        
        // 保存中间结果
        if(config.isEngineSaveBitmap()){
        		// With path "/data/x", time 12345 and rect (10, 20, 300, 200) the saved file is
        		// "/data/x/12345(10_20_300_200).jpg".
        		trapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + rect.left + "_" 
        				+ rect.top + "_" + rect.right + "_" + rect.bottom +")" + ".jpg");
        }
        
        // 检测边线
        int ret = trapi.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
        // Each of the four edges is assumed to set one bit of this mask. The accepted values 7,
        // 11, 13, 14 and 15 are exactly the 4-bit masks with at least three bits set, for example 7 =
        // 0111 and 15 = 1111.
        finderView.setAlignmentLine(ret);
        // Any edge value outside the accepted set skips OCR, and the method frees the image and
        // returns null.
        DebugLog.info("finded ret:" + ret);
        
        // 至少找到3条边
        if(ret == 7 || ret == 11 || ret == 13 || ret == 14 || ret == 15){
        	
        	// 识别
        	TStatus recStatus = trapi.TR_RECOCR();
        	// Statuses other than ERR_HTTP_RECEIVE_400 and TR_OK still pass through the state
        	// check and end with null.
        	DebugLog.info( "recStatus:" + recStatus);
        	
        	// 信息检验失败
        	if(recStatus ==TStatus.ERR_HTTP_RECEIVE_400){
        		
        		// This branch returns before TR_GetCardNumState is called, so a 400 status wins
        		// over a failing state.
        		result = new RecognitionResult();
        		result.getInfoCollection().setCode(400);
        		result.getInfoCollection().setDesc("信息检验失败");
        		
        		trapi.TR_FreeImage();
        		return result;
        	}
        	
        	// 检查类别是否中通
        	TStatus state = trapi.TR_GetCardNumState();
        	
        	// The image is freed on this early return because it was loaded; result is still null
        	// here.
        	if(state == TStatus.TR_FAIL){
        		DebugLog.info("status check faild");
        		
        		// 释放
        		trapi.TR_FreeImage();
        		return result;
        	}
			
        	// 识别成功
        	if (recStatus != null && recStatus == TStatus.TR_OK) {
				// 电子客票 起始站
				String tic_start = trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_START);
				// 电子客票 序列号
				String tic_num = trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_NUM);
				// 电子客票目的站
				String tic_end = trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_END);
				// 电子客票开车时间
				String tic_time = trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_TIME);
				// 电子客票座位号
				String tic_seat = trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_SEAT);
				// 电子客票乘车人姓名
				String tic_name =trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_NAME);
				// 电子客票票价
				String tic_price =trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_PRICE);
				// 电子客票舱位等级
				String tic_seatclass =trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_SEATCLASS);
				// 电子客票身份证号码
				String tic_cardnum =trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_CARDNUM);
				// 电子客票原始信息
				String allInfo = trapi.TR_GetOCRStringBuf();

				// 哪怕有一个失败的，也认为识别成功
				if (tic_cardnum != null || tic_name != null) {
					
					// 封装结果
					result = new RecognitionResult();
					// 成功
					result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
					// Only card number or passenger name is required, so the station, time, seat,
					// price and class fields may be stored as null in a successful result.
					result.getInfoCollection().setFieldString(TFieldID.TIC_START, tic_start);
					result.getInfoCollection().setFieldString(TFieldID.TIC_NUM, tic_num);
					result.getInfoCollection().setFieldString(TFieldID.TIC_END, tic_end);
					result.getInfoCollection().setFieldString(TFieldID.TIC_TIME, tic_time);
					result.getInfoCollection().setFieldString(TFieldID.TIC_SEAT,tic_seat);
					result.getInfoCollection().setFieldString(TFieldID.TIC_NAME, tic_name);
					result.getInfoCollection().setFieldString(TFieldID.TIC_PRICE, tic_price);
					result.getInfoCollection().setFieldString(TFieldID.TIC_SEATCLASS, tic_seatclass);
					result.getInfoCollection().setFieldString(TFieldID.TIC_CARDNUM, tic_cardnum);
					result.getInfoCollection().setAllinfo(allInfo);

					// 保存图片
					result.setTakeBitmap(bitmap);
					
					// Code 200 is set last; when both required fields are null or OCR did not
					// return TR_OK, nothing is built and null is returned below.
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
	 * Like recognizeWithMargin but with no edge test and no card state check; after a successful
	 * load it always returns a result, with code 400, 200 or 0.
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
        		// The name carries no rectangle part, e.g. "/data/x/12345.jpg", so saves within
        		// the same millisecond share one name.
        		trapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
        }
        
        // 去识别
        TStatus recStatus = trapi.TR_RECOCR();
        
        // 信息检验失败
    	if(recStatus ==TStatus.ERR_HTTP_RECEIVE_400){
    		
    		// Same early 400 return as the margin variant, with the image freed first.
    		result = new RecognitionResult();
    		result.getInfoCollection().setCode(400);
    		result.getInfoCollection().setDesc("信息检验失败");
    		
    		trapi.TR_FreeImage();
    		return result;
    	}
    	
		// 识别成功
		if (recStatus != null && recStatus == TStatus.TR_OK) {
			// 电子客票 起始站
			String tic_start = trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_START);
			// 电子客票 序列号
			String tic_num = trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_NUM);
			// 电子客票目的站
			String tic_end = trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_END);
			// 电子客票开车时间
			String tic_time = trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_TIME);
			// 电子客票座位号
			String tic_seat = trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_SEAT);
			// 电子客票乘车人姓名
			String tic_name =trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_NAME);
			// 电子客票票价
			String tic_price =trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_PRICE);
			// 电子客票舱位等级
			String tic_seatclass =trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_SEATCLASS);
			// 电子客票身份证号码
			String tic_cardnum =trapi.TR_GetOCRFieldStringBuf(TFieldID.TIC_CARDNUM);
			// 电子客票原始信息
			String allInfo = trapi.TR_GetOCRStringBuf();

			// 哪怕有一个失败的，也认为识别成功
			if (tic_cardnum == null && tic_name == null) {
				
				// 识别失败
				result = new RecognitionResult();
				// Only reached when both card number and name are null; the other ticket fields
				// are read but dropped.
				result.getInfoCollection().setCode(0);
				result.getInfoCollection().setDesc("识别失败");
				
			}else{
				result = new RecognitionResult();
				// 成功
				result.getInfoCollection().setFieldString(TFieldID.TIC_START, tic_start);
				result.getInfoCollection().setFieldString(TFieldID.TIC_NUM, tic_num);
				result.getInfoCollection().setFieldString(TFieldID.TIC_END, tic_end);
				result.getInfoCollection().setFieldString(TFieldID.TIC_TIME, tic_time);
				result.getInfoCollection().setFieldString(TFieldID.TIC_SEAT,tic_seat);
				result.getInfoCollection().setFieldString(TFieldID.TIC_NAME, tic_name);
				result.getInfoCollection().setFieldString(TFieldID.TIC_PRICE, tic_price);
				result.getInfoCollection().setFieldString(TFieldID.TIC_SEATCLASS, tic_seatclass);
				result.getInfoCollection().setFieldString(TFieldID.TIC_CARDNUM, tic_cardnum);
				result.getInfoCollection().setAllinfo(allInfo);
				
				// 拍照模式下框内识别时不返回选框坐标
				if(!config.isDecodeInRectOfTakeMode()){
					// The rectangle is attached only outside take mode, unlike
					// recognizeWithMargin, which always attaches it.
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
			// Covers every OCR status other than TR_OK and ERR_HTTP_RECEIVE_400, including null.
			result.getInfoCollection().setCode(0);
			result.getInfoCollection().setDesc("识别失败");
		}
		
		// Each branch after a successful load frees the image once before returning.
		trapi.TR_FreeImage();
		return result;
	}
}
