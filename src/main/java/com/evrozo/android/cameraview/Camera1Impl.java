/*
 * Drives one device camera through the android.hardware.Camera API on behalf of CameraViewImpl. It
 * picks a camera by facing, opens it, collects and filters the preview and picture sizes, writes
 * one shared Camera.Parameters object, and attaches the preview surface and a frame callback. The
 * start and stop methods bracket that lifecycle, and a surface-change listener re-runs preview
 * binding, parameter setup and callback registration while a camera is open. Flash, focus, aspect
 * ratio and rotation are kept in fields even while the camera is closed, and configureParameters
 * reapplies them on every open. Captures and frame work go to a background HandlerThread that is
 * torn down before each shot and recreated when JPEG data arrives, and most failures are posted to
 * the preview error callback rather than thrown.
 */
package com.evrozo.android.cameraview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.collection.SparseArrayCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every camera call in this class goes through the deprecated android.hardware.Camera API, so its
 * deprecation warnings are silenced for the whole class.
 */
@SuppressWarnings("deprecation")
class Camera1Impl extends CameraViewImpl {
    /**
     * Maps CameraView flash codes to Camera.Parameters flash-mode strings. setFlashInternal looks
     * up both the requested code and the current one here, and a code with no entry comes back as
     * null.
     */
    private static final SparseArrayCompat<String> FLASH_MODES = new SparseArrayCompat<>();

    static {
        FLASH_MODES.put(CameraView.FLASH_OFF, Camera.Parameters.FLASH_MODE_OFF);
        FLASH_MODES.put(CameraView.FLASH_ON, Camera.Parameters.FLASH_MODE_ON);
        FLASH_MODES.put(CameraView.FLASH_TORCH, Camera.Parameters.FLASH_MODE_TORCH);
        FLASH_MODES.put(CameraView.FLASH_AUTO, Camera.Parameters.FLASH_MODE_AUTO);
        FLASH_MODES.put(CameraView.FLASH_RED_EYE, Camera.Parameters.FLASH_MODE_RED_EYE);
    }
    /**
     * Guards takePictureInternal so only one capture starts while it is true. Nothing in this
     * class sets it back to false.
     */
    final AtomicBoolean pictureInProgress = new AtomicBoolean(false);
    /**
     * Reset to false each time stopBackgroundThread tears the frame thread down, so the flag never
     * outlives the thread it guarded.
     */
    final AtomicBoolean frameInProgress = new AtomicBoolean(false);
    /**
     * 屏幕预览拍照切换
     */
    AtomicBoolean previewActive = new AtomicBoolean(false);
    /**
     * Bound to backgroundThread's looper. It is null from stopBackgroundThread until the next
     * startBackgroundThread, which includes the whole span of a picture capture.
     */
    Handler frameHandler;
    private HandlerThread backgroundThread;
    /**
     * Filled in place by Camera.getCameraInfo during chooseCamera. When no camera matches, it is
     * left holding the info of the last camera checked. Its orientation feeds every
     * display-orientation calculation below.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Both maps group sizes by aspect ratio. openCamera clears and refills them on every open, so
     * their contents always describe the camera opened last.
     */
    private final SizeMap previewSizes = new SizeMap();
    private final SizeMap pictureSizes = new SizeMap();
    private AspectRatio aspectRatio;
    private boolean showingPreview;
    /**
     * A CameraView flash code, not a platform string. While the camera is closed it only records
     * the request, and configureParameters applies it after the next open.
     */
    private int flashMode;
    private boolean autoFocus;
    private int facing;
    /**
     * A null value means no camera is open; isCameraOpened, start and many guards below test
     * exactly this.
     */
    private Camera mCamera;
    /**
     * Read once per open and then changed in place by the setters, which push it with
     * setParameters. pinchZoom and focusAt work on fresh copies from getParameters instead.
     */
    private Camera.Parameters parameters;
    /**
     * Holds -1 when chooseCamera found no camera with the requested facing.
     */
    private int cameraId;
    /**
     * Finger distance at the last applied zoom step. A null value means the current pinch gesture
     * has not recorded a starting distance yet.
     */
    protected Float touchZoomDistance;
    byte[] previewData;
    /**
     * stop zeroes previewWidth and previewHeight together with the frame thread teardown.
     */
    int previewWidth;
    int previewHeight;
    //屏幕方向
    private int rotation = -90;
    // 相机预览的显示角度
    private int displayOrientation;

    /**
     * Registers a surface listener. Whenever the surface changes while a camera is open, it
     * rebinds the preview to the surface, recomputes sizes against the surface's new dimensions,
     * and registers a fresh frame callback.
     */
    Camera1Impl(PreviewHost preview, Context context) {
        super(preview, context);
        preview.setSurfaceListener(new PreviewHost.SurfaceListener() {
            @Override
            public void onSurfaceChanged() {
                DebugLog.logDebug("onSurfaceChanged() mCamera is null:" + (mCamera == null));
                // A change that arrives with no open camera is ignored; start binds the surface
                // itself if it is available by then.
                if (mCamera != null) {
                    setUpPreview();
                    configureParameters();
                    setupPreviewCallback();
                }
            }
        });
    }

