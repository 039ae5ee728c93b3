/*
 * Feeds a camera frame or a cropped image into the TRECAPI engine, runs recognition and packs the
 * ID-card fields, head image, card side and optional checks into a RecognitionResult. Both methods
 * follow the same order: TR_LoadMemBitMap, optional TR_SaveImage, TR_RECOCR, field and image
 * reads, then TR_FreeImage, which runs on every path after a successful load. recognizeWithMargin
 * adds a TR_BankJudgeExist4Margin gate, drives FinderView hints and returns null when a frame is
 * not accepted. recognize returns a result with a code on every path after a successful load. Both
 * write into the shared result field, which each call resets to null first.
 */
package com.evrozo.engine.card;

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

public class IdCard2Engine implements Recognizer {

	/**
	 * Holds the value each call returns; both methods set it to null on entry, so a result from an
	 * earlier call is never returned again.
	 */
	RecognitionResult result = null;

	//取景识别
	@Override
	public RecognitionResult recognizeWithMargin(Bitmap frameBitmap, Rect rect, 
			FinderView finderView, Context context, TRECAPI tRecapi, EngineConfig config) {
		//结果初始化
		result = null;
		
		//检查引擎身份证检测模式是否开启
		boolean bIdcardScanPreCheck = config.isScanDetectMode();
		//调用引擎接口，将Bitmap传入引擎
		if(tRecapi.TR_LoadMemBitMap(frameBitmap) == TStatus.TR_FAIL) {
			DebugLog.error("engine load bitmap faild");
			// On a failed load the method returns null before any TR_FreeImage call.
			return result;
		}
		//检查是否保存引擎接收的Bitmap 
		if(config.isEngineSaveBitmap())
			tRecapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + rect.left
					+ "_" + rect.top + "_" + rect.right + "_" + rect.bottom 
					+ ")" + ".jpg");
		
		//-1:未检测
		int marginResult = -1;
		// Set only when recognition may go ahead: with detection mode on it becomes true only for
		// a margin result of 5, so a result of 5 leads to recognition and any other value skips
		// straight to the free call and returns null.
		boolean bFindCard = false;
		// In detection mode the margin check feeds the detect tip and the alignment line is reset
		// to 0; with detection off, the same check runs later and its value goes to the alignment
		// line instead.
		if(bIdcardScanPreCheck){
			marginResult = tRecapi.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
			finderView.setIDCardDetectTip(marginResult);
			DebugLog.error("detect ret:" + marginResult);
			bFindCard = marginResult == 5;
			finderView.setAlignmentLine(0);
		}else{
			bFindCard = true;//recog directly
		}
		
