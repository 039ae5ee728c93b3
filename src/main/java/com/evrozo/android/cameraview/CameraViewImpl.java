/*
 * Abstract base for camera back-ends in this package: it holds the preview host, the optional
 * callbacks and the size, width and zoom settings that setters fill in, declares the camera
 * operations each subclass implements, and supplies shared helpers. Subclasses hand captured bytes
 * to handlePictureData. It decodes them on an AsyncTask background thread, mirrors front-camera
 * images, and passes the bitmap with getOrientationForPicture to pictureCallback. That orientation
 * combines cameraOrientation, which orientationListener derives from sensor pitch, with the
 * subclass's getCameraOrientation. Device matching, pinch distance and display rotation are small
 * helpers that subclasses can call.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.util.Set;

/**
 * 基类, 处理设备方向以及在后台线程上解码捕获图像
 */
public abstract class CameraViewImpl {
    /**
     * 视图托管器, 提供相机预览视图
     */
    protected final PreviewHost mPreviewHost;
    /**
     * Every callback field may be null and is set only through its setter; handlePictureData skips
     * all work when pictureCallback is null.
     */
    protected PictureCallback pictureCallback;
    protected RawPictureCallback rawPictureCallback;
    protected ErrorCallback errorCallback;
    protected PreviewErrorCallback mPreviewErrorCallback;
    protected ShutterCallback shutterCallback;
    protected PreviewFrameCallback previewFrameCallback;
    protected CameraSize previewSize;
    protected CameraSize pictureSize;
    protected int maxPreviewWidth = 0;
    /**
     * Device rotation in degrees: 0 until orientationListener first writes it, then one of 0, 90,
     * 180 or 270; getOrientationForPicture reads it whenever a picture or frame is handed out.
     */
    protected int cameraOrientation;
    protected int targetWidth = 720;
    protected int maxPictureWidth = 0;
    protected int pixelsPerOneZoomLevel = 80;
    protected SizeSelector sizeConfig;
    protected Context context;
    protected OrientationDetector orientationDetector;

    /**
     * Each sensor reading replaces cameraOrientation with the rotation that computeDisplayRotation
     * picks; azimuth is passed along but the choice is made from pitch.
     */
    protected OrientationDetector.OrientationListener orientationListener = new OrientationDetector.OrientationListener() {
        @Override
        public void onOrientationChanged(float azimuth, float pitch) {
            cameraOrientation = computeDisplayRotation(azimuth, pitch);
        }
    };

    /**
     * Package-private, so only classes in this package can build subclasses; the detector is
     * created here, but this constructor does not attach orientationListener to it.
     */
    CameraViewImpl(PreviewHost viewHost, Context context) {
        this.mPreviewHost = viewHost;
        this.context = context;
        this.orientationDetector = new OrientationDetector(context, 300);
    }

    /**
     * True only when Build.BRAND and Build.MODEL are both non-empty and contain the given strings,
     * ignoring case; for example deviceBrand "abc" matches a BRAND of "XABCY". An empty argument
     * matches any non-empty value, and a null argument throws NullPointerException once the Build
     * value passes its checks.
     */
    protected boolean matchesDevice(String deviceBrand, String deviceModel) {
        boolean brandOk = Build.BRAND != null
                && Build.BRAND.length() > 0
                && Build.BRAND.toLowerCase().contains(deviceBrand.toLowerCase());

        boolean modelOk = Build.MODEL != null
                && Build.MODEL.length() > 0
                && Build.MODEL.toLowerCase().contains(deviceModel.toLowerCase());

        return brandOk && modelOk;
    }

    View getPreviewView() {
        return mPreviewHost.getView();
    }

    public SizeSelector getSizeConfig() {
        return sizeConfig;
    }

    public void setSizeConfig(SizeSelector sizeConfig) {
        this.sizeConfig = sizeConfig;
    }

    public void setOrientationDetector(OrientationDetector orientationDetector) {
        this.orientationDetector = orientationDetector;
    }

    abstract boolean start();

    abstract void stop();

    abstract boolean isCameraOpened();

    abstract void setZoom(float zoom);

    abstract void setFacing(int facing);

    abstract public int getFacing();

    abstract Set<AspectRatio> getSupportedAspectRatios();

    abstract boolean setAspectRatio(AspectRatio ratio, boolean orientationChanged);

