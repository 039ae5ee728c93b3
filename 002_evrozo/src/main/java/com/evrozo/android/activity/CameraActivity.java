package com.evrozo.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.syrirex.TParam;
import com.syrirex.TRECAPI;
import com.syrirex.TStatus;
import com.syrirex.TengineID;
import com.evrozo.android.cameraview.CameraCallbacks;
import com.evrozo.android.cameraview.CameraView;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.R;
import com.evrozo.android.cameraview.RecognitionResult;
import com.evrozo.android.cameraview.ScanRect;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;
import com.evrozo.engine.Recognizer;
import com.evrozo.engine.RecognizerFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera screen that drives the recognition engine in one of two modes: SCAN decodes preview
 * frames continuously, TAKE decodes a single captured photo. The result is returned to the caller
 * through setResult with the code from EngineConfig.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener {
   
	protected CameraView cameraView;
    protected TRECAPI engine = null;
    protected TengineID tengineID;

    /**
     * Set while a decode runs, and left set after a successful scan so that later frames are
     * dropped while the activity finishes.
     */
    protected AtomicBoolean abDecodeProcessing = new AtomicBoolean(false);            // 识别线程中
    protected AtomicBoolean abCurrentModeIsTaken = new AtomicBoolean(false);          // 当前模式为拍照
    /**
     * A mode switch requested during SCAN is not applied at once. The next scan callback sees this
     * flag and posts changeMode to the UI thread.
     */
    protected AtomicBoolean toChangeMode = new AtomicBoolean(false);                  // 准备切换到另一个模式
    /**
     * Holds the return value of decodeSuccess or decodeFail for the last scan frame. When it is
     * true, abDecodeProcessing is not cleared again.
     */
    protected AtomicBoolean decodeFinish = new AtomicBoolean(false);                  // 识别完毕

    protected boolean flashOpen = false;
    protected EngineConfig.EngingModeType curMode = EngineConfig.EngingModeType.SCAN; // 当前默认为预览模式
    protected TipDialog tipDialog;
    protected EngineConfig engineConfig;

    public View shutterEffect;
    public View captureButton, turnButton, closeButton, flashButton, changeModeButton;
    /**
     * Static, so the last images outlive this activity. They are recycled at the start of the next
     * decode, so a caller must not keep using an old reference after a new decode begins.
     */
    public static Bitmap takeBitmap;
    public static Bitmap smallBitmap;

    protected BeepManager beepManager;
    protected boolean showScanLineBackup;

    /**
     * True only when the engine's use-time string contains the licensed marker. It controls
     * whether the version tip is shown.
     */
    protected boolean releaseVersion = false;

    // requestCode
    private static final int PERMISSION_CODE_STORAGE = 3001;
    private static final int PERMISSION_CODE_CAMERA = 3002;

    /**
     * Order matters here. The engine and engineConfig are read before initBaseView, which
     * dereferences engineConfig and uses tengineID to size and label the finder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debug("onCreate");
        setContentView(getCustomContentView());
        beepManager = new BeepManager(this);
        engineGetAndSetparam();
        initBaseView();
    }

    /*===============================================================
    //@@ Override this method to provide the layout
    //@@ 重写此方法提供自定义布局（但请尽量使用默认布局）
    //===============================================================*/
    protected int getCustomContentView() {
        return R.layout.activity_camera;
    }

    /*===============================================================
    //@@ Engine
    //===============================================================*/

    protected void engineGetAndSetparam() {
        DebugLog.debug("engineGetAndSetparam()");
        Intent intent = getIntent();
        // The extra is keyed by the simple class name of EngineConfig. When it is absent,
        // engineConfig stays null and initBaseView will fail when it reads it.
        engineConfig = (EngineConfig) intent.getSerializableExtra(EngineConfig.class.getSimpleName());
        if (engineConfig != null) {
            DebugLog.debug("engineGetAndSetparam() engineConfig != null");
            engine = engineConfig.getEngine();
            if (null == engine) {
                Toast.makeText(this, "引擎为空", Toast.LENGTH_SHORT).show();
                return;
            }
            String usetime = engine.TR_GetUseTimeString();
            // The substring check also treats a null use-time string as unlicensed.
            releaseVersion = null != usetime && usetime.contains("授权版本");
            tengineID = engineConfig.getTengineID();
            TStatus ret = engine.TR_SetSupportEngine(tengineID);
            // A failed engine selection ends the activity with an InfoCollection under "info"
            // carrying code 700. The calls below still run before finish takes effect.
            if (null != ret && ret == TStatus.TR_ENGINE_ERROR) {
                InfoCollection info = new InfoCollection();
                info.setCode(700);
                info.setDesc("TR_SetSupportEngine() UnsatisfiedLinkError");
                Intent intentResult = getIntent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", info);
                intentResult.putExtras(bundle);
                setResult(engineConfig.getResultCode(), intentResult);
                finish();
            }

            // TIDBANK uses the opposite RECMODE value from every other engine. SCAN sets it to 0
            // for bank cards and 1 otherwise, and TAKE does the reverse. changeMode repeats this
            // mapping and must stay in step with it.
            if (engineConfig.getEngingModeType() == EngineConfig.EngingModeType.SCAN) {
                if (tengineID == TengineID.TIDBANK)
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
                else
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
            } else if (engineConfig.getEngingModeType() == EngineConfig.EngingModeType.TAKE) {
                if (tengineID == TengineID.TIDBANK)
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
                else
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
            }

            // One flag turns both the head image and the bank line stream on or off together.
            if (engineConfig.isOpenSmallPicture()) {
                engine.TR_SetParam(TParam.T_SET_HEADIMG, 1);
                engine.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 1);
            } else {
                engine.TR_SetParam(TParam.T_SET_HEADIMG, 0);
                engine.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 0);
            }

            if (engineConfig.isCheckCopyOfIdcard())
                engine.TR_SetParam(TParam.T_SET_CHECKCOPY_MODE, 1);
            else
                engine.TR_SetParam(TParam.T_SET_CHECKCOPY_MODE, 0);

            if (engineConfig.isOpenImageRotateCheck())
                engine.TR_SetParam(TParam.T_SET_ROTATE_180, 1);
            else
                engine.TR_SetParam(TParam.T_SET_ROTATE_180, 0);


            // Writing to a file is enabled only when a non-empty log directory is given. An empty
            // or null path keeps logcat output but turns file logging off.
            if (engineConfig.isLogcatSaveToFile()) {
                if (null == engineConfig.getLogSaveToFilePath() || "".equals(engineConfig.getLogSaveToFilePath())) {
                    DebugLog.configure(engineConfig.isLogcatEnable(), false);
                } else {
                    DebugLog.setLogDirectory(engineConfig.getLogSaveToFilePath());
                    DebugLog.configure(engineConfig.isLogcatEnable(), engineConfig.isLogcatSaveToFile());
                }
            } else {
                DebugLog.configure(engineConfig.isLogcatEnable(), engineConfig.isLogcatSaveToFile());
            }
        }
    }

    /*===============================================================
    //@@ UI
    //===============================================================*/

    protected void initBaseView() {
        DebugLog.debug("initBaseView()");
        cameraView = (CameraView) findViewById(R.id.camera_view);
        shutterEffect = findViewById(R.id.shutter_effect);
        captureButton = findViewById(R.id.shutter);
        turnButton = findViewById(R.id.turn);
        closeButton = findViewById(R.id.capture_close);
        flashButton = findViewById(R.id.capture_flashlight);
        changeModeButton = findViewById(R.id.capture_mode_change);

        captureButton.setOnClickListener(this);
        turnButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        changeModeButton.setOnClickListener(this);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // 设备没有闪光灯
            flashButton.setVisibility(View.INVISIBLE);
        }

        // The initial mode comes from the config and sets both the shutter visibility and the flag
        // that the callbacks check.
        curMode = engineConfig.getEngingModeType();
        if (curMode == EngineConfig.EngingModeType.SCAN) {
            captureButton.setVisibility(View.INVISIBLE);
            abCurrentModeIsTaken.set(false);
        } else if (curMode == EngineConfig.EngingModeType.TAKE) {
            captureButton.setVisibility(View.VISIBLE);
            abCurrentModeIsTaken.set(true);
        }

        if (!engineConfig.isShowModeChange())
            changeModeButton.setVisibility(View.INVISIBLE);

        setWidthHeight(cameraView.getFinderView());
        setTipText(cameraView.getFinderView());

        tipDialog = new TipDialog(this);

        // The scan line setting is saved so that it can be restored when switching back from TAKE,
        // because TAKE hides the line. A color of 0 keeps the finder's default color.
        if (engineConfig.isShowScanLine()) {
            // 动画运动线显示情况
            cameraView.getFinderView().setmIsShowScanLine(engineConfig.isShowScanLine());
            // 解决拍照模式下显示动画线问题
            showScanLineBackup = engineConfig.isShowScanLine();
            // 动画线颜色、默认白色
            if (engineConfig.getScanLineColor() != 0)
                cameraView.getFinderView().setmScanLineColor(engineConfig.getScanLineColor());
        }

        // 版本提示
        cameraView.getFinderView().setVersionTip(!releaseVersion);
        // The hide option overrides the licence-based version tip.
        if (engineConfig.isHideVersionTip())
            cameraView.getFinderView().setVersionTip(false);

        // 显示关于信息
        cameraView.getFinderView().setShowAboutInfo(engineConfig.isShowAboutInfo());
        cameraView.setMakeMeasureSpec(engineConfig.isMakeMeasureSpec());
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.shutter) {
            startTakePicture();
        } else if (id == R.id.turn) {
            switchCamera();
        } else if (id == R.id.capture_close) {
            finish();
        } else if (id == R.id.capture_flashlight) {
            changeFlash();
        } else if (id == R.id.capture_mode_change) {
            changeModePrepare();
        }
    }

    /*===============================================================
    //@@ 用户操控
    //===============================================================*/

    protected void switchCamera() {
        DebugLog.debug("switchCamera()");
        if (cameraView != null) {
            cameraView.switchCamera();
        }
    }

    protected void changeFlash() {
        DebugLog.debug("changeFlash()");
        // Toggles between setFlash(2) and setFlash(0). flashOpen tracks only what was last
        // requested here.
        if (!flashOpen) {
            cameraView.setFlash(2);
            flashOpen = true;
        } else {
            cameraView.setFlash(0);
            flashOpen = false;
        }
    }

    /**
     * The dialog is shown only by the first caller that wins the compareAndSet, so repeated taps
     * do not stack dialogs. In SCAN mode, the switch itself happens in decodeByScanOnCallback. In
     * TAKE mode it happens here, but only when no decode is running. Otherwise
     * decodeByTakeOnCallback completes the switch.
     */
    protected void changeModePrepare() {
        DebugLog.debug("changeModePrepare()");
        if (toChangeMode.compareAndSet(false, true)) {
            if (tipDialog != null) {
                tipDialog.show();
                tipDialog.setTipText("切换中...");
            } else {
                tipDialog = new TipDialog(this);
                tipDialog.show();
                tipDialog.setTipText("切换中...");
            }
        }

        if ((curMode == EngineConfig.EngingModeType.TAKE && !abDecodeProcessing.get())) {
            changeMode();
            toChangeMode.set(false);
            if (tipDialog != null)
                tipDialog.dismiss();
        }
    }

    /**
     * Flips between SCAN and TAKE. The engine is re-selected and RECMODE is set with the same
     * TIDBANK inversion used in engineGetAndSetparam. When entering TAKE, the scan overlay is
     * cleared: the alignment line is reset, the decode bitmap is removed and the scan line is
     * hidden.
     */
    protected void changeMode() {
        DebugLog.debug("changeMode()");
        if (curMode == EngineConfig.EngingModeType.SCAN) {
            curMode = EngineConfig.EngingModeType.TAKE;
            abCurrentModeIsTaken.set(true);
            captureButton.setVisibility(View.VISIBLE);
            engine.TR_SetSupportEngine(tengineID);
            if (tengineID == TengineID.TIDBANK)
                engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
            else
                engine.TR_SetParam(TParam.T_SET_RECMODE, 0);

            cameraView.getFinderView().setAlignmentLine(0);
            cameraView.getFinderView().setDecodeBitmap(null);
            cameraView.getFinderView().setmIsShowScanLine(false);
        } else if (curMode == EngineConfig.EngingModeType.TAKE) {
            curMode = EngineConfig.EngingModeType.SCAN;
            abCurrentModeIsTaken.set(false);
            captureButton.setVisibility(View.INVISIBLE);
            engine.TR_SetSupportEngine(tengineID);
            if (tengineID == TengineID.TIDBANK)
                engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
            else
                engine.TR_SetParam(TParam.T_SET_RECMODE, 1);

            cameraView.getFinderView().setmIsShowScanLine(showScanLineBackup);
        }
    }

    /*===============================================================
    //@@ Camera
    //===============================================================*/

    @Override
    protected void onResume() {
        // The orientation is requested before super.onResume and before the camera starts, so the
        // preview opens in the configured orientation.
        changeScreenOrientation();
        super.onResume();
        DebugLog.debug("onResume");
        cameraOnResume();
    }

    /**
     * Permissions are requested one at a time, camera first. After a grant, the activity resumes
     * again and this check runs once more, which then asks for storage. The camera starts only
     * when both permissions are held.
     */
    protected void cameraOnResume() {
        // check permission
        if (!PermissionUtils.isStorageGranted(CameraActivity.this)
                || !PermissionUtils.isCameraGranted(CameraActivity.this)) {
            DebugLog.debug("checkPermission()");
            if (!PermissionUtils.isCameraGranted(CameraActivity.this)) {
                PermissionUtils.checkPermission(CameraActivity.this, Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
            } else {
                PermissionUtils.checkPermission(CameraActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_STORAGE);
            }
        } else {
            DebugLog.debug("cameraOnResume()");
            cameraView.start();
            setupCameraCallbacks();
            beepManager.updatePrefs();
        }
    }

    protected void changeScreenOrientation() {
        DebugLog.debug("changeScreenOrientation()");
        if (engineConfig == null) return;
        if (engineConfig.getScreenOrientationType() == null) return;
        if (engineConfig.getScreenOrientationType() == EngineConfig.ScreenOrientationType.LANDSCAPE) {
            DebugLog.debug("Landscape");
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (engineConfig.getScreenOrientationType() == EngineConfig.ScreenOrientationType.PORTRAIT) {
            DebugLog.debug("Portrait");
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        DebugLog.debug("onRequestPermissionsResult()");
        switch (requestCode) {
            case PERMISSION_CODE_STORAGE:
            case PERMISSION_CODE_CAMERA: {
                // Only the first result is checked, because each request here asks for a single
                // permission. An empty result, for example when the request was cancelled, is
                // treated as a denial and closes the screen.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "没有获得相关权限", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
        // Request codes this class does not own are passed on to the superclass.
        switch (requestCode) {
            case PERMISSION_CODE_STORAGE:
            case PERMISSION_CODE_CAMERA:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera on every pause. cameraOnResume starts it again and reinstalls the
        // callbacks.
        cameraView.stop();
        beepManager.close();
        DebugLog.debug("onPause");
    }

    protected void setupCameraCallbacks() {
        DebugLog.debug("setupCameraCallbacks()");
        cameraView.setOnFocusLockedListener(new CameraCallbacks.OnFocusLockedListener() {
            @Override
            public void onFocusLocked() {
                playShutterAnimation();
            }
        });
        cameraView.setOnTurnCameraFailListener(new CameraCallbacks.OnTurnCameraFailListener() {
            @Override
            public void onTurnCameraFail(Exception e) {
                Toast.makeText(CameraActivity.this, "切换相机失败，确定设备有其它镜头吗？", Toast.LENGTH_SHORT).show();
            }
        });
        cameraView.setOnCameraErrorListener(new CameraCallbacks.OnCameraErrorListener() {
            @Override
            public void onCameraError(Exception exception) {
                displayFrameworkBugMessageAndExit(exception);
            }
        });
        // Both decode callbacks are synchronized on the activity, so a photo decode and a frame
        // decode never overlap.
        cameraView.setOnPictureTakenListener(new CameraCallbacks.OnPictureTakenListener() {
            @Override
            public void onPictureTaken(Bitmap b, int degree) {
                decodeByTakeOnCallback(b, degree);
            }
        });
        cameraView.setOnFrameBytesListener(new CameraCallbacks.OnFrameBytesListener() {
            @Override
            public void onFrameBytes(byte[] b, int w, int h, int r) {
                decodeByScanOnCallback(b, w, h, r);
            }
        });
    }

    protected void startTakePicture() {
        DebugLog.debug("startTakePicture()");
        // The "recognizing" dialog is closed by decodeSuccess or decodeFail in TAKE mode.
        if (cameraView != null) cameraView.takePicture();
        if (tipDialog != null) {
            tipDialog.show();
            tipDialog.setTipText("识别中...");
        }
    }

    /*===============================================================
    //@@ 识别结束回调、自己根据实际需求设计
    //@@ 在此可进行一些图像回显、开启识别失败提示音、震动、结果返回通知等等操作
    //@@ 但请不要开启UI导致阻塞识别
    //===============================================================*/

    // 识别成功，返回结果并退出
    protected boolean decodeSuccess(EngineConfig.EngingModeType modeType, InfoCollection infos) {
        DebugLog.debug("decodeSuccess()");

        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", infos);
        intent.putExtras(bundle);
        setResult(engineConfig.getResultCode(), intent);

        if (engineConfig != null && engineConfig.isSaveToData()) {
            if (takeBitmap != null)
                saveBitmapToData(this, takeBitmap, "takeBitmap", Extension.png, 100);
            if (smallBitmap != null)
                saveBitmapToData(this, smallBitmap, "smallBitmap", Extension.png, 100);
        }

        beepManager.playBeepSoundAndVibrate();

        if (modeType == EngineConfig.EngingModeType.TAKE) {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }

        finish();

        return true;
    }

    // 识别失败，扫描模式继续识别，拍照模式退出
    protected boolean decodeFail(EngineConfig.EngingModeType modeType) {
        DebugLog.debug("decodeFail()");
        if (modeType == EngineConfig.EngingModeType.TAKE) {
            if (engineConfig != null && engineConfig.isSaveToData()) {
                if (takeBitmap != null)
                    saveBitmapToData(this, takeBitmap, "takeBitmap", Extension.png, 100);
                if (smallBitmap != null)
                    saveBitmapToData(this, smallBitmap, "smallBitmap", Extension.png, 100);
            }
        }

        if (modeType == EngineConfig.EngingModeType.TAKE) {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
            finish();
            return true;
        } else {
            return false;
        }
    }

    // 识别异常（抛出java异常、OutOfMemoryError），默认只记录日志
    protected void decodeException(EngineConfig.EngingModeType modeType, Throwable e) {
        DebugLog.error("decodeException()");
    }

    // 延迟重置解码状态，使其再次解码
    protected void restartDelayMS(long delay) {
        DebugLog.debug("restartDelayMS()");
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                abDecodeProcessing.set(false);
            }
        }, delay);
    }

    /*===============================================================
    //@@ 以下为识别代理,由线程规则进行回调,线程问题自己处理
    //===============================================================*/

    // take decode callback
    protected final synchronized void decodeByTakeOnCallback(Bitmap b, int degree) {
        DebugLog.debug("decodeByTakeOnCallback() " + degree);
        if (!abCurrentModeIsTaken.get()) return;
        if (abDecodeProcessing.get()) return;

        // 开始解码标志
        abDecodeProcessing.set(true);

        // 释放之前结果
        if (takeBitmap != null && !takeBitmap.isRecycled()) {
            takeBitmap.recycle();
        }
        if (smallBitmap != null && !smallBitmap.isRecycled()) {
            smallBitmap.recycle();
        }

        // 执行识别
        DebugLog.debug("decodeByTake start");
        InfoCollection tempInfo = decodeByTake(b, degree);
        DebugLog.debug("decodeByTake end");
        if (tempInfo != null) {
            decodeSuccess(EngineConfig.EngingModeType.TAKE, tempInfo);
        } else {
            decodeFail(EngineConfig.EngingModeType.TAKE);
        }

        // A pending mode switch is applied on the UI thread. The processing flag is cleared only
        // after the switch, so no frame is decoded under a half-changed mode.
        if (toChangeMode.get()) {
            cameraView.post(new Runnable() {
                @Override
                public void run() {
                    changeMode();
                    if (tipDialog != null)
                        tipDialog.dismiss();
                    toChangeMode.set(false);
                    abDecodeProcessing.set(false);
                }
            });
        } else {
            abDecodeProcessing.set(false);
        }
    }

    // scan decode callback
    protected final synchronized void decodeByScanOnCallback(byte[] b, int w, int h, int r) {
        if (abCurrentModeIsTaken.get()) return;
        if (abDecodeProcessing.get()) return;
        DebugLog.debug("decodeByScanOnCallback()");

        // 开始解码标志
        abDecodeProcessing.set(true);

        // 释放之前结果
        if (takeBitmap != null && !takeBitmap.isRecycled()) {
            // Unlike the TAKE path, the references are cleared here as well, so a failed scan
            // leaves the static fields null rather than pointing at recycled bitmaps.
            takeBitmap.recycle();
            takeBitmap = null;
        }
        if (smallBitmap != null && !smallBitmap.isRecycled()) {
            smallBitmap.recycle();
            smallBitmap = null;
        }
        System.gc();

        // 执行识别
        DebugLog.debug("decodeByScan start");
        InfoCollection tempInfo = decodeByScan(b, w, h, r);
        DebugLog.debug("decodeByScan end");
        if (tempInfo != null) {
            decodeFinish.set(decodeSuccess(EngineConfig.EngingModeType.SCAN, tempInfo));
        } else {
            decodeFinish.set(decodeFail(EngineConfig.EngingModeType.SCAN));
        }

        if (toChangeMode.get()) {
            cameraView.post(new Runnable() {
                @Override
                public void run() {
                    changeMode();
                    if (tipDialog != null)
                        tipDialog.dismiss();
                    toChangeMode.set(false);
                    abDecodeProcessing.set(false);
                }
            });
        } else if (!decodeFinish.get()) {
            abDecodeProcessing.set(false);
        }
    }

    // 重写此方法，对待识别图像进行预处理
    protected Bitmap changeBitmap(Bitmap b) {
        DebugLog.debug("changeBitmap()");
        return b;
    }

    protected boolean needMirror() {
        DebugLog.debug("needMirror()");
        return false;
    }

    // 重写此方法，自适应部分机型
    protected float changeDegree(float degree) {
        DebugLog.debug("changeDegree() " + degree);
        float ret = degree;
        return ret;
    }

    // 扫描解码
    protected final InfoCollection decodeByScan(byte[] b, int w, int h, int r) {
        DebugLog.debug("decodeByScan() w:" + w + " h:" + h + " r:" + r);

        // nv21 --> bitmap
        takeBitmap = nv21ToBitmap(b, w, h);

        // nv21 转换失败
        if (takeBitmap == null) {
            DebugLog.debug("takeBitamp is null");
            decodeException(EngineConfig.EngingModeType.SCAN, new Exception("bitmap is null"));
            return null;
        }

        // bitmap旋转处理
        int width = takeBitmap.getWidth();
        int height = takeBitmap.getHeight();
        float degree = 0;
        // In landscape, a portrait-shaped frame (w <= h) uses the portrait rotation minus 90. For
        // example, a portrait rotation of 90 gives 0 here.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (width > height) {
                DebugLog.debug("Landscape and w > h");
                degree = cameraView.getCameraViewImpl().getLandscapeRotation();
            } else {
                DebugLog.debug("Landscape and w <= h");
                degree = cameraView.getCameraViewImpl().getPortraitRotation() - 90;
            }
        } else {
            DebugLog.debug("Portrait");
            degree = cameraView.getCameraViewImpl().getPortraitRotation();
        }
        degree = changeDegree(degree);

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        if (needMirror()) matrix.postScale(-1, 1);
        // If the rotated copy runs out of memory, decoding continues with the unrotated frame. Any
        // other exception aborts the decode.
        if (degree != 0 || needMirror()) {
            try {
                DebugLog.debug("Bitmap.createBitmap() degree !=0 or needMirror()");
                takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, width, height, matrix, false);
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
                DebugLog.debug("Bitmap.createBitmap() " + oome.getMessage());
                decodeException(EngineConfig.EngingModeType.SCAN, oome);
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.debug("Bitmap.createBitmap() " + e.getMessage());
                decodeException(EngineConfig.EngingModeType.SCAN, e);
                return null;
            }
        }
        DebugLog.info("frameBitmap size2:" + takeBitmap.getWidth() + "x" + takeBitmap.getHeight());

        try {
            // When isMakeMeasureSpec is set, scanRect is dereferenced below without a null check.
            // Any resulting exception is reported by the outer catch.
            ScanRect scanRect = cameraView.calculationRect(false);
            if (scanRect != null && cameraView.getFinderView() != null) {
                cameraView.getFinderView().setScanRectInPhoto(scanRect.getRect());
            }

            // 如果用户需要，按扫描区域尺寸裁切
            if (engineConfig.isMakeMeasureSpec()) {
                // The crop starts at the top left, (0, 0), and takes the scan size. If the size
                // does not fit the frame, a second attempt is made with width and height swapped
                // and the bitmap rotated 90 degrees.
                try {
                    takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, scanRect.getSize().getWidth(), scanRect.getSize().getHeight());
                } catch (OutOfMemoryError oome) {
                    oome.printStackTrace();
                    DebugLog.error("isMakeMeasureSpec() " + oome.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.error("isMakeMeasureSpec() " + e.getMessage());
                    Matrix m_tmp = new Matrix();
                    m_tmp.postRotate(90);
                    takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, scanRect.getSize().getHeight(), scanRect.getSize().getWidth(), m_tmp, false);
                }
            }
            DebugLog.info("decodeBitmap size:" + takeBitmap.getWidth() + "x" + takeBitmap.getHeight());

            cameraView.getFinderView().setScanPhotoSize(cameraView.getPreviewSize());
            cameraView.getFinderView().setTakePhotoSize(cameraView.getPictureSize());

            Recognizer recognizer = new RecognizerFactory().createRecognizer(tengineID);

            DebugLog.debug("decodeByBitmap() start");
            RecognitionResult result = recognizer.recognizeWithMargin(changeBitmap(takeBitmap), scanRect.getRect(), cameraView.getFinderView(), this, engine, engineConfig);
            DebugLog.debug("decodeByBitmap() end");
            if (result == null) {
                return null;
            } else {
                takeBitmap = result.getTakeBitmap();
                smallBitmap = result.getSmallBitmap();
                return result.getInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.debug("decodeByScan() " + e.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, e);
            return null;
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
            DebugLog.debug("decodeByScan() " + oome.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, new Exception("decodeByScan OutOfMemoryError"));
            return null;
        }
    }

    // nv21 --> bitmap
    protected Bitmap nv21ToBitmap(byte[] b, int w, int h) {
        try {
            YuvImage yuvimage = new YuvImage(b, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuvimage.compressToJpeg(new Rect(0, 0, w, h), 70, baos);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inMutable = false;
            takeBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options);
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.debug("nv21ToBitmap() YuvImage " + e.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, e);
            takeBitmap = null;
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
            DebugLog.debug("nv21ToBitmap() YuvImage " + oome.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, new Exception("nv21ToBitmap OutOfMemoryError"));
            takeBitmap = null;
        }
        return takeBitmap;
    }

    // 拍照解码
    protected final InfoCollection decodeByTake(Bitmap b, int degree) {
        DebugLog.debug("decodeByTake()");
        if (null == b) {
            DebugLog.debug("bitmap is null");
            return null;
        }
        float rotateDegree = changeDegree(degree);

        int width = b.getWidth();
        int height = b.getHeight();
        Matrix matrix = new Matrix();

        matrix.postRotate(rotateDegree);
        if (needMirror()) matrix.postScale(-1, 1);
        if (rotateDegree != 0 || needMirror()) {
            DebugLog.debug("degree != 0 or needMirror()");
            try {
                // On out-of-memory, the unrotated photo is used.
                b = Bitmap.createBitmap(b, 0, 0, width, height, matrix, false);
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
                DebugLog.debug("decodeByTake() " + oome.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.debug("decodeByTake() " + e.getMessage());
                decodeException(EngineConfig.EngingModeType.TAKE, e);
                return null;
            }
        }
        DebugLog.info("frameBitmap size2:" + b.getWidth() + "x" + b.getHeight());

        try {
            ScanRect scanRect = cameraView.calculationRect(true);
            Bitmap d = null;
            try {
                float fPhotoBitmap = (float) b.getWidth() / b.getHeight();                                   // 计算原图宽高比
                float fRect = (float) scanRect.getSize().getWidth() / scanRect.getSize().getHeight();        // 计算矩形宽高比
                // A portrait-shaped photo with a wide scan rect in landscape is cut with swapped
                // dimensions and rotated -90 degrees. For example, a 3000x4000 photo and a
                // 1600x1000 rect give a 1000x1600 cut, which becomes 1600x1000 after rotation.
                if (fPhotoBitmap < 1.0f && fRect >= 1.0f && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Matrix m_tmp = new Matrix();
                    m_tmp.postRotate(-90);                                                                  // 逆时针旋转90度
                    d = Bitmap.createBitmap(b, 0, 0, scanRect.getSize().getHeight(), scanRect.getSize().getWidth(), m_tmp, false);
                } else {
                    d = Bitmap.createBitmap(b, 0, 0, scanRect.getSize().getWidth(), scanRect.getSize().getHeight());
                }
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
                DebugLog.debug("decodeByTake() " + oome.getMessage());
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                DebugLog.debug("decodeByTake() " + iae.getMessage());
                Matrix m_tmp = new Matrix();
                m_tmp.postRotate(90);
                d = Bitmap.createBitmap(b, 0, 0, scanRect.getSize().getHeight(), scanRect.getSize().getWidth(), m_tmp, false);
            }
            DebugLog.info("decodeBitmap size:" + d.getWidth() + "x" + d.getHeight());

            // 如果解码为身份证2代
            if (TengineID.TIDCARD2 == tengineID) {
                // For TIDCARD2, cropping to the rect is skipped when matting is on, so the
                // recognizer gets the whole image.
                if (engineConfig.isDecodeInRectOfTakeMode() && !engineConfig.isbMattingOfIdcard()) {
                    Rect rect = scanRect.getRect();
                    d = Bitmap.createBitmap(d, rect.left, rect.top, rect.width(), rect.height());
                    DebugLog.info("decodeBitmap fragment size:" + d.getWidth() + "x" + d.getHeight());
                }
            } else {
                if (engineConfig.isDecodeInRectOfTakeMode()) {
                    Rect rect = scanRect.getRect();
                    d = Bitmap.createBitmap(d, rect.left, rect.top, rect.width(), rect.height());
                    DebugLog.info("decodeBitmap fragment size:" + d.getWidth() + "x" + d.getHeight());
                }
            }

            cameraView.getFinderView().setScanPhotoSize(cameraView.getPreviewSize());
            cameraView.getFinderView().setTakePhotoSize(cameraView.getPictureSize());

            Recognizer recognizer = new RecognizerFactory().createRecognizer(tengineID);

            DebugLog.debug("decodeByPicture() start");
            RecognitionResult result = recognizer.recognize(changeBitmap(d), scanRect.getRect(), cameraView.getFinderView(), this, engine, engineConfig);
            DebugLog.debug("decodeByPicture() end");

            if (result == null) {
                return null;
            } else {
                takeBitmap = result.getTakeBitmap();
                smallBitmap = result.getSmallBitmap();
                return result.getInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.debug("decodeByTake() " + e.getMessage());
            decodeException(EngineConfig.EngingModeType.TAKE, e);
            return null;
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
            DebugLog.debug("decodeByTake() " + oome.getMessage());
            decodeException(EngineConfig.EngingModeType.TAKE, new Exception("decodeByTake OutOfMemoryError"));
            return null;
        }
    }

    // 快门动画
    private void playShutterAnimation() {
        shutterEffect.setVisibility(View.VISIBLE);
        // The alpha is reset to 0.8 after the fade so that the next shutter animation starts from
        // the same level.
        shutterEffect.animate().alpha(0.f).setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        shutterEffect.setVisibility(View.GONE);
                        shutterEffect.setAlpha(0.8f);
                    }
                });
    }

    // 发送通知
    private void notifyGallery(String fullPath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(fullPath);
        Uri contentUri = Uri.fromFile(file);
        intent.setData(contentUri);
        sendBroadcast(intent);
    }

    // 相机异常时提示并退出
    public void displayFrameworkBugMessageAndExit(Exception exception) {
        DebugLog.debug("displayFrameworkBugMessageAndExit()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("相机出现异常，请重新尝试一下");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                finish();
            }
        });
        builder.show();
    }

    /*===============================================================
    //@@ 获取屏幕分辨率
    //@@ 参数：Context
    //@@ 返回：Point
    //===============================================================*/
    public Point getScreenResolution(Context context) {
        DebugLog.debug("getScreenResolution()");
        Point point = new Point();
        WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        DisplayMetrics d_metrics = new DisplayMetrics();
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(d, d_metrics);
            int widthPixels = d_metrics.widthPixels;
            int heightPixels = d_metrics.heightPixels;
            point.x = widthPixels;
            point.y = heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return point;
    }

    /*===============================================================
    //@@ 以下为保存bitmap相关操作
    //===============================================================*/
    public enum Extension {
        png,
    }

    /**
     * Quality is clamped to 1..100. PNG output is lossless, so quality does not change it. The
     * file is written as filename plus ".png" in the private files directory. Returns false on any
     * exception.
     */
    public static boolean saveBitmapToData(Context context, Bitmap bitmap, String filename, Extension extension, int quality) {
        DebugLog.debug("saveBitmapToData()");
        try {
            if (quality > 100) quality = 100;
            else if (quality < 1) quality = 1;
            FileOutputStream os = context.openFileOutput(filename + "." + extension.toString(), Context.MODE_PRIVATE);
            if (extension == Extension.png)
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, os);
            if (os != null) {
                os.flush();
                os.close();
            }
            return true;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                DebugLog.warn(e.getMessage());
            } else {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * The filename must include the extension, because saveBitmapToData appends ".png". If the
     * file is missing, the stream is null and the result is whatever decoding a null stream gives.
     */
    public static Bitmap getBitmapFromData(Context context, String filename) {
        FileInputStream inputStream = null;
        try {
            inputStream = context.openFileInput(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BufferedInputStream in = new BufferedInputStream(inputStream);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns true when the file is absent, and also when deletion raises a SecurityException. It
     * returns false only for null arguments or when delete reports failure.
     */
    public static boolean deleteBitmapOnData(Context context, String filename) {
        if (context == null || filename == null)
            return false;

        File file = new File(context.getFilesDir(), filename);
        if (file.exists()) {
            try {
                return file.delete();
            } catch (SecurityException e) {
                e.printStackTrace();
                return true;
            }
        } else {
            return true;
        }
    }

    /*===============================================================
    //@@ UI Recognition View display Appearance
    //===============================================================*/

    protected FinderView setWidthHeight(FinderView finderView) {
        int mLandscapeWidth = 66;
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Point p = getScreenResolution(this);
            // The long-to-short screen ratio chooses the landscape width. For example, 2340x1080
            // gives 2.17, which is above 1.78, so the width is 60%. A 1920x1080 screen gives
            // 1.777, so it keeps 66%. A (0, 0) resolution gives NaN, which fails the comparison
            // and also keeps 66%.
            float screentBili = ((float) Math.max(p.x, p.y)) / (float) Math.min(p.x, p.y);
            if (screentBili > 1.78f) {
                mLandscapeWidth = 60;
            }
        }

        if (tengineID == TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(60);                // 默认居中为(50%, 50%)
            finderView.setRectPortraitWidthPercent(60);          // 窗口竖屏宽度占屏幕宽度的百分比
            finderView.setRectPortraitHeightPercentByWidth(55);  // 窗口竖屏高度占窗口竖屏宽度的百分比
            finderView.setRectLandscapeWidthPercent(35);         // 窗口横屏宽度占屏幕宽度的百分比
            finderView.setRectLandscapeHeightPercentByWidth(55); // 窗口横屏高度占窗口横屏宽度的百分比
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            finderView.setRectLandscapeWidthPercent(mLandscapeWidth + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            finderView.setRectLandscapeWidthPercent(mLandscapeWidth + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDBIZLIC) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(130);
            finderView.setRectLandscapeWidthPercent(mLandscapeWidth + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else {
            finderView.setRectCenterXPercent(50);        // 默认居中为(50%, 50%)
            finderView.setRectCenterYPercent(45);
            finderView.setRectPortraitWidthPercent(85);  // 窗口竖屏宽度占屏幕宽度的百分比
            finderView.setRectPortraitHeightPercentByWidth(63);  // 窗口竖屏高度占窗口竖屏宽度的百分比
            finderView.setRectLandscapeWidthPercent(mLandscapeWidth);  // 窗口横屏宽度占屏幕宽度的百分比
            finderView.setRectLandscapeHeightPercentByWidth(63); // 窗口横屏高度占窗口横屏宽度的百分比
        }

        // In landscape, every engine except TIDLPR is re-centered at (50%, 50%), overriding the
        // per-engine centers above.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && tengineID != TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
        }

        return finderView;
    }

    /**
     * Engines not listed here keep the finder's existing tip text.
     */
    protected FinderView setTipText(FinderView finderView) {
        if (tengineID == TengineID.TIDLPR) {
            finderView.setTipText("将车牌放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDBANK) {
            finderView.setTipText("将银行卡放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDCARD2) {
            finderView.setTipText("将身份证放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setTipText("将行驶证放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setTipText("将驾驶证放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDTICKET) {
            finderView.setTipText("将火车票放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDSSCCARD) {
            finderView.setTipText("将社保卡放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDPASSPORT) {
            finderView.setTipText("将护照放入框内，并对齐边缘");
        } else if (tengineID == TengineID.TIDBIZLIC) {
            finderView.setTipText("将营业执照放入框内，并对齐边缘");
        }
        else if (tengineID == TengineID.TIDEEPHK) {
            finderView.setTipText("将港澳通行证放入框内，并对齐边缘");
        }
        return finderView;
    }

}