    /**
     * This rewrites {@link #cameraId} and {@link #cameraInfo}.
     */
    private void chooseCamera() {
        // Takes the first camera whose facing matches, so on a device with two back cameras the
        // lower index always wins.
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                this.cameraId = i;
                return;
            }
        }
        // Marks that no camera matched. openCamera still runs next with this id, and any failure
        // there goes to the preview error callback.
        cameraId = -1;
        if (errorCallback != null){
            errorCallback.onError(new RuntimeException("Cannot find suitable camera."));
        }
    }

    /**
     * Runs the full start sequence. chooseCamera must run before openCamera, because openCamera
     * opens whatever cameraId holds.
     */
    @Override
    boolean start() {
        try {
            DebugLog.logDebug("start() start");
            // The orientation detector runs for the whole open period and is disabled first thing
            // in stop.
            orientationDetector.enable(orientationListener);
            chooseCamera();
            openCamera();
            // When the surface is not ready yet, the preview surface and frame callback are
            // attached only later, by onSurfaceChanged.
            if (mPreviewHost.isAvailable()) {
                setUpPreview();
                setupPreviewCallback();
            }
            // configureParameters reads showingPreview to decide whether to stop and restart the
            // preview around a parameter change, so it must be true before later reconfigurations.
            showingPreview = true;
            startBackgroundThread();
            // openCamera reports its own failures and leaves mCamera null, so null here is the
            // only sign that opening failed.
            if (mCamera != null) {
                mCamera.startPreview();
                previewActive.set(true);
            } else {
                DebugLog.logDebug("start() mCamera is null");
                return false;
            }
            DebugLog.logDebug("start() end");
            return true;
        } catch (final Exception e) {
            DebugLog.logDebug("start() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
            return false;
        }
    }

    @Override
    void stop() {
        try {
            DebugLog.logDebug("stop() start");
            orientationDetector.disable();
            // Clearing the preview dimensions together with the frame thread means no stale size
            // survives into the next start.
            previewWidth = 0;
            previewHeight = 0;
            // The frame thread is quit and joined before the preview stops and the camera is
            // released, so no task is still running on it when the camera goes away.
            stopBackgroundThread();
            if (mCamera != null) {
                mCamera.stopPreview();
                previewActive.set(false);
            }
            showingPreview = false;
            releaseCamera();
            DebugLog.logDebug("stop() end");
        } catch (final Exception e) {
            DebugLog.logDebug("stop() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
        }
    }
    @Override
    boolean isCameraOpened() {
        return mCamera != null;
    }

    /**
     * An unchanged facing is a no-op. A new facing only takes effect through a full stop and
     * start, which reruns chooseCamera; while the camera is closed it is just stored for the next
     * start.
     */
    @Override
    void setFacing(int facing) {
        try {
            if (this.facing == facing) {
                return;
            }
            this.facing = facing;
            if (isCameraOpened()) {
                stop();
                start();
            }
        } catch (final Exception e) {
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
        }
    }

    @Override
    public int getFacing() {
        return facing;
    }

    /**
     * Removes from previewSizes, in place, every ratio that has no picture size. The removed
     * ratios stay gone until openCamera clears and refills the map.
     */
    @Override
    Set<AspectRatio> getSupportedAspectRatios() {
        for (AspectRatio ratio : previewSizes.getRatios()) {
            if (pictureSizes.sizesFor(ratio) == null) {
                previewSizes.removeRatio(ratio);
            }
        }
        return previewSizes.getRatios();
    }

    /**
     * Returns true when the ratio is stored for later or applied now, and false when it equals the
     * current one. With the camera open, a ratio with no preview sizes throws
     * UnsupportedOperationException, which this method does not catch.
     */
    @Override
    boolean setAspectRatio(AspectRatio ratio, boolean isOrientationChanged) {
        // Once openCamera has run, aspectRatio is never null, so this branch only defers while the
        // camera is closed or no ratio was ever set.
        if (aspectRatio == null || !isCameraOpened()) {
            // Handle this later when mCamera is opened
            aspectRatio = ratio;
            return true;
        } else if (!aspectRatio.equals(ratio)) {
            final Set<CameraSize> sizes = previewSizes.sizesFor(ratio);
            if (sizes == null) {
                throw new UnsupportedOperationException(ratio + " is not supported");
            } else {
                aspectRatio = ratio;
                // Reconfiguring picks new preview and picture sizes for the ratio and restarts the
                // preview if it was showing.
                configureParameters();
                return true;
            }
        }
        return false;
    }

    @Override
    AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    /**
     * setAutoFocusInternal stores the flag even when the camera is closed, but reports true only
     * when the camera is open and the cached parameters were changed, which is the only case that
     * needs pushing.
     */
    @Override
    void setAutoFocus(boolean autoFocus) {
        DebugLog.logDebug("setAutoFocus() start");
        if (this.autoFocus == autoFocus) {
            DebugLog.logDebug("setAutoFocus() mAutoFocus == autoFocus");
            // 如果已经是相同模式了就不再设置
            return;
        }
        try {
            if (setAutoFocusInternal(autoFocus)) {
                mCamera.setParameters(parameters);
            }
            DebugLog.logDebug("setAutoFocus() end");
        } catch (final Exception e) {
            DebugLog.logDebug("setAutoFocus() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
        }
    }

    /**
     * With the camera closed, this reports the stored request. With it open, it reads the cached
     * parameters, and any focus mode whose name contains "continuous" counts, including both
     * continuous-picture and continuous-video.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    boolean isAutoFocus() {
        try {
            if (!isCameraOpened()) return this.autoFocus;
            final String focusMode = parameters.getFocusMode();
            if (focusMode == null) return false;
            return focusMode.contains("continuous");
        } catch (final Exception e) {
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
            return false;
        }
    }

    /**
     * Maps 0..1 onto an index into zoomRatios. For example, 31 ratios at zoom 0.5 give index 15,
     * and zoom 1 gives the last index, 30.
     */
    @Override
    void setZoom(float zoom) {
        if (zoom < 0 || zoom > 1) return;
        try {
            if (!parameters.isZoomSupported()) return;
            final List<Integer> zoomRatios = parameters.getZoomRatios();
            if (zoomRatios == null) return;
            if (zoomRatios.size() <= 0) return;
            // The index is passed to setZoom as a zoom level, and the platform treats zoom levels
            // as positions in this ratio list.
            int zoomLevel = Math.round((zoomRatios.size() - 1) * zoom);
            if (zoomLevel >= 0 && zoomLevel < zoomRatios.size()) {
                parameters.setZoom(zoomLevel);
                mCamera.setParameters(parameters);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "改变镜头缩放失败");
                    }
                });
            }
        }
    }

    /**
     * Sets the flash code. Parameters reach the camera only when setFlashInternal reports a
     * change.
     */
    @Override
    void setFlash(int flash) {
        // Comparing against the stored code skips repeats. This also covers a request equal to the
        // value setFlashInternal fell back to.
        if (flash == flashMode) {
            return;
        }
        try {
            if (setFlashInternal(flash)) {
                mCamera.setParameters(parameters);
            }
        } catch (final Exception e) {
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
        }
    }

    @Override
    int getFlash() {
        return flashMode;
    }

    @Override
    void takePicture() {
        try {
            DebugLog.logDebug("takePicture() start");
            // Unlike the other error paths, this one calls the callback directly on the calling
            // thread instead of posting it.
            if (!isCameraOpened()) {
                // 如果Camera没开，就也弹出错误提示
                if (mPreviewErrorCallback != null) {
                    mPreviewErrorCallback.onPreviewError(new Exception("camera open error"), "打开摄像头失败");
                }
                return;
            }
            // In continuous focus mode, a running focus is cancelled and one autoFocus pass is
            // made first. The shot follows in its callback whether focus succeeded or not.
            if (isAutoFocus()) {
                mCamera.cancelAutoFocus();
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        takePictureInternal();
                    }
                });
            } else {
                takePictureInternal();
            }
            DebugLog.logDebug("takePicture() end");
        } catch (final Exception e) {
            DebugLog.logDebug("takePicture() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
        }
    }
     @Override
    public void setDisplayOrientation(int orientation) {
        try {
            DebugLog.logDebug("Orientation:" + rotation + "->" + orientation);
            // The field starts at -90, so the first call with any real screen angle always gets
            // past this check.
            if (rotation == orientation) {
                return;
            }
            rotation = orientation;
            if (isCameraOpened()) {
                DebugLog.logDebug("isCameraOpened, parametersOrientation:" + orientation);
                // 更改旋转角度
                int displayOrientation;
                if (getFacing() == CameraView.FACING_BACK) {
                    // For example, a back camera mounted at 90 with rotation 0 gives 90, and with
                    // rotation 90 it gives 0.
                    displayOrientation = (cameraInfo.orientation - rotation + 360) % 360;
                } else {
                    // The front formula folds in mirroring. For example, a front camera at 270
                    // with rotation 0 gives 360 - 270 = 90, and with rotation 90 it gives (360 -
                    // 0) % 360 = 0.
                    displayOrientation = (360 - (cameraInfo.orientation + rotation) % 360) % 360;
                }
                DebugLog.logDebug("before orientation change set camera DisplayOrientation:" + displayOrientation);
                mCamera.setDisplayOrientation(displayOrientation);
                this.displayOrientation = displayOrientation;
                DebugLog.logDebug("after orientation change set camera DisplayOrientation:" + displayOrientation);
            }

        } catch (final Exception e) {
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "设置显示方向错误");
                    }
                });
            }
        }
    }
    /**
     * The front camera's value is shifted by 180 to account for mirroring, so a mount of 270
     * reports 90 and a mount of 90 reports -90. The result is not normalised to 0..359.
     */
    @Override
    public int getCameraOrientation() {
        int cameraOrientation;
        if (cameraInfo != null) {
            if (getFacing() == CameraView.FACING_FRONT) {
                // 镜像翻转
                cameraOrientation = cameraInfo.orientation - 180;
            } else {
                cameraOrientation = cameraInfo.orientation;
            }
        } else {
            cameraOrientation = 0;
        }
        return cameraOrientation;
    }
    /**
     * Pinch zoom. The first event only records the finger distance. Later events step zoom once
     * the distance has changed by at least pixelsPerOneZoomLevel since the last applied step.
     */
    @Override
    boolean pinchZoom(MotionEvent motionEvent) {
        try {
            DebugLog.logDebug("zoom() start");
            // 获得移动时的放大比例
            Camera.Parameters params = mCamera.getParameters();
            // 获得现在的放大比例和最大的放大比例
            int maxZoom = params.getMaxZoom();
            // Zoom values here are platform zoom levels from 0 to getMaxZoom, not zoom ratios.
            int zoom = params.getZoom();
            // 设置放大或缩小的速度
            float newDist = getPointerDistance(motionEvent);
            if (touchZoomDistance == null) {
                touchZoomDistance = newDist;
                // The first move of a gesture only records the baseline distance and reports the
                // event handled without zooming.
                return true;
            }
            int sumZoom = 0;
            // Steps grow with the zoom range: maxZoom 99 gives 99 / 30 + 1 = 4 levels per step,
            // and maxZoom 10 gives 1.
            int zoomSpeed = (int) (maxZoom / 30 + 1);
            if ((newDist - touchZoomDistance) >= pixelsPerOneZoomLevel) {
                // 放大
                if (zoom < maxZoom) {
                    // Zooming in is capped at maxZoom. For example, zoom 97 with step 4 lands on
                    // 99 instead of 101.
                    if (zoom + zoomSpeed > maxZoom) {
                        zoom += (maxZoom - zoom);
                    } else {
                        zoom += zoomSpeed;
                    }
                }
                // The step counts as applied even at the limit, so the reference distance still
                // moves and the fingers must travel a full threshold again.
                sumZoom = 1;
            } else if ((touchZoomDistance - newDist) >= pixelsPerOneZoomLevel) {
                // 缩小
                if (zoom > 0) {
                    // Zooming out floors at level 1 rather than 0. For example, zoom 3 with step 4
                    // becomes 1, and a zoom already at 0 stays unchanged.
                    if (zoom - zoomSpeed < 1) {
                        zoom -= (zoom - 1);
                    } else {
                        zoom -= zoomSpeed;
                    }
                }
                sumZoom = 1;
            }
            if (sumZoom != 0) {
                // The baseline moves only when a step is applied, so small finger movements add up
                // until they cross pixelsPerOneZoomLevel.
                touchZoomDistance = newDist;
                params.setZoom(zoom);
                mCamera.setParameters(params);
            }
            DebugLog.logDebug("zoom() end");
            return true;
        } catch (final Exception e) {
            DebugLog.logDebug("zoom() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "摄像头缩放失败");
                    }
                });
            }

        }
        return false;
    }
    /**
     * Clears the baseline so the next pinch starts by recording a new distance instead of
     * comparing against the old gesture.
     */
    @Override
    void endPinchZoom() {
        touchZoomDistance = null;
    }

    /**
     * Opens the camera chosen by {@link #chooseCamera()} and collects its supported sizes.
     */
    private void openCamera() {
        DebugLog.logDebug("openCamera");
        try {
            // Reopening without a stop releases the previous camera first, because only one Camera
            // handle is held at a time.
            if (mCamera != null) {
                DebugLog.logDebug("mCamera is not null, releaseCamera()");
                releaseCamera();
            }
            DebugLog.logInfo("open camera id:" + cameraId);
            mCamera = Camera.open(cameraId);
            parameters = mCamera.getParameters();

            // Supported preview sizes
            previewSizes.clear();
            List<Camera.Size> szNewPicList = parameters.getSupportedPreviewSizes();
            // sizeComparator orders the platform list from largest to smallest area, so the log
            // lists the biggest sizes first.
            Collections.sort(szNewPicList, sizeComparator);
            String tmpInfo = "Supported Preview Size: ";
            for (Camera.Size size : szNewPicList) {
                tmpInfo += (size.width + " x " + size.height + " ");
                // When maxPreviewWidth is nonzero, it caps both preview dimensions. Sizes under 640 x
                // 600 = 384000 pixels are also dropped. For example, 1280 x 720 (921600) is kept
                // only when maxPreviewWidth is at least 1280.
                if (maxPreviewWidth == 0) {
                    previewSizes.add(new CameraSize(size.width, size.height));
                } else if (size.width <= maxPreviewWidth && size.height <= maxPreviewWidth) {
                    if ((size.width * size.height) >= (640 * 600)) {
                        previewSizes.add(new CameraSize(size.width, size.height));
                    }
                }
            }
            DebugLog.logInfo(tmpInfo);
            // Supported picture sizes;
            pictureSizes.clear();
            szNewPicList = parameters.getSupportedPictureSizes();
            Collections.sort(szNewPicList, sizeComparator);
            tmpInfo = "Supported Picture Size: ";
            for (Camera.Size size : szNewPicList) {
                tmpInfo += (size.width + " x " + size.height + " ");
                // The same filtering applies to picture sizes, with maxPictureWidth as the cap.
                if (maxPictureWidth == 0) {
                    pictureSizes.add(new CameraSize(size.width, size.height));
                } else if (size.width <= maxPictureWidth && size.height <= maxPictureWidth) {
                    if ((size.width * size.height) >= (640 * 600)) {
                        pictureSizes.add(new CameraSize(size.width, size.height));
                    }
                }
            }
            DebugLog.logInfo(tmpInfo);
            // With no ratio requested yet, the default ratio is used. configureParameters falls
            // back further if the camera has no sizes for it.
            if (aspectRatio == null) {
                aspectRatio = DefaultRatios.DEFAULT;
            }
            // 配置界面转动角度
            rotation = getDisplayOrientation();
            // Sizes, format and the rotation read above go in before the display orientation is
            // set, which follows the screen rotation even where a SizeSelector turned the picture.
            configureParameters();
            rotation = getDisplayOrientation();
            // computeDisplayOrientation branches on the facing stored in cameraInfo, which
            // chooseCamera filled for the camera just opened.
            int displayOrientation = computeDisplayOrientation(rotation);
            DebugLog.logDebug("before open camera set camera DisplayOrientation:" + displayOrientation);
            mCamera.setDisplayOrientation(displayOrientation);
            this.displayOrientation = displayOrientation;
            DebugLog.logDebug("after open camera set camera DisplayOrientation:" + displayOrientation);


        } catch (final Exception e) {
            DebugLog.logDebug("openCamera() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "初始化摄像头错误");
                    }
                });
            }
        }
    }

    /**
     * Binds the preview to whichever surface the host exposes: a SurfaceHolder when its surface
     * class is SurfaceHolder, otherwise its SurfaceTexture.
     */
    @SuppressLint("NewApi")
    private void setUpPreview() {
        try {
            DebugLog.logDebug("setUpPreview() start");
            if (mPreviewHost.getSurfaceClass() == SurfaceHolder.class) {
                mCamera.setPreviewDisplay(mPreviewHost.getSurfaceHolder());
            } else {
                mCamera.setPreviewTexture((SurfaceTexture) mPreviewHost.getSurfaceTexture());
            }
            DebugLog.logDebug("setUpPreview() end");

        } catch (final Exception e) {
            DebugLog.logDebug("setUpPreview() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "设置Preview失败");
                    }
                });
            }
        }
    }

    private void setupPreviewCallback() {
        try {
            DebugLog.logDebug("setupPreviewCallback() start");
            // A new listener is built on every call and replaces any earlier one on the camera. It
            // is given this instance so it can reach the fields it shares with it.
            PreviewFrameListener previewFrameListener = new PreviewFrameListener(this);
            mCamera.setPreviewCallback(previewFrameListener);
            DebugLog.logDebug("setupPreviewCallback() end");
        } catch (final Exception e) {
            DebugLog.logDebug("setupPreviewCallback() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "设置预览或帧回调错误");
                    }
                });
            }
        }
    }

    /**
     * The frame thread is stopped before the shot, so no frame work runs during capture;
     * onPictureData starts a fresh one for the JPEG.
     */
    private void takePictureInternal() {
        DebugLog.logDebug("takePictureInternal() start");
        stopBackgroundThread();
        try {
            // getAndSet lets only the caller that flips the flag from false to true start a
            // capture. Any other call reaches the log line without taking a picture.
            if (!pictureInProgress.getAndSet(true)) {
                // The raw and postview callbacks are null, so only the shutter and JPEG callbacks
                // fire.
                mCamera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        DebugLog.logDebug("takePictureInternal onShutter");
                        if (shutterCallback != null) {
                            shutterCallback.onShutter();
                        }
                    }
                }, null, null, new Camera.PictureCallback() {

                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        DebugLog.logDebug("takePictureInternal jpeg onPictureTaken");
                        // An empty or null JPEG is only logged, and nothing is posted for it.
                        if (data != null && data.length > 0) {
                            DebugLog.logDebug("jpeg data.length:" + data.length);
                            onPictureData(data, camera, DATA_FROM_TYPE.JPEG);
                        } else {
                            DebugLog.logDebug("jpeg data is null");
                        }
                    }
                });
            }
            DebugLog.logDebug("takePictureInternal() end");
        } catch (final Exception e) {
            DebugLog.logDebug("takePictureInternal() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "点击拍照错误");
                    }
                });
            }
            // After a failed capture the frame thread is started again so frame handling resumes.
            startBackgroundThread();
        }
    }

    /**
     * A fresh thread must be started, because takePictureInternal left frameHandler null.
     */
    private void onPictureData(byte[] jpeg, Camera camera, DATA_FROM_TYPE fromType) {
        DebugLog.logDebug("takePcitureCallback() start");
        startBackgroundThread();
        // The JPEG bytes, their source type and the camera are handed to a PostCaptureTask, which
        // runs on the new frame thread.
        frameHandler.post(new PostCaptureTask(this, jpeg, fromType, camera));
        DebugLog.logDebug("takePcitureCallback() end");
    }

    private void releaseCamera() {
        try {
            DebugLog.logDebug("releaseCamera() mCamera is not null:" + (mCamera != null));
            if (mCamera != null) {
                // The frame callback is detached before release, so the listener receives no more
                // frames from this camera.
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
            DebugLog.logDebug("releaseCamera() end");

        } catch (final Exception e) {
            DebugLog.logDebug("releaseCamera() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
        }
    }
    /**
     * Turns a screen rotation into the angle passed to setDisplayOrientation. For example, a front
     * camera at 270 with screen 0 gives (360 - 270) % 360 = 90, and a back camera at 90 with
     * screen 270 gives (90 - 270 + 360) % 360 = 180.
     */
    private int computeDisplayOrientation(int screenDisplayOrientation) {
        int cameraOrientation = cameraInfo.orientation;
        DebugLog.logDebug("camera orientation:" + cameraOrientation);
        int displayOrientation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int screenOrientation = cameraOrientation + screenDisplayOrientation;

            displayOrientation = (360 - screenOrientation % 360) % 360; // compensate the mirror
        } else { // back-facing
            displayOrientation = (cameraOrientation - screenDisplayOrientation + 360) % 360;
        }
        DebugLog.logDebug("cal orientation:" + displayOrientation);

        return displayOrientation;
    }

    /**
     * Walks the choices in the SortedSet's order and returns the first one at least as large as
     * the surface in both dimensions, or the last one visited if none is. Without an available
     * surface it returns the first choice. An empty set then makes first() throw, and otherwise
     * yields null.
     */
    private CameraSize chooseOptimalSize(final SortedSet<CameraSize> choices) {
        if (!mPreviewHost.isAvailable()) {
            return choices.first();
        }
        int desiredWidth;
        int desiredHeight;
        final int surfaceWidth = mPreviewHost.getWidth();
        final int surfaceHeight = mPreviewHost.getHeight();
        // 根据屏幕方向和摄像头方向设置swap
        if (!isDimensionSwapped(rotation)) {
            desiredWidth = surfaceWidth;
            desiredHeight = surfaceHeight;
        } else {
            desiredWidth = surfaceHeight;
            desiredHeight = surfaceWidth;
        }
        CameraSize result = null;
        for (CameraSize size : choices) {
            result = size;
            if (desiredWidth <= size.getWidth() &&
                    desiredHeight <= size.getHeight()) {
                break;
            }
        }
        return result;

    }
    /**
     * An unsupported ratio falls back to findDefaultAspectRatio.
     */
    private void configureParameters() {
        try {
            // Preview and picture sizes are both taken for the same ratio, which keeps the preview
            // and the photo framed alike.
            SortedSet<CameraSize> sizes = previewSizes.sizesFor(aspectRatio);
            if (sizes == null) { // Not supported
                aspectRatio = findDefaultAspectRatio();
                sizes = previewSizes.sizesFor(aspectRatio);
            }
            previewSize = chooseOptimalSize(sizes);
            sizes = pictureSizes.sizesFor(aspectRatio);
            if (sizes != null && !sizes.isEmpty()) {
                // Starts from the set's last element and keeps any strictly larger area, so among
                // equal areas the earliest one found wins.
                pictureSize = sizes.last();
                for (CameraSize size : sizes) {
                    if (pictureSize.getWidth() * pictureSize.getHeight() < size.getWidth() * size.getHeight()) {
                        pictureSize = size;
                    }
                }
            } else {
                // With no picture size for the ratio, this takes the largest supported size
                // between 384000 and maxPictureWidth squared. For example, with maxPictureWidth 2000 (limit
                // 4000000), 2592 x 1944 is skipped and 2048 x 1536 is taken. Failing that, it
                // keeps the camera's current picture size.
                List<Camera.Size> szNewPicList = parameters.getSupportedPictureSizes();
                Collections.sort(szNewPicList, sizeComparator);
                for (Camera.Size size : szNewPicList) {
                    if ((size.width * size.height) < (640 * 600)) {
                        continue;
                    }
                    // A maxPictureWidth of 0 makes this limit 0, so no size qualifies. pictureSize
                    // then keeps any value it already holds, or takes the camera's current size
                    // when it is null.
                    if ((size.width * size.height) <= (maxPictureWidth * maxPictureWidth)) {
                        pictureSize = new CameraSize(size.width, size.height);
                        break;
                    }
                }
                if (pictureSize == null) {
                    Camera.Size size = parameters.getPictureSize();
                    pictureSize = new CameraSize(size.width, size.height);
                }
            }
            boolean needRestart = false;
            // Sizes are changed with the preview stopped and the preview restarted afterwards.
            // previewActive tracks both steps.
            if (showingPreview && mCamera != null) {
                mCamera.stopPreview();
                previewActive.set(false);
                needRestart = true;
            }
            DebugLog.logInfo("Set Preview Size:" + previewSize.getWidth() + " x " + previewSize.getHeight());
            DebugLog.logInfo("Set Picture Size:" + pictureSize.getWidth() + " x " + pictureSize.getHeight());
            parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
            // A size config's orientation replaces the rotation field itself, not just the value
            // sent here, so later chooseOptimalSize and isDimensionSwapped calls see it too.
            if (getSizeConfig() != null) {
                rotation = getSizeConfig().getOrientation();
            }
            // setRotation sets the rotation written into captured JPEGs; the on-screen preview
            // angle is set separately by setDisplayOrientation.
            parameters.setRotation(rotation); // 设置旋转角度
            // 设置预览格式
            List<Integer> preFormats = parameters.getSupportedPreviewFormats();
            DebugLog.logDebug("preFormats:" + preFormats.toString());
            // NV21 is requested only when listed, and otherwise the device's default preview
            // format stays.
            if (preFormats.contains(ImageFormat.NV21)) {
                parameters.setPreviewFormat(ImageFormat.NV21);
            }
            // 设置图片格式
            List<Integer> picFormats = parameters.getSupportedPictureFormats();
            DebugLog.logDebug("picFormats:" + picFormats.toString());
            if (picFormats.contains(ImageFormat.JPEG)) {
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setJpegQuality(100);
            }

            // 配置聚焦
            setAutoFocusInternal(autoFocus);
            setFlashInternal(flashMode);

            // With no open camera, the choices stay in the cached parameters only.
            if (mCamera != null) {
                mCamera.setParameters(parameters);
                if (needRestart) {
                    mCamera.startPreview();
                    previewActive.set(true);
                }
            }

        } catch (final Exception e) {
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "配置摄像头参数错误");
                    }
                });
            }
        }

    }

    /**
     * Returns the default ratio if the preview map has it, otherwise the last ratio iterated, or
     * null if the map is empty.
     */
    private AspectRatio findDefaultAspectRatio() {
        AspectRatio newRatio = null;
        for (AspectRatio ratio : previewSizes.getRatios()) {
            newRatio = ratio;
            if (ratio.equals(DefaultRatios.DEFAULT)) {
                break;
            }
        }
        return newRatio;
    }


    /**
     * Only the two quarter-turn angles swap width and height; 0 and 180 keep them.
     */
    private boolean isDimensionSwapped(int orientation) {
        return orientation == 90 || orientation == 270;
    }

    /**
     * Orders sizes by pixel area, largest first. For example, 1920 x 1080 (2073600) sorts before
     * 1280 x 720 (921600), and equal areas compare as 0.
     */
    private final Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size size, Camera.Size size1) {
            int area = size.height * size.width;
            int area1 = size1.height * size1.width;
            if (area1 < area) {
                return -1;
            } else if (area1 > area) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Always records the flag. With the camera open, it picks the focus mode in this order:
     * continuous-picture when autofocus is requested and supported, then fixed, then infinity,
     * then the first supported mode. So a request for autofocus on a camera without
     * continuous-picture can still end in fixed.
     */
    private boolean setAutoFocusInternal(boolean autoFocus) {
        try {
            DebugLog.logDebug("setAutoFocusInternal() autoFocus:" + autoFocus);
            this.autoFocus = autoFocus;
            if (isCameraOpened()) {
                final List<String> modes = parameters.getSupportedFocusModes();
                if (autoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                } else if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                } else {
                    parameters.setFocusMode(modes.get(0));
                }
            } else {
                DebugLog.logDebug("setAutoFocusInternal() end false");
                return false;
            }
            DebugLog.logDebug("setAutoFocusInternal() end true");
            return true;

        } catch (final Exception e) {
            DebugLog.logDebug("setAutoFocusInternal() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "配置对焦错误");
                    }
                });
            }
            return false;
        }
    }

    /**
     * Returns true only when the cached parameters were changed and need pushing. With the camera
     * closed, it stores the code and returns false.
     */
    private boolean setFlashInternal(int flash) {
        try {
            if (isCameraOpened()) {
                final List<String> modes = parameters.getSupportedFlashModes();
                final String mode = FLASH_MODES.get(flash);
                // A supported requested mode is applied and stored.
                if (modes != null && modes.contains(mode)) {
                    parameters.setFlashMode(mode);
                    this.flashMode = flash;
                    return true;
                }
                final String currentMode = FLASH_MODES.get(flashMode);
                // Otherwise, the flash is forced off when the camera reports no flash modes or the
                // current mode is not listed. For example, on a camera with no flash modes, any
                // request ends as FLASH_OFF.
                if (modes == null || !modes.contains(currentMode)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    this.flashMode = CameraView.FLASH_OFF;
                    return true;
                }
                // Reached when the request is unsupported but the current mode is: nothing
                // changes. For example, asking for red-eye while auto is current and supported
                // keeps auto.
                return false;
            } else {
                this.flashMode = flash;
                return false;
            }

        } catch (final Exception e) {
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "配置闪光灯错误");
                    }
                });
            }
            return false;
        }
    }
    /**
     * Builds a new HandlerThread on every call and binds frameHandler to its looper. getLooper
     * blocks until the thread has prepared that looper.
     */
    private void startBackgroundThread() {
        try {
            DebugLog.logDebug("startBackgroundThread() start");
            backgroundThread = new HandlerThread("CameraFrameBackground");
            backgroundThread.start();
            frameHandler = new Handler(backgroundThread.getLooper());
            DebugLog.logDebug("startBackgroundThread() end");
        }catch (final Exception e) {
            DebugLog.logDebug("startBackgroundThread() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
        }
    }

    /**
     * join waits until the thread has finished after quit. Nulling both fields means a later start
     * never reuses a dead looper; a frame task that quit dropped no longer holds frameInProgress.
     */
    private void stopBackgroundThread() {
        DebugLog.logDebug("stopBackgroundThread() start");
        try {
            if (backgroundThread != null) {
                backgroundThread.quit();
            }
            if (backgroundThread != null) {
                backgroundThread.join();
            }
            backgroundThread = null;
            frameHandler = null;
            // A frame task that was running finished before join returned, so clearing the flag
            // here cannot race with it.
            frameInProgress.set(false);
            DebugLog.logDebug("stopBackgroundThread() end");

        } catch (final Exception e) {
            DebugLog.logDebug("stopBackgroundThread() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
        }
    }

    /**
     * Tap-to-focus: focuses and meters on a square around the touched point, then restores the
     * configured focus mode when focusing ends.
     */
    @Override
    protected void focusAt(Point point) {
        try {
            DebugLog.logDebug("onTouchOneFocus() start");
            if (mCamera == null) {
                return;
            }
            // Only when the camera lists modes and "auto" is missing does the tap do nothing; an
            // empty or null list lets it go on.
            List<String> supportedFocusModes = mCamera.getParameters().getSupportedFocusModes();
            if (supportedFocusModes != null && supportedFocusModes.size() > 0) {
                //auto模式基本每款都有，如果手机连这个模式都没有的话，点击屏幕手动聚焦这个功能就不能使用了。
                if (!supportedFocusModes.contains("auto")) return;
            }
            // Shared by both focus paths. When a pass ends, it cancels focus and pushes the cached
            // parameters with the configured mode back to the camera.
            final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    DebugLog.logDebug("onAutoFocus:" + success);
                    try {
                        mCamera.cancelAutoFocus();
                        //连续聚焦启动
                        if (setAutoFocusInternal(autoFocus)) {
                            mCamera.setParameters(parameters);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            Camera.Parameters parameters = mCamera.getParameters();
            // Cameras without focus-area support get a plain autoFocus pass on their current
            // areas.
            if (parameters.getMaxNumFocusAreas() <= 0) {
                try {
                    mCamera.autoFocus(autoFocusCallback);
                    return;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return;
                }
            }
            mCamera.cancelAutoFocus();
            List<Camera.Area> focusAreas = new ArrayList<>();
            List<Camera.Area> meteringAreas = new ArrayList<>();
            Camera.Size previewSize = parameters.getPreviewSize();
            // The focus square has side 300 and the metering square has side 450, both in the
            // camera's -1000..1000 area space.
            Rect focusRect = calculateFocusRect(point.x, point.y, 1.0f, previewSize);
            Rect meteringRect = calculateFocusRect(point.x, point.y, 1.5f, previewSize);
            if (focusRect == null || meteringRect == null) {
                return;
            }
            // Each list holds one area, and 1000 is the highest weight Camera.Area allows.
            focusAreas.add(new Camera.Area(focusRect, 1000));
            meteringAreas.add(new Camera.Area(meteringRect, 1000));
            parameters.setMeteringAreas(meteringAreas);
            //进行对焦时， 强制对焦模式为auto, 确保实现点击屏幕的手动对焦功能
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            parameters.setFocusAreas(focusAreas);
            try {
                // Only this fresh copy carries the auto mode and areas; the cached parameters
                // field keeps the configured focus mode for the callback to restore.
                mCamera.setParameters(parameters);
            } catch (RuntimeException e3) {
                e3.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // autoFocus is issued only while the surface is available, the camera is open and
                // the preview is marked active.
                if (mPreviewHost.isAvailable() && isCameraOpened() && previewActive.get()) {
                    mCamera.autoFocus(autoFocusCallback);
                }
            } catch (RuntimeException e2) {
                DebugLog.logDebug("mCamera.autoFocus() exception");
                e2.printStackTrace();
            }
            DebugLog.logDebug("onTouchOneFocus() end");
        } catch (final Exception e) {
            DebugLog.logDebug("onTouchOneFocus() exception");
            if (mPreviewErrorCallback != null) {
                mPreviewHost.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewErrorCallback.onPreviewError(e, "遇到错误");
                    }
                });
            }
        }
    }

    /**
     * Maps a view point into the camera's -1000..1000 area space, with x and y swapped. For
     * example, on a 1080 x 1920 view, tap (540, 480) gives center (-500, 0). With side 300 that
     * yields (-650, -150, -350, 150). The square is kept inside -1000..1000 on all four sides.
     */
    private Rect calculateFocusRect(float x, float y, float coefficient, Camera.Size previewSize) {
        try {
            // The square's side in area units: 300 for coefficient 1.0 and 450 for 1.5.
            int i = Float.valueOf(300f * coefficient).intValue();

            // 传感器坐标系与屏幕坐标系的 x、y 互换
            int centerX = (int) ((y / mPreviewHost.getHeight()) * 2000 - 1000);
            int centerY = (int) ((x / mPreviewHost.getWidth()) * 2000 - 1000);

            // The upper bound 1000 - i keeps the right and bottom edges inside 1000. For example,
            // centerX 950 with side 300 gives left 800, which is clamped to 700 so right is 1000.
            int left = clamp(centerX - i / 2, -1000, 1000 - i);
            int top = clamp(centerY - i / 2, -1000, 1000 - i);

            RectF rectF = new RectF(left, top, left + i, top + i);

            return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Bounds x to min..max, with max checked first; the callers always pass min no greater than
     * max.
     */
    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }
}
