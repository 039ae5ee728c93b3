/*
 * Serializable settings object for one recognition session: it carries the engine handle and
 * engine ID, the recognition mode, the scan-screen options, logging and camera limits, and a pair
 * of parallel parameter arrays. The constructor takes the engine and its ID and sets the defaults:
 * scan mode, result code 601, and the ID-card and take-mode flags off. Most members are plain
 * getters and setters that store values without checks. There are two exceptions: both
 * setEngineSavePath overloads ignore a null or empty path, and the two-argument
 * setbMattingOfIdcard also overwrites FULL_IMAGE_OUTSIDE.
 */
package com.evrozo.engine;

import com.syrirex.TFieldID;
import com.syrirex.TParam;
import com.syrirex.TRECAPI;
import com.syrirex.TengineID;

import java.io.Serializable;

/**
 * 引擎参数配置
 */
public class EngineConfig implements Serializable {
    public static final String OCRLIB_VERSION = "2.3.05-20220715";
    public static final String TAKE_BITMAP_PNG = "takeBitmap.png";
    public static final String SMALL_BITMAP_PNG = "smallBitmap.png";
    /**
     * Despite its constant-style name, this is a mutable per-instance field. It starts at
     * TR_FULL_IMAGE's nValue, and only the two-argument setbMattingOfIdcard changes it.
     */
    public int FULL_IMAGE_OUTSIDE = TFieldID.TR_FULL_IMAGE.nValue;
    private TRECAPI engine = null;
    private TengineID tengineID;
    private boolean decodeInRectOfTakeMode;//在TakeMode下是否进行识别
    /********一些基本参数**********/
    private boolean checkCopyOfIdcard;//身份证复印件检查开关
    private boolean bMattingOfIdcard;//是否抠身份证
    private EngingModeType engingModeType;//识别方式类型
    private boolean showModeChange;//是否显示扫描模式切换和关闭按钮
    private int resultCode;//关闭按钮返回码
    private boolean saveToData;//是否保存数据
    private boolean showScanLine = false;//是否显示扫描线
    private int scanLineColor = 0xFF00FF00;//扫描线颜色
    private boolean engineSaveBitmap = false;//是否保存扫描图片
    private String engineSavePath;//图片保存路径
    private boolean showAboutInfo = false;//是否显示关于信息
    private boolean openSmallPicture = true;//是否开启识别成功自动获取小图
    private boolean openImageRotateCheck = false;//是否开启识别成功自动获取角度
    /**
     * Defaults to NONE, so callers that never set a tip bitmap read a non-null value.
     */
    private TipBitmapType tipBitmapType = TipBitmapType.NONE;
    /**
     * Has no default and stays null until setScreenOrientationType is called, so readers must
     * allow for null.
     */
    private ScreenOrientationType screenOrientationType;
    /**
     * Defaults to false and is only stored and returned here; no other member of this class reads
     * it.
     */
    private boolean makeMeasureSpec = false;
    /********日志**********/
    private boolean logcatEnable = false;//是否开启logcat
    private boolean logcatSaveToFile = false;//是否输出到文件
    /**
     * Starts as null and, unlike engineSavePath, the setter accepts null or empty values
     * unchanged.
     */
    private String logSaveToFilePath;
    private boolean hideVersionTip = false;//是否隐藏版本提示
    /********相机参数**********/
    private int maximumWidth = 0;//设置相机最大分辨率
    private int maximumPreviewWidth = 0;//设置相机最大预览分辨率
    /**
     * detectMode and scanDetectMode are independent flags, both false by default, and nothing here
     * ties one to the other.
     */
    private boolean detectMode = false;
    private boolean scanDetectMode = false;

    private boolean forceCamera1 = true;//是否强制使用1.0API
    /**
     * tParams and paramValues are parallel arrays that change only together through
     * setParamValues. Both start as empty arrays rather than null, so an unconfigured object
     * yields length 0 from both getters.
     */
    private TParam[] tParams = new TParam[0];
    private int[] paramValues = new int[0];

    private boolean showCropImage = false;//是否显示裁剪后的图片
    private boolean evalueQuality = false;//是否开启图片质量评测

    private boolean takeOnAutofocus = true;//take模式是否在自动对焦后拍照

    /**
     * Only the fields assigned below get their defaults here; all the others keep the initializers
     * on their declarations.
     */
    public EngineConfig(TRECAPI engine, TengineID tengineID) {
        this.engine = engine;
        this.tengineID = tengineID;
        /**默认配置*/
        decodeInRectOfTakeMode = false;
        checkCopyOfIdcard = false;
        bMattingOfIdcard = false;
        engingModeType = EngingModeType.SCAN;
        showModeChange = false;
        // This is the result code used until setResultCode replaces it.
        resultCode = 601;
    }

