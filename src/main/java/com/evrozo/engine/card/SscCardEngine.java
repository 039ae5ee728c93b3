/*
 * Reads five SSC fields from one camera bitmap through the TRECAPI engine and returns them in a
 * RecognitionResult. The two entry points load the bitmap, optionally save it, run TR_RECOCR, read
 * the fields, build the result and free the image. recognizeWithMargin adds an edge gate and a
 * card-number state check. It accepts a read with either SSC_NUM or SSC_NAME present, where the
 * passport engine needs both number and name.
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

/**
 * 社保卡
 * 
 */
public class SscCardEngine implements Recognizer {

	/**
	 * Reset to null at the start of each call. It holds the value the current call returns.
	 */
	RecognitionResult result = null;
	public SscCardEngine() {

	}

	/**
	 * Returns null unless the frame loads, passes the edge gate and the card-number state check,
	 * and returns TR_OK with SSC_NUM or SSC_NAME read. A 400 status still yields a code 400
	 * object.
	 */
	@Override

	public RecognitionResult recognizeWithMargin(Bitmap bitmap, Rect finderRect, FinderView viewFinder, Context ctx, TRECAPI api,
				EngineConfig config) {
		result = null;

		TStatus loadRet = api.TR_LoadMemBitMap(bitmap);
		if (loadRet == TStatus.TR_FAIL){
			DebugLog.error("engine load bitmap faild");
			return result;
		}



		if(config.isEngineSaveBitmap()) {
			// Uses the same name pattern as the passport engine, for example
			// <path>/12345(10_20_300_200).jpg for a rect of 10, 20, 300, 200.
			api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + finderRect.left + "_"
					+ finderRect.top + "_" +
					finderRect.right + "_" + finderRect.bottom + ")" + ".jpg");
		}

		// The edge code updates the FinderView alignment guide before the gate, so the guide
		// reflects every frame.
		int findRet = api.TR_BankJudgeExist4Margin(
				finderRect.left, finderRect.top,
				finderRect.right, finderRect.bottom);
		viewFinder.setAlignmentLine(findRet);
		DebugLog.error("finded ret:" + findRet);
		// The same five findRet values as in the passport engine allow recognition. Any other
		// value frees the image and returns null.
		if (findRet == 15 ||findRet == 7|| findRet ==11 || findRet == 13 || findRet == 14 ) {
			TStatus recStatus = api.TR_RECOCR();
			DebugLog.error("recStatus:"+recStatus);
			// Checked before the card-number state, so a 400 result is returned even when that
			// state would fail.
			if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
				result = new RecognitionResult();
				result.getInfoCollection().setCode(400);
				result.getInfoCollection().setDesc(
						"信息检验失败");

				api.TR_FreeImage();
				return result;
			}

