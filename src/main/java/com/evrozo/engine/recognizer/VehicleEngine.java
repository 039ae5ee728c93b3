/*
 * Runs a vehicle-document OCR through a TRECAPI handle on a camera bitmap and packs the fields it
 * reads into a RecognitionResult. Both entry points follow one sequence: load the bitmap,
 * optionally save the loaded image, run recognition, read each field by ID, then call
 * TR_FreeImage. The margin variant first asks the engine which edges of the framing rectangle are
 * present, passes that mask to the FinderView, and runs recognition only when enough edges are
 * found. The other variant runs recognition directly and builds a result on every path once
 * loading succeeds. Both store their outcome in the shared result field before returning it.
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

/**
 * The two entry points differ in gating: the margin variant needs a three-edge mask and a
 * non-empty plate, while recognize accepts any non-null plate and reports failures as a result
 * with code 0.
 */
public class VehicleEngine implements Recognizer {
	private final static String TAG = VehicleEngine.class.getSimpleName();
	/**
	 * Holds the outcome of the latest call; each entry point resets it to null first, so a value
	 * from an earlier call is never returned by a later one.
	 */
	RecognitionResult result = null;

	/**
	 * Returns null when loading fails, when fewer than three edges are found, when recognition is
	 * neither TR_OK nor the HTTP 400 status, when the card number state is not TR_OK, or when the
	 * plate is null or empty.
	 */
	@Override
	public RecognitionResult recognizeWithMargin(Bitmap bitmap, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig engineConfig) {
		result = null;
		TStatus tload = trecapi.TR_LoadMemBitMap(bitmap);
		// Only TR_FAIL counts as a load failure; any other status goes on to the save and edge
		// check.
		if (tload == TStatus.TR_FAIL) {
			DebugLog.info("engine load bitmap faild");
			return result;
		}
		// The file name holds the capture time in milliseconds and the rectangle; for example,
		// time 123456 and rect (10,20,300,400) give savePath/123456(10_20_300_400).jpg.
		if (engineConfig.isEngineSaveBitmap()) {
			trecapi.TR_SaveImage(engineConfig.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + rect.left + "_" + rect.top + "_" + rect.right + "_" + rect.bottom + ")" + ".jpg");
		}
		// The rectangle is passed as left, top, right, bottom, the same order used in the saved
		// file name and in the framing array.
		int ret = trecapi.TR_BankJudgeExist4Margin(rect.left, rect.top, rect.right, rect.bottom);
		// The finder view gets the mask before the threshold test, so it is updated on every
		// loaded frame, including frames skipped for recognition.
		finderView.setAlignmentLine(ret);
		DebugLog.info("finded ret:" + ret);
		// edge bit mask: recognize only when at least three of the four edges are found
		if (ret == 15 || ret == 7 || ret == 11 || ret == 13 || ret == 14) {
			TStatus tRecocr = trecapi.TR_RECOCR();
			DebugLog.info("recStatus:" + tRecocr);
			// The 400 status is checked before TR_OK and yields a result that carries only code
			// 400 and a description, with no fields, rectangle or bitmap.
			if (tRecocr == TStatus.ERR_HTTP_RECEIVE_400) {
				result = new RecognitionResult();
				result.getInfoCollection().setCode(400);
				result.getInfoCollection().setDesc("信息检验失败");
			} else {
				if (tRecocr != null && tRecocr == TStatus.TR_OK) {
					// Unlike recognize, this path also requires the card number state to be TR_OK
					// before any field is read.
					TStatus cardNumState = trecapi.TR_GetCardNumState();
					if (cardNumState != null && cardNumState == TStatus.TR_OK) {
						// Every field, including the DP_B_ block, is read before the plate check.
						// Each one is stored as returned, null or empty, because only the plate is
						// tested.
						String licenseNumberStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_PLATENO);
						String typeStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_TYPE);
						String ownerStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_OWNER);
						String addressStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_ADDRESS);
						String useCharacterStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_USECHARACTER);
						String modelStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_MODEL);
						String VINStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_VIN);
						String engineNoStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_ENGINENO);
						String registerDateStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_REGISTER_DATE);
						String issueDateStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_ISSUE_DATE);

						String bPlateNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_PLATENUM);
						String bSerial = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_SERIAL);
						String bPassenger = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_PASSENGER);
						String bGrossMass = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_GROSSMASS);
						String bCurbWeight = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_CURBWEIGHT);
						String bLoad = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_LOAD);
						String bGagarite = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_GAGARITE);
						String bTractionMass = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_TRACTIONMASS);
						String bRemark = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_REMARK);
						String bRecode = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_RECODE);
						String bBarNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_BARNUM);

						String text = trecapi.TR_GetOCRStringBuf();
						// The plate must be both non-null and non-empty here, whereas recognize
						// accepts an empty plate.
						if (licenseNumberStr != null && !"".equals(licenseNumberStr)) {
							result = new RecognitionResult();
							// This variant always records the framing rectangle as a four-element
							// array.
							result.getInfoCollection().setFramingRectIntArr(new int[] { rect.left, rect.top, rect.right, rect.bottom });
							result.getInfoCollection().setFieldString(TFieldID.DP_PLATENO, licenseNumberStr);
							result.getInfoCollection().setFieldString(TFieldID.DP_TYPE, typeStr);
							result.getInfoCollection().setFieldString(TFieldID.DP_OWNER, ownerStr);
							result.getInfoCollection().setFieldString(TFieldID.DP_ADDRESS, addressStr);
							result.getInfoCollection().setFieldString(TFieldID.DP_USECHARACTER, useCharacterStr);
							result.getInfoCollection().setFieldString(TFieldID.DP_MODEL, modelStr);
							result.getInfoCollection().setFieldString(TFieldID.DP_VIN, VINStr);
							result.getInfoCollection().setFieldString(TFieldID.DP_ENGINENO, engineNoStr);
							result.getInfoCollection().setFieldString(TFieldID.DP_REGISTER_DATE, registerDateStr);
							result.getInfoCollection().setFieldString(TFieldID.DP_ISSUE_DATE, issueDateStr);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_PLATENUM, bPlateNum);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_SERIAL, bSerial);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_PASSENGER, bPassenger);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_GROSSMASS, bGrossMass);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_CURBWEIGHT, bCurbWeight);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_LOAD, bLoad);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_GAGARITE, bGagarite);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_TRACTIONMASS, bTractionMass);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_REMARK, bRemark);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_RECODE, bRecode);
							result.getInfoCollection().setFieldString(TFieldID.DP_B_BARNUM, bBarNum);
							// The full OCR text buffer and the source bitmap are attached
							// alongside the per-field values, and code 200 marks success.
							result.getInfoCollection().setAllinfo(text);
							result.setTakeBitmap(bitmap);
							result.getInfoCollection().setCode(200);
							result.getInfoCollection().setDesc("识别完成");
						}
					}
				}
			}
		}

		// Reached on every path that got past the load check, whether or not recognition ran or a
		// result was built.
		trecapi.TR_FreeImage();
		return result;
	}

	/**
	 * Returns null only when the bitmap fails to load. Otherwise it returns code 400 for the HTTP
	 * 400 status, 200 when the plate is non-null, or 0 when recognition is not TR_OK or the plate
	 * is null.
	 */
	@Override
	public RecognitionResult recognize(Bitmap bitmap, Rect rect, FinderView finderView, Context context, TRECAPI trecapi, EngineConfig engineConfig) {
		result = null;
		TStatus tload = trecapi.TR_LoadMemBitMap(bitmap);
		if (tload == TStatus.TR_FAIL) {
			DebugLog.info("engine load bitmap faild");
			return result;
		}
		if (engineConfig.isEngineSaveBitmap()) {
			// The saved name holds only the millisecond timestamp, for example
			// savePath/123456.jpg.
			trecapi.TR_SaveImage(engineConfig.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
		}
		// No edge check runs first, so recognition is tried on every loaded frame and the finder
		// view's alignment line is not set.
		TStatus tRecocr = trecapi.TR_RECOCR();
		if (tRecocr == TStatus.ERR_HTTP_RECEIVE_400) {
			result = new RecognitionResult();
			result.getInfoCollection().setCode(400);
			result.getInfoCollection().setDesc("信息检验失败");
		} else {
			if (tRecocr != null && tRecocr == TStatus.TR_OK) {
				String licenseNumberStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_PLATENO);
				String typeStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_TYPE);
				String ownerStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_OWNER);
				String addressStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_ADDRESS);
				String useCharacterStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_USECHARACTER);
				String modelStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_MODEL);
				String VINStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_VIN);
				String engineNoStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_ENGINENO);
				String registerDateStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_REGISTER_DATE);
				String issueDateStr = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_ISSUE_DATE);

				String bPlateNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_PLATENUM);
				String bSerial = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_SERIAL);
				String bPassenger = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_PASSENGER);
				String bGrossMass = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_GROSSMASS);
				String bCurbWeight = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_CURBWEIGHT);
				String bLoad = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_LOAD);
				String bGagarite = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_GAGARITE);
				String bTractionMass = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_TRACTIONMASS);
				String bRemark = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_REMARK);
				String bRecode = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_RECODE);
				String bBarNum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DP_B_BARNUM);

				String text = trecapi.TR_GetOCRStringBuf();
				// Only null is rejected here, so an empty plate string still produces code 200.
				if (licenseNumberStr != null) {
					result = new RecognitionResult();
					result.getInfoCollection().setFieldString(TFieldID.DP_PLATENO, licenseNumberStr);
					result.getInfoCollection().setFieldString(TFieldID.DP_TYPE, typeStr);
					result.getInfoCollection().setFieldString(TFieldID.DP_OWNER, ownerStr);
					result.getInfoCollection().setFieldString(TFieldID.DP_ADDRESS, addressStr);
					result.getInfoCollection().setFieldString(TFieldID.DP_USECHARACTER, useCharacterStr);
					result.getInfoCollection().setFieldString(TFieldID.DP_MODEL, modelStr);
					result.getInfoCollection().setFieldString(TFieldID.DP_VIN, VINStr);
					result.getInfoCollection().setFieldString(TFieldID.DP_ENGINENO, engineNoStr);
					result.getInfoCollection().setFieldString(TFieldID.DP_REGISTER_DATE, registerDateStr);
					result.getInfoCollection().setFieldString(TFieldID.DP_ISSUE_DATE, issueDateStr);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_PLATENUM, bPlateNum);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_SERIAL, bSerial);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_PASSENGER, bPassenger);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_GROSSMASS, bGrossMass);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_CURBWEIGHT, bCurbWeight);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_LOAD, bLoad);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_GAGARITE, bGagarite);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_TRACTIONMASS, bTractionMass);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_REMARK, bRemark);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_RECODE, bRecode);
					result.getInfoCollection().setFieldString(TFieldID.DP_B_BARNUM, bBarNum);

					result.getInfoCollection().setAllinfo(text);
					// The framing rectangle is set only when decode-in-rect for take mode is off;
					// when it is on, this method leaves that array untouched.
					if (!engineConfig.isDecodeInRectOfTakeMode()) {
						result.getInfoCollection().setFramingRectIntArr(new int[] { rect.left, rect.top, rect.right, rect.bottom });
					}
					result.setTakeBitmap(bitmap);
					result.getInfoCollection().setCode(200);
					result.getInfoCollection().setDesc("识别完成");

				} else {
					// Both failure branches build a result with code 0 and no fields, so callers
					// can tell a failed recognition from a failed load, which returns null.
					result = new RecognitionResult();
					result.getInfoCollection().setCode(0);
					result.getInfoCollection().setDesc("识别失败");
				}
			} else {
				result = new RecognitionResult();
				result.getInfoCollection().setCode(0);
				result.getInfoCollection().setDesc("识别失败");
			}
		}
		// Runs after all three outcome branches on any call that passed the load check.
		trecapi.TR_FreeImage();
		return result;
	}

}
