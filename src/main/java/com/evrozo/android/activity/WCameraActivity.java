/*
 * Camera screen for document recognition that builds on CameraActivity: it sets up the finder
 * overlay and finishes with the recognition result. The engine type in tengineID picks the finder
 * rectangle's size and position, the prompt text, and, for TIDCARD2 only, a guide image. The
 * configured screen orientation also affects the rectangle. When decoding succeeds, or fails in
 * TAKE mode, the result goes back to the caller and the images are saved if engineConfig asks for
 * it. Then the activity beeps, dismisses the tip dialog in TAKE mode, and finishes.
 */
package com.evrozo.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syrirex.TengineID;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import java.lang.reflect.Method;

public class WCameraActivity extends CameraActivity {
    @Override
    protected int getCustomContentView() {
        return R.layout.activity_w_camera;
    }

    @Override
    protected void initBaseView() {
        super.initBaseView();
        // The guide image is applied to the finder view only after the base view setup in
        // super.initBaseView() has run.
        FinderView finderView = cameraView.getFinderView();
        setTipBitmatToRect(finderView);
    }

    /**
     * 结果返回
     */
    @Override
    protected boolean decodeSuccess(EngineConfig.EngingModeType type, InfoCollection info) {

        //结果返回
        Intent data = getIntent();
        // The result reuses the launching Intent, so the caller gets its original extras back with
        // the recognised InfoCollection added under "info".
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        data.putExtras(bundle);
        setResult(engineConfig.getResultCode(), data);

        // Images are saved only when engineConfig is present and isSaveToData() is set, and each
        // bitmap is saved only if it exists, under a fixed name as a PNG.
        if (engineConfig != null && engineConfig.isSaveToData()) {
            //保存拍摄原图
            if (takeBitmap != null) {
                saveBitmapToData(this, takeBitmap, "takeBitmap", Extension.png, 100);
            }
            //保存小图
            if (smallBitmap != null) {
                saveBitmapToData(this, smallBitmap, "smallBitmap", Extension.png, 100);
            }
        }

        beepManager.playBeepSoundAndVibrate();

        // In TAKE mode the tip dialog is closed before finish(), so it is not left showing when
        // the activity goes away.
        if (type == EngineConfig.EngingModeType.TAKE) {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }

        //关闭当前Activity
        finish();

        return true;

    }

    @Override
    protected boolean decodeFail(EngineConfig.EngingModeType type) {

        // A failure is handled only in TAKE mode: the images are saved, the device beeps and the
        // activity finishes. No result is set, and true is returned. In any other mode nothing
        // happens and false is returned.
        if (type == EngineConfig.EngingModeType.TAKE) {

            if (engineConfig != null && engineConfig.isSaveToData()) {
                //保存拍摄原图
                if (takeBitmap != null) {
                    saveBitmapToData(this, takeBitmap, "takeBitmap", Extension.png, 100);
                }
                //保存小图
                if (smallBitmap != null) {
                    saveBitmapToData(this, smallBitmap, "smallBitmap", Extension.png, 100);
                }
            }

            beepManager.playBeepSoundAndVibrate();

            if (type == EngineConfig.EngingModeType.TAKE) {
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
            }

            //关闭当前Activity
            finish();

            return true;
        }
        return false;
    }

    protected void decodeException(EngineConfig.EngingModeType type, Exception e) {

    }

