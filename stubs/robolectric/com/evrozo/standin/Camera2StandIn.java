package com.evrozo.standin;

/*
 * STAND-IN for the camera2 device, whose capture session Robolectric's camera2 shadows open but
 * never run. It shows the scene that CameraStandIn.setScene sets. Cameras: CameraManager offers a
 * back camera "0" (sensor at 90) and a front camera "1" (at 270), with flash, auto and continuous
 * focus, a 4000 x 3000 sensor, digital zoom to 4 and preview and JPEG sizes like a phone's. While
 * a repeating request targets a YUV_420_888 ImageReader, that reader gets the scene at its size as
 * a YUV_420_888 image (a Y plane; U and V planes interleaved, pixel stride 2, as NV21 buffers
 * are), at once and every CameraStandIn.FRAME_MS after, on the reader's handler. A capture that
 * triggers auto-focus completes with the focus locked; a capture that targets a JPEG reader hands
 * it the scene at its size as JPEG, then completes. Registered for every test in
 * robolectric.properties, with its Cameras and Reader.
 */

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class Camera2StandIn extends ShadowCameraCaptureSessionImpl {
    private static final int PREVIEW = 0x22; // HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED
    private static final int JPEG = 0x21; // HAL_PIXEL_FORMAT_BLOB

    @RealObject
    private CameraCaptureSessionImpl session;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable frames;

    /**
     * Ignores the callback and handler, so repeating frames never reach onCaptureCompleted, unlike
     * on the platform. It returns 1 every time, where the platform returns a new sequence id.
     */
    @Implementation
    protected int setRepeatingRequest(final CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        main.removeCallbacks(frames);
        frames = new Runnable() {
            @Override
            public void run() {
                if (hand(request, ImageFormat.YUV_420_888)) {
                    main.postDelayed(this, CameraStandIn.FRAME_MS);
                }
            }
        };
        frames.run();
        return 1;
    }

    @Implementation
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        // A null handler throws here. The platform then uses the current thread's looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Frame number and timestamp are 0 for every capture, unlike a device's.
                callback.onCaptureStarted(session, request, 0, 0);
                hand(request, ImageFormat.JPEG);
                TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder();
                Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
                if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                    result.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
                }
                callback.onCaptureCompleted(session, request, result.build());
            }
        });
        return 1;
    }

    @Implementation
    protected void close() {
        main.removeCallbacks(frames);
        super.close();
    }

    /** The two cameras, offered as soon as the camera list is read. */
    @Implements(CameraManager.class)
    public static class Cameras extends ShadowCameraManager {
        @Implementation
        protected String[] getCameraIdList() throws CameraAccessException {
            if (super.getCameraIdList().length == 0) {
                addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK));
                addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT));
            }
            return super.getCameraIdList();
        }

        private static CameraCharacteristics characteristics(int facing) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_BACK ? 90 : 270);
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CaptureRequest.CONTROL_AF_MODE_AUTO,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
            shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
            shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
            // 4000 x 3000 is high resolution: it takes 100 ms a frame.
            StreamConfiguration[] sizes = {new StreamConfiguration(PREVIEW, 1280, 960, false),
                    new StreamConfiguration(PREVIEW, 1280, 720, false), new StreamConfiguration(PREVIEW, 640, 480, false),
                    new StreamConfiguration(PREVIEW, 480, 640, false), new StreamConfiguration(JPEG, 4000, 3000, false),
                    new StreamConfiguration(JPEG, 2048, 1536, false), new StreamConfiguration(JPEG, 1920, 1080, false)};
            StreamConfigurationDuration[] frameTimes = {new StreamConfigurationDuration(JPEG, 4000, 3000, 100_000_000L)};
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(sizes, frameTimes,
                    new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, true));
            return characteristics;
        }
    }

    /** An ImageReader that the camera hands its images to; acquireLatestImage takes the last one. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Reader extends ShadowNativeImageReader {
        private Image latest;

        @Implementation
        protected synchronized Image acquireLatestImage() {
            Image image = latest;
            latest = null;
            return image;
        }
    }

    /**
     * Hands each open reader of the format that the request targets the scene at its size, on the
     * reader's handler. False when the request targets no open reader of the format.
     */
    private static boolean hand(CaptureRequest request, int format) {
        boolean handed = false;
        for (Surface target : request.getTargets()) {
            // Robolectric notes on a reader's surface the reader it belongs to.
            ImageReader reader = ReflectionHelpers.<AtomicReference<ImageReader>>getField(Shadow.extract(target),
                    "containerImageReader").get();
            if (reader == null || reader.getImageFormat() != format
                    || !ReflectionHelpers.<Boolean>getField(reader, "mIsReaderValid")) {
                continue;
            }
            Reader shadow = Shadow.extract(reader);
            Image image = format == ImageFormat.JPEG ? jpeg(reader.getWidth(), reader.getHeight())
                    : yuv(reader.getWidth(), reader.getHeight());
            synchronized (shadow) {
                shadow.latest = image;
            }
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
            handed = true;
        }
        return handed;
    }

    private static Image jpeg(int width, int height) {
        return new StandInImage(ImageFormat.JPEG, width, height,
                new StandInPlane(ByteBuffer.wrap(CameraStandIn.jpeg(width, height)), 0, 0));
    }

    /** NV21's bytes as YUV_420_888 planes: Y, then U and V over the interleaved VU rows. */
    private static Image yuv(int width, int height) {
        byte[] nv21 = CameraStandIn.nv21(width, height);
        int size = width * height;
        return new StandInImage(ImageFormat.YUV_420_888, width, height,
                new StandInPlane(ByteBuffer.wrap(nv21, 0, size).slice(), width, 1),
                new StandInPlane(ByteBuffer.wrap(nv21, size + 1, size / 2 - 1).slice(), width, 2),
                new StandInPlane(ByteBuffer.wrap(nv21, size, size / 2 - 1).slice(), width, 2));
    }

    private static final class StandInImage extends Image {
        private final int format;
        private final int width;
        private final int height;
        private final Plane[] planes;

        StandInImage(int format, int width, int height, Plane... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        /**
         * Always 0, where a device gives the capture time.
         */
        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Does nothing here. On the platform, a closed image throws on further use.
         */
        @Override
        public void close() {
        }
    }

    private static final class StandInPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        StandInPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
