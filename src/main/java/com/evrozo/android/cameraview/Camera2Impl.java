/*
 * Opens a camera through the Camera2 API. start picks a camera by facing, collects the preview and
 * picture sizes and opens it. Once the device is open and the host surface exists, a capture
 * session is built, and every surface change rebuilds it. A repeating preview request feeds both
 * the preview surface and a YUV reader whose frames are turned into NV21; a separate JPEG reader
 * takes the stills. Focus, flash and zoom live in fields and applySettings writes them into each
 * request, so they survive session rebuilds. afterFocus and focusCallback chain work onto focus
 * locks, and pictureInProgress pauses frames while a still is pending.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera2 接口的相机: 预览画到 PreviewHost 的
 * SurfaceTexture, 帧以 NV21 交给 previewFrameCallback, 拍照的 JPEG 交给 handlePictureData.
 * Device and session callbacks run on the main thread, images on a background thread.
 */
class Camera2Impl extends CameraViewImpl {
    /** AE modes for the flash codes 0 to 4 (off, on, torch, auto, red-eye). */
    private static final int[] AE_MODES = {CaptureRequest.CONTROL_AE_MODE_ON,
            CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, CaptureRequest.CONTROL_AE_MODE_ON,
            CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE};
    /** One pinch step, as a share of the zoom range. */
    private static final float ZOOM_STEP = 1f / 30;

    /**
     * Set by captureStill and cleared when the JPEG arrives, the capture fails or the session
     * closes. frameListener reads it on the background thread.
     */
    final AtomicBoolean pictureInProgress = new AtomicBoolean(false);
    /**
     * Refilled on each start from the SurfaceTexture output sizes, grouped by ratio;
     * getSupportedAspectRatios prunes it.
     */
    final SizeMap previewSizes = new SizeMap();
    final SizeMap pictureSizes = new SizeMap();
    private final CameraManager cameraManager;
    /**
     * Set by chooseCamera, so it is null until the first start, a case getCameraOrientation allows
     * for.
     */
    private CameraCharacteristics characteristics;
    private String cameraId;
    CameraDevice camera;
    CameraCaptureSession session;
    /**
     * Shared by the repeating preview, the focus triggers and focusAt's regions. startSession
     * makes a new one each time and closeSession clears it, so its identity tells which session a
     * callback belongs to.
     */
    CaptureRequest.Builder previewRequest;
    private Surface previewSurface;
    private ImageReader frameReader;
    private ImageReader jpegReader;
    private HandlerThread backgroundThread;
    /**
     * Null between stop and the next start; onOpened reads null as "stopped while opening".
     */
    private Handler frameHandler;
    private AspectRatio aspectRatio;
    private int facing;
    private int flashMode;
    private boolean autoFocus;
    /**
     * A share of the zoom range from 0 to 1, not a zoom factor.
     */
    private float zoom;
    /**
     * Null between gestures; the first event of a gesture only records the finger distance.
     */
    private Float touchZoomDistance;
    // 屏幕方向
    private int rotation;
    /** Runs once the focus that an AF trigger started has locked. */
    private Runnable afterFocus;

    Camera2Impl(PreviewHost preview, Context context) {
        super(preview, context);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        preview.setSurfaceListener(new PreviewHost.SurfaceListener() {
            @Override
            public void onSurfaceChanged() {
                // startSession returns early until the camera is open, so surface changes before
                // that are harmless.
                startSession();
            }
        });
    }

