/*
 * Shows a camera preview with a finder frame and recognizes a card or document in it, either
 * continuously from preview frames (SCAN) or from one captured photo (TAKE), then returns the
 * InfoCollection to the caller through setResult. onCreate reads the EngineConfig extra and pushes
 * its options into the engine, inflates the layout, and sizes and labels the finder for the engine
 * id. onResume checks the camera permission, starts the preview and registers the callbacks. Frame
 * and picture callbacks enter synchronized methods gated by abDecodeProcessing, which convert,
 * rotate and crop the image, run a Recognizer and finish the activity on success. A mode switch
 * asked for during a decode is held in toChangeMode and applied later on the view's queue, while
 * the static takeBitmap and smallBitmap hold the latest images for saving.
 */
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
import android.os.Build;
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
import com.evrozo.android.cameraview.CameraConfig;
import com.evrozo.android.cameraview.CameraView;
import com.evrozo.android.cameraview.CameraViewImpl;
import com.evrozo.android.cameraview.CropRegion;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.R;
import com.evrozo.android.cameraview.RecognitionResult;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.EngineFactory;
import com.evrozo.engine.InfoCollection;
import com.evrozo.engine.Recognizer;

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
 * All five toolbar buttons share this activity as their click listener. The protected hooks for
 * layout id, bitmap, degree, mirroring and decode errors are what a subclass overrides without
 * touching the decode flow.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code passed to PermissionUtils.checkPermission. onRequestPermissionsResult handles
     * only this code and hands every other code to the superclass.
     */
    private static final int PERMISSION_CODE_CAMERA = 3002;

    /**
     * Taken from the EngineConfig extra and passed into every Recognizer call. It stays null when
     * the Intent carries no config.
     */
    protected TRECAPI engine = null;
    /**
     * Chooses the Recognizer built by EngineFactory, the finder geometry, the tip text and the
     * pair of T_SET_RECMODE values used for each mode.
     */
    protected TengineID tengineID;
    /**
     * Assigned in initBaseView from R.id.camera_view, so it is null before that call.
     */
    protected CameraView cameraView;
    /**
     * 拍照的动画效果view
     */
    public View shutterEffect;
    /**
     * 拍照按钮
     */
    public View captureButton;
    /**
     * 转动摄像头按钮
     */
    public View turnButton;
    /**
     * 关闭按钮
     */
    public View closeButton;
    /**
     * 闪光灯按钮
     */
    public View flashButton;
    /**
     * 切换模式按钮, 取景模式(连续识别)和 拍照模式之间切换
     */
    public View changeModeButton;
    /**
     * Single-flight gate for recognition. It is set when a frame or photo starts decoding, so
     * callbacks arriving meanwhile return at once. It is cleared at the end of the decode, inside
     * the posted mode change, or by restartDelayMS. In TAKE mode, changeModePrepare also reads it
     * to decide whether it can switch right away.
     */
    protected AtomicBoolean abDecodeProcessing = new AtomicBoolean(false);
    /**
     * Atomic mirror of curMode for the callback methods. True means TAKE, so frame callbacks are
     * dropped; false means SCAN, so picture callbacks are dropped. changeMode and initBaseView
     * keep the two in step.
     */
    protected AtomicBoolean abCurrentModeIsTaken = new AtomicBoolean(false);
    /**
     * True while a requested mode switch is pending. It is set only through compareAndSet in
     * changeModePrepare and cleared after changeMode has run.
     */
    protected AtomicBoolean toChangeMode = new AtomicBoolean(false);
    /**
     * Holds the return of decodeSuccess or decodeFail for the last scan decode. When it is true
     * the activity is finishing, and abDecodeProcessing is left set so no further frame is
     * decoded.
     */
    protected AtomicBoolean decodeFinish = new AtomicBoolean(false);
    /**
     * Tracks only toggles made by changeFlash. It starts false, so the first tap turns the torch
     * on.
     */
    protected boolean flashOpen = false;
    /**
     * Scan line setting to restore when changeMode returns to SCAN, since entering TAKE hides the
     * line. It is assigned only when the config enables the scan line; otherwise it keeps its
     * false default.
     */
    protected boolean showScanLineBackup;
    /**
     * Plain field read and written by clicks and by Runnables posted to cameraView. initBaseView
     * replaces this default with the configured mode.
     */
    protected EngineConfig.EngingModeType curMode = EngineConfig.EngingModeType.SCAN;
    protected EngineConfig engineConfig;
    /**
     * Progress dialog shared by taking a picture and switching modes. decodeSuccess and decodeFail
     * dismiss it in TAKE mode, and the posted mode change dismisses it after a switch.
     */
    protected TipDialog tipDialog;
    protected BeepManager beepManager;
    /**
     * Set when the engine's use-time string contains the marker text. False keeps the trial
     * version tip visible in the finder.
     */
    protected boolean releaseVersion = false;
    /**
     * Static, so the latest image outlives this instance. During a decode it holds the converted
     * frame or cropped image, and afterwards the image returned by the recognizer. Each decode
     * callback recycles the old one first.
     */
    public static Bitmap takeBitmap;
    public static Bitmap smallBitmap;
    /**
     * The constant's name is used as the file extension, giving files such as takeBitmap.png.
     */
    public enum Extension { png }

    /**
     * Replaces the process-wide default handler for every thread. The handler prints and logs the
     * throwable and shows a long toast with its message; it calls no earlier handler.
     */
    private void installUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                DebugLog.logError("捕获到异常:"+ex.toString());
                Toast.makeText(getApplication(), "初始化遇到错误:"+ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 启动拍摄效果(播放快门的动画效果)
     */
    private void playShutterAnimation() {
        // The shutter overlay is shown at its current alpha and faded to 0 over 300 ms. When the
        // fade ends it is hidden and its alpha is put back to 0.8, so the next shot fades from the
        // same opacity.
        shutterEffect.setVisibility(View.VISIBLE);
        shutterEffect.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                shutterEffect.setVisibility(View.GONE);
                shutterEffect.setAlpha(0.8f);
            }
        });
    }

    /**
     * 保存临时文件到app data区域
     * @param context 上下文
     * @param bitmap Bitmap对象
     * @param name 文件名
     * @param extension 扩展名
     * @param quality 压缩质量 1-100 (PNG忽略此值)
     * @return 是否保存成功
     */
    public static boolean saveBitmapToData(Context context, Bitmap bitmap, String name, Extension extension,
                                    int quality) {
        // Writes into the app's private files directory under name plus extension, replacing any
        // earlier file of that name. Returns false when opening, compressing or closing throws.
        DebugLog.logDebug("saveBitmapToData()");
        // Clamps quality into 1..100: for example, 150 becomes 100 and 0 becomes 1. PNG output
        // ignores it anyway.
        if (quality > 100){
            quality = 100;
        }
        else if (quality < 1){
            quality = 1;
        }
        boolean isSuccess = false;
        try {
            FileOutputStream fos = context.openFileOutput(name + "." + extension.toString(), Context.MODE_PRIVATE);
            if (extension == Extension.png) {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
            }
            if (null != fos) {
                fos.flush();
                fos.close();
            }
            // Set only when opening, compressing, flushing and closing all finish without an
            // exception.
            isSuccess = true;
        }
        catch (Exception ex) {
            // Logs the message when there is one, otherwise the stack trace; either way the method
            // returns false.
            if (ex.getMessage() != null) {
                DebugLog.logWarn(ex.getMessage());
            }
            else{
                ex.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Reads a file from the app's files directory and decodes it with BitmapFactory. name must
     * carry the extension, such as takeBitmap.png written by saveBitmapToData.
     */
    public static Bitmap getBitmapFromData(Context context, String name) {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(name);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The buffered wrapper and the file stream are both closed after decoding, each in its own
        // try, so a close failure is only printed.
        BufferedInputStream bis = new BufferedInputStream(fis);
        Bitmap bitmap = BitmapFactory.decodeStream(bis);
        try {
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 删除data区域的临时文件
     * @param context 上下文
     * @param name 文件名称
     * @return 是否删除成功
     */
    public static boolean deleteBitmapOnData(Context context, String name){
        // Returns false for a null context or name. Returns true when the file is already absent,
        // when delete succeeds, and also when a SecurityException is thrown. name must include the
        // extension, such as smallBitmap.png.
        boolean ret = false;
        if(null == context || null == name){
            return ret;
        }
        // Resolves against getFilesDir, the same directory openFileOutput writes to, so names
        // match those used by saveBitmapToData.
        File f =  new File(context.getFilesDir(), name);
        if(!f.exists()){
            ret = true;
        }
        else{
            try {
                ret = f.delete();
            }
            catch (SecurityException ex){
                ex.printStackTrace();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Order matters here. The engine config is read first, so tengineID and releaseVersion are
     * known when initBaseView sizes the finder and sets the tip. beepManager is created before
     * onResume and onPause use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug("onCreate");
        DebugLog.logDebug("Brand:"+ Build.BRAND+" Model:"+ Build.MODEL);
        engineGetAndSetparam();
        setContentView(getCustomContentView());
        beepManager = new BeepManager(this);
        initBaseView();
    }

    /**
     * 自定义相机视图
     */
    protected int getCustomContentView(){
        // Subclasses may return another layout, but it must contain every view id initBaseView
        // looks up.
        return R.layout.activity_camera;
    }

    /**
     * Reads the EngineConfig extra keyed by the class's simple name; without it nothing below runs
     * and engine stays null. Options are pushed into the engine with TR_SetParam.
     * CameraConfig.useCamera1 is set globally when Camera1 is forced or the SDK is below
     * CameraConfig.minCamera2Sdk.
     */
    protected void engineGetAndSetparam(){
        DebugLog.logDebug("engineGetAndSetparam()");
        engineConfig = (EngineConfig)getIntent().getSerializableExtra(EngineConfig.class.getSimpleName());
        if(null != engineConfig) {
            DebugLog.logDebug("engineGetAndSetparam() engineConfig != null");
            DebugLog.logDebug("OCR LIB ver:2.3.05-20220715");

            engine = engineConfig.getEngine();
            // Without an engine, the remaining options, the logging setup and the camera choice
            // are all skipped.
            if(engine == null){
                Toast.makeText(this, "引擎为空", Toast.LENGTH_SHORT).show();
                return;
            }
            //判断是否是授权版本
            String useTime = engine.TR_GetUseTimeString();
            releaseVersion = useTime != null && useTime.contains("授权版本");
            tengineID = engineConfig.getTengineID();
            TStatus ts = engine.TR_SetSupportEngine(tengineID); // 设置识别库类型
            // On TR_ENGINE_ERROR the caller receives code 700 in the info extra, with the
            // configured result code. finish does not return from this method, so the settings
            // below still run.
            if(null != ts && ts == TStatus.TR_ENGINE_ERROR){
                InfoCollection info = new InfoCollection();
                info.setCode(700);
                info.setDesc("TR_SetSupportEngine() UnsatisfiedLinkError");
                Intent data = getIntent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", info);
                data.putExtras(bundle);
                setResult(engineConfig.getResultCode(), data);
                finish();
            }

            // T_SET_RECMODE values are swapped for TIDBANK. SCAN gets 0 for TIDBANK and 1 for
            // other engines; TAKE gets 1 for TIDBANK and 0 for others. changeMode uses the same
            // table, so edit both together.
            if(engineConfig.getEngingModeType() == EngineConfig.EngingModeType.SCAN){
                if(tengineID == TengineID.TIDBANK) {
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 0);// 设置识别库识别模式
                }
                else {
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 1);// 设置识别库识别模式
                }
            }
            else if(engineConfig.getEngingModeType() == EngineConfig.EngingModeType.TAKE){
                if(tengineID == TengineID.TIDBANK) {
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 1);// 设置识别库识别模式
                }
                else {
                    engine.TR_SetParam(TParam.T_SET_RECMODE, 0);// 设置识别库识别模式
                }
            }
            // One config flag drives both T_SET_HEADIMG and T_SET_BANK_LINE_STREAM.
            if(engineConfig.isOpenSmallPicture()){
                engine.TR_SetParam(TParam.T_SET_HEADIMG, 1);// 设置获取头像
                engine.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 1);// 设置获取银行卡字符流
            }
            else{
                engine.TR_SetParam(TParam.T_SET_HEADIMG, 0);// 设置获取头像
                engine.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 0);// 设置获取银行卡字符流
            }
            // 设置验证身份证复印件
            if(engineConfig.isCheckCopyOfIdcard()){
                engine.TR_SetParam(TParam.T_SET_CHECKCOPY_MODE, 1);// 设置验证身份证复印件
            }
            else{
                engine.TR_SetParam(TParam.T_SET_CHECKCOPY_MODE, 0);// 设置验证身份证复印件
            }

            //  设置开启图像颠倒检测
            if(engineConfig.isOpenImageRotateCheck()) {
                engine.TR_SetParam(TParam.T_SET_ROTATE_180, 1);
            }
            else{
                engine.TR_SetParam(TParam.T_SET_ROTATE_180, 0);
            }
            // T_SET_EVALUE_QUALITY is set to 1 here whatever the config says.
            engine.TR_SetParam(TParam.T_SET_EVALUE_QUALITY, 1);
            if(engineConfig.isDetectMode()) {
                engine.TR_SetParam(TParam.T_SET_DETECT_MODE, 1);
            }
            else{
                engine.TR_SetParam(TParam.T_SET_DETECT_MODE, 0);
            }
            // isScanDetectMode is honored only for TIDCARD2; every other engine gets
            // T_SET_SCAN_MODE 0.
            if(engineConfig.getTengineID() == TengineID.TIDCARD2) {
                if(engineConfig.isScanDetectMode()) {
                    engine.TR_SetParam(TParam.T_SET_SCAN_MODE, 1);
                }
                else{
                    engine.TR_SetParam(TParam.T_SET_SCAN_MODE, 0);
                }
            }
            else{
                engine.TR_SetParam(TParam.T_SET_SCAN_MODE, 0);
            }
            // File logging stays on only when a non-empty path is given, and the path is set
            // before configure. A missing path turns file saving off but keeps the logcat flag.
            if(this.engineConfig.isLogcatSaveToFile()){
                if(null != this.engineConfig.getLogSaveToFilePath() && !"".equals(this.engineConfig.getLogSaveToFilePath())){
                    DebugLog.setLogPath(this.engineConfig.getLogSaveToFilePath());
                    DebugLog.configure(this.engineConfig.isLogcatEnable(), this.engineConfig.isLogcatSaveToFile());
                }
                else {
                    DebugLog.configure(this.engineConfig.isLogcatEnable(), false);
                }
            }
            else{
                DebugLog.configure(this.engineConfig.isLogcatEnable(), this.engineConfig.isLogcatSaveToFile());
            }
            //是否强制camera 1
            CameraConfig.useCamera1 = engineConfig.isForceCamera1() || Build.VERSION.SDK_INT < CameraConfig.minCamera2Sdk;
            // 获取附加engine参数
            TParam[] params = engineConfig.gettParams();
            // Extra parameters are applied after the built-in ones, so a pair here overrides an
            // earlier setting. params[i] pairs with values[i]; arrays of different lengths, or a
            // null array, are ignored as a whole.
            int[] values = this.engineConfig.getParamValues();
            if(null != params && null != values){
                if(params.length == values.length){
                    DebugLog.logDebug("params length:"+params.length);
                    for (int i=0; i<params.length; i++) {
                        engine.TR_SetParam(params[i], values[i]);
                    }
                }
            }
            if(this.engineConfig.isEvalueQuality()) {
                engine.TR_SetParam(TParam.T_SET_EVALUE_QUALITY, 1);
            }
            // cameraView is assigned in initBaseView, which onCreate calls after this method, so
            // the check guards the field before it is found.
            if(null != this.cameraView && null != this.engineConfig){
                this.cameraView.setAutoFocus(this.engineConfig.isTakeOnAutofocus());//设置拍照模式下是否自动聚焦
            }
        }
    }

    /**
     * Needs engineConfig, because it reads the configured mode, scan line, version tip and size
     * limits. It sets the capture button and abCurrentModeIsTaken from the mode, then sizes and
     * labels the finder for tengineID.
     */
    protected void initBaseView(){
        DebugLog.logDebug("initBaseView()");
        cameraView = findViewById(R.id.camera_view);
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
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on
        // devices without a flash.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            flashButton.setVisibility(View.INVISIBLE);
        }
        curMode = engineConfig.getEngingModeType();
        if(curMode == EngineConfig.EngingModeType.SCAN){
            captureButton.setVisibility(View.INVISIBLE);
            abCurrentModeIsTaken.set(false);
        }
        else if(curMode == EngineConfig.EngingModeType.TAKE){
            captureButton.setVisibility(View.VISIBLE);
            abCurrentModeIsTaken.set(true);
        }
        if(!engineConfig.isShowModeChange()){
            changeModeButton.setVisibility(View.INVISIBLE);//隐藏该按钮
        }
        setWidthHeight(cameraView.getFinderView());
        setTipText(cameraView.getFinderView());
        tipDialog = new TipDialog(this);
        // A scan line color of 0 leaves the FinderView's own color in place.
        if(engineConfig.isShowScanLine()){
            cameraView.getFinderView().setmIsShowScanLine(engineConfig.isShowScanLine());
            showScanLineBackup = engineConfig.isShowScanLine();
            if(engineConfig.getScanLineColor() != 0){
                cameraView.getFinderView().setmScanLineColor(engineConfig.getScanLineColor());
            }
        }
        //试用版需要显示提示信息. 但是如果engineConfig中设置了true, 那么就不显示提示
        cameraView.getFinderView().setVersionTip(!releaseVersion);
        if(engineConfig.isHideVersionTip()){
            cameraView.getFinderView().setVersionTip(false);
        }
        cameraView.getFinderView().setShowAboutInfo(engineConfig.isShowAboutInfo());
        cameraView.setMakeMeasureSpec(engineConfig.isMakeMeasureSpec());
        // Size limits reach the camera view only when positive; 0 or less keeps its defaults.
        if(engineConfig.getMaximumWidth() > 0){
            cameraView.setMaximumWidth(engineConfig.getMaximumWidth());
        }
        if(engineConfig.getMaximumPreviewWidth() > 0){
            cameraView.setMaximumPreviewWidth(engineConfig.getMaximumPreviewWidth());
        }
    }

    /**
     * Dispatches by view id; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.shutter) {
            startTakePicture();
        }
        else if (viewId == R.id.turn) {
            switchCamera();
        }
        else if (viewId == R.id.capture_close) {
            finish();
        }
        else if (viewId == R.id.capture_flashlight) {
            changeFlash();
        }
        else if (viewId == R.id.capture_mode_change) {
            changeModePrepare();
        }
    }

    /**
     * 用于切换摄像头
     */
    protected void switchCamera(){
        // A failed switch is reported through the listener set in setupCameraCallbacks, which
        // shows a toast.
        DebugLog.logDebug("switchCamera()");
        if (null != cameraView) {
            cameraView.switchCamera();
        }
    }

    /**
     * 改变闪光灯
     */
    protected void changeFlash(){
        DebugLog.logDebug("changeFlash()");
        if(!flashOpen) {
            // The torch turns the flash on and FLASH_OFF turns it off. flashOpen tracks only the state
            // set through this button.
            cameraView.setFlash(CameraView.FLASH_TORCH);
            flashOpen = true;
        }
        else{
            cameraView.setFlash(CameraView.FLASH_OFF);
            flashOpen = false;
        }
    }

    /**
     * 用于切换模式之前需要的准备工作
     */
    protected void changeModePrepare(){
        // compareAndSet shows the switching dialog only once, even when the button is tapped
        // repeatedly. In TAKE mode with no decode running, the switch happens at once. In SCAN
        // mode, or during a decode, it waits until the next decode callback ends and posts
        // changeMode. For example, in SCAN a tap shows the dialog; the next frame that fails to
        // decode posts the switch to TAKE, and that Runnable closes the dialog.
        DebugLog.logDebug("changeModePrepare()");
        if(toChangeMode.compareAndSet(false, true)){
            if(null != tipDialog) {
                tipDialog.show();
                tipDialog.setTipText("切换中...");
            }
            else {
                tipDialog = new TipDialog(this);
                tipDialog.show();
                tipDialog.setTipText("切换中...");
            }
        }
        if(curMode == EngineConfig.EngingModeType.TAKE) {
            if (!abDecodeProcessing.get()) {
                changeMode();
                toChangeMode.set(false);
                if(null != tipDialog) {
                    tipDialog.dismiss();
                }
            }
        }
    }

    /**
     * 取景模式和拍照模式的切换
     */
    protected void changeMode(){
        // Flips curMode, abCurrentModeIsTaken and the capture button, then reselects the engine
        // and sets T_SET_RECMODE from the same table as engineGetAndSetparam. It touches views, so
        // callbacks reach it through cameraView.post.
        DebugLog.logDebug("changeMode()");
        if(curMode == EngineConfig.EngingModeType.SCAN) {
            curMode = EngineConfig.EngingModeType.TAKE;
            abCurrentModeIsTaken.set(true);
            captureButton.setVisibility(View.VISIBLE);
            engine.TR_SetSupportEngine(tengineID); // 设置识别库类型
            if(tengineID == TengineID.TIDBANK) {
                engine.TR_SetParam(TParam.T_SET_RECMODE, 1);// 设置识别库识别模式
            }
            else {
                engine.TR_SetParam(TParam.T_SET_RECMODE, 0);// 设置识别库识别模式
            }
            // Entering TAKE clears the alignment line, the crop image and the scan line from the
            // finder. Leaving TAKE restores only the scan line, from showScanLineBackup.
            cameraView.getFinderView().setAlignmentLine(0);//不显示线条
            cameraView.getFinderView().setDecodeBitmap(null);
            cameraView.getFinderView().setmIsShowScanLine(false);
        }
        else if(curMode == EngineConfig.EngingModeType.TAKE) {
            curMode = EngineConfig.EngingModeType.SCAN;
            abCurrentModeIsTaken.set(false);
            captureButton.setVisibility(View.INVISIBLE);
            engine.TR_SetSupportEngine(tengineID); // 设置识别库类型
            if(tengineID == TengineID.TIDBANK) {
                engine.TR_SetParam(TParam.T_SET_RECMODE, 0);// 设置识别库识别模式
            }
            else {
                engine.TR_SetParam(TParam.T_SET_RECMODE, 1);// 设置识别库识别模式
            }
            cameraView.getFinderView().setmIsShowScanLine(showScanLineBackup);
        }
    }

    /**
     * The orientation request comes before super.onResume and before the camera starts.
     */
    @Override
    protected void onResume() {
        changeScreenOrientation();
        super.onResume();
        DebugLog.logDebug("onResume");
        cameraOnResume();
    }

    /**
     * Without camera permission it only asks for it and leaves the camera stopped; a denial then
     * finishes the activity in onRequestPermissionsResult. With permission it starts the preview,
     * registers the callbacks and refreshes the beep settings. onPause undoes the start and the
     * beep.
     */
    protected void cameraOnResume(){
        if(!PermissionUtils.isCameraGranted(this)) {
            DebugLog.logDebug("checkPermission()");
            if (!PermissionUtils.isCameraGranted(this)) {
                PermissionUtils.checkPermission(this, Manifest.permission.CAMERA, PERMISSION_CODE_CAMERA);
            }
        }
        else{
            DebugLog.logDebug("cameraOnResume()");
            cameraView.start();
            setupCameraCallbacks();
            beepManager.updatePrefs();
        }
    }

    /**
     * Does nothing without a config or an orientation type. setRequestedOrientation is called only
     * when the requested value differs, so repeated resumes do not request it again.
     */
    protected void changeScreenOrientation(){
        DebugLog.logDebug("changeScreenOrientation()");
        if(null == engineConfig){
            return;
        }
        if(engineConfig.getScreenOrientationType() == null){
            return;
        }
        if(engineConfig.getScreenOrientationType() == EngineConfig.ScreenOrientationType.LANDSCAPE){
            DebugLog.logDebug("Landscape");
            if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else if(engineConfig.getScreenOrientationType() == EngineConfig.ScreenOrientationType.PORTRAIT){
            DebugLog.logDebug("Portrait");
            if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        DebugLog.logDebug("onRequestPermissionsResult()");
        if (requestCode == PERMISSION_CODE_CAMERA) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "没有获得相关权限", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        if (requestCode != PERMISSION_CODE_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.stop();
        beepManager.close();
        DebugLog.logDebug("onPause");
    }

    /**
     * 设置相机的回调
     */
    protected void setupCameraCallbacks(){
        // Routes camera events: the shutter plays the fade, a failed lens switch shows a toast,
        // and a preview error shows a dialog that ends the activity. A taken picture goes to the
        // take decode, and each preview frame goes to the scan decode.
        DebugLog.logDebug("setupCameraCallbacks()");
        cameraView.setOnFocusLockedListener(new CameraViewImpl.ShutterCallback() {

            @Override
            public void onShutter() {
                playShutterAnimation();
            }

        });

        cameraView.setOnTurnCameraFailListener(new CameraViewImpl.ErrorCallback() {

            @Override
            public void onError(Exception e) {
                Toast.makeText(CameraActivity.this, "切换相机失败，确定设备有其它镜头吗？", Toast.LENGTH_SHORT).show();
            }

        });

        cameraView.setOnCameraErrorListener(new CameraViewImpl.PreviewErrorCallback() {

            @Override
            public void onPreviewError(Exception e, String desc) {
                displayFrameworkBugMessageAndExit(e, desc);
            }

        });

        cameraView.setOnPictureTakenListener(new CameraViewImpl.PictureCallback() {

            @Override
            public void onPictureTaken(Bitmap bitmap, int degree) {
                decodeByTakeOnCallback(bitmap, degree);
            }

        });

        cameraView.setOnFrameBytesListener(new CameraViewImpl.PreviewFrameCallback() {

            @Override
            public void onFrame(byte[] data, int cw, int ch, int wr) {
                decodeByScanOnCallback(data, cw, ch, wr);
            }

        });

    }

    /**
     * 开始拍照识别
     */
    protected void startTakePicture(){
        // The recognizing dialog stays up until decodeSuccess or decodeFail dismisses it in TAKE
        // mode. In SCAN mode the capture button is hidden.
        DebugLog.logDebug("startTakePicture()");
        if (null != cameraView) {
            cameraView.takePicture();
        }
        if(null != tipDialog) {
            tipDialog.show();
            tipDialog.setTipText("识别中...");
        }
    }

    /**
     * 成功识别, 返回结果并结束页面
     * @param mode 识别模式
     * @param info 识别结果
     */
    protected boolean decodeSuccess(EngineConfig.EngingModeType mode, InfoCollection info){
        // Puts the InfoCollection under the key info into the launching Intent and sets the
        // configured result code. It then optionally saves the static bitmaps as takeBitmap.png
        // and smallBitmap.png, beeps, closes the TAKE dialog and finishes. It always returns true.
        DebugLog.logDebug("decodeSuccess()");
        boolean result = true;
        Intent data = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        data.putExtras(bundle);
        setResult(engineConfig.getResultCode(), data);
        if(null != engineConfig) {
            if (engineConfig.isSaveToData()) {
                if (null != takeBitmap) {
                    saveBitmapToData(this, takeBitmap, "takeBitmap", Extension.png, 100);
                }
                if (null != smallBitmap) {
                    saveBitmapToData(this, smallBitmap, "smallBitmap", Extension.png, 100);
                }
            }
        }
        beepManager.playBeepSoundAndVibrate();
        if(mode == EngineConfig.EngingModeType.TAKE) {
            if (null != tipDialog && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }
        finish();
        return result;
    }

    /**
     * 识别失败, 拍照模式下结束页面
     * @param mode 识别模式
     */
    protected boolean decodeFail(EngineConfig.EngingModeType mode){
        // Acts only in TAKE mode: it saves the bitmaps when configured, closes the dialog,
        // finishes without calling setResult and returns true. In SCAN mode it returns false, so
        // the scan callback reopens the gate for the next frame.
        DebugLog.logDebug("decodeFail()");
        boolean result = false;
        if(mode == EngineConfig.EngingModeType.TAKE) {
            if(null != engineConfig) {
                if (engineConfig.isSaveToData()) {
                    if (null != takeBitmap) {
                        saveBitmapToData(this, takeBitmap, "takeBitmap", Extension.png, 100);
                    }
                    if (null != smallBitmap) {
                        saveBitmapToData(this, smallBitmap, "smallBitmap", Extension.png, 100);
                    }
                }
            }
            if(mode == EngineConfig.EngingModeType.TAKE) {
                if (null != tipDialog && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
            }
            finish();
            result = true;
        }
        return result;
    }

    /**
     * 识别发生异常的回调
     * @param mode 识别模式
     */
    protected void decodeException(EngineConfig.EngingModeType mode, Throwable ex){
        // Hook that only logs in the base class. The decode paths call it for conversion,
        // rotation, cropping and recognition failures, sometimes wrapping an OutOfMemoryError in
        // an Exception.
        DebugLog.logError("decodeException()");

    }

    /**
     * 延迟指定毫秒后允许再次识别
     */
    protected void restartDelayMS(long delay){
        // Clears abDecodeProcessing after delay milliseconds on cameraView's queue. For example,
        // 1000 holds off the next decode for about one second.
        DebugLog.logDebug("restartDelayMS()");
        cameraView.postDelayed(new Runnable(){

            @Override
            public void run() {
                abDecodeProcessing.set(false);
            }

        }, delay);
    }

    /**
     * 相机拍照后回调
     * @param bitmap bitmap
     * @param degree 拍照角度
     */
    protected final synchronized void decodeByTakeOnCallback(Bitmap bitmap, int degree){
        // Synchronized and gated: it returns at once outside TAKE mode or while a decode runs.
        // Both outcomes finish the activity in TAKE mode. When a mode switch is pending, the gate
        // is cleared inside the posted Runnable after changeMode, so no photo is decoded in
        // between; otherwise it is cleared right away.
        DebugLog.logDebug("decodeByTakeOnCallback() "+ degree);
        if(!abCurrentModeIsTaken.get()) {
            return;
        }
        if(abDecodeProcessing.get()){
            return;
        }
        abDecodeProcessing.set(true);
        // The previous result bitmaps are recycled and cleared, so a failed decode saves neither.
        if(null != takeBitmap && !takeBitmap.isRecycled()) {
            takeBitmap.recycle();
            takeBitmap = null;
        }
        if(null != smallBitmap && !smallBitmap.isRecycled()) {
            smallBitmap.recycle();
            smallBitmap = null;
        }
        DebugLog.logDebug("decodeByTake start");
        InfoCollection info = decodeByTake(bitmap, degree);
        DebugLog.logDebug("decodeByTake end");
        if (null != info) {
            decodeSuccess(EngineConfig.EngingModeType.TAKE, info);
        }
        else {
            decodeFail(EngineConfig.EngingModeType.TAKE);
        }
        if(toChangeMode.get()){
            cameraView.post(new Runnable(){

                @Override
                public void run() {
                    changeMode();
                    if(null != tipDialog) {
                        tipDialog.dismiss();
                    }
                    toChangeMode.set(false);
                    abDecodeProcessing.set(false);
                }

            });
        }
        else {
            abDecodeProcessing.set(false);
        }

    }

    /**
     * Same gate as the take path, but for NV21 preview frames, which are dropped in TAKE mode.
     * After a success decodeFinish is true and the gate stays closed while the activity finishes.
     * After a failure the gate reopens so the next frame is tried.
     */
    protected final synchronized void decodeByScanOnCallback(byte[] data, int cw, int ch, int wr){
        if(abCurrentModeIsTaken.get()) {
            return;
        }
        if(abDecodeProcessing.get()){
            return;
        }
        DebugLog.logDebug("decodeByScanOnCallback()");
        abDecodeProcessing.set(true);
        //scan模式时takeBitmap是作为预览图存在的
        if(null != takeBitmap && !takeBitmap.isRecycled()) {
            takeBitmap.recycle();
            takeBitmap = null;
        }
        if(null != smallBitmap && !smallBitmap.isRecycled()) {
            smallBitmap.recycle();
            smallBitmap = null;
        }
        // Requests a collection after the old bitmaps are recycled and before the next frame
        // allocates new ones.
        System.gc();
        DebugLog.logDebug("decodeByScan start");
        InfoCollection info = decodeByScan(data, cw, ch, wr);
        DebugLog.logDebug("decodeByScan end");
        if (null != info) {
            decodeFinish.set(decodeSuccess(EngineConfig.EngingModeType.SCAN, info));
        }
        else {
            decodeFinish.set(decodeFail(EngineConfig.EngingModeType.SCAN));
        }

        // A pending switch clears the gate inside the Runnable, whatever decodeFinish holds.
        if(toChangeMode.get()){
            cameraView.post(new Runnable(){

                @Override
                public void run() {
                    changeMode();
                    if(null != tipDialog) {
                        tipDialog.dismiss();
                    }
                    toChangeMode.set(false);
                    abDecodeProcessing.set(false);
                }

            });
        }
        else if(!decodeFinish.get()){
            abDecodeProcessing.set(false);
        }
    }

    /**
     * 识别前提供给子类修改待识别的bitmap
     * @return bitmap
     */
    protected Bitmap changeBitmap(Bitmap bitmap){
        // Hook called right before recognition in both paths. The base returns its argument
        // unchanged, and the take path may pass null.
        DebugLog.logDebug("changeBitmap()");
        return bitmap;
    }

    protected boolean needMirror(){
        // Returning true adds a horizontal flip after rotation and forces the bitmap to be
        // rebuilt, even at 0 degrees.
        DebugLog.logDebug("needMirror()");
        return false;
    }

    protected float changeDegree(float degree){
        // Identity hook. The scan path rotates by its result, and the take path rotates by its
        // negation.
        DebugLog.logDebug("changeDegree() "+degree);
        return degree;
    }

    /**
     * 用于处理连续扫描的方法
     * @param data 帧数据
     * @param cw 帧宽度
     * @param ch 帧高度
     * @param wr 帧旋转角度
     * @return 识别结果, 失败为null
     */
    protected final InfoCollection decodeByScan(byte[] data, int cw, int ch, int wr){
        // Converts the frame into takeBitmap, rotates and mirrors it, and crops it to the measured
        // size when configured. It then runs recognizeWithMargin over the crop rect and copies the
        // recognizer's images into the statics. Returns null on any failure, reporting some
        // failures to decodeException.
        DebugLog.logDebug("decodeByScan() w:"+cw+" h:"+ch+" r:"+wr);
        InfoCollection info = null;
        takeBitmap = nv21ToBitmap(data, cw, ch);
        if(null == takeBitmap){
            DebugLog.logDebug("takeBitamp is null");
            decodeException(EngineConfig.EngingModeType.SCAN, new Exception("bitmap is null"));
            return info;
        }
        int w = takeBitmap.getWidth();
        int h = takeBitmap.getHeight();
        float degree = 0;
        // The rotation is derived from the configuration and the camera orientation. For example,
        // with a landscape screen and a camera orientation of 90, the rotation is 0.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(w > h){
                DebugLog.logDebug("Landscape and w > h");
                degree = cameraView.getCameraViewImpl().getCameraOrientation() - 90;
            }
            else {
                DebugLog.logDebug("Landscape and w <= h");
                degree = cameraView.getCameraViewImpl().getCameraOrientation() - 90;
            }
        }
        else {
            DebugLog.logDebug("Portrait");
            // For example, in portrait a camera orientation of 90 rotates the frame by 90, turning
            // 1280x720 into 720x1280.
            degree = cameraView.getCameraViewImpl().getCameraOrientation();
        }
        degree = changeDegree(degree);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        if(needMirror()) {//前置时需要镜像;后置摄像头时不需要镜像
            matrix.postScale(-1, 1);
        }
        // Rebuilds the bitmap only when rotation or mirroring is needed. On OutOfMemoryError the
        // unrotated bitmap is kept and decoding carries on; any other exception ends the decode
        // with null.
        if (degree != 0 || needMirror()) {
            try {
                DebugLog.logDebug("Bitmap.createBitmap() degree !=0 or needMirror()");
                takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, w, h, matrix, false);
            }
            catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                DebugLog.logDebug("Bitmap.createBitmap() "+ex.getMessage());
                decodeException(EngineConfig.EngingModeType.SCAN, ex);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                DebugLog.logDebug("Bitmap.createBitmap() "+ex.getMessage());
                decodeException(EngineConfig.EngingModeType.SCAN, ex);
                return info;
            }
        }
        DebugLog.logInfo("frameBitmap size2:"+takeBitmap.getWidth()+"x"+takeBitmap.getHeight());
        try{
            // Passes false here and true in decodeByTake. The returned region gives both the crop
            // size and the finder rect used for recognition.
            CropRegion cropSectionFocusFrame = cameraView.calculationRect(false, engineConfig.isMakeMeasureSpec());//计算相机内裁剪的区域
            //根据照片尺寸计算相机中的框框在照片中的实际位置
            if(null != cropSectionFocusFrame && null != cameraView.getFinderView()){
                cameraView.getFinderView().setScanRectInPhoto(cropSectionFocusFrame.getRect());
            }
            // Keeps the top-left region of the measured size. If that throws, for example with a
            // 1280x720 size on a 720x1280 frame, the swapped 720x1280 region is taken and rotated
            // 90 degrees, giving 1280x720. An OutOfMemoryError keeps the bitmap uncropped.
            if(engineConfig.isMakeMeasureSpec()){
                //按测量尺寸规范图片大小
                try{
                    takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, cropSectionFocusFrame.getSize().getWidth(), cropSectionFocusFrame.getSize().getHeight());
                }
                catch (OutOfMemoryError ex){
                    ex.printStackTrace();
                    DebugLog.logError("isMakeMeasureSpec() "+ex.getMessage());
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    DebugLog.logError("isMakeMeasureSpec() "+ex.getMessage());
                    Matrix extMatrix = new Matrix();
                    extMatrix.postRotate(90);
                    takeBitmap =Bitmap.createBitmap(takeBitmap, 0, 0, cropSectionFocusFrame.getSize().getHeight(), cropSectionFocusFrame.getSize().getWidth(), extMatrix, false);
                }
            }
            DebugLog.logInfo("decodeBitmap size:"+takeBitmap.getWidth()+"x"+takeBitmap.getHeight());
            // Shows the finder rect cut from the image in the FinderView, with the preview and
            // picture sizes. Any failure is only logged, and decoding goes on.
            if(engineConfig.isShowCropImage()) {
                try {
                    Rect rc = cropSectionFocusFrame.getRect();
                    DebugLog.logDebug("rect:"+rc.toString());
                    Bitmap disBitmap = Bitmap.createBitmap(takeBitmap, rc.left, rc.top, rc.width(), rc.height());
                    DebugLog.logInfo("decodeBitmap fragment size:"+disBitmap.getWidth()+"x"+disBitmap.getHeight());
                    cameraView.getFinderView().setPreOrPicSize("Pre:"+cameraView.getPreviewSize()+"  Pic:"+cameraView.getPictureSize());
                    cameraView.getFinderView().setDecodeBitmap(disBitmap);
                }
                catch (OutOfMemoryError ex){
                    ex.printStackTrace();
                    DebugLog.logDebug("BuidlConfig.DEBUG "+ex.getMessage());
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    DebugLog.logDebug("BuidlConfig.DEBUG "+ex.getMessage());
                }
            }
            cameraView.getFinderView().setScanPhotoSize(cameraView.getPreviewSize());
            cameraView.getFinderView().setTakePhotoSize(cameraView.getPictureSize());
            // A new Recognizer is built for each decode. A null result leaves info null; otherwise
            // takeBitmap and smallBitmap are replaced by the recognizer's images.
            Recognizer reg = new EngineFactory().createRecognizer(tengineID);
            DebugLog.logDebug("decodeByBitmap() start");
            RecognitionResult result = reg.recognizeWithMargin(changeBitmap(takeBitmap), cropSectionFocusFrame.getRect(), cameraView.getFinderView(), this, engine, engineConfig);
            DebugLog.logDebug("decodeByBitmap() end");
            if(null == result){
                return info;
            }
            // 这里可以根据需要, 把引擎的图片赋值到View给用户显示，或者本地保存
            takeBitmap = result.getTakeBitmap();
            smallBitmap = result.getSmallBitmap();
            info = result.getInfoCollection();
        }
        catch (Exception ex){
            ex.printStackTrace();
            DebugLog.logDebug("decodeByScan() "+ex.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, ex);
            return info;
        }
        catch (OutOfMemoryError ex){
            ex.printStackTrace();
            DebugLog.logDebug("decodeByScan() "+ex.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, new Exception("decodeByScan OutOfMemoryError"));
            return info;
        }
        return info;
    }

    /**
     * 帧数据转换为bitmap
     * @return 转换后的bitmap, 失败为null
     */
    protected Bitmap nv21ToBitmap(byte[] data, int cw, int ch){
        // NV21 holds cw*ch*3/2 bytes, which is 1,382,400 for 1280x720. The frame is compressed to
        // JPEG at quality 70 over its full rect, then decoded as RGB_565 at two bytes per pixel.
        // At 1280x720 that takes 1,843,200 bytes rather than 3,686,400 for ARGB_8888. The result
        // is also stored in takeBitmap and is null on failure.
        try {
            YuvImage image = new YuvImage(data, ImageFormat.NV21, cw, ch, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, cw, ch), 70, stream);
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inPreferredConfig = Bitmap.Config.RGB_565;
            bfo.inMutable = false;
            takeBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), bfo);
            stream.close();
        }
        catch (Exception ex){
            ex.printStackTrace();
            DebugLog.logDebug("nv21ToBitmap() YuvImage "+ex.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, ex);
            takeBitmap = null;
        }
        catch (OutOfMemoryError ex){
            ex.printStackTrace();
            DebugLog.logDebug("nv21ToBitmap() YuvImage "+ex.getMessage());
            decodeException(EngineConfig.EngingModeType.SCAN, new Exception("nv21ToBitmap OutOfMemoryError"));
            takeBitmap = null;
        }
        return takeBitmap;
    }

    /**
     * 处理相机返回的bitmap
     * @param bitmap 拍照得到的图片
     * @param degree 拍照角度
     * @return 识别结果, 失败为null
     */
    protected final InfoCollection decodeByTake(Bitmap bitmap, int degree){
        // Rotates the photo by the negated degree, mirrors it if asked, and cuts it to the
        // measured crop size and optionally to the finder rect. It then runs recognize and copies
        // the recognizer's images into the statics. Returns null when the bitmap is null or any
        // step fails.
        DebugLog.logDebug("decodeByTake()");
        InfoCollection info = null;
        if(null == bitmap){
            DebugLog.logDebug("bitmap is null");
            return info;
        }
        float rotate = changeDegree(degree);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Negated: a degree of 90 becomes postRotate(-90). On OutOfMemoryError the unrotated photo
        // is kept.
        matrix.postRotate(-rotate);
        if(needMirror()){
            matrix.postScale(-1, 1);
        }
        if(rotate != 0 || needMirror()) {//前置时需要镜像
            DebugLog.logDebug("degree != 0 or needMirror()");
            try {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
            }
            catch (OutOfMemoryError ex){
                ex.printStackTrace();
                DebugLog.logDebug("decodeByTake() "+ex.getMessage());
            }
            catch (Exception ex){
                ex.printStackTrace();
                DebugLog.logDebug("decodeByTake() "+ex.getMessage());
                decodeException(EngineConfig.EngingModeType.TAKE, ex);
                return info;
            }
        }
        DebugLog.logInfo("frameBitmap size2:"+bitmap.getWidth()+"x"+bitmap.getHeight());
        try{
            // Example of the rotated crop: a 1080x1920 photo (bw 0.5625), a 1600x900 crop size (sw
            // 1.78) and a landscape screen take the 900x1600 top-left region and rotate it by -90
            // to 1600x900. Otherwise the top-left region of the crop size is cut as is. An
            // IllegalArgumentException retries with the swapped region rotated by +90, and an
            // OutOfMemoryError leaves tmpBitmap null.
            CropRegion cropSectionFocusFrame = cameraView.calculationRect(true, engineConfig.isMakeMeasureSpec());//计算相机内裁剪的区域
            Bitmap tmpBitmap = null;
            try {
                float bw = (float)(bitmap.getWidth())/(float)(bitmap.getHeight());
                float sw = (float)(cropSectionFocusFrame.getSize().getWidth())/(float)(cropSectionFocusFrame.getSize().getHeight());
                //图片为竖向而裁剪尺寸为横向且界面为横屏时, 旋转-90度后裁剪
                if (bw < 1 && sw >= 1 && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Matrix extMatrix = new Matrix();
                    extMatrix.postRotate(-90);
                    tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, cropSectionFocusFrame.getSize().getHeight(), cropSectionFocusFrame.getSize().getWidth(), extMatrix, false);
                } else {
                    tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, cropSectionFocusFrame.getSize().getWidth(), cropSectionFocusFrame.getSize().getHeight());
                }
            }
            catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                DebugLog.logDebug("decodeByTake() "+ex.getMessage());
                Matrix extMatrix = new Matrix();
                extMatrix.postRotate(90);
                tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, cropSectionFocusFrame.getSize().getHeight(), cropSectionFocusFrame.getSize().getWidth(), extMatrix, false);
            }
            catch (OutOfMemoryError ex){
                ex.printStackTrace();
                DebugLog.logDebug("decodeByTake() "+ex.getMessage());
            }
            bitmap = tmpBitmap;
            DebugLog.logInfo("decodeBitmap size:"+bitmap.getWidth()+"x"+bitmap.getHeight());
            // For TIDCARD2 the finder rect is cut out only when decoding inside the rect is on and
            // ID card matting is off. Other engines need only the first flag.
            if(TengineID.TIDCARD2 == tengineID){
                if(engineConfig.isDecodeInRectOfTakeMode() && !engineConfig.isbMattingOfIdcard()) {
                    Rect rc = cropSectionFocusFrame.getRect();
                    Bitmap disBitmap = Bitmap.createBitmap(bitmap, rc.left, rc.top, rc.width(), rc.height());
                    DebugLog.logInfo("decodeBitmap fragment size:"+disBitmap.getWidth()+"x"+disBitmap.getHeight());
                    bitmap = disBitmap;
                }
            }
            else {
                if(engineConfig.isDecodeInRectOfTakeMode()) {
                    Rect rc = cropSectionFocusFrame.getRect();
                    Bitmap disBitmap = Bitmap.createBitmap(bitmap, rc.left, rc.top, rc.width(), rc.height());
                    DebugLog.logInfo("decodeBitmap fragment size:"+disBitmap.getWidth()+"x"+disBitmap.getHeight());
                    bitmap = disBitmap;
                }
            }
            if(engineConfig.isShowCropImage()) {
                cameraView.getFinderView().setPreOrPicSize("Pre:"+cameraView.getPreviewSize()+"  Pic:"+cameraView.getPictureSize());
                cameraView.getFinderView().setDecodeBitmap(bitmap);
            }
            cameraView.getFinderView().setScanPhotoSize(cameraView.getPreviewSize());
            cameraView.getFinderView().setTakePhotoSize(cameraView.getPictureSize());
            // A null bitmap is only logged here. recognize still receives it, and any
            // resulting exception is caught below.
            if(null == bitmap){
                DebugLog.logDebug("decodeBitmap is null");
            }
            // The take path calls recognize, while the scan path calls recognizeWithMargin.
            Recognizer reg = new EngineFactory().createRecognizer(tengineID);
            DebugLog.logDebug("decodeByPicture() start");
            RecognitionResult result = reg.recognize(changeBitmap(bitmap), cropSectionFocusFrame.getRect(), cameraView.getFinderView(), this, engine, engineConfig);
            DebugLog.logDebug("decodeByPicture() end");
            if(null == result){
                return info;
            }
            // 这里可以根据需要, 把引擎的图片赋值到View给用户显示，或者本地保存
            takeBitmap = result.getTakeBitmap();
            smallBitmap = result.getSmallBitmap();
            info = result.getInfoCollection();
        }
        catch (OutOfMemoryError ex){
            ex.printStackTrace();
            DebugLog.logDebug("decodeByTake() "+ex.getMessage());
            decodeException(EngineConfig.EngingModeType.TAKE, new Exception("decodeByTake OutOfMemoryError"));
            return info;
        }
        catch (Exception ex){
            ex.printStackTrace();
            DebugLog.logDebug("decodeByTake() "+ex.getMessage());
            decodeException(EngineConfig.EngingModeType.TAKE, ex);
            return info;
        }
        return info;
    }

    public void displayFrameworkBugMessageAndExit(Exception ex, String desc) {
        // The dialog shows desc, not the exception, and ends the activity only when its button is
        // pressed.
        DebugLog.logDebug("displayFrameworkBugMessageAndExit()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("相机出现异常，请重新尝试一下："+desc);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CameraActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * 获取最大分辨率(单位 像素px)
     */
    public Point getScreenResolution(Context context) {
        // Returns the full display size from getRealMetrics, which is reached through reflection.
        DebugLog.logDebug("getScreenResolution()");
        Point point = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            // getRealMetrics is reached through reflection. If it fails, the point stays (0, 0), and
            // the aspect ratio below is 0/0, NaN, which is not above 1.78, so the 66% width is
            // kept.
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            point.x = displayMetrics.widthPixels;
            point.y = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return point;
    }

    /**
     * 根据识别类型设置取景框的位置和尺寸
     * @return finderView
     */
    protected FinderView setWidthHeight(FinderView finderView){
        // The landscape width percent starts at 66 and drops to 60 when the screen is wider than
        // 16:9. For example, 2340x1080 gives 2.17 and 60, while 1920x1080 gives 1.777 and keeps
        // 66. TIDJSZCARD, TIDXSZCARD and TIDBIZLIC add 2, giving 68 or 62. The check uses the
        // requested orientation, not the current configuration.
        int landscapePercent = 66;
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Point point = getScreenResolution(this);
            int w = Math.max(point.x, point.y);
            int h = Math.min(point.x, point.y);
            float ratio = (float)w/(float)h;
            if(ratio > 1.78) { //比16:9更宽时缩小横屏宽度比例
                landscapePercent = 60;
            }
        }
        if(tengineID == TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(60);
            finderView.setRectPortraitWidthPercent(60);
            finderView.setRectPortraitHeightPercentByWidth(55);
            finderView.setRectLandscapeWidthPercent(35);
            finderView.setRectLandscapeHeightPercentByWidth(55);
        }
        else if(tengineID == TengineID.TIDJSZCARD) {
            // TIDJSZCARD and TIDXSZCARD set no center, so the FinderView keeps whatever center it
            // already has.
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            finderView.setRectLandscapeWidthPercent(landscapePercent+2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        }
        else if(tengineID == TengineID.TIDXSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            finderView.setRectLandscapeWidthPercent(landscapePercent+2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        }
        else if( tengineID == TengineID.TIDBIZLIC) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(130);
            finderView.setRectLandscapeWidthPercent(landscapePercent+2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        }
        else {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(45);
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(63);
            finderView.setRectLandscapeWidthPercent(landscapePercent);
            finderView.setRectLandscapeHeightPercentByWidth(63);
        }
        // In landscape, every engine except TIDLPR is recentered to 50/50, overriding the centers
        // set above.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if(tengineID != TengineID.TIDLPR) {
                finderView.setRectCenterXPercent(50);
                finderView.setRectCenterYPercent(50);
            }
        }
        return finderView;
    }

    protected FinderView setTipText(FinderView finderView){
        // Engines not listed keep the FinderView's existing tip.
        if(tengineID == TengineID.TIDLPR) {
            finderView.setTipText("将车牌放入框内，并对齐边缘");
        }
        else if(tengineID == TengineID.TIDBANK) {
            finderView.setTipText("将银行卡放入框内，并对齐边缘");
        }
        else if(tengineID == TengineID.TIDCARD2) {
            finderView.setTipText("将身份证放入框内，并对齐边缘");
        }
        else if(tengineID == TengineID.TIDXSZCARD) {
            finderView.setTipText("将行驶证放入框内，并对齐边缘");
        }
        else if(tengineID == TengineID.TIDJSZCARD) {
            finderView.setTipText("将驾驶证放入框内，并对齐边缘");
        }
        else if(tengineID == TengineID.TIDTICKET) {
            finderView.setTipText("将火车票放入框内，并对齐边缘");
        }
        else if(tengineID == TengineID.TIDSSCCARD) {
            finderView.setTipText("将社保卡放入框内，并对齐边缘");
        }
        else if(tengineID == TengineID.TIDPASSPORT) {
            finderView.setTipText("将护照放入框内，并对齐边缘");
        }
        else if(tengineID == TengineID.TIDBIZLIC) {
            finderView.setTipText("将营业执照放入框内，并对齐边缘");
        }
        else if(tengineID == TengineID.TIDEEPHK) {
            finderView.setTipText("将港澳通行证放入框内，并对齐边缘");
        }
        return finderView;
    }

}
