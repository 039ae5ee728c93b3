package com.evrozo.engine;

import android.content.pm.ActivityInfo;

import com.syrirex.TFieldID;
import com.syrirex.TRECAPI;
import com.syrirex.TengineID;

import java.io.Serializable;

/**
 * 引擎配置文件
 */
public class EngineConfig implements Serializable {
    /**
     * OCRLIB版本号
     */
    public static final String OCRLIB_VERSION = "2.1.18-20200910";
    /**
     * 引擎外特征提取完全识别时，设置特征提取外接矩形大小
     */
    public int FULL_IMAGE_OUTSIDE = TFieldID.TR_FULL_IMAGE.nValue;
    /**
     * Both file names are fixed, so every save with these constants writes over the previous image
     * of that name.
     */
    public static final String TAKE_BITMAP_PNG = "takeBitmap.png";
    public static final String SMALL_BITMAP_PNG = "smallBitmap.png";
    private TRECAPI engine = null;
    /**
     * 引擎类型
     */
    private TengineID tengineID;
    /**
     * 对拍照图片在框内部分进行识别
     */
    private boolean decodeInRectOfTakeMode;
    /**
     * 检查身份证是否为复印件
     */
    private boolean checkCopyOfIdcard;
    /**
     * 扫描时是否对身份证进行特征提取
     */
    private boolean bMattingOfIdcard;
    /**
     * 是否打开扫面图截图， 默认:true
     */
    private boolean openSmallPicture = true;
    /**
     * 是否打开扫面图旋转检查， 默认:false
     */
    private boolean openImageRotateCheck = false;
    /**
     * 是否允许用户切换单拍、连拍模式
     */
    private boolean showModeChange;
    /**
     * 扫描成功后的返回结果码
     */
    private int resultCode;
    /**
     * 是否需要保存拍照或者连拍后的图片
     */
    private boolean saveToData;
    /**
     * 是否显示扫描线
     */
    private boolean showScanLine = false;
    /**
     * 扫描线的颜色
     */
    private int scanLineColor = 0XFF00FF00;
    /**
     * 是否保存引擎的图像到设备（仅在识别时保存）
     */
    private boolean engineSaveBitmap = false;
    /**
     * 引擎的图像保存路径（仅在识别时保存）
     */
    private String engineSavePath;
    /**
     * 显示关于信息和版本号
     */
    private boolean showAboutInfo = false;
    /**
     * 是否重新设置取景框大小
     */
    private boolean makeMeasureSpec = false;
    /**
     * 是否打开logcat日志打印
     */
    private boolean logcatEnable = false;
    /**
     * 是否打印日志到文件
     */
    private boolean logcatSaveToFile = false;
    /**
     * 日志路径
     */
    private String logSaveToFilePath;
    /**
     * 是否隐藏版本提示
     */
    private boolean hideVersionTip = false;
    /**
     * 屏幕旋转类型
     */
    private ScreenOrientationType screenOrientationType;
    /**
     * 扫描模式：扫描，拍摄，仅拍摄
     */
    private EngingModeType engingModeType;

    /**
     * 屏幕方向
     */
    public enum ScreenOrientationType implements Serializable {
        /**
         * Each constant holds the matching ActivityInfo orientation value, so the enum can be
         * turned into the int that Android expects.
         */
        LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
        PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ScreenOrientationType(int type) {
            this.type = type;
        }

        int type;
    }

    /**
     * 引擎模式（扫描，拍摄，仅拍摄）
     */
    public enum EngingModeType implements Serializable {
        /**
         * 扫描模式
         */
        SCAN(1),
        /**
         * 拍摄模式
         */
        TAKE(2),
        /**
         * 仅拍摄，不识别
         */
        ONLY_TAKE_NO_DECODE(3);

        /**
         * The type codes 1 to 3 are stored on each constant rather than taken from ordinal(), so
         * reordering the constants does not change the numbers.
         */
        EngingModeType(int type) {
            this.type = type;
        }

        int type;

    }

    /**
     * Starts at NONE rather than null, so readers of this setting never have to handle a missing
     * value.
     */
    private TipBitmapType tipBitmapType = TipBitmapType.NONE;

    public TipBitmapType getTipBitmapType() {
        return tipBitmapType;
    }

    public void setTipBitmapType(TipBitmapType tipBitmapType) {
        this.tipBitmapType = tipBitmapType;
    }

    /**
     * 预览界面的提示图片
     */
    public enum TipBitmapType implements Serializable {
        /**
         * 无
         */
        NONE(1),
        /**
         * 身份证正面头像
         */
        IDCARD_PORTRAIT(2),
        /**
         * 身份证背面国徽
         */
        IDCARD_EMBLEM(3);

        TipBitmapType(int type) {
            this.type = type;
        }

        int type;
    }

    /**
     * Only the engine and the engine type come from the caller. Everything else starts from fixed
     * defaults: scan mode, no take-mode cropping, no copy check, no matting, no mode switch, and
     * result code 601. screenOrientationType is left null until it is set.
     */
    public EngineConfig(TRECAPI engine, TengineID tengineID) {
        this.engine = engine;
        this.tengineID = tengineID;
        this.decodeInRectOfTakeMode = false;
        this.checkCopyOfIdcard = false;
        this.bMattingOfIdcard = false;
        this.engingModeType = EngingModeType.SCAN;
        this.showModeChange = false;
        this.resultCode = 601;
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
     * Besides the matting flag, this overload replaces FULL_IMAGE_OUTSIDE, which otherwise keeps
     * its initial value of TFieldID.TR_FULL_IMAGE.nValue.
     */
    public void setbMattingOfIdcard(boolean bMattingOfIdcard, int full_image_outside) {
        this.bMattingOfIdcard = bMattingOfIdcard;
        this.FULL_IMAGE_OUTSIDE = full_image_outside;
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
     * 如果不为null和空字符串，会自动开启保存识别图像
     *
     * @param engineSavePath
     */
    public void setEngineSavePath(String engineSavePath) {
        // A null or empty path is ignored and keeps the previous state. It never turns saving off.
        // A non-empty path always turns saving on, even if it was switched off before.
        if (engineSavePath != null && engineSavePath.length() > 0) {
            this.engineSaveBitmap = true;
            this.engineSavePath = engineSavePath;
        }

    }

    /**
     * engineSaveBitmap == true时，会保存引擎识别图像，否则，不保存
     * 路径为null或空字符串时不做任何设置
     *
     * @param engineSavePath
     */
    public void setEngineSavePath(boolean engineSaveBitmap, String engineSavePath) {
        // The flag is applied only together with a non-empty path. With a null or empty path,
        // passing false leaves saving as it was, so this call cannot disable saving.
        if (engineSavePath != null && engineSavePath.length() > 0) {
            this.engineSaveBitmap = engineSaveBitmap;
            this.engineSavePath = engineSavePath;
        }
    }

    public boolean isEngineSaveBitmap() {
        return engineSaveBitmap;
    }

    /**
     * 设置是否保存引擎识别图像
     *
     * @param engineSaveBitmap
     */
    protected void setEngineSaveBitmap(boolean engineSaveBitmap) {
        // This is protected, so outside this package and its subclasses saving can only be
        // enabled, through setEngineSavePath.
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
}