		if(bFindCard){
			//未开启检测模式时检测边线
			if(!bIdcardScanPreCheck)
			{
				marginResult = tRecapi.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
				finderView.setAlignmentLine(marginResult);
				DebugLog.error("finded ret:" + marginResult);
			}
			
			// Detection mode has already passed its check above, so it recognizes directly;
			// otherwise recognition runs only for margin results 31, 15, 10, 11 and 14, and any
			// other value ends with a null result.
			if(bIdcardScanPreCheck || marginResult == 31 || marginResult == 15 || marginResult == 10 || marginResult == 11 ||marginResult == 14)
			{
				//识别身份证
				TStatus recStatus = tRecapi.TR_RECOCR();
				DebugLog.error("recStatus:" + recStatus);
				// An HTTP 400 status is reported as a result with code 400 rather than null, and
				// the image is freed before the early return.
				if(recStatus == TStatus.ERR_HTTP_RECEIVE_400){
					result = new RecognitionResult();
					result.getInfoCollection().setCode(400);
					result.getInfoCollection().setDesc("信息检验失败");
					//释放引擎传入的图片
					tRecapi.TR_FreeImage();
					return result;
				}
				//判断身份证是否正确
				TStatus cardNumState = tRecapi.TR_GetCardNumState();
				// A TR_FAIL card-number state rejects the frame with a null result; this check
				// runs before the TR_OK test below, so it applies even when TR_RECOCR succeeded.
				if(cardNumState == TStatus.TR_FAIL){
					DebugLog.error("status check faild");
					//释放引擎传入的图片
					tRecapi.TR_FreeImage();
					return result;
				}
								
				// Any status other than TR_OK or the 400 case falls through to the free call and
				// yields null.
				if(recStatus!=null && recStatus == TStatus.TR_OK)
				{
					// Every field, the full text, the JSON, the card type and the rotation are
					// read while the image is still loaded, before TR_FreeImage at the end.
					String num = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.NUM);	
					String name = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.NAME);
					String birthday = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);
					String address = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);
					String folk = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.FOLK);
					String sex = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.SEX);
					
					String passNum = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);
					
					String period = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);
					String issue = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);						
					
					String allInfo = tRecapi.TR_GetOCRStringBuf();
					String jsonInfo = tRecapi.TR_GetJsonStringBuffer();
					
					TengineID engineOcrType = tRecapi.TR_GetCardType();
					int rotate180 = tRecapi.TR_GetParam(TParam.T_SET_ROTATE_180);
					//增加证件号为空的判断
					if(num!=null){
						// Only a non-null ID number creates a result; the other fields may be null
						// and are stored exactly as returned.
						result = new RecognitionResult();
						byte[] headBuf = tRecapi.TR_GetHeadImgBuf();
						int headBufSize = tRecapi.TR_GetHeadImgBufSize(); 
						// The head image is decoded only when the engine reports a positive size
						// and a non-empty buffer. Decoding uses the reported size, not the array
						// length, and if decoding throws, the small bitmap is left unset.
						if(headBufSize > 0 && headBuf != null && headBuf.length > 0){
							try{
								Bitmap headBitmap = BitmapFactory.decodeByteArray(headBuf, 0, headBufSize);
								result.setSmallBitmap(headBitmap);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						
						// Frame mode always records the framing rectangle as left, top, right,
						// bottom, so Rect(100, 200, 900, 700) becomes [100, 200, 900, 700].
						result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
						
						result.getInfoCollection().setFieldString(TFieldID.NAME, name);
						result.getInfoCollection().setFieldString(TFieldID.SEX, sex);
						result.getInfoCollection().setFieldString(TFieldID.FOLK, folk);
						result.getInfoCollection().setFieldString(TFieldID.BIRTHDAY, birthday);
						result.getInfoCollection().setFieldString(TFieldID.ADDRESS, address);
						result.getInfoCollection().setFieldString(TFieldID.NUM, num);
						result.getInfoCollection().setFieldString(TFieldID.IDC_PASS_NUM, passNum);
						result.getInfoCollection().setFieldString(TFieldID.PERIOD, period);
						result.getInfoCollection().setFieldString(TFieldID.ISSUE, issue);
						
						result.getInfoCollection().setAllinfo(allInfo);
						result.getInfoCollection().setJsonInfo(jsonInfo);
						
						// TIDCARD2 maps to IDFRONT and TIDCARDBACK maps to IDBACK; null or any
						// other type maps to IDNONE.
						if(engineOcrType != null && (engineOcrType == TengineID.TIDCARD2 || engineOcrType == TengineID.TIDCARDBACK))
							result.getInfoCollection().setIdCardType(engineOcrType == TengineID.TIDCARD2 ? InfoCollection.IDCardType.IDFRONT : InfoCollection.IDCardType.IDBACK);
						else
							result.getInfoCollection().setIdCardType(InfoCollection.IDCardType.IDNONE);
						
						//身份证翻拍检测结果解析
						if(config.isCheckCopyOfIdcard()){
							// The copy-check and quality values are read from engine parameters
							// only when their config flags are set, while the rotation is always
							// stored.
							int idcardCopy = tRecapi.TR_GetParam(TParam.T_SET_CHECKCOPY_MODE);//翻拍检测结果
							result.getInfoCollection().setImageProperty(idcardCopy);
						}
						result.getInfoCollection().setImageRotate(rotate180);
						//图像质量评估
						if(config.isEvalueQuality()){
							int resultQuality = tRecapi.TR_GetParam(TParam.T_SET_EVALUE_QUALITY);//图像质量检测结果
							result.getInfoCollection().setEvalueQuality(resultQuality);
						}
						
						//外部抠图操作
						if(config.isbMattingOfIdcard()){//是否需要抠图
								// The full-image field is chosen by setting nValue on the shared
								// TR_FULL_IMAGE constant to config.FULL_IMAGE_OUTSIDE before
								// TR_GetFieldImage, so that value stays on the constant after the
								// call.
								TFieldID selBmpType = TFieldID.TR_FULL_IMAGE; 
								selBmpType.nValue = config.FULL_IMAGE_OUTSIDE;
								byte[] fullImageBuf = tRecapi.TR_GetFieldImage(selBmpType);
								int fullImageSize = tRecapi.TR_GetFieldImageSize();					
								// The take bitmap falls back to the input frame when the engine
								// returns no image or decoding yields null; without matting, the
								// input frame is used directly.
								if(fullImageSize > 0 && fullImageBuf != null && fullImageBuf.length > 0){
									try{
										Bitmap fullImageBitmap = BitmapFactory.decodeByteArray(fullImageBuf, 0, fullImageSize);
										result.setTakeBitmap(fullImageBitmap);
										if(result.getTakeBitmap() == null){ //解码失败时使用原图
											result.setTakeBitmap(frameBitmap);
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}else{//没图片
									result.setTakeBitmap(frameBitmap);
								}
						}else{
							result.setTakeBitmap(frameBitmap);
						}
						
						//返回识别成功状态
						result.getInfoCollection().setCode(200);
						// Code 200 is set last, once every field and image is in place.
						result.getInfoCollection().setDesc("识别完成");
					}
				}
			}
		}
		//释放引擎传入的图片
		tRecapi.TR_FreeImage();
		// Reached on success and on every rejection that did not already return, so each loaded
		// frame is freed once.
		return result;
	}

	//截图识别
	@Override
	public RecognitionResult recognize(Bitmap cropBitmap, Rect rect,
			FinderView finderView, Context context, TRECAPI tRecapi, EngineConfig config) {
		//结果初始化
		result = null;
		
		//调用引擎接口，将Bitmap传入引擎
		if(tRecapi.TR_LoadMemBitMap(cropBitmap) == TStatus.TR_FAIL) {
			DebugLog.error("engine load bitmap faild");
			return result;
		}			
		//检查是否保存引擎接收的Bitmap 
		if(config.isEngineSaveBitmap())
			tRecapi.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
		
		//识别身份证
		TStatus recStatus = tRecapi.TR_RECOCR();
		if(recStatus == TStatus.ERR_HTTP_RECEIVE_400){
			result = new RecognitionResult();
			result.getInfoCollection().setCode(400);
			result.getInfoCollection().setDesc("信息检验失败");
			//释放引擎传入的图片
			tRecapi.TR_FreeImage();
			return result;
		}
		// Unlike frame mode, no margin check or card-number state check runs here, and a non-OK
		// status still returns a result, with code 0.
		if(recStatus!=null && recStatus == TStatus.TR_OK)
		{
			String num = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.NUM);			
			String name = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.NAME);
			String birthday = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);
			String address = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);
			String folk = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.FOLK);
			String sex = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.SEX);
			
			String passNum = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);
			
			String period = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);
			String issue = tRecapi.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);
			
			String allInfo = tRecapi.TR_GetOCRStringBuf();
			String jsonInfo = tRecapi.TR_GetJsonStringBuffer();
			
			TengineID engineOcrType = tRecapi.TR_GetCardType();
			int rotate180 = tRecapi.TR_GetParam(TParam.T_SET_ROTATE_180);
			
			// A non-null ID number or a non-null issue field is enough to build a result, so an
			// image where only ISSUE was read still counts as success.
			if(num!=null || issue!=null)
			{
				result = new RecognitionResult();
				byte[] headBuf = tRecapi.TR_GetHeadImgBuf();
				int headBufSize = tRecapi.TR_GetHeadImgBufSize(); 
				if(headBufSize > 0 && headBuf != null && headBuf.length > 0){
					try{
						Bitmap headBitmap = BitmapFactory.decodeByteArray(headBuf, 0, headBufSize);
						result.setSmallBitmap(headBitmap);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				result.getInfoCollection().setFieldString(TFieldID.NAME, name);
				result.getInfoCollection().setFieldString(TFieldID.SEX, sex);
				result.getInfoCollection().setFieldString(TFieldID.FOLK, folk);
				result.getInfoCollection().setFieldString(TFieldID.BIRTHDAY, birthday);
				result.getInfoCollection().setFieldString(TFieldID.ADDRESS, address);
				result.getInfoCollection().setFieldString(TFieldID.NUM, num);
				result.getInfoCollection().setFieldString(TFieldID.IDC_PASS_NUM, passNum);
				result.getInfoCollection().setFieldString(TFieldID.PERIOD, period);
				result.getInfoCollection().setFieldString(TFieldID.ISSUE, issue);
				
				result.getInfoCollection().setAllinfo(allInfo);
				result.getInfoCollection().setJsonInfo(jsonInfo);
				
				if(engineOcrType != null && (engineOcrType == TengineID.TIDCARD2 || engineOcrType == TengineID.TIDCARDBACK))
					result.getInfoCollection().setIdCardType(engineOcrType == TengineID.TIDCARD2 ? InfoCollection.IDCardType.IDFRONT : InfoCollection.IDCardType.IDBACK);
				else 
					result.getInfoCollection().setIdCardType(InfoCollection.IDCardType.IDNONE);
				
				// The framing rectangle is recorded only when decodeInRectOfTakeMode is off.
				if(!config.isDecodeInRectOfTakeMode()){
					result.getInfoCollection().setFramingRectIntArr(new int[]{rect.left, rect.top, rect.right, rect.bottom});
				}
				
				//身份证翻拍检测结果解析
				if(config.isCheckCopyOfIdcard()){
					int idcardCopy = tRecapi.TR_GetParam(TParam.T_SET_CHECKCOPY_MODE);//翻拍检测结果
					result.getInfoCollection().setImageProperty(idcardCopy);
				}
				
				result.getInfoCollection().setImageRotate(rotate180);
				//图像质量评估
				if(config.isEvalueQuality()){
					int resultQuality = tRecapi.TR_GetParam(TParam.T_SET_EVALUE_QUALITY);//图像质量检测结果
					result.getInfoCollection().setEvalueQuality(resultQuality);
				}
				
				//外部抠图操作
				if(config.isbMattingOfIdcard()){//是否需要抠图
						TFieldID selBmpType = TFieldID.TR_FULL_IMAGE; 
						selBmpType.nValue = config.FULL_IMAGE_OUTSIDE;
						byte[] fullImageBuf = tRecapi.TR_GetFieldImage(selBmpType);
						int fullImageSize = tRecapi.TR_GetFieldImageSize();					
						if(fullImageSize > 0 && fullImageBuf != null && fullImageBuf.length > 0){
							try{
								Bitmap fullImageBitmap = BitmapFactory.decodeByteArray(fullImageBuf, 0, fullImageSize);
								result.setTakeBitmap(fullImageBitmap);
								if(result.getTakeBitmap() == null){ //解码失败时使用原图
									result.setTakeBitmap(cropBitmap);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}else{
							result.setTakeBitmap(cropBitmap);
						}
				}else{
					result.setTakeBitmap(cropBitmap);
				}
				
				//返回识别成功状态
				result.getInfoCollection().setCode(200);
				result.getInfoCollection().setDesc("识别完成");
			}else{//识别返回字段为空
				// Code 0 is used for both failures here; the two descriptions tell an empty read
				// apart from a bad engine status.
				result = new RecognitionResult();
				result.getInfoCollection().setCode(0);
				result.getInfoCollection().setDesc("识别失败(无识别信息)");
			}
		}else{//识别失败，引擎返回错误值
			result = new RecognitionResult();
			result.getInfoCollection().setCode(0);
			result.getInfoCollection().setDesc("识别失败(识别状态错误)");
		}
		//释放引擎传入的图片
		tRecapi.TR_FreeImage();
		// Every path that loaded the image reaches one TR_FreeImage call before returning.
		return result;
	}

}