			// Result is still null here, so a failed state returns null after freeing the image.
			TStatus cardNumState = api.TR_GetCardNumState();
			if (cardNumState == TStatus.TR_FAIL) {
				DebugLog.error("status check faild");
				api.TR_FreeImage();
				return result;
			}
			if (recStatus != null) {
				if (recStatus == TStatus.TR_OK) {
					String strField_SSC_NAME = api
							.TR_GetOCRFieldStringBuf(TFieldID.SSC_NAME);
					String strField_SSC_NUM = api
							.TR_GetOCRFieldStringBuf(TFieldID.SSC_NUM);
					String strField_SSC_SHORTNUM = api
							.TR_GetOCRFieldStringBuf(TFieldID.SSC_SHORTNUM);
					String strField_SSC_PERIOD = api
							.TR_GetOCRFieldStringBuf(TFieldID.SSC_PERIOD);
					String strField_SSC_BANKNUM = api
							.TR_GetOCRFieldStringBuf(TFieldID.SSC_BANKNUM);
					String allinfo = api.TR_GetOCRStringBuf();
					String jsoninfo = api.TR_GetJsonStringBuffer();
					// Either number or name is enough. The other of the two and the three
					// remaining fields are stored as returned, even when null.
					if (strField_SSC_NUM != null || strField_SSC_NAME !=null) {
						result = new RecognitionResult();

						result.getInfoCollection().setFramingRectIntArr(
								new int[] { finderRect.left, finderRect.top,
										finderRect.right, finderRect.bottom });
						result.getInfoCollection().setFieldString(TFieldID.SSC_NAME, strField_SSC_NAME);
						result.getInfoCollection().setFieldString(TFieldID.SSC_NUM,
								strField_SSC_NUM);
						result.getInfoCollection().setFieldString(TFieldID.SSC_SHORTNUM,
								strField_SSC_SHORTNUM);
						result.getInfoCollection().setFieldString(TFieldID.SSC_PERIOD,
								strField_SSC_PERIOD);
						result.getInfoCollection().setFieldString(TFieldID.SSC_BANKNUM,
								strField_SSC_BANKNUM);
						result.getInfoCollection().setAllinfo(allinfo);
						result.getInfoCollection().setJsonInfo(jsoninfo);
						result.setTakeBitmap(bitmap);
						result.getInfoCollection().setCode(200);
						result.getInfoCollection().setDesc(
								"识别完成");
					}

				}
			}
		}
		// Frees the image on every path reaching here, including rejected frames where result is
		// null.
		api.TR_FreeImage();
		return result;
	}


	/**
	 * No edge gate and no card-number state check. After a successful load, every path returns a
	 * non-null result with code 200, 400 or 0.
	 */
	@Override
	public RecognitionResult recognize(Bitmap bitmap, Rect finderRect, FinderView viewFinder, Context ctx,
			TRECAPI api, EngineConfig config) {
		result = null;

		TStatus loadRet = api.TR_LoadMemBitMap(bitmap);
		if (loadRet == TStatus.TR_FAIL){
			DebugLog.error("engine load bitmap faild");
			return result;
		}



		if(config.isEngineSaveBitmap()) {
			api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
		}
		// OCR runs directly after loading. A 400 status is handled first and returns its own code
		// 400 result.
		TStatus recStatus = api.TR_RECOCR();
		if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
			result = new RecognitionResult();
			result.getInfoCollection().setCode(400);
			result.getInfoCollection().setDesc(
					"信息检验失败");

			api.TR_FreeImage();
			return result;
		}

		if (recStatus != null) {
			if (recStatus == TStatus.TR_OK) {
				String strField_SSC_NAME = api
						.TR_GetOCRFieldStringBuf(TFieldID.SSC_NAME);
				String strField_SSC_NUM = api
						.TR_GetOCRFieldStringBuf(TFieldID.SSC_NUM);
				String strField_SSC_SHORTNUM = api
						.TR_GetOCRFieldStringBuf(TFieldID.SSC_SHORTNUM);
				String strField_SSC_PERIOD = api
						.TR_GetOCRFieldStringBuf(TFieldID.SSC_PERIOD);
				String strField_SSC_BANKNUM = api
						.TR_GetOCRFieldStringBuf(TFieldID.SSC_BANKNUM);
				String allinfo = api.TR_GetOCRStringBuf();
				String jsoninfo = api.TR_GetJsonStringBuffer();

				// This is the inverse of the recognizeWithMargin test: only when both SSC_NUM and
				// SSC_NAME are null is the result code 0.
				if (strField_SSC_NUM == null && strField_SSC_NAME ==null) {
					result = new RecognitionResult();
					result.getInfoCollection().setCode(0);
					result.getInfoCollection().setDesc(
							"识别失败");
				}else {
					result = new RecognitionResult();

					result.getInfoCollection().setFieldString(TFieldID.SSC_NAME, strField_SSC_NAME);
					result.getInfoCollection().setFieldString(TFieldID.SSC_NUM,
							strField_SSC_NUM);
					result.getInfoCollection().setFieldString(TFieldID.SSC_SHORTNUM,
							strField_SSC_SHORTNUM);
					result.getInfoCollection().setFieldString(TFieldID.SSC_PERIOD,
							strField_SSC_PERIOD);
					result.getInfoCollection().setFieldString(TFieldID.SSC_BANKNUM,
							strField_SSC_BANKNUM);
					result.getInfoCollection().setAllinfo(allinfo);
					result.getInfoCollection().setJsonInfo(jsoninfo);
					// In take mode with decoding inside the rectangle, no framing rect is stored.
					// Otherwise it is stored as left, top, right, bottom.
					if(!config.isDecodeInRectOfTakeMode()) {
						result.getInfoCollection().setFramingRectIntArr(new int[] { finderRect.left, finderRect.top, finderRect.right, finderRect.bottom });
					}
					result.setTakeBitmap(bitmap);
					result.getInfoCollection().setCode(200);
					result.getInfoCollection().setDesc(
							"识别完成");
				}

			}else {
				// A status other than TR_OK, or a null status, gives a code 0 result with no
				// fields or bitmap.
				result = new RecognitionResult();
				result.getInfoCollection().setCode(0);
				result.getInfoCollection().setDesc(
						"识别失败");
			}
		}else {
			result = new RecognitionResult();
			result.getInfoCollection().setCode(0);
			result.getInfoCollection().setDesc(
					"识别失败");
		}

		// Frees the image on every path after a successful load except the 400 return, which frees
		// it before returning.
		api.TR_FreeImage();
		return result;
	}

}
