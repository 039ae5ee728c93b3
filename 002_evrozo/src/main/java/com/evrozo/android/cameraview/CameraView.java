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
 * Hosts a camera preview with a FinderView overlay. Most settings are forwarded to cameraViewImpl,
 * which the constructor creates and start() may replace.
 */
public class CameraView extends FrameLayout {

    /**
     * The camera device faces the opposite direction as the device's screen.
     */
    public static final int FACING_BACK = 0;

    /**
     * The camera device faces the same direction as the device's screen.
     */
    public static final int FACING_FRONT = 1;

    /**
     * Flash will not be fired.
     */
    public static final int FLASH_OFF = 0;

    /**
     * Flash will always be fired during snapshot.
     */
    public static final int FLASH_ON = 1;

    /**
     * Constant emission of light during preview, auto-focus and snapshot.
     */
    public static final int FLASH_TORCH = 2;

    /**
     * Flash will be fired automatically when required.
     */
    public static final int FLASH_AUTO = 3;

    /**
     * Flash will be fired in red-eye reduction mode.
     */
    public static final int FLASH_RED_EYE = 4;

    CameraViewImpl cameraViewImpl;

    private boolean mAdjustViewBounds;
    private final DisplayOrientationDetector mDisplayOrientationDetector;

    private boolean mZoomEnabled = true;

    private int maximumWidth = 0;
    private int maximumPreviewWidth = 0;

    private int rectCenterXPercent;
    private int rectCenterYPercent;
    private int rectPortraitWidthPercent;
    private int rectPortraitHeightPercentByWidth;
    private int rectLandscapeWidthPercent;
    private int rectLandscapeHeightPercentByWidth;
    private int mCornerColor; //尖角颜色
    private int mCornerLength; //尖角长度
    private int mCornerSize; //尖角宽度
    private int mAlignmentColor;//对齐线颜色
    private int mAlignmentWidth;//对齐线宽度
    private int mMaskColor; //遮罩颜色
    private boolean showScanLine; //是否显示扫描线
    private int scanLineColor; //扫描线颜色

    public int getOrientemp() {
        return orientemp;
    }

    public void setOrientemp(int orientemp) {
        this.orientemp = orientemp;
    }

    public int orientemp = -1;
    protected FinderView finderView;

    public FinderView getFinderView() {
        return finderView;
    }

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor the constructor stops here, leaving the camera, detector and finder
        // null.
        if (isInEditMode()) {
            mDisplayOrientationDetector = null;
            return;
        }

        // Attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraView, defStyleAttr,
                R.style.Widget_CameraView);
        // Always starts true; no layout attribute changes it.
        mAdjustViewBounds = true;
        String aspectRatio = a.getString(R.styleable.CameraView_tr_cameraAspectRatio);
        // Previews are limited to 2000 px wide and pictures to 2500 px wide unless the layout
        // overrides them.
        maximumPreviewWidth = a.getInt(R.styleable.CameraView_tr_maximumPreviewWidth, 2000);
        maximumWidth = a.getInt(R.styleable.CameraView_tr_maximumWidth, 2500);
        boolean useHighResPicture = a.getBoolean(R.styleable.CameraView_tr_useHighResPicture,
                maximumWidth == 0);

        int facing = a.getInt(R.styleable.CameraView_tr_facing, FACING_BACK);
        boolean autoFocus = a.getBoolean(R.styleable.CameraView_tr_autoFocus, true);
        int flash = a.getInt(R.styleable.CameraView_tr_flash, FLASH_AUTO);
        boolean zoomEnabled = a.getBoolean(R.styleable.CameraView_tr_enableZoom, false);
        rectCenterXPercent = a.getInteger(R.styleable.CameraView_tr_rectCenterXPercent, 50);
        rectCenterYPercent = a.getInteger(R.styleable.CameraView_tr_rectCenterYPercent, 45);
        rectPortraitWidthPercent =
                a.getInteger(R.styleable.CameraView_tr_rectPortraitWidthPercent, 85);
        rectPortraitHeightPercentByWidth =
                a.getInteger(R.styleable.CameraView_tr_rectPortraitHeightPercentByWidth, 63);
        rectLandscapeWidthPercent =
                a.getInteger(R.styleable.CameraView_tr_rectLandscapeWidthPercent, 65);
        rectLandscapeHeightPercentByWidth =
                a.getInteger(R.styleable.CameraView_tr_rectLandscapeHeightPercentByWidth, 63);
        mCornerColor = a.getColor(R.styleable.CameraView_tr_cornerColor, 0xFFFFFF00);
        mCornerLength = a.getDimensionPixelSize(R.styleable.CameraView_tr_cornerLength, 50);
        mCornerSize = a.getDimensionPixelSize(R.styleable.CameraView_tr_cornerSize, 8);
        mAlignmentColor = a.getColor(R.styleable.CameraView_tr_alignmentColor, 0xFF00FF00);
        mAlignmentWidth = a.getDimensionPixelSize(R.styleable.CameraView_tr_alignmentWidth, 5);
        mMaskColor = a.getColor(R.styleable.CameraView_tr_maskColor, Color.parseColor("#88888888"));
        showScanLine = a.getBoolean(R.styleable.CameraView_tr_showScanLine, false);
        scanLineColor = a.getColor(R.styleable.CameraView_tr_scanLineColor, 0xFF00FF00);


        a.recycle();
        // Internal setup

        final PreviewImpl preview = createPreviewImpl(context, false);

        DebugLog.debug("Camera1");
        // This must exist before the setters below, which all delegate to it.
        cameraViewImpl = new Camera1Impl(preview, context);
        cameraViewImpl.setMaximumWidth(maximumWidth);
        cameraViewImpl.setMaximumPreviewWidth(maximumPreviewWidth);
        setFacing(facing);
        setAutoFocus(autoFocus);
        setFlash(flash);
        setZoomEnabled(zoomEnabled);
        if (aspectRatio != null) {
            // A malformed attribute string makes parse throw IllegalArgumentException during
            // inflation.
            setAspectRatio(AspectRatio.parse(aspectRatio), true);
        } else {
            setAspectRatio(Defaults.DEFAULT_ASPECT_RATIO, true);
        }
        // Created after cameraViewImpl because its callback forwards each display rotation to it.
        mDisplayOrientationDetector = new DisplayOrientationDetector(context) {
            @Override
            public void onDisplayOrientationChanged(int displayOrientation) {
                DebugLog.debug("onDisplayOrientationChanged" + ":" + displayOrientation);
                cameraViewImpl.setDisplayOrientation(displayOrientation);
            }
        };

        finderView = new FinderView(context);

        finderView.setRectCenterXPercent(rectCenterXPercent);
        finderView.setRectCenterYPercent(rectCenterYPercent);
        finderView.setRectPortraitWidthPercent(rectPortraitWidthPercent);
        finderView.setRectPortraitHeightPercentByWidth(rectPortraitHeightPercentByWidth);
        finderView.setRectLandscapeWidthPercent(rectLandscapeWidthPercent);
        finderView.setRectLandscapeHeightPercentByWidth(rectLandscapeHeightPercentByWidth);
        finderView.setmCornerColor(mCornerColor);
        finderView.setmCornerLength(mCornerLength);
        finderView.setmCornerSize(mCornerSize);
        finderView.setmAlignmentColor(mAlignmentColor);
        finderView.setmAlignmentWidth(mAlignmentWidth);
        finderView.setmMaskColor(mMaskColor);
        finderView.setmIsShowScanLine(showScanLine);
        finderView.setmScanLineColor(scanLineColor);
        addView(finderView);
    }

    @NonNull
    private PreviewImpl createPreviewImpl(Context context, boolean isFountFirst) {
        PreviewImpl preview;
        // A SurfaceView is used below API 21, when the TextureView quirk flag is set, or on the
        // retry from start().
        if (Build.VERSION.SDK_INT < 21
                || CameraQuirks.textureViewUnsupported
                || isFountFirst) {
            DebugLog.debug("SurfaceViewPreview");
            preview = new SurfaceViewPreview(context, this);
            if (isFountFirst) {
                DebugLog.debug("bringToFront");
                // Moves the finder to the end of the child list so it draws over the new preview.
                finderView.bringToFront();
            }
        } else {
            DebugLog.debug("TextureViewPreview");
            preview = new TextureViewPreview(context, this);
        }
        return preview;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            DebugLog.debug("onAttachedToWindow" + " !isInEditMode");
            // The view's context must be an Activity; any other context throws ClassCastException
            // here.
            mDisplayOrientationDetector
                    .enable(((Activity) getContext()).getWindowManager().getDefaultDisplay());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            DebugLog.debug("onDetachedFromWindow" + " !isInEditMode");
            mDisplayOrientationDetector.disable();
        }
        super.onDetachedFromWindow();
    }

    /**
     * When false, the preview view keeps the size FrameLayout gives it. When true, onMeasure
     * remeasures it to cover the view at the camera ratio.
     */
    protected boolean makeMeasureSpec = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DebugLog.debug("CameraView onMeasure" + ":" + widthMeasureSpec + ", " + heightMeasureSpec);
        // Handle android:adjustViewBounds
        if (mAdjustViewBounds) {
            DebugLog.debug("mAdjustViewBounds" + ":" + mAdjustViewBounds);
            // Before the camera opens there is no ratio to honour, so the given specs are used
            // unchanged.
            if (!isCameraOpened()) {
                DebugLog.debug("isCameraOpened:false");
                finderView.measure(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                assert ratio != null;
                // Height is width times the ratio's width/height, so width 1080 with 4:3 gives
                // 1440. An AT_MOST spec caps it at the parent's limit.
                int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.getRatio());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                finderView.measure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                assert ratio != null;
                // Width is height times the ratio, so height 1000 with 4:3 gives 1333. An AT_MOST
                // spec caps it.
                int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.getRatio());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                finderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            } else {
                // When both sides or neither side is exact, the ratio has nothing to adjust, so
                // the specs pass through.
                finderView.measure(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            finderView.measure(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        AspectRatio ratio = getAspectRatio();
        if (ratio == null) {
            ratio = Defaults.DEFAULT_ASPECT_RATIO;
        }
        // At a display rotation of 0 or 180 degrees the ratio is inverted before sizing the
        // preview, e.g. 4:3 becomes 3:4.
        if (mDisplayOrientationDetector.getLastKnownDisplayOrientation() % 180 == 0) {
            DebugLog.debug("ration.inverse()");
            ratio = ratio.inverse();
        }
        assert ratio != null;
        DebugLog.debug("previewImpl measure");
        if (makeMeasureSpec) {
            DebugLog.debug("makeMeasureSpec On");
            // Sizes the preview to cover the whole view at the ratio, overflowing one side. For a
            // 1080x1920 view at 3:4, 1080*4/3 = 1440 is not above 1920, so the preview becomes
            // 1920*3/4 = 1440 by 1920. Multiplying before dividing truncates only once.
            if (height < width * ratio.getHeight() / ratio.getWidth()) {
                cameraViewImpl.getPreviewView().measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(width * ratio.getHeight() / ratio.getWidth(),
                                MeasureSpec.EXACTLY));
            } else {
                cameraViewImpl.getPreviewView().measure(MeasureSpec
                        .makeMeasureSpec(height * ratio.getWidth() / ratio.getHeight(),
                                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));
            }
        }
    }

    public boolean isMakeMeasureSpec() {
        return makeMeasureSpec;
    }

    /**
     * Takes effect on the next measure pass; no layout is requested here.
     */
    public void setMakeMeasureSpec(boolean makeMeasureSpec) {
        this.makeMeasureSpec = makeMeasureSpec;
    }

    /**
     * 双指缩放，单指抬起时对焦
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        super.onTouchEvent(e);
        if (null == cameraViewImpl) {
            return false;
        }
        int action = e.getActionMasked();
        // Two fingers drive zoom, and lifting either finger ends it. With zoom disabled the
        // two-finger event is still consumed.
        if (e.getPointerCount() == 2) {
            if (mZoomEnabled) {
                if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
                    cameraViewImpl.endZoom();
                    return true;
                }
                cameraViewImpl.onZoomEvent(e);
            }
            return true;
        }
        // ACTION_UP
        if (e.getAction() == MotionEvent.ACTION_UP) {
            int x;
            int y;
            try {
                x = (int) e.getX();
                y = (int) e.getY();
                // Touches at the left or top edge or beyond are ignored instead of being sent to
                // focus.
                if (x <= 0 || y <= 0) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return true;
            }

            final Point point = new Point(x, y);
            // The point is in view pixels, not camera frame pixels.
            cameraViewImpl.focusAt(point);
            return true;
        }
        // Every event is consumed so the view keeps receiving the rest of a gesture after
        // ACTION_DOWN.
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.facing = getFacing();
        state.ratio = getAspectRatio();
        state.autoFocus = getAutoFocus();
        state.flash = getFlash();
        state.zoomEnabled = isZoomEnabled();
        // orientation is copied from the implementation so that a replacement built in start() can
        // take it over.
        state.orientation = cameraViewImpl.orientation;
        DebugLog.debug("保存相机方向:" + cameraViewImpl.orientation);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setFacing(ss.facing);
        setAspectRatio(ss.ratio, true);
        setAutoFocus(ss.autoFocus);
        setFlash(ss.flash);
        setZoomEnabled(ss.zoomEnabled);
        cameraViewImpl.orientation = ss.orientation;
        DebugLog.debug("恢复相机方向:" + cameraViewImpl.orientation);
    }

    /**
     * The read order in the parcel constructor must mirror writeToParcel. zoomEnabled is neither
     * written nor read, so it survives only when the state is not parceled, as in start(). After
     * parceling it reads back as false.
     */
    protected static class SavedState extends BaseSavedState {

        int facing;
        AspectRatio ratio;
        boolean autoFocus;
        int flash;
        boolean zoomEnabled;
        int orientation;

        public SavedState(Parcel source, ClassLoader loader) {
            super(source);
            facing = source.readInt();
            // The ratio comes back through AspectRatio.CREATOR, which returns the cached instance.
            ratio = source.readParcelable(loader);
            autoFocus = source.readByte() != 0;
            flash = source.readInt();
            orientation = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(facing);
            out.writeParcelable(ratio, 0);
            out.writeByte((byte) (autoFocus ? 1 : 0));
            out.writeInt(flash);
            out.writeInt(orientation);
        }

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

    /**
     * Open a camera device and start showing camera preview.
     */
    public void start() {
        DebugLog.debug("start");
        // When the first start fails, the old implementation's state is captured and a new one
        // with a SurfaceView preview is built. The state is then replayed onto it. The result of
        // the second start is not checked.
        if (!cameraViewImpl.start()) {
            DebugLog.debug("!start");
            Parcelable state = onSaveInstanceState();
            // Retry with a SurfaceView preview
            cameraViewImpl = new Camera1Impl(createPreviewImpl(getContext(), true), getContext());
            // Maximum widths are not part of SavedState, so they are set again here.
            cameraViewImpl.setMaximumWidth(maximumWidth);
            cameraViewImpl.setMaximumPreviewWidth(maximumPreviewWidth);

            onRestoreInstanceState(state);
            cameraViewImpl.start();
        }
        // Runs on both paths so the finder gets the sizes of whichever implementation is current.
        getFinderView().setScanPhotoSize(getPreviewSize());
        getFinderView().setTakePhotoSize(getPictureSize());
    }

    /**
     * Stop camera preview and close the device.
     */
    public void stop() {
        cameraViewImpl.stop();
    }

    /**
     * @return {@code true} if the camera is opened.
     */
    public boolean isCameraOpened() {
        return cameraViewImpl.isCameraOpened();
    }

    /**
     * @param adjustViewBounds {@code true} if you want the CameraView to adjust its bounds to
     *                         preserve the aspect ratio of camera.
     * @see #getAdjustViewBounds()
     */
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (mAdjustViewBounds != adjustViewBounds) {
            mAdjustViewBounds = adjustViewBounds;
            requestLayout();
        }
    }

    /**
     * @return True when this CameraView is adjusting its bounds to preserve the aspect ratio of
     * camera.
     * @see #setAdjustViewBounds(boolean)
     */
    public boolean getAdjustViewBounds() {
        return mAdjustViewBounds;
    }

    /**
     * Chooses camera by the direction it faces.
     *
     * @param facing The camera facing. Must be either {@link #FACING_BACK} or
     *               {@link #FACING_FRONT}.
     */
    public void setFacing(int facing) {
        cameraViewImpl.setFacing(facing);
    }

    public void switchCamera() {
        // Any facing other than FACING_BACK switches to the back camera.
        if (getFacing() == FACING_BACK) {
            setFacing(FACING_FRONT);
        } else {
            setFacing(FACING_BACK);
        }
    }

    /**
     * Gets the direction that the current camera faces.
     *
     * @return The camera facing.
     */
    public int getFacing() {
        return cameraViewImpl.getFacing();
    }

    /**
     * Gets all the aspect ratios supported by the current camera.
     */
    public Set<AspectRatio> getSupportedAspectRatios() {
        return cameraViewImpl.getSupportedAspectRatios();
    }

    /**
     * Sets the aspect ratio of camera.
     *
     * @param ratio The {@link AspectRatio} to be set.
     */
    public void setAspectRatio(@NonNull AspectRatio ratio, boolean doNotRequestLayout) {
        // Layout is requested only when the implementation reports true.
        if (cameraViewImpl.setAspectRatio(ratio, doNotRequestLayout)) {
            requestLayout();
        }
    }

    /**
     * Gets the current aspect ratio of camera.
     *
     * @return The current {@link AspectRatio}. Can be {@code null}.
     */
    @Nullable
    public AspectRatio getAspectRatio() {
        return cameraViewImpl.getAspectRatio();
    }

    /**
     * Enables or disables the continuous auto-focus mode.
     *
     * @param autoFocus {@code true} to enable continuous auto-focus mode. {@code false} to
     *                  disable it.
     */
    public void setAutoFocus(boolean autoFocus) {
        cameraViewImpl.setAutoFocus(autoFocus);
    }

    /**
     * Returns whether the continuous auto-focus mode is enabled or not.
     *
     * @return {@code true} if the continuous auto-focus mode is enabled.
     */
    public boolean getAutoFocus() {
        return cameraViewImpl.getAutoFocus();
    }

    public void changeCameraZoom(float ratio) {
        cameraViewImpl.setZoom(ratio);
    }


    /**
     * Sets the flash mode.
     *
     * @param flash The desired flash mode.
     */
    public void setFlash(int flash) {
        cameraViewImpl.setFlash(flash);
    }

    /**
     * Gets the current flash mode.
     *
     * @return The current flash mode.
     */
    public int getFlash() {
        return cameraViewImpl.getFlash();
    }

    /**
     * 实际展示的bitmap大小
     */
    public FrameSize getPreviewSize() {
        return cameraViewImpl.getPreviewSize();
    }

    /**
     * 实际拍照的bitmap大小
     */
    public FrameSize getPictureSize() {
        return cameraViewImpl.getPictureSize();
    }

    public void setOnPictureTakenListener(CameraViewImpl.PictureTakenCallback pictureTakenCallback) {
        if (null != cameraViewImpl) {
            cameraViewImpl.setPictureTakenCallback(pictureTakenCallback);
        }
    }

    public void setOnPictureBytesAvailableListener(CameraViewImpl.PictureBytesCallback pictureBytesCallback) {
        if (null != cameraViewImpl) {
            cameraViewImpl.setPictureBytesCallback(pictureBytesCallback);
        }
    }

    public void setOnFocusLockedListener(CameraViewImpl.FocusLockedCallback focusLockedCallback) {
        if (null != cameraViewImpl) {
            cameraViewImpl.setFocusLockedCallback(focusLockedCallback);
        }
    }

    public void setOnTurnCameraFailListener(CameraViewImpl.TurnCameraFailCallback turnCameraFailCallback) {
        if (null != cameraViewImpl) {
            cameraViewImpl.setTurnCameraFailCallback(turnCameraFailCallback);
        }
    }

    public void setOnCameraErrorListener(CameraViewImpl.CameraErrorCallback cameraErrorCallback) {
        if (null != cameraViewImpl) {
            cameraViewImpl.setCameraErrorCallback(cameraErrorCallback);
        }
    }

    public void setOnFrameBytesListener(CameraViewImpl.FrameBytesCallback frameBytesCallback) {
        if (null != cameraViewImpl) {
            cameraViewImpl.setFrameBytesCallback(frameBytesCallback);
        }
    }


    public void takePicture() {
        cameraViewImpl.takePicture();
    }

    public void setPixelsPerOneZoomLevel(int pixelsPerOneZoomLevel) {
        if (null != cameraViewImpl) {
            cameraViewImpl.setPixelsPerOneZoomLevel(pixelsPerOneZoomLevel);
        }
    }

    public void setZoomEnabled(boolean enabled) {
        // Only onTouchEvent reads this; changeCameraZoom sets the zoom regardless.
        mZoomEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    public CameraViewImpl getCameraViewImpl() {
        return cameraViewImpl;
    }

    public int getDefaultOrientation() {
        if (null != cameraViewImpl) {
            return cameraViewImpl.getDefaultOrientation();
        }
        // Returns 0 when there is no implementation, as in the layout editor.
        return 0;
    }

    /**
     * Maps the finder rectangle from view pixels into a region of the preview or picture frame
     * that has the view's aspect. Call it after layout, because a zero view width or height makes
     * the ratios infinite or NaN.
     */
    public CropRegion calculationRect(boolean isTakePhoto) {

        int realPreviewWidth = isTakePhoto ? getPictureSize().getWidth() : getPreviewSize().getWidth();
        int realPreviewHeight = isTakePhoto ? getPictureSize().getHeight() : getPreviewSize().getHeight();

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Rect framingRect = getFinderView().getmFramingRect();

        int cropWidth = realPreviewWidth;
        int cropHeight = realPreviewHeight;
        float finalRatio = 0;
        float viewRatio = (float) viewWidth / viewHeight;

        // Landscape puts the frame's long side across and portrait its short side, so 1920x1080
        // becomes 1080x1920 in portrait.
        if (CameraView.this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            cropWidth = Math.max(realPreviewWidth, realPreviewHeight);
            cropHeight = Math.min(realPreviewWidth, realPreviewHeight);
            finalRatio = (float) cropWidth / (float) cropHeight;
        } else if (CameraView.this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            cropWidth = Math.min(realPreviewWidth, realPreviewHeight);
            cropHeight = Math.max(realPreviewWidth, realPreviewHeight);
            finalRatio = (float) cropWidth / (float) cropHeight;
        } else {
            DebugLog.warn("exception");
            // For an undefined orientation the frame is used as reported, without swapping sides.
            finalRatio = (float) realPreviewWidth / (float) realPreviewHeight;
        }

        // Trims the frame to the view's aspect. For a 1080x1920 frame (0.5625) and a 1080x1600
        // view (0.675), the view is wider, so the height becomes 1080 / 0.675 = 1600.
        if (viewRatio > finalRatio) {
            // 扣除高度，上下裁剪
            cropHeight = (int) (cropWidth / viewRatio);
        } else if (viewRatio < finalRatio) {
            // 扣除宽度，左右裁剪
            cropWidth = (int) (cropHeight * viewRatio);
        }

        // Each finder edge becomes a fraction of the view and is scaled to the trimmed size. A
        // left edge of 81 in a 1080-wide view gives 0.075, which is 81 in a 1080-wide crop. The
        // rectangle is relative to the trimmed region, not the full frame.
        float pointLeftPercent = (float) framingRect.left / viewWidth;
        float pointRight = (float) framingRect.right / viewWidth;
        float pointTopPercent = (float) framingRect.top / viewHeight;
        float pointBottom = (float) framingRect.bottom / viewHeight;
        Rect finderRect =
                new Rect((int) (cropWidth * pointLeftPercent), (int) (cropHeight * pointTopPercent),
                        (int) (cropWidth * pointRight), (int) (cropHeight * pointBottom));

        FrameSize frameSize = new FrameSize(cropWidth, cropHeight);

        CropRegion cropRegion = new CropRegion();
        cropRegion.setRect(finderRect);
        cropRegion.setFrameSize(frameSize);
        DebugLog.info("fragment rect:" + finderRect);
        DebugLog.info("realBitmap size:" + frameSize);
        return cropRegion;
    }


}