    abstract AspectRatio getAspectRatio();

    abstract void setAutoFocus(boolean autoFocus);

    abstract boolean isAutoFocus();

    abstract void setFlash(int flash);

    abstract int getFlash();

    abstract void takePicture();

    abstract public void setDisplayOrientation(int displayOrientation);

    abstract void focusAt(Point point);

    abstract public int getCameraOrientation();

    abstract boolean pinchZoom(MotionEvent event);

    abstract void endPinchZoom();

    /**
     * Straight-line distance between pointers 0 and 1; for example (10,10) and (13,14) give 5. The
     * event must hold at least two pointers, or getX(1) throws.
     */
    protected float getPointerDistance(MotionEvent event) {
        float f0x = event.getX(0) - event.getX(1);
        float f0y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(f0x * f0x + f0y * f0y);
    }

    public void setPictureCallback(PictureCallback pictureCallback) {
        this.pictureCallback = pictureCallback;
    }

    public void setRawPictureCallback(RawPictureCallback rawPictureCallback) {
        this.rawPictureCallback = rawPictureCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setPreviewErrorCallback(PreviewErrorCallback previewErrorCallback) {
        this.mPreviewErrorCallback = previewErrorCallback;
    }

    public void setShutterCallback(ShutterCallback shutterCallback) {
        this.shutterCallback = shutterCallback;
    }

    public void setPreviewFrameCallback(PreviewFrameCallback previewFrameCallback) {
        this.previewFrameCallback = previewFrameCallback;
    }

    /**
     * Returns at once, with no callback, when pictureCallback is null or data is null or empty.
     * Otherwise decoding happens off the calling thread, and the callback later gets the bitmap,
     * or null if decoding failed. w and h are read only for POSTVIEW data, and the orientation is
     * taken when the background work runs, not when this is called.
     */
    protected void handlePictureData(final byte[] data, final int w, final int h, final DATA_FROM_TYPE dataType) {
        if (pictureCallback == null || data == null || data.length <= 0) {
            return;
        }

        // AsyncTask.execute runs the Runnable on a background thread, so onPictureTaken is also
        // called there and not on the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                DebugLog.logDebug("byteArrayToBitmapByPictureTaken Runnable");
                if (dataType == DATA_FROM_TYPE.JPEG) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } else if (dataType == DATA_FROM_TYPE.POSTVIEW) {
                    bitmap = decodeYuvToBitmap(data, w, h);

                    if (bitmap == null) {
                        DebugLog.logDebug("postview bitmap is null");
                    } else {
                        DebugLog.logDebug("postview bitmap is ok");
                        DebugLog.logDebug("postview bitmap width:" + bitmap.getWidth()
                                + " height:" + bitmap.getHeight());

                    }
                } else if (dataType == DATA_FROM_TYPE.RAW) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    if (bitmap == null) {
                        DebugLog.logDebug("raw bitmap is null");
                    } else {
                        DebugLog.logDebug("raw bitmap is ok");
                    }
                }


                if (bitmap != null) {
                    DebugLog.logDebug("taken bitmap size:" + bitmap.getWidth() + " x " + bitmap.getHeight() + ", ori:" + getOrientationForPicture());
                }

