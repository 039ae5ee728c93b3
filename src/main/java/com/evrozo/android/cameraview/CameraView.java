/*
 * Hosts a camera preview under a FinderView overlay that draws a recognition frame, and exposes
 * camera control through one CameraViewImpl. The constructor reads styled attributes and picks
 * Camera1Impl, Camera2Api23Impl or Camera2Impl from CameraConfig.useCamera1, the SDK level and the
 * high-resolution flag. It then pushes facing, focus, flash, zoom and aspect ratio into that impl,
 * and copies the frame settings into the finder. Most public methods just delegate to
 * cameraViewImpl. start() can swap in a Camera1Impl with a SurfaceView preview, carrying listeners
 * and saved state across, and calculationRect maps the finder frame onto preview or picture
 * pixels.
 */
package com.evrozo.android.cameraview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

import java.util.Set;

/**
 * cameraViewImpl can be replaced by start(), so a reference taken from getCameraViewImpl() before
 * start() may no longer be the active one afterwards.
 */
public class CameraView extends FrameLayout {

    /**
     * Facing values are passed straight to cameraViewImpl.setFacing; switchCamera treats every
     * value other than FACING_BACK as front and flips it to back.
     */
    public static final int FACING_BACK = 0;

    public static final int FACING_FRONT = 1;

    /**
     * Flash modes are forwarded unchanged to cameraViewImpl.setFlash; FLASH_AUTO is the default
     * when the layout gives no flash attribute.
     */
    public static final int FLASH_OFF = 0;

    public static final int FLASH_ON = 1;

    public static final int FLASH_TORCH = 2;

    public static final int FLASH_AUTO = 3;

    public static final int FLASH_RED_EYE = 4;

    /**
     * Left null in edit mode because the constructor returns before choosing an impl;
     * onTouchEvent, the listener setters and getDefaultOrientation check for that null.
     */
    CameraViewImpl cameraViewImpl;

    // 允许用户自定义CameraView宽高
    private boolean mAdjustViewBounds;

    /**
     * The constructor overwrites this with the enableZoom attribute, whose default is false, so
     * the true here only holds in edit mode or until construction finishes.
     */
    private boolean mZoomEnabled = true;

    /**
     * Kept here as well as in the impl so that start() can reapply it to a replacement impl; a
     * value of 0 makes useHighResPicture default to true.
     */
    private int maximumWidth = 0; // 最大宽度

    /**
     * Same role as maximumWidth but for the preview stream; it is also reapplied when start()
     * falls back to Camera1.
     */
    private int maximumPreviewWidth = 0; // 最大宽度

    /**
     * Null in edit mode; enabled on attach and disabled on detach, and onMeasure reads its current
     * display orientation.
     */
    private final OrientationDetector mDisplayOrientationDetector;

    /**
     * 实时测试识别区域设置---start
     */

    /**
     * 识别区域中心X百分比， 0-100
     */
    private int rectCenterXPercent;
    /**
     * 识别区域中心Y百分比， 0-100
     */
    private int rectCenterYPercent;

    /**
     * 竖屏状态下，识别区域的宽度百分比，相对于屏幕宽度
     */
    private int rectPortraitWidthPercent;

    /**
     * 竖屏状态下，识别区域的高度百分比, 相对于宽度百分比
     */
    private int rectPortraitHeightPercentByWidth;

    /**
     * 横屏状态下，识别区域的宽度百分比，相对于屏幕宽度
     */
    private int rectLandscapeWidthPercent;

    /**
     * 横屏状态下，识别区域的高度百分比, 相对于宽度百分比
     */
    private int rectLandscapeHeightPercentByWidth;

    /**
     * 扫描框四角颜色
     */
    private int mCornerColor;

    /**
     * 扫描框四角宽度
     */
    private int mCornerLength;

    /**
     * 扫描框四角高度
     */
    private int mCornerSize;

    /**
     * 扫描框中间的线的颜色
     */
    private int mAlignmentColor;

    /**
     * 扫描框中间的线的宽度
     */
    private int mAlignmentWidth;

    /**
     * 外部区域的颜色
     */
    private int mMaskColor;

    /**
     * 是否是一闪一闪的扫描线
     */
    private boolean showScanLine;