    public TRECAPI getEngine() {
        return engine;
    }

    public void setEngine(TRECAPI engine) {
        this.engine = engine;
    }

    public TengineID getTengineID() {
        return tengineID;
    }

    public void setTengineID(TengineID tengineID) {
        this.tengineID = tengineID;
    }

    public boolean isDecodeInRectOfTakeMode() {
        return decodeInRectOfTakeMode;
    }

    public void setDecodeInRectOfTakeMode(boolean decodeInRectOfTakeMode) {
        this.decodeInRectOfTakeMode = decodeInRectOfTakeMode;
    }

    public boolean isCheckCopyOfIdcard() {
        return checkCopyOfIdcard;
    }

    public void setCheckCopyOfIdcard(boolean checkCopyOfIdcard) {
        this.checkCopyOfIdcard = checkCopyOfIdcard;
    }

    public boolean isbMattingOfIdcard() {
        return bMattingOfIdcard;
    }

    public void setbMattingOfIdcard(boolean bMattingOfIdcard) {
        this.bMattingOfIdcard = bMattingOfIdcard;
    }

    /**
     * Changes two things at once: besides the matting flag, it replaces FULL_IMAGE_OUTSIDE, for
     * example setbMattingOfIdcard(true, 5) leaves FULL_IMAGE_OUTSIDE at 5 for later reads.
     */
    public void setbMattingOfIdcard(boolean bMattingOfIdcard, int fullImageNum) {
        this.bMattingOfIdcard = bMattingOfIdcard;
        this.FULL_IMAGE_OUTSIDE = fullImageNum;
    }

    public EngingModeType getEngingModeType() {
        return engingModeType;
    }

    public void setEngingModeType(EngingModeType engingModeType) {
        this.engingModeType = engingModeType;
    }

    public boolean isShowModeChange() {
        return showModeChange;
    }

