package com.evrozo.standin;

/*
 * STAND-IN for the camera device (android.hardware.Camera), which Robolectric does not have: it
 * shows a scene image that the run sets. Two cameras, back (sensor at 90) and front (at 270),
 * with preview, picture, focus, flash and zoom parameters like a phone's. While the preview runs,
 * a frame goes to the preview callback on the main looper at once and every FRAME_MS after: the
 * scene scaled to the preview size, as NV21. takePicture stops the preview, calls the shutter
 * callback and hands the scene scaled to the picture size, as JPEG, to the picture callback.
 * autoFocus reports success. Registered for every test in robolectric.properties.
 */

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    public static final long FRAME_MS = 40;
    private static final String PARAMETERS = "preview-size-values=1280x960,1280x720,640x480;preview-size=640x480;"
            + "picture-size-values=2048x1536,1920x1080,1280x960;picture-size=1280x960;"
            + "preview-format-values=yuv420sp;preview-format=yuv420sp;picture-format-values=jpeg;picture-format=jpeg;"
            + "focus-mode-values=auto,continuous-picture,fixed;focus-mode=auto;max-num-focus-areas=1;max-num-metering-areas=1;"
            + "flash-mode-values=off,on,torch,auto;flash-mode=off;"
            + "zoom-supported=true;max-zoom=10;zoom=0;zoom-ratios=100,120,140,160,180,200,220,240,260,280,300";
    private static Bitmap scene;
    private static Camera last;
    private static Bitmap frameScene;
    private static byte[] frame;

    @RealObject
    private Camera camera;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (isPreviewing() && !isReleased()) {
                invokePreviewCallback(nv21());
                main.postDelayed(this, FRAME_MS);
            }
        }
    };

    /** The image the camera sees from now on. */
    public static void setScene(Bitmap bitmap) {
        scene = bitmap;
    }

    /** The camera opened last. */
    public static Camera camera() {
        return last;
    }

    @Resetter
    public static void reset() {
        scene = null;
        last = null;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        last = ShadowCamera.open(cameraId);
        last.getParameters().unflatten(PARAMETERS);
        return last;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    /**
     * Fills only facing and orientation. canDisableShutterSound keeps its default.
     */
    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId;
        info.orientation = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        main.removeCallbacks(nextFrame);
        main.post(nextFrame);
    }

    /**
     * raw and postview are never called here. The platform calls raw, with null data if no raw
     * image exists.
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        stopPreview();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                Camera.Size size = getParameters().getPictureSize();
                if (jpeg != null) {
                    jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
                }
            }
        });
    }

    /**
     * Always reports success, where a device may report false.
     */
    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onAutoFocus(true, camera);
            }
        });
    }

    /** The scene at a size; black without a scene. */
    static Bitmap scaledScene(int width, int height) {
        if (scene == null) {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return Bitmap.createScaledBitmap(scene, width, height, true);
    }

    /** The scene at a size as JPEG. */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaledScene(width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The scene at the preview size as NV21. */
    private byte[] nv21() {
        Camera.Size size = getParameters().getPreviewSize();
        return nv21(size.width, size.height);
    }

    /** The scene at a size as NV21: a Y plane, then V and U for each 2x2 block. Camera2StandIn shows it too. */
    static byte[] nv21(int w, int h) {
        if (frame != null && frameScene == scene && frame.length == w * h * 3 / 2) {
            return frame;
        }
        int[] argb = new int[w * h];
        scaledScene(w, h).getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                yuv[y * w + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    yuv[uv++] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                }
            }
        }
        frameScene = scene;
        frame = yuv;
        return yuv;
    }
}