    /**
     * 闪烁的扫描线颜色
     */
    private int scanLineColor;
    /**
     * 实时测试识别区域设置---end
     */

    protected FinderView finderView;
    /**
     * When true, onMeasure also sizes the preview view so that it covers the whole view at the
     * camera ratio; it is false unless setMakeMeasureSpec is called.
     */
    protected boolean makeMeasureSpec = false;


    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Construction order matters: attributes are read first, then the preview and impl are
     * created, defaults are pushed into the impl, and only then is finderView created and added.
     */
    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Internal setup
        if (isInEditMode()) {
            // Early return in the layout editor leaves cameraViewImpl and finderView null; the
            // final detector field still has to be assigned before returning.
            DebugLog.debug("isInEditMode");
            mDisplayOrientationDetector = null;
            return;
        }
        // Attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraView, defStyleAttr,
                R.style.WidgetCameraView);
        // Forced on whatever the layout says; setAdjustViewBounds(false) is the only way to turn
        // it off.
        mAdjustViewBounds = true;
        // Parsed later with AspectRatio.parse; a missing attribute falls back to
        // DefaultRatios.DEFAULT.
        final String aspectRatio = a.getString(R.styleable.CameraView_tr_cameraAspectRatio);

        maximumPreviewWidth = a.getInt(R.styleable.CameraView_tr_maximumPreviewWidth, 2000);

        maximumWidth = a.getInt(R.styleable.CameraView_tr_maximumWidth, 2500);

        // Defaults to true only when maximumWidth is 0, so with the default of 2500 the
        // Camera2Api23 path needs the attribute set explicitly.
        boolean useHighResPicture = a.getBoolean(R.styleable.CameraView_tr_useHighResPicture,
                (0 == maximumWidth));

        final int facing = a.getInt(R.styleable.CameraView_tr_facing, FACING_BACK);

        final boolean autoFocus = a.getBoolean(R.styleable.CameraView_tr_autoFocus, true);
        final int flash = a.getInt(R.styleable.CameraView_tr_flash, FLASH_AUTO);

        final boolean zoomEnabled = a.getBoolean(R.styleable.CameraView_tr_enableZoom, false);

        /**
         * 实时测试识别区域设置
         */
        rectCenterXPercent = a.getInteger(R.styleable.CameraView_tr_rectCenterXPercent, 50);
        // Frame defaults: centre at 50% across and 45% down, with separate width and height
        // percentages for portrait and landscape; FinderView applies them.
        rectCenterYPercent = a.getInteger(R.styleable.CameraView_tr_rectCenterYPercent, 45);
        rectPortraitWidthPercent = a.getInteger(R.styleable.CameraView_tr_rectPortraitWidthPercent, 85);
        rectPortraitHeightPercentByWidth = a.getInteger(R.styleable.CameraView_tr_rectPortraitHeightPercentByWidth, 63);
        rectLandscapeWidthPercent = a.getInteger(R.styleable.CameraView_tr_rectLandscapeWidthPercent, 65);
        rectLandscapeHeightPercentByWidth = a.getInteger(R.styleable.CameraView_tr_rectLandscapeHeightPercentByWidth, 63);
        mCornerColor = a.getColor(R.styleable.CameraView_tr_cornerColor, Color.YELLOW);
        // getDimensionPixelSize returns these int defaults unchanged, so 50, 8 and 5 are raw
        // pixels rather than dp.
        mCornerLength = a.getDimensionPixelSize(R.styleable.CameraView_tr_cornerLength, 50);
        mCornerSize = a.getDimensionPixelSize(R.styleable.CameraView_tr_cornerSize, 8);
        mAlignmentColor = a.getColor(R.styleable.CameraView_tr_alignmentColor, Color.GREEN);
        mAlignmentWidth = a.getDimensionPixelSize(R.styleable.CameraView_tr_alignmentWidth, 5);
        mMaskColor = a.getColor(R.styleable.CameraView_tr_maskColor, Color.parseColor("#88888888"));
        showScanLine = a.getBoolean(R.styleable.CameraView_tr_showScanLine, false);
        scanLineColor = a.getColor(R.styleable.CameraView_tr_scanLineColor, Color.GREEN);

        // Every attribute must be read before recycle, because the TypedArray cannot be used after
        // it is returned.
        a.recycle();
        // Cameras
        final PreviewHost previewImpl = createPreviewImpl(context, false);

        // The chosen branch writes the static CameraConfig.useCamera1 so later checks in this view
        // agree with it. The Camera1 branch is taken whenever the flag is already true, so once
        // set it also steers every CameraView built afterwards.
        if (CameraConfig.useCamera1 || Build.VERSION.SDK_INT < CameraConfig.minCamera2Sdk) {
            DebugLog.debug("============== use Camera1");
            cameraViewImpl = new Camera1Impl(previewImpl, context);
            CameraConfig.useCamera1 = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && useHighResPicture) {
            DebugLog.debug("============== use Camera2Api23");
            cameraViewImpl = new Camera2Api23Impl(previewImpl, context);
            CameraConfig.useCamera1 = false;
        } else {
            DebugLog.debug("============== use Camera2");
            cameraViewImpl = new Camera2Impl(previewImpl, context);
            CameraConfig.useCamera1 = false;
        }

        // Size limits go in before facing and ratio are set, so that the impl sees them when it
        // picks sizes.
        cameraViewImpl.setMaxPictureWidth(maximumWidth);
        cameraViewImpl.setMaxPreviewWidth(maximumPreviewWidth);

        // Set defaults

        setFacing(facing);
        setAutoFocus(autoFocus);
        setFlash(flash);
        setZoomEnabled(zoomEnabled);

        if (aspectRatio != null)
            setAspectRatio(AspectRatio.parse(aspectRatio), true);
        else
            setAspectRatio(DefaultRatios.DEFAULT, true);

        // Display orientation detector
        mDisplayOrientationDetector = new OrientationDetector(context) {
            @Override
            public void onDisplayOrientationChanged(int displayOrientation) {
                DebugLog.debug("onDisplayOrientationChanged:" + displayOrientation);
                CameraView.this.cameraViewImpl.setDisplayOrientation(displayOrientation);
            }
        };
        // Only the Camera1 path gets the detector object itself; the Camera2 impls learn
        // orientation only through setDisplayOrientation in the callback above.
        if (CameraConfig.useCamera1 || Build.VERSION.SDK_INT < CameraConfig.minCamera2Sdk) {
            cameraViewImpl.setOrientationDetector(mDisplayOrientationDetector);
        }

        // The finder receives every frame and style value read above, plus a label of which camera
        // API is in use.
        finderView = new FinderView(context);

        finderView.setRectCenterXPercent(this.rectCenterXPercent);
        finderView.setRectCenterYPercent(this.rectCenterYPercent);
        finderView.setRectPortraitWidthPercent(this.rectPortraitWidthPercent);
        finderView.setRectPortraitHeightPercentByWidth(this.rectPortraitHeightPercentByWidth);
        finderView.setRectLandscapeWidthPercent(this.rectLandscapeWidthPercent);
        finderView.setRectLandscapeHeightPercentByWidth(this.rectLandscapeHeightPercentByWidth);
        finderView.setmCornerColor(this.mCornerColor);
        finderView.setmCornerLength(this.mCornerLength);
        finderView.setmCornerSize(this.mCornerSize);
        finderView.setmAlignmentColor(this.mAlignmentColor);
        finderView.setmAlignmentWidth(this.mAlignmentWidth);
        finderView.setmMaskColor(this.mMaskColor);
        finderView.setmIsShowScanLine(showScanLine);
        finderView.setmScanLineColor(scanLineColor);
        finderView.setUseCameraType(CameraConfig.useCamera1 ? "Camera1" : "Camera2");
        // Added as a child here; createPreviewImpl with bringToFront true moves it to the end of
        // the child order so it draws last.
        addView(finderView);
    }

    /**
     * Returns a TextureViewPreview only on API 21 or later, when Camera1 is not in use and
     * bringToFront is false; otherwise a SurfaceViewPreview. With bringToFront true it
     * dereferences finderView, so that mode is only valid after construction.
     */
    @NonNull
    private PreviewHost createPreviewImpl(Context context, boolean bringToFront) {
        PreviewHost previewImpl;
        if (Build.VERSION.SDK_INT >= 21 && !CameraConfig.useCamera1 && !bringToFront) {
            DebugLog.debug("TextureViewPreview");
            previewImpl = new TextureViewPreview(context, this);
        } else {
            DebugLog.debug("SurfaceViewPreview");
            previewImpl = new SurfaceViewPreview(context, this);
            if (bringToFront) {
                DebugLog.debug("bringToFront");
                this.finderView.bringToFront();
            }
        }
        return previewImpl;
    }

    public int getOrientemp() {
        return orientemp;
    }

    public void setOrientemp(int orientemp) {
        this.orientemp = orientemp;
    }

    public FinderView getFinderView() {
        return this.finderView;
    }

    public int orientemp = -1;

    /**
     * The context is cast to Activity to get the default display, so this view must be created
     * with an Activity context.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            DebugLog.debug("onAttachedToWindow !isInEditMode");
            mDisplayOrientationDetector.enable(((Activity) getContext()).getWindowManager().getDefaultDisplay());
        }
    }

    /**
     * The detector is disabled before the superclass detaches, which stops orientation callbacks
     * from reaching the impl once the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            DebugLog.debug("onDetachedFromWindow !isInEditMode");
            mDisplayOrientationDetector.disable();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Two stages: first this view and the finder are measured, adjusted to the aspect ratio when
     * exactly one dimension is exact; then, if makeMeasureSpec is set, the preview view is
     * measured to cover the result.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DebugLog.debug("CameraView onMeasure:" + widthMeasureSpec + ", " + heightMeasureSpec);
        // Handle android:adjustViewBounds
        if (mAdjustViewBounds) {
            DebugLog.debug("mAdjustViewBounds:true");
            // Until the camera is open the specs pass through unchanged, so no ratio adjustment
            // happens on the first passes.
            if (!isCameraOpened()) {
                DebugLog.debug("isCameraOpened:false");
                this.finderView.measure(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // 父容器期望一个准确SIZE
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                assert ratio != null;
                int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.ratioValue());

                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                // The finder gets the same adjusted specs as this view so the overlay frame is
                // laid out over the same area.
                this.finderView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                assert ratio != null;
                int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.ratioValue());

                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                this.finderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                this.finderView.measure(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            this.finderView.measure(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // Measure preview image
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        AspectRatio ratio = getAspectRatio();
        if (ratio == null) {
            DebugLog.warn("ratio is null");
            ratio = DefaultRatios.DEFAULT;
        }

        // At display orientation 0 or 180 the ratio is inverted before the preview is fitted, so
        // its x and y are swapped against the stored ratio.
        int displayOrientation = mDisplayOrientationDetector.getDisplayOrientation();
        DebugLog.debug("displayOrientation:" + displayOrientation + " " + width + "x" + height);
        if (0 == displayOrientation % 180) {
            DebugLog.debug("ration.inverse()");
            ratio = ratio.inverse();
        }
        DebugLog.debug("previewImpl measure");
        if (makeMeasureSpec) {
            DebugLog.debug("makeMeasureSpec On");
            // Cover fit with integer math. Example: view 1080x1500 with x=3, y=4 gives 1080*4/3 =
            // 1440, and since 1500 is not below 1440 the preview becomes 1500*3/4 = 1125 wide by
            // 1500 high, wider than the view. A view 1080x1200 instead gives a preview of
            // 1080x1440.
            if (height < width * ratio.getY() / ratio.getX()) {
                this.cameraViewImpl.getPreviewView().measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(width * ratio.getY() / ratio.getX(),
                                MeasureSpec.EXACTLY));
            } else {
                this.cameraViewImpl.getPreviewView().measure(
                        MeasureSpec.makeMeasureSpec(height * ratio.getX() / ratio.getY(),
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    public boolean isMakeMeasureSpec() {
        return makeMeasureSpec;
    }

    public void setMakeMeasureSpec(boolean makeMeasureSpec) {
        this.makeMeasureSpec = makeMeasureSpec;
    }

    /**
     * The superclass sees the event first; returning false when there is no impl (edit mode)
     * leaves the event unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (null == cameraViewImpl)
            return false;
        int action_p = event.getActionMasked();
        // Two-finger gestures are always consumed, even with zoom disabled. Lifting either finger
        // ends the gesture through endPinchZoom().
        if (event.getPointerCount() == 2) {
            if (mZoomEnabled) {
                // Moves and a second pointer going down drive pinchZoom; a pointer lifting ends
                // the pinch instead of zooming.
                if (!(action_p == MotionEvent.ACTION_POINTER_UP || action_p == MotionEvent.ACTION_UP)) {
                    this.cameraViewImpl.pinchZoom(event);
                    return true;
                }
                this.cameraViewImpl.endPinchZoom();
            }
            return true;
        }
        // A single-finger lift is a tap to focus at view coordinates truncated to ints; a tap at x
        // or y of 0 or below is consumed without focusing.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x;
            int y;
            try {
                x = (int) event.getX();
                y = (int) event.getY();
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
            if (x <= 0 || y <= 0)
                return true;
            Point point = new Point(x, y);
            this.cameraViewImpl.focusAt(point);
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }


    /**
     * Besides the public settings, this reads the impl's cameraOrientation field directly; start()
     * also calls it to carry state over to a replacement impl.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.facing = getFacing();
        state.aspectRatio = getAspectRatio();
        state.autoFocus = getAutoFocus();
        state.flash = getFlash();
        state.zoomEnabled = isZoomEnabled();
        state.cameraOrientation = this.cameraViewImpl.cameraOrientation;
        DebugLog.debug("保存相机方向:" + this.cameraViewImpl.cameraOrientation);
        return state;
    }

    /**
     * A foreign state goes to the superclass untouched. For a SavedState, each setting is pushed
     * back through the setters into whatever impl is current at that moment.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        setFacing(ss.facing);
        setAspectRatio(ss.aspectRatio, true);
        setAutoFocus(ss.autoFocus);
        setFlash(ss.flash);
        setZoomEnabled(ss.zoomEnabled);
        this.cameraViewImpl.cameraOrientation = ss.cameraOrientation;
        DebugLog.debug("恢复相机方向:" + this.cameraViewImpl.cameraOrientation);
    }

    //===== 相机使用变化进行支持start=====

    public void start() {
        DebugLog.debug("start");
        if (!this.cameraViewImpl.start()) {
            DebugLog.debug("!start");
            // The state must be captured while the old impl is still current, because
            // onSaveInstanceState reads from cameraViewImpl.
            Parcelable oldState = onSaveInstanceState();
            CameraViewImpl oldImpl = this.cameraViewImpl;
            this.cameraViewImpl = new Camera1Impl(this.createPreviewImpl(this.getContext(), true), this.getContext());
            // The listeners registered on the old impl go on to the new one.
            this.cameraViewImpl.setPictureCallback(oldImpl.pictureCallback);
            this.cameraViewImpl.setRawPictureCallback(oldImpl.rawPictureCallback);
            this.cameraViewImpl.setErrorCallback(oldImpl.errorCallback);
            this.cameraViewImpl.setPreviewErrorCallback(oldImpl.mPreviewErrorCallback);
            this.cameraViewImpl.setShutterCallback(oldImpl.shutterCallback);
            this.cameraViewImpl.setPreviewFrameCallback(oldImpl.previewFrameCallback);
            // The maximum widths are not part of SavedState, so they are reapplied by hand.
            this.cameraViewImpl.setMaxPictureWidth(this.maximumWidth);
            this.cameraViewImpl.setMaxPreviewWidth(this.maximumPreviewWidth);
            onRestoreInstanceState(oldState);
            // Setting the static flag here also makes every CameraView built later go straight to
            // Camera1.
            CameraConfig.useCamera1 = true;
            if (this.finderView != null)
                this.finderView.setUseCameraType(CameraConfig.useCamera1 ? "Camera1" : "Camera2");
            // A second failure is reported only through the preview error callback, and only if
            // one was registered; nothing is thrown.
            if (!this.cameraViewImpl.start()) {
                DebugLog.warn("camera open error");
                if (this.cameraViewImpl != null && this.cameraViewImpl.mPreviewErrorCallback != null)
                    this.cameraViewImpl.mPreviewErrorCallback.onPreviewError(new Exception("camera open error"), "摄像头打开失败");
            }
        }
        // The finder's sizes are refreshed on every path, including when both starts failed.
        this.getFinderView().setScanPhotoSize(this.getPreviewSize());
        this.getFinderView().setTakePhotoSize(this.getPictureSize());
    }

    public void stop() {
        cameraViewImpl.stop();
    }

    public boolean isCameraOpened() {
        return cameraViewImpl.isCameraOpened();
    }

    /**
     * Set whether to adjust its bounds to preserve the aspect ratio.
     */
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (mAdjustViewBounds != adjustViewBounds) {
            mAdjustViewBounds = adjustViewBounds;
            requestLayout();
        }
    }

    public boolean getAdjustViewBounds() {
        return mAdjustViewBounds;
    }

    public void setFacing(int facing) {
        cameraViewImpl.setFacing(facing);
    }

    /**
     * Reads the current facing from the impl and sets the opposite one.
     */
    public void switchCamera() {
        if (getFacing() == FACING_BACK) {
            setFacing(FACING_FRONT);
        } else {
            setFacing(FACING_BACK);
        }
    }

    public int getFacing() {
        return cameraViewImpl.getFacing();
    }

    public Set<AspectRatio> getSupportedAspectRatios() {
        return cameraViewImpl.getSupportedAspectRatios();
    }

    /**
     * Sets the aspect ratio of camera.
     *
     * @param ratio             The {@link AspectRatio} to be set.
     * @param forceLayoutChange Where force need layout change.
     */
    public void setAspectRatio(@NonNull AspectRatio ratio, boolean forceLayoutChange) {
        // The layout is redone only when the impl reports a change; forceLayoutChange is passed
        // through for the impl to interpret.
        if (cameraViewImpl.setAspectRatio(ratio, forceLayoutChange)) {
            requestLayout();
        }
    }

    /**
     * May be null; the preview sizing step in onMeasure substitutes DefaultRatios.DEFAULT in that
     * case.
     */
    @Nullable
    public AspectRatio getAspectRatio() {
        return cameraViewImpl.getAspectRatio();
    }

    public void setAutoFocus(boolean autoFocus) {
        cameraViewImpl.setAutoFocus(autoFocus);
    }

    public boolean getAutoFocus() {
        return cameraViewImpl.isAutoFocus();
    }

    /**
     * Sets zoom directly and ignores mZoomEnabled, which only gates pinch gestures.
     */
    public void changeCameraZoom(float level) {
        cameraViewImpl.setZoom(level);
    }

    public void setFlash(int flash) {
        cameraViewImpl.setFlash(flash);
    }

    public int getFlash() {
        return cameraViewImpl.getFlash();
    }

    public CameraSize getPreviewSize() {
        return cameraViewImpl.getPreviewSize();
    }

    public CameraSize getPictureSize() {
        return cameraViewImpl.getPictureSize();
    }

    /**
     * Callbacks live on the impl; start() copies all six kinds set through these setters onto a
     * fallback impl.
     */
    public void setOnPictureTakenListener(CameraViewImpl.PictureCallback cb) {
        if (cameraViewImpl != null) {
            cameraViewImpl.setPictureCallback(cb);
        }
    }

    public void setOnPictureBytesAvailableListener(CameraViewImpl.RawPictureCallback cb) {
        if (cameraViewImpl != null) {
            cameraViewImpl.setRawPictureCallback(cb);
        }
    }

    public void setOnFocusLockedListener(CameraViewImpl.ShutterCallback cb) {
        if (cameraViewImpl != null) {
            cameraViewImpl.setShutterCallback(cb);
        }
    }

    public void setOnTurnCameraFailListener(CameraViewImpl.ErrorCallback cb) {
        if (cameraViewImpl != null) {
            cameraViewImpl.setErrorCallback(cb);
        }
    }

    public void setOnCameraErrorListener(CameraViewImpl.PreviewErrorCallback cb) {
        if (cameraViewImpl != null) {
            cameraViewImpl.setPreviewErrorCallback(cb);
        }
    }

    public void setOnFrameBytesListener(CameraViewImpl.PreviewFrameCallback cb) {
        if (cameraViewImpl != null) {
            cameraViewImpl.setPreviewFrameCallback(cb);
        }
    }

    /**
     * The result comes back asynchronously through the picture callbacks registered above.
     */
    public void takePicture() {
        cameraViewImpl.takePicture();
    }

    public void setPixelsPerOneZoomLevel(int pixels) {
        if (cameraViewImpl != null) {
            cameraViewImpl.setPixelsPerOneZoomLevel(pixels);
        }
    }

    /**
     * Read only by onTouchEvent and carried through SavedState; it does not change the zoom level
     * itself.
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        mZoomEnabled = zoomEnabled;
    }

    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    //===== 相机使用变化进行支持end=====

    protected static class SavedState extends BaseSavedState {

        /**
         * The fields are written in writeToParcel and read in the Parcel constructor in the same
         * order; changing one order without the other corrupts restored state.
         */
        int facing;

        AspectRatio aspectRatio;

        boolean autoFocus;

        int flash;

        boolean zoomEnabled;

        int cameraOrientation;

        public SavedState(Parcel source, ClassLoader loader) {
            super(source);
            facing = source.readInt();
            // Needs the supplied class loader because AspectRatio is read as a nested Parcelable.
            aspectRatio = source.readParcelable(loader);
            // Booleans travel as one byte, 1 for true and 0 for false.
            autoFocus = source.readByte() != 0;
            flash = source.readInt();
            zoomEnabled = source.readByte() != 0;
            cameraOrientation = source.readInt();
        }

        public SavedState(Parcelable source) {
            super(source);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(facing);
            out.writeParcelable(aspectRatio, 0);
            out.writeByte((byte) (autoFocus ? 1 : 0));
            out.writeInt(flash);
            out.writeByte((byte) (zoomEnabled ? 1 : 0));
            out.writeInt(cameraOrientation);
        }

        /**
         * Built through ParcelableCompat so that createFromParcel receives a class loader for the
         * AspectRatio field.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                        return new SavedState(source, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });

    }

    public int getMaximumWidth() {
        return maximumWidth;
    }

    /**
     * Stored locally as well as forwarded, so the value survives a Camera1 fallback in start().
     */
    public void setMaximumWidth(int maximumWidth) {
        this.maximumWidth = maximumWidth;
        this.cameraViewImpl.setMaxPictureWidth(maximumWidth);
    }

    public int getMaximumPreviewWidth() {
        return maximumPreviewWidth;
    }

    public void setMaximumPreviewWidth(int maximumPreviewWidth) {
        this.maximumPreviewWidth = maximumPreviewWidth;
        this.cameraViewImpl.setMaxPreviewWidth(maximumPreviewWidth);
    }

    public CameraViewImpl getCameraViewImpl() {
        return cameraViewImpl;
    }

    /**
     * Returns 0 when there is no impl, as in edit mode.
     */
    public int getDefaultOrientation() {
        if (this.cameraViewImpl != null)
            return this.cameraViewImpl.getCameraOrientation();
        return 0;
    }

    /**
     * 根据预览区域，计算图片裁剪位置
     *
     * @param picOrPre true 拍照图片， false 预览图片
     */
    public CropRegion calculationRect(boolean picOrPre, boolean isSpecialPhoto) {
        int preOrPicW = picOrPre ? getPictureSize().getWidth() : getPreviewSize().getWidth();  //根据不同宽高来设置
        int preOrPicH = picOrPre ? getPictureSize().getHeight() : getPreviewSize().getHeight();  //根据不同宽高来设置

        DebugLog.debug("preOrPicW:" + preOrPicW + " preOrPicH:" + preOrPicH);
        int realPreOrPicWidth;
        int realPreOrPicHeight;

        int cvWidth = getWidth();
        int cvHeight = getHeight();
        DebugLog.debug("cvWidth:" + cvWidth + " cvHeight:" + cvHeight);
        Rect fragmentRect = getFinderView().getmFramingRect();
        DebugLog.debug("fragmentRect:" + fragmentRect);
        //根据偏移比例进行裁剪图片
        CropRegion cropResult = new CropRegion();

        float cvRatio = (float) cvWidth / cvHeight;
        DebugLog.debug("cvRatio:" + cvRatio);
        float preOrPicRatio = (float) preOrPicW / preOrPicH;
        // In landscape the long side is the width and in portrait the short side; in any other
        // orientation the raw size and its ratio are kept.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            DebugLog.warn("landscape");
            realPreOrPicWidth = Math.max(preOrPicW, preOrPicH);
            realPreOrPicHeight = Math.min(preOrPicW, preOrPicH);
            preOrPicRatio = (float) realPreOrPicWidth / realPreOrPicHeight;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            DebugLog.warn("portrait");
            realPreOrPicWidth = Math.min(preOrPicW, preOrPicH);
            realPreOrPicHeight = Math.max(preOrPicW, preOrPicH);
            preOrPicRatio = (float) realPreOrPicWidth / realPreOrPicHeight;
        } else // 未知状态
        {
            DebugLog.warn("exception");
            realPreOrPicWidth = preOrPicW;
            realPreOrPicHeight = preOrPicH;
        }

        DebugLog.debug("preOrPicRatio:" + preOrPicRatio);
        // Trims the dimension that is too long for the view's ratio; equal ratios leave the size
        // unchanged.
        if (cvRatio > preOrPicRatio) {
            realPreOrPicHeight = (int) (realPreOrPicWidth / cvRatio);
        } else if (cvRatio < preOrPicRatio) {
            realPreOrPicWidth = (int) (realPreOrPicHeight * cvRatio);
        }

        DebugLog.debug("realPreOrPicWidth:" + realPreOrPicWidth + " realPreOrPicHeight:" + realPreOrPicHeight);
        int left = fragmentRect.left;
        int top = fragmentRect.top;
        int right = fragmentRect.right;
        int bottom = fragmentRect.bottom;
        int l, r, t, b;
        // The frame's half extents are taken as fractions of the view size, but the centre comes
        // from the finder's centre percentages, not from the middle of the rectangle.
        float percentWidth = (((right - left) / 2f) / cvWidth);
        float percentHeight = (((bottom - top) / 2f) / cvHeight);
        int rectCenterXPercent = getFinderView().getRectCenterXPercent();
        int rectCenterYPercent = getFinderView().getRectCenterYPercent();
        // Continuing the example: a frame 918 wide and 578 high gives fractions 0.425 and about
        // 0.161, and a centre at 540 and 810, so l=81, r=999, t≈521, b≈1099.
        float rectCenterX = (rectCenterXPercent / 100f) * realPreOrPicWidth;
        float rectCenterY = (rectCenterYPercent / 100f) * realPreOrPicHeight;
        l = (int) (rectCenterX - (realPreOrPicWidth * percentWidth));
        r = (int) (((int) rectCenterX) + (realPreOrPicWidth * percentWidth));
        t = (int) (((int) rectCenterY) - (realPreOrPicHeight * percentHeight));
        b = (int) (((int) rectCenterY) + (realPreOrPicHeight * percentHeight));

        Rect rect = new Rect(l, t, r, b);
        CameraSize size = new CameraSize(realPreOrPicWidth, realPreOrPicHeight);
        // Only picture crops on two device models matched by matchesDevice are adjusted; preview
        // crops and all other devices keep the computed rect and size.
        if (picOrPre) {
            // 特定机型的拍照图片单独处理裁剪区域
            if (cameraViewImpl.matchesDevice("HONOR", "CDY-AN90")) {
                if (isSpecialPhoto) {
                    rect = new Rect(l, t, r, b);
                    // On this model the size keeps the raw picture height preOrPicH instead of the
                    // trimmed height.
                    size = new CameraSize(realPreOrPicWidth, preOrPicH);

                } else {
                    //底部去条
                    rect = new Rect(l, t, r, fragmentRect.bottom);
                    size = new CameraSize(realPreOrPicWidth, preOrPicH);
                }
            } else if (cameraViewImpl.matchesDevice("OPPO", "PBBM30")) {
                if (isSpecialPhoto) {
                    rect = new Rect(l, t, r, b);
                    size = new CameraSize(realPreOrPicWidth, preOrPicH);
                } else {
                    //上下去条
                    t = Math.abs(fragmentRect.top - t) / 2;
                    rect = new Rect(l, t, r, b);
                    size = new CameraSize(realPreOrPicWidth, realPreOrPicHeight);
                }
            }

        }

        cropResult.setRect(rect);
        cropResult.setSize(size);
        DebugLog.info("fragment rect:" + rect);
        DebugLog.info("realBitmap size:" + size);
        return cropResult;
    }


}