    public void setShowModeChange(boolean showModeChange) {
        this.showModeChange = showModeChange;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public boolean isSaveToData() {
        return saveToData;
    }

    public void setSaveToData(boolean saveToData) {
        this.saveToData = saveToData;
    }

    public boolean isShowScanLine() {
        return showScanLine;
    }

    public void setShowScanLine(boolean showScanLine) {
        this.showScanLine = showScanLine;
    }

    public int getScanLineColor() {
        return scanLineColor;
    }

    public void setScanLineColor(int scanLineColor) {
        this.scanLineColor = scanLineColor;
    }

    public String getEngineSavePath() {
        return engineSavePath;
    }

    /**
     * A non-empty path also switches engineSaveBitmap on. For example, setEngineSavePath("/x")
     * sets the flag to true, while null or "" returns early and leaves both the flag and the old
     * path untouched.
     */
    public void setEngineSavePath(String engineSavePath) {
        if (null == engineSavePath || engineSavePath.length() <= 0) {
            return;
        }
        this.engineSaveBitmap = true;
        this.engineSavePath = engineSavePath;
    }

    /**
     * The flag is applied only together with a non-empty path. setEngineSavePath(false, "")
     * changes nothing, so this call cannot turn saving off on its own.
     */
    public void setEngineSavePath(boolean enableSaveBitmap, String engineSavePath) {
        if (null == engineSavePath || engineSavePath.length() <= 0) {
            return;
        }
        this.engineSaveBitmap = enableSaveBitmap;
        this.engineSavePath = engineSavePath;
    }

    public boolean isEngineSaveBitmap() {
        return engineSaveBitmap;
    }

    /**
     * Being protected, this is the only member that changes the save flag without supplying a
     * path.
     */
    protected void setEngineSaveBitmap(boolean engineSaveBitmap) {
        this.engineSaveBitmap = engineSaveBitmap;
    }

    public boolean isShowAboutInfo() {
        return showAboutInfo;
    }

    public void setShowAboutInfo(boolean showAboutInfo) {
        this.showAboutInfo = showAboutInfo;
    }

    public boolean isOpenSmallPicture() {
        return openSmallPicture;
    }

    public void setOpenSmallPicture(boolean openSmallPicture) {
        this.openSmallPicture = openSmallPicture;
    }

    public boolean isOpenImageRotateCheck() {
        return openImageRotateCheck;
    }

    public void setOpenImageRotateCheck(boolean openImageRotateCheck) {
        this.openImageRotateCheck = openImageRotateCheck;
    }

    public TipBitmapType getTipBitmapType() {
        return tipBitmapType;
    }

    public void setTipBitmapType(TipBitmapType tipBitmapType) {
        this.tipBitmapType = tipBitmapType;
    }

    public ScreenOrientationType getScreenOrientationType() {
        return screenOrientationType;
    }

    public void setScreenOrientationType(ScreenOrientationType screenOrientationType) {
        this.screenOrientationType = screenOrientationType;
    }

    public boolean isMakeMeasureSpec() {
        return makeMeasureSpec;
    }

    public void setMakeMeasureSpec(boolean makeMeasureSpec) {
        this.makeMeasureSpec = makeMeasureSpec;
    }

    public boolean isLogcatEnable() {
        return logcatEnable;
    }

    public void setLogcatEnable(boolean logcatEnable) {
        this.logcatEnable = logcatEnable;
    }

    public boolean isLogcatSaveToFile() {
        return logcatSaveToFile;
    }

    public void setLogcatSaveToFile(boolean logcatSaveToFile) {
        this.logcatSaveToFile = logcatSaveToFile;
    }

    public String getLogSaveToFilePath() {
        return logSaveToFilePath;
    }

    public void setLogSaveToFilePath(String logSaveToFilePath) {
        this.logSaveToFilePath = logSaveToFilePath;
    }

    public boolean isHideVersionTip() {
        return hideVersionTip;
    }

    public void setHideVersionTip(boolean hideVersionTip) {
        this.hideVersionTip = hideVersionTip;
    }

    public int getMaximumWidth() {
        return maximumWidth;
    }

    public void setMaximumWidth(int maximumWidth) {
        this.maximumWidth = maximumWidth;
    }

    public int getMaximumPreviewWidth() {
        return maximumPreviewWidth;
    }

    public void setMaximumPreviewWidth(int maximumPreviewWidth) {
        this.maximumPreviewWidth = maximumPreviewWidth;
    }

    public boolean isDetectMode() {
        return detectMode;
    }

    public void setDetectMode(boolean detectMode) {
        this.detectMode = detectMode;
    }

    public boolean isScanDetectMode() {
        return scanDetectMode;
    }

    public void setScanDetectMode(boolean scanDetectMode) {
        this.scanDetectMode = scanDetectMode;
    }

    public boolean isForceCamera1() {
        return forceCamera1;
    }

    public void setForceCamera1(boolean forceCamera1) {
        this.forceCamera1 = forceCamera1;
    }

    /**
     * Returns the stored array reference itself, so writes into the returned array change this
     * config's parameters.
     */
    public TParam[] gettParams() {
        return tParams;
    }

    public int[] getParamValues() {
        return paramValues;
    }

    /**
     * Both references are stored as given, with no null check and no comparison of lengths.
     */
    public void setParamValues(TParam[] tParams, int[] paramValues) {
        this.tParams = tParams;
        this.paramValues = paramValues;
    }

    public boolean isShowCropImage() {
        return showCropImage;
    }

    public void setShowCropImage(boolean showCropImage) {
        this.showCropImage = showCropImage;
    }

    public boolean isEvalueQuality() {
        return evalueQuality;
    }

    public void setEvalueQuality(boolean evalueQuality) {
        this.evalueQuality = evalueQuality;
    }

    public boolean isTakeOnAutofocus() {
        return takeOnAutofocus;
    }

    public void setTakeOnAutofocus(boolean takeOnAutofocus) {
        this.takeOnAutofocus = takeOnAutofocus;
    }

    /**
     * Each constant carries a numeric code from 1 to 3 in the package-private type field.
     */
    public enum TipBitmapType implements Serializable {
        NONE(1),
        IDCARD_PORTRAIT(2),
        IDCARD_EMBLEM(3);
        int type;

        TipBitmapType(int type) {
            this.type = type;
        }
    }

    /**
     * The codes run from 1 to 3; SCAN is the mode the constructor selects.
     */
    public enum EngingModeType implements Serializable {
        SCAN(1),
        TAKE(2),
        ONLY_TAKE_NO_DECODE(3);
        int type;

        EngingModeType(int type) {
            this.type = type;
        }
    }

    /**
     * Unlike the other two enums here, these codes start at 0.
     */
    public enum ScreenOrientationType implements Serializable {
        LANDSCAPE(0),
        PORTRAIT(1);
        int type;

        ScreenOrientationType(int type) {
            this.type = type;
        }
    }

}
