/*
 * Runs the recognition API over one bitmap to read paragraph text (DOC_TEXT) and packs the outcome
 * into a RecognitionResult. Both methods load the bitmap, optionally save a copy, run OCR and free
 * the image afterwards. recognizeWithMargin first asks the API whether the finder rectangle is
 * filled and updates the finder's alignment lines; recognize skips that check. Both methods share
 * the result field and reset it at the start of each call.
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
 * 文档（文书段落文本 DOC_TEXT）
 */
public class DocumentEngine implements Recognizer {

	RecognitionResult result = null;

	@Override
	public RecognitionResult recognizeWithMargin(Bitmap bitmap, Rect finderRect, FinderView viewFinder, Context ctx, TRECAPI api,
				EngineConfig config) {
		// When the load fails nothing was loaded, so the method returns null without calling
		// TR_FreeImage.
		result = null;
		if (api.TR_LoadMemBitMap(bitmap) == TStatus.TR_FAIL) {
			DebugLog.error("engine load bitmap faild");
			return result;
		}
		if (config.isEngineSaveBitmap()) {
			// Named by the current millis and the rectangle edges, so a rect of 10,20,300,200
			// gives a name ending in (10_20_300_200).jpg.
			api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + finderRect.left + "_"
					+ finderRect.top + "_" + finderRect.right + "_" + finderRect.bottom + ")" + ".jpg");
		}
		int findRet = api.TR_BankJudgeExist4Margin(finderRect.left, finderRect.top, finderRect.right, finderRect.bottom);
		viewFinder.setAlignmentLine(findRet);
		DebugLog.error("finded ret:" + findRet);
		// Only these five check values go on to OCR; any other value frees the image and returns
		// null.
		if (findRet == 15 || findRet == 7 || findRet == 11 || findRet == 13 || findRet == 14) {
			TStatus recStatus = api.TR_RECOCR();
			DebugLog.error("recStatus:" + recStatus);
			if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
				result = new RecognitionResult();
				result.getInfoCollection().setCode(400);
				result.getInfoCollection().setDesc("信息检验失败");
				api.TR_FreeImage();
				return result;
			}
			// result is still null here, so a failed state check returns null.
			if (api.TR_GetCardNumState() == TStatus.TR_FAIL) {
				DebugLog.error("status check faild");
				api.TR_FreeImage();
				return result;
			}
			// Text is read only when OCR returned TR_OK; null text leaves result null.
			String text = recStatus == TStatus.TR_OK ? api.TR_GetOCRFieldStringBuf(TFieldID.DOC_TEXT) : null;
			if (text != null) {
				result = new RecognitionResult();
				result.getInfoCollection().setFramingRectIntArr(new int[] { finderRect.left, finderRect.top, finderRect.right, finderRect.bottom });
				result.getInfoCollection().setFieldString(TFieldID.DOC_TEXT, text);
				result.getInfoCollection().setAllinfo(api.TR_GetOCRStringBuf());
				result.getInfoCollection().setJsonInfo(api.TR_GetJsonStringBuffer());
				result.setTakeBitmap(bitmap);
				result.getInfoCollection().setCode(200);
				result.getInfoCollection().setDesc("识别完成");
			}
		}
		api.TR_FreeImage();
		return result;
	}

	@Override
	public RecognitionResult recognize(Bitmap bitmap, Rect finderRect, FinderView viewFinder, Context ctx,
			TRECAPI api, EngineConfig config) {
		result = null;
		if (api.TR_LoadMemBitMap(bitmap) == TStatus.TR_FAIL) {
			DebugLog.error("engine load bitmap faild");
			return result;
		}
		if (config.isEngineSaveBitmap()) {
			api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
		}
		TStatus recStatus = api.TR_RECOCR();
		// Unlike recognizeWithMargin, a successful load always yields a non-null result, coded
		// 400, 0 or 200.
		result = new RecognitionResult();
		if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {
			result.getInfoCollection().setCode(400);
			result.getInfoCollection().setDesc("信息检验失败");
			api.TR_FreeImage();
			return result;
		}
		String text = recStatus == TStatus.TR_OK ? api.TR_GetOCRFieldStringBuf(TFieldID.DOC_TEXT) : null;
		if (text == null) {
			result.getInfoCollection().setCode(0);
			result.getInfoCollection().setDesc("识别失败");
		} else {
			result.getInfoCollection().setFieldString(TFieldID.DOC_TEXT, text);
			result.getInfoCollection().setAllinfo(api.TR_GetOCRStringBuf());
			result.getInfoCollection().setJsonInfo(api.TR_GetJsonStringBuffer());
			// In decode-in-rect take mode the framing rectangle is left unset.
			if (!config.isDecodeInRectOfTakeMode()) {
				result.getInfoCollection().setFramingRectIntArr(new int[] { finderRect.left, finderRect.top, finderRect.right, finderRect.bottom });
			}
			result.setTakeBitmap(bitmap);
			result.getInfoCollection().setCode(200);
			result.getInfoCollection().setDesc("识别完成");
		}
		api.TR_FreeImage();
		return result;
	}
}