                // 1 为前置摄像头, 图像需要镜像
                if (getFacing() == CameraView.FACING_FRONT) {
                    // Checked again because the field is read later on the background thread and
                    // may have been replaced or cleared since scheduling; a null bitmap is passed
                    // on without mirroring.
                    if (pictureCallback != null) {
                        pictureCallback.onPictureTaken(bitmap != null ? mirror(bitmap) : null, getOrientationForPicture());
                    }
                } else {
                    if (pictureCallback != null) {
                        pictureCallback.onPictureTaken(bitmap, getOrientationForPicture());
                    }
                }
            }
        });
    }

    /**
     * Returns a new bitmap flipped left to right: preScale(-1, 1) negates x, and createBitmap with
     * filtering on applies that matrix over the full source size.
     */
    private Bitmap mirror(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * YUV 帧先压缩为 JPEG, 再解码为 Bitmap
     */
    protected Bitmap decodeYuvToBitmap(byte[] data, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bit = null;
        try {
            // Reads data as YUY2 at the given size, and null strides let YuvImage derive them from
            // the width; compressing to JPEG at quality 100 gives BitmapFactory an encoded stream
            // it can decode.
            YuvImage image = new YuvImage(data, ImageFormat.YUY2, width, height, null);
            ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 100, imageBytes);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inMutable = false;
            bit = BitmapFactory.decodeByteArray(imageBytes.toByteArray(), 0,
                    imageBytes.toByteArray().length, options);
            imageBytes.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bit;
    }


    /**
     * Picks from pitch alone: above 135 or below -135 gives 180, (45, 135] gives 270, [-135, -45)
     * gives 90 and anything else 0. For example pitch 100 gives 270, -60 gives 90, and exactly 45
     * or -45 falls to 0.
     */
    private int computeDisplayRotation(float azm, float pitch) {
        int ret = 0;
        if (pitch < -135f || pitch > 135f) {
            ret = 180;
        } else if (pitch > 45f && pitch <= 135f) {
            ret = 270;
        } else if (pitch >= -135f && pitch < -45f) {
            ret = 90;
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Converts the default display's Surface rotation constant to degrees, so ROTATION_90 becomes
     * 90; the result stays 0 if no WindowManager is returned or the rotation is none of the four
     * constants.
     */
    protected int getDisplayOrientation() {
        int result = 0;
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            Display display = manager.getDefaultDisplay();
            int rotation = display.getRotation();

            switch (rotation) {
                case Surface.ROTATION_0:
                    result = 0;
                    break;
                case Surface.ROTATION_90:
                    result = 90;
                    break;
                case Surface.ROTATION_180:
                    result = 180;
                    break;
                case Surface.ROTATION_270:
                    result = 270;
                    break;
            }
        }

        DebugLog.logDebug("display orientation:" + result);

        return result;
    }

    public void setPixelsPerOneZoomLevel(int pixelsPerOneZoomLevel) {
        // Zero or negative values are ignored and the previous value is kept. There is no upper
        // bound check.
        if (pixelsPerOneZoomLevel <= 0) {
            return;
        }

        this.pixelsPerOneZoomLevel = pixelsPerOneZoomLevel;
    }

    public void setMaxPictureWidth(int maxPictureWidth) {
        this.maxPictureWidth = maxPictureWidth;
    }

    public void setMaxPreviewWidth(int maxPreviewWidth) {
        this.maxPreviewWidth = maxPreviewWidth;
    }

    public CameraSize getPictureSize() {
        return this.pictureSize;
    }

    public CameraSize getPreviewSize() {
        return this.previewSize;
    }

    /**
     * Returns the negated sum of device and camera rotation, not reduced to any range: with
     * cameraOrientation 90 and getCameraOrientation 90 the result is -180. PictureCallback,
     * RawPictureCallback and PreviewFrameCallback all receive this value.
     */
    protected int getOrientationForPicture() {
        return -(cameraOrientation + getCameraOrientation());
    }


    public int getTargetWidth() {
        return targetWidth;
    }

    /**
     * The bitmap can be null when decoding fails, and the call comes from handlePictureData's
     * background thread.
     */
    public interface PictureCallback {
        void onPictureTaken(Bitmap data, int orientation);
    }

    /**
     * Gets the undecoded capture bytes; PostCaptureTask calls it before handlePictureData starts
     * decoding.
     */
    public interface RawPictureCallback {
        void onPictureTaken(byte[] data, int orientation);
    }

    public interface ErrorCallback {
        void onError(Exception e);
    }

    public interface PreviewErrorCallback {
        void onPreviewError(Exception e, String message);
    }

    public interface ShutterCallback {
        void onShutter();
    }

    /**
     * FrameDispatchTask calls this through frameHandler with the stored frame, its cached size and
     * getOrientationForPicture.
     */
    public interface PreviewFrameCallback {
        void onFrame(byte[] data, int w, int h, int orientation);
    }

    /**
     * Chooses the decode path in handlePictureData: JPEG (decoded as RGB_565) and RAW go straight
     * through BitmapFactory, while POSTVIEW goes through decodeYuvToBitmap and is the only type
     * that uses the width and height.
     */
    protected enum DATA_FROM_TYPE {
        /** 处理 JPEG 类型的图像 */
        JPEG,
        /** 处理 一般是 YUV 类型的图像 */
        POSTVIEW,
        /** 处理 RAW 类型的图像数据 */
        RAW;
    }
}