    /**
     * 获得屏幕尺寸
     */
    @Override
    public Point getScreenResolution(Context context) {
        // If the reflective call fails, the catch leaves this Point at (0, 0), and (0, 0) is what
        // gets returned.
        Point screenResolution = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // Display.getRealMetrics is called by reflection to get the full physical pixel size,
        // including areas covered by system bars, rather than the size available to the app.
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            screenResolution.x = dm.widthPixels;
            screenResolution.y = dm.heightPixels;
            DebugLog.logDebug("screenResolution:" + screenResolution.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenResolution;
    }

    protected FinderView setTipBitmatToRect(FinderView finderView) {
        // Only the TIDCARD2 engine uses a guide image. Every other engine returns the finder view
        // unchanged.
        if (tengineID != TengineID.TIDCARD2) {
            return finderView;
        }

        if (engineConfig != null && engineConfig.getTipBitmapType() == EngineConfig.TipBitmapType.NONE) {
            return finderView;
        }

        int tipBitmapId = 0;
        // IDCARD_PORTRAIT and IDCARD_EMBLEM each map to their own drawable. Any other non-NONE
        // type returns without setting an image.
        if (engineConfig != null && engineConfig.getTipBitmapType() != EngineConfig.TipBitmapType.NONE) {

            if (engineConfig.getTipBitmapType() == EngineConfig.TipBitmapType.IDCARD_PORTRAIT) {
                tipBitmapId = R.drawable.tip_idcard_portrait;
            } else if (engineConfig.getTipBitmapType() == EngineConfig.TipBitmapType.IDCARD_EMBLEM) {
                tipBitmapId = R.drawable.tip_idcard_emblem;
            } else {
                return finderView;
            }

        }

        // Decoding or applying the image is wrapped so that a failure only prints a stack trace
        // and still returns the finder view.
        try {
            Bitmap tipBitmap = BitmapFactory.decodeResource(getResources(), tipBitmapId);
            finderView.setTipBitmapToRect(tipBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return finderView;
    }

    @Override
    protected FinderView setWidthHeight(FinderView finderView) {
        // 66 is kept for portrait. In landscape it becomes 50, 60 or 66 depending on the
        // long-to-short screen ratio. For example, 2340x1080 gives about 2.17, so 50. 2160x1080
        // gives exactly 2.0, which is not above 2, so 60. 1920x1080 gives about 1.778, which is
        // not above 1.78, so 66. If the resolution came back as (0, 0), 0f/0f is NaN, both tests
        // are false, and 66 is used.
        int landscapeWidthPercent = 66;
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Point point = getScreenResolution(this);
            float w = Math.max(point.x, point.y);
            float h = Math.min(point.x, point.y);

            // Taking the max and min of x and y makes the ratio at least 1, whichever way the
            // reported axes are oriented.
            float ratio = w / h;
            if (ratio > 2) {
                landscapeWidthPercent = 50;
            } else if (ratio > 1.78f) {
                landscapeWidthPercent = 60;
            } else {
                landscapeWidthPercent = 66;
            }
        }

        // Each branch sets the rectangle's centre as percentages of the image size, and its width
        // as a percentage of the screen for each orientation. Its height is a percentage of that
        // width. For example, in portrait the default width is 85 and the height is 63 percent of
        // it.
        if (tengineID == TengineID.TIDLPR) {
            finderView.setmIsShowAlignmentLine(false);
            finderView.setRectCenterXPercent(50);//设置扫码矩形X轴的中心点，x/原图宽度*100
            finderView.setRectCenterYPercent(60);//设置扫码矩形Y轴的中心点，y/原图高度*100
            finderView.setRectPortraitWidthPercent(60);//设置扫码矩形（竖屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectPortraitHeightPercentByWidth(55);//设置扫码矩形（竖屏的时候为高度）依据宽度百分比设置
            finderView.setRectLandscapeWidthPercent(35);//设置扫码矩形（横屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectLandscapeHeightPercentByWidth(55);//设置扫码矩形（横屏的时候为高度）依据宽度百分比设置
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setRectPortraitWidthPercent(85);//设置扫码矩形（竖屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectPortraitHeightPercentByWidth(67);//设置扫码矩形（竖屏的时候为高度）依据宽度百分比设置
            // The licence types get two points more landscape width than the default. For example,
            // 66 becomes 68, and on a screen with a ratio above 2 it becomes 52.
            finderView.setRectLandscapeWidthPercent(2 + landscapeWidthPercent);//设置扫码矩形（横屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectLandscapeHeightPercentByWidth(67);//设置扫码矩形（横屏的时候为高度）依据宽度百分比设置
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setRectPortraitWidthPercent(85);//设置扫码矩形（竖屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectPortraitHeightPercentByWidth(67);//设置扫码矩形（竖屏的时候为高度）依据宽度百分比设置
            finderView.setRectLandscapeWidthPercent(2 + landscapeWidthPercent);//设置扫码矩形（横屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectLandscapeHeightPercentByWidth(67);//设置扫码矩形（横屏的时候为高度）依据宽度百分比设置
        } else if (tengineID == TengineID.TIDBIZLIC) {
            // For the business licence, the portrait height is set to 130 percent of the portrait
            // width. This makes the rectangle taller than it is wide in portrait, while landscape
            // stays at 67 percent of the width.
            finderView.setRectCenterXPercent(50);//设置扫码矩形X轴的中心点，x/原图宽度*100
            finderView.setRectCenterYPercent(50);//设置扫码矩形Y轴的中心点，y/原图高度*100
            finderView.setRectPortraitWidthPercent(85);//设置扫码矩形（竖屏的时候为宽度） 屏幕的百分比可设置0-100
            // The business licence is taller than it is wide in portrait, so the landscapeWidthPercent is 130% of
            // the width.
            finderView.setRectPortraitHeightPercentByWidth(130);//设置扫码矩形（竖屏的时候为高度）依据宽度百分比设置
            finderView.setRectLandscapeWidthPercent(2 + landscapeWidthPercent);//设置扫码矩形（横屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectLandscapeHeightPercentByWidth(67);//设置扫码矩形（横屏的时候为高度）依据宽度百分比设置
        } else if (tengineID == TengineID.TIDBQLABLE) {
            finderView.setRectCenterXPercent(50);//设置扫码矩形X轴的中心点，x/原图宽度*100
            finderView.setRectCenterYPercent(50);//设置扫码矩形Y轴的中心点，y/原图高度*100
            finderView.setRectPortraitWidthPercent(50);//设置扫码矩形（竖屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectPortraitHeightPercentByWidth(50);//设置扫码矩形（竖屏的时候为高度）依据宽度百分比设置
            finderView.setRectLandscapeWidthPercent(33);//设置扫码矩形（横屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectLandscapeHeightPercentByWidth(60);//设置扫码矩形（横屏的时候为高度）依据宽度百分比设置
        } else {
            finderView.setRectCenterXPercent(50);//设置扫码矩形X轴的中心点，x/原图宽度*100
            finderView.setRectCenterYPercent(45);//设置扫码矩形Y轴的中心点，y/原图高度*100
            finderView.setRectPortraitWidthPercent(85);//设置扫码矩形（竖屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectPortraitHeightPercentByWidth(63);//设置扫码矩形（竖屏的时候为高度）依据宽度百分比设置
            finderView.setRectLandscapeWidthPercent(landscapeWidthPercent);//设置扫码矩形（横屏的时候为宽度） 屏幕的百分比可设置0-100
            finderView.setRectLandscapeHeightPercentByWidth(63);//设置扫码矩形（横屏的时候为高度）依据宽度百分比设置
        }

        // In landscape, every engine except TIDLPR is re-centred at 50/50. This overrides earlier
        // centres such as the default Y of 45. TIDLPR keeps its Y of 60.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && tengineID != TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);//设置扫码矩形X轴的中心点，x/原图宽度*100
            finderView.setRectCenterYPercent(50);//设置扫码矩形Y轴的中心点，y/原图高度*100
        }

        return finderView;
    }

    @Override
    protected FinderView setTipText(FinderView finderView) {
        // Each known engine gets a prompt telling the user to place that document type in the
        // frame and line it up with the borders. An engine not listed here leaves the finder
        // view's tip text unchanged.
        if (tengineID == TengineID.TIDLPR) {
            finderView.setTipText("将车牌放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDBANK) {
            finderView.setTipText("将银行卡放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDCARD2) {
            finderView.setTipText("将身份证放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setTipText("将行驶证放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setTipText("将驾驶证放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDTICKET) {
            finderView.setTipText("将火车票放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDSSCCARD) {
            finderView.setTipText("将社保卡放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDPASSPORT) {
            finderView.setTipText("将护照放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDBIZLIC) {
            finderView.setTipText("将营业执照放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDEEPHK) {
            finderView.setTipText("将港澳通行证放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDBQLABLE) {
            finderView.setTipText("将标签放入框内，并对齐四周边框");
        } else if (tengineID == TengineID.TIDDOCUMENT) {
            finderView.setTipText("将文档放入框内，并对齐四周边框");
        }
        return finderView;
    }
}