    /**
     * Starts the camera: picks it by facing, collects its sizes and opens it. The capture session
     * follows once the camera is open and the surface is there.
     */
    @Override
    boolean start() {
        try {
            orientationDetector.enable(orientationListener);
            if (!chooseCamera()) {
                return false;
            }
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Both lists are refilled on each start, because setFacing restarts with another
            // camera whose sizes differ.
            previewSizes.clear();
            // A limit of 0 accepts every size (see addSizes).
            addSizes(previewSizes, map.getOutputSizes(SurfaceTexture.class), maxPreviewWidth);
            pictureSizes.clear();
            collectPictureSizes(map);
            // A ratio set through setAspectRatio before start is kept.
            if (aspectRatio == null) {
                aspectRatio = DefaultRatios.DEFAULT;
            }
            rotation = getDisplayOrientation();
            // Chosen now so that sizes exist before the session; startSession chooses again once
            // the surface size is known.
            chooseSizes();
            backgroundThread = new HandlerThread("CameraFrameBackground");
            backgroundThread.start();
            // The handler exists before openCamera, so onOpened finds it non-null unless stop ran
            // in between.
            frameHandler = new Handler(backgroundThread.getLooper());
            // The device callbacks arrive on the preview host's handler.
            cameraManager.openCamera(cameraId, deviceCallback, mPreviewHost.getHandler());
            return true;
        } catch (final Exception e) {
            reportError(e, "初始化摄像头错误");
            return false;
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    void stop() {
        try {
            orientationDetector.disable();
            // The session, readers and surface go before the device is closed.
            closeSession();
            if (camera != null) {
                camera.close();
                camera = null;
            }
            if (backgroundThread != null) {
                // quitSafely lets messages already due run before the looper ends.
                backgroundThread.quitSafely();
            }
            backgroundThread = null;
            // A pending onOpened that sees null closes the device it gets.
            frameHandler = null;
        } catch (final Exception e) {
            reportError(e, "遇到错误");
        }
    }

    /**
     * True exactly when a camera is open.
     */
    @Override
    boolean isCameraOpened() {
        return camera != null;
    }

    /**
     * Sets the facing; an open camera is closed and the new one opened.
     */
    @Override
    void setFacing(int facing) {
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        // A closed camera picks up the new facing on its next start.
        if (isCameraOpened()) {
            stop();
            start();
        }
    }

    @Override
    public int getFacing() {
        return facing;
    }

    /**
     * Removes from previewSizes every ratio that has no picture size, as Camera1Impl does.
     */
    @Override
    Set<AspectRatio> getSupportedAspectRatios() {
        // Removing ratios here is permanent until the next start refills previewSizes.
        for (AspectRatio ratio : previewSizes.getRatios()) {
            if (pictureSizes.sizesFor(ratio) == null) {
                previewSizes.removeRatio(ratio);
            }
        }
        return previewSizes.getRatios();
    }

    @Override
    boolean setAspectRatio(AspectRatio ratio, boolean orientationChanged) {
        // Before the camera opens, any ratio is taken unchecked; chooseSizes later falls back if
        // it has no preview sizes.
        if (aspectRatio == null || !isCameraOpened()) {
            aspectRatio = ratio;
            return true;
        } else if (!aspectRatio.equals(ratio)) {
            if (previewSizes.sizesFor(ratio) == null) {
                throw new UnsupportedOperationException(ratio + " is not supported");
            }
            aspectRatio = ratio;
            // The session is rebuilt so the preview and readers take sizes of the new ratio.
            startSession();
            return true;
        }
        // False means the ratio was already in use.
        return false;
    }

    @Override
    AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        refresh();
    }

    @Override
    boolean isAutoFocus() {
        if (previewRequest == null || !isCameraOpened()) {
            return autoFocus;
        }
        Integer mode = previewRequest.get(CaptureRequest.CONTROL_AF_MODE);
        // Reports the mode actually in the request. It is false when the camera lacks
        // continuous-picture focus even if the flag is set, and false during a tap focus, which
        // switches to AUTO.
        return mode != null && mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    }

    /**
     * Maps 0..1 onto the digital zoom range: 1 crops the sensor by its maximum zoom.
     */
    @Override
    void setZoom(float zoom) {
        // Values outside 0 to 1 are dropped silently; pinchZoom clamps before calling.
        if (zoom < 0 || zoom > 1) return;
        this.zoom = zoom;
        refresh();
    }

    /**
     * Sets the flash code. Codes outside 0 to 4 are not flash modes and are ignored.
     */
    @Override
    void setFlash(int flash) {
        // The same code as the current one is also a no-op; applySettings may still force the code
        // to off.
        if (flash == flashMode || flash < 0 || flash >= AE_MODES.length) {
            return;
        }
        flashMode = flash;
        refresh();
    }

    @Override
    int getFlash() {
        return flashMode;
    }

    /**
     * Takes a picture, after one focus pass in continuous focus. With no session, the error
     * callback runs directly on the calling thread.
     */
    @Override
    void takePicture() {
        if (session == null) {
            if (mPreviewErrorCallback != null) {
                mPreviewErrorCallback.onPreviewError(new Exception("camera open error"), "打开摄像头失败");
            }
            return;
        }
        // In continuous focus, captureStill waits until focusCallback sees the focus locked;
        // otherwise it captures at once.
        if (isAutoFocus()) {
            afterFocus = new Runnable() {
                @Override
                public void run() {
                    captureStill();
                }
            };
            triggerFocus(CaptureRequest.CONTROL_AF_TRIGGER_START);
        } else {
            captureStill();
        }
    }

    /**
     * Sets the display orientation. Camera2 draws the preview upright for the natural orientation,
     * so at 90 and 270 the TextureView turns it back onto the view.
     */
    @Override
    public void setDisplayOrientation(int displayOrientation) {
        rotation = displayOrientation;
        // Other kinds of preview only record the rotation.
        if (!(mPreviewHost.getView() instanceof TextureView)) {
            return;
        }
        float w = mPreviewHost.getWidth();
        float h = mPreviewHost.getHeight();
        Matrix matrix = new Matrix();
        if (rotation == 90 || rotation == 270) {
            // setPolyToPoly maps the corners top-left, top-right, bottom-left and bottom-right. At
            // 90 with a 1080 x 1920 view, the top-right (1080, 0) goes to (0, 0) and the top-left
            // to (0, 1920): a quarter turn stretched to fill the view.
            matrix.setPolyToPoly(new float[]{0, 0, w, 0, 0, h, w, h}, 0, rotation == 90
                    ? new float[]{0, h, 0, 0, w, h, w, 0} : new float[]{w, 0, w, h, 0, 0, 0, h}, 0, 4);
        } else if (rotation == 180) {
            matrix.postRotate(180, w / 2, h / 2);
        }
        ((TextureView) mPreviewHost.getView()).setTransform(matrix);
    }

    /**
     * Tap focus at a view point, with the point mapped as Camera1Impl maps it. It is skipped when
     * the camera has no auto focus mode.
     */
    @Override
    void focusAt(Point point) {
        // Needs a running session and the AUTO focus mode, since that mode is switched to below.
        if (session == null || !contains(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
                CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            return;
        }
        Integer afRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        Integer aeRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (afRegions != null && afRegions > 0) {
            previewRequest.set(CaptureRequest.CONTROL_AF_REGIONS, focusArea(point, 1f));
        }
        if (aeRegions != null && aeRegions > 0) {
            // The metering area is 1.5 times the size of the focus area.
            previewRequest.set(CaptureRequest.CONTROL_AE_REGIONS, focusArea(point, 1.5f));
        }
        // AUTO makes the trigger run one focus scan and lock, which focusCallback waits for.
        previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        updatePreview();
        // After the focus locks, the focus mode is restored from the autoFocus flag.
        afterFocus = new Runnable() {
            @Override
            public void run() {
                // unlockFocus cancels the trigger, and refresh sets the focus mode back from
                // autoFocus.
                unlockFocus();
            }
        };
        triggerFocus(CaptureRequest.CONTROL_AF_TRIGGER_START);
    }

    @Override
    public int getCameraOrientation() {
        Integer sensor = characteristics == null ? null : characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Gives 0 before the first start, while characteristics is still null.
        int orientation = sensor == null ? 0 : sensor;
        // 前置摄像头镜像翻转
        return getFacing() == CameraView.FACING_FRONT ? orientation - 180 : orientation;
    }

    /**
     * Pinch zoom: once the fingers have moved pixelsPerOneZoomLevel pixels since the last step, zoom
     * steps in or out.
     */
    @Override
    boolean pinchZoom(MotionEvent event) {
        float distance = getPointerDistance(event);
        if (touchZoomDistance == null) {
            touchZoomDistance = distance;
            // The first move of a gesture only sets the baseline.
            return true;
        }
        // Example with a threshold of 20: baseline 300 and distance 325 zoom in by 1/30, and 325
        // becomes the new baseline.
        if (Math.abs(distance - touchZoomDistance) >= pixelsPerOneZoomLevel) {
            float step = distance > touchZoomDistance ? ZOOM_STEP : -ZOOM_STEP;
            setZoom(Math.max(0, Math.min(1, zoom + step)));
            // The baseline moves only after a step, so small moves add up until they cross the
            // threshold.
            touchZoomDistance = distance;
        }
        return true;
    }

    @Override
    void endPinchZoom() {
        touchZoomDistance = null;
    }

    /**
     * Camera2Api23Impl adds the high-resolution sizes.
     */
    void collectPictureSizes(StreamConfigurationMap map) {
        // Overridden to add more sources of JPEG sizes.
        addSizes(pictureSizes, map.getOutputSizes(ImageFormat.JPEG), maxPictureWidth);
    }

    /**
     * With a limit, as in Camera1Impl, a size is kept when both sides are within it and it has at
     * least 640 x 600 pixels.
     */
    void addSizes(SizeMap sizeMap, Size[] sizes, int limit) {
        if (sizes == null) {
            return;
        }
        for (Size size : sizes) {
            // Example with a limit of 4000: 1920 x 1080 (2,073,600 pixels) is kept, while 640 x
            // 480 (307,200 pixels) is below 384,000 and dropped.
            if (limit == 0 || (size.getWidth() <= limit && size.getHeight() <= limit
                    && size.getWidth() * size.getHeight() >= 640 * 600)) {
                sizeMap.add(new CameraSize(size.getWidth(), size.getHeight()));
            }
        }
    }

    private boolean chooseCamera() throws CameraAccessException {
        int lensFacing = facing == CameraView.FACING_FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        // The first camera listed with the wanted facing is used.
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
            Integer f = c.get(CameraCharacteristics.LENS_FACING);
            if (f != null && f == lensFacing) {
                cameraId = id;
                characteristics = c;
                return true;
            }
        }
        // With no matching camera, the error is reported and start returns false.
        if (errorCallback != null) {
            errorCallback.onError(new RuntimeException("Cannot find suitable camera."));
        }
        return false;
    }

    /**
     * The picture size is the largest for the ratio, or the largest of all when the ratio has
     * none.
     */
    private void chooseSizes() {
        SortedSet<CameraSize> sizes = previewSizes.sizesFor(aspectRatio);
        if (sizes == null) {
            // When the ratio has no preview sizes, the ratio becomes DEFAULT if it is listed, or
            // otherwise the last ratio visited.
            for (AspectRatio ratio : previewSizes.getRatios()) {
                aspectRatio = ratio;
                if (ratio.equals(DefaultRatios.DEFAULT)) {
                    break;
                }
            }
            sizes = previewSizes.sizesFor(aspectRatio);
        }
        previewSize = sizes.first();
        // Without a surface, the set's first size stays; startSession runs this again once the
        // surface exists.
        if (mPreviewHost.isAvailable()) {
            // The first size that covers the surface, or the largest.
            boolean swapped = rotation == 90 || rotation == 270;
            int desiredWidth = swapped ? mPreviewHost.getHeight() : mPreviewHost.getWidth();
            int desiredHeight = swapped ? mPreviewHost.getWidth() : mPreviewHost.getHeight();
            for (CameraSize size : sizes) {
                previewSize = size;
                // Example at 90 with a 1080 x 1920 host: the target is 1920 x 1080, so of 1280 x
                // 720, 1920 x 1080 and 3840 x 2160 in that order, 1920 x 1080 is chosen.
                if (desiredWidth <= size.getWidth() && desiredHeight <= size.getHeight()) {
                    break;
                }
            }
        }
        sizes = pictureSizes.sizesFor(aspectRatio);
        if (sizes == null) {
            // A ratio with no picture sizes falls back to every picture size merged into one
            // sorted set.
            sizes = new TreeSet<>();
            for (AspectRatio ratio : pictureSizes.getRatios()) {
                sizes.addAll(pictureSizes.sizesFor(ratio));
            }
        }
        pictureSize = sizes.last();
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Stopped while opening.
            if (frameHandler == null) {
                // Closing here keeps a device opened after stop from being left open.
                cameraDevice.close();
                return;
            }
            camera = cameraDevice;
            startSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraDevice.close();
            // A disconnect only clears the camera; no error is reported.
            camera = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            camera = null;
            reportError(new RuntimeException("camera device error " + error), "打开摄像头失败");
        }
    };

    /**
     * (Re)creates the capture session on the preview surface, a YUV reader for the frames and a
     * JPEG reader for the pictures, once the camera is open and the surface is there.
     */
    private void startSession() {
        // Called on surface changes, when the device opens and when the ratio changes; it needs
        // both the device and the surface.
        if (camera == null || !mPreviewHost.isAvailable()) {
            return;
        }
        try {
            // Closing first also drops a pending afterFocus and clears pictureInProgress.
            closeSession();
            chooseSizes();
            // The transform is set again for the new view size.
            setDisplayOrientation(rotation);
            SurfaceTexture texture = (SurfaceTexture) mPreviewHost.getSurfaceTexture();
            // The texture buffer takes the preview size, the same size as the frame reader's
            // images.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);
            // Two images let acquireLatestImage take the newest frame while the older one is still
            // held; the JPEG reader holds one.
            frameReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            frameReader.setOnImageAvailableListener(frameListener, frameHandler);
            jpegReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
            jpegReader.setOnImageAvailableListener(jpegListener, frameHandler);
            final CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewSurface);
            // The JPEG reader is not a target of the preview; only the still requests in
            // captureStill use it.
            request.addTarget(frameReader.getSurface());
            previewRequest = request;
            // Every surface a later request targets must be listed when the session is created.
            camera.createCaptureSession(Arrays.asList(previewSurface, frameReader.getSurface(), jpegReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession configured) {
                            // A session asked for before the last restart is dropped.
                            if (camera == null || request != previewRequest) {
                                return;
                            }
                            session = configured;
                            // Applies the stored settings and starts the repeating preview.
                            refresh();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession failed) {
                            reportError(new RuntimeException("capture session not configured"), "设置预览或帧回调错误");
                        }
                    }, mPreviewHost.getHandler());
        } catch (final Exception e) {
            reportError(e, "设置Preview失败");
        }
    }

    private void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (frameReader != null) {
            frameReader.close();
            frameReader = null;
        }
        if (jpegReader != null) {
            jpegReader.close();
            jpegReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        previewRequest = null;
        // A focus wait or a picture from the closed session must not carry over into the next one.
        afterFocus = null;
        pictureInProgress.set(false);
    }

    /**
     * Writes focus, flash and zoom into a request. Without a flash unit the flash is off.
     */
    private void applySettings(CaptureRequest.Builder request) {
        // Focus is continuous only when the flag is set and the camera supports it; otherwise AF
        // is off.
        boolean continuous = autoFocus && contains(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        request.set(CaptureRequest.CONTROL_AF_MODE, continuous
                ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE : CaptureRequest.CONTROL_AF_MODE_OFF);
        if (!Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
            // This changes the stored code, so getFlash reports off afterwards.
            flashMode = CameraView.FLASH_OFF;
        }
        request.set(CaptureRequest.CONTROL_AE_MODE, AE_MODES[flashMode]);
        // Example: code 2 gives AE on with the torch lit; code 3 gives auto flash with FLASH_MODE
        // off.
        request.set(CaptureRequest.FLASH_MODE, flashMode == 2 ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (active != null && maxZoom != null) {
            // Example: maxZoom 4 and zoom 0.5 give scale 0.4, so a 4000 x 3000 array is cropped to
            // (1200, 900, 2800, 2100). Zoom 0 keeps the whole array.
            float scale = 1 / (1 + (maxZoom - 1) * zoom);
            int w = (int) (active.width() * scale);
            int h = (int) (active.height() * scale);
            request.set(CaptureRequest.SCALER_CROP_REGION, new Rect((active.width() - w) / 2,
                    (active.height() - h) / 2, (active.width() + w) / 2, (active.height() + h) / 2));
        }
    }

    /**
     * Applies the settings to the running preview; without a session they wait for it.
     */
    private void refresh() {
        // Settings changed before the session exists are applied by onConfigured.
        if (session != null) {
            applySettings(previewRequest);
            updatePreview();
        }
    }

    private void updatePreview() {
        try {
            // focusCallback sees every preview result, which is how afterFocus learns of a focus
            // lock.
            session.setRepeatingRequest(previewRequest.build(), focusCallback, mPreviewHost.getHandler());
        } catch (final Exception e) {
            reportError(e, "遇到错误");
        }
    }

    private void triggerFocus(int trigger) {
        try {
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, trigger);
            session.capture(previewRequest.build(), focusCallback, mPreviewHost.getHandler());
            // The trigger goes out in one capture only; resetting it to IDLE keeps the repeating
            // request from firing it again.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (final Exception e) {
            reportError(e, "遇到错误");
        }
    }

    private void unlockFocus() {
        if (session != null) {
            triggerFocus(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            // refresh writes the focus mode from autoFocus again and restarts the repeating
            // preview.
            refresh();
        }
    }

    /**
     * Watches the preview results for the focus lock that afterFocus waits for. A camera that
     * reports no focus state counts as locked.
     */
    private final CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) {
            Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
            if (afterFocus != null && (state == null || state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || state == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                Runnable next = afterFocus;
                // Cleared before running, so a callback that sets a new afterFocus is not dropped,
                // and a later result does not run the old one again.
                afterFocus = null;
                next.run();
            }
        }
    };

    /**
     * Captures one JPEG with the preview's settings. Only one capture runs at a time; frames are
     * dropped until its picture has arrived.
     */
    private void captureStill() {
        // getAndSet checks and claims the flag in one step, so a second call returns while a
        // capture is pending.
        if (session == null || pictureInProgress.getAndSet(true)) {
            return;
        }
        try {
            CaptureRequest.Builder still = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            still.addTarget(jpegReader.getSurface());
            applySettings(still);
            // The JPEG orientation comes from the size config when there is one, and from the
            // display rotation otherwise.
            still.set(CaptureRequest.JPEG_ORIENTATION, getSizeConfig() != null ? getSizeConfig().getOrientation() : rotation);
            still.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            session.capture(still.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession s, CaptureRequest request, long timestamp, long frameNumber) {
                    if (shutterCallback != null) {
                        shutterCallback.onShutter();
                    }
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) {
                    // The flag stays set here; jpegListener clears it once the picture has
                    // arrived.
                    unlockFocus();
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession s, CaptureRequest request, CaptureFailure failure) {
                    // Frames flow again after a failed capture, since no JPEG will come.
                    pictureInProgress.set(false);
                    unlockFocus();
                    reportError(new RuntimeException("capture failed " + failure.getReason()), "点击拍照错误");
                }
            }, mPreviewHost.getHandler());
        } catch (final Exception e) {
            pictureInProgress.set(false);
            reportError(e, "点击拍照错误");
        }
    }

    private final ImageReader.OnImageAvailableListener frameListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage discards older queued frames, so a slow callback gets the newest
            // frame.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            try {
                // While a still is pending, frames are dropped.
                if (previewFrameCallback != null && !pictureInProgress.get()) {
                    previewFrameCallback.onFrame(toNv21(image), image.getWidth(), image.getHeight(), getOrientationForPicture());
                }
            } finally {
                // Closing in finally returns the image to the reader's pool of two, even if the
                // callback throws.
                image.close();
            }
        }
    };

    private final ImageReader.OnImageAvailableListener jpegListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            // A JPEG image has one plane, which holds the encoded bytes.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // Closed before the callbacks, which frees the reader's single slot for the next
            // picture.
            image.close();
            // As PostCaptureTask: frames flow again, then the picture is handed on.
            pictureInProgress.set(false);
            if (rawPictureCallback != null) {
                rawPictureCallback.onPictureTaken(data, getOrientationForPicture());
            }
            handlePictureData(data, pictureSize.getWidth(), pictureSize.getHeight(), DATA_FROM_TYPE.JPEG);
        }
    };

    /**
     * YUV_420_888 to NV21: the Y rows, then V and U interleaved, whatever the planes' strides.
     */
    static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Example: 640 x 480 needs 307,200 Y bytes plus 153,600 chroma bytes, 460,800 in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int pos = 0;
        for (int row = 0; row < height; row++, pos += width) {
            // The row stride can exceed the width, so each row is read from its own offset.
            y.position(row * planes[0].getRowStride());
            y.get(nv21, pos, width);
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // YUV_420_888 gives the U and V planes the same row and pixel strides, so one
                // index serves both.
                int i = row * planes[1].getRowStride() + col * planes[1].getPixelStride();
                // NV21 puts V before U in each pair.
                nv21[pos++] = v.get(i);
                nv21[pos++] = u.get(i);
            }
        }
        return nv21;
    }

    /**
     * A square of 15% of the sensor on each side (times coefficient), x and y swapped as in
     * Camera1Impl, kept inside the sensor's active area.
     */
    private MeteringRectangle[] focusArea(Point point, float coefficient) {
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Example: a 4000 x 3000 array with coefficient 1 gives a 600 x 450 area.
        int w = (int) (active.width() * 0.15f * coefficient);
        int h = (int) (active.height() * 0.15f * coefficient);
        // Example: tapping (540, 960) on a 1080 x 1920 host gives x = 0.5 * 4000 - 300 = 1700 and
        // y = 0.5 * 3000 - 225 = 1275.
        int x = (int) ((float) point.y / mPreviewHost.getHeight() * active.width()) - w / 2;
        int y = (int) ((float) point.x / mPreviewHost.getWidth() * active.height()) - h / 2;
        // Clamping keeps the whole area inside the array.
        x = Math.max(0, Math.min(active.width() - w, x));
        y = Math.max(0, Math.min(active.height() - h, y));
        return new MeteringRectangle[]{new MeteringRectangle(x, y, w, h, MeteringRectangle.METERING_WEIGHT_MAX)};
    }

    private static boolean contains(int[] modes, int mode) {
        // A null list of modes counts as not containing the mode.
        if (modes != null) {
            for (int m : modes) {
                if (m == mode) {
                    return true;
                }
            }
        }
        return false;
    }

    private void reportError(final Exception e, final String message) {
        // The error is always logged, even when no callback is set.
        DebugLog.logDebug(message + " " + e);
        if (mPreviewErrorCallback != null) {
            // Posted to the host's handler, so the callback runs on that thread whichever thread
            // hit the error.
            mPreviewHost.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mPreviewErrorCallback.onPreviewError(e, message);
                }
            });
        }
    }
}
