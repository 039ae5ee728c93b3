/*
 * Drives CameraView on the Camera2 path under Robolectric and checks the chosen sizes, the values
 * written into the capture request, the fallback to Camera1 and the conversion of planar frames to
 * NV21. Each test opens its view through start(), which attaches it, records errors, starts it and
 * idles the main looper. Most tests end by asserting that no error was recorded. setUp clears the
 * static CameraConfig.useCamera1 flag and tearDown sets it back to true, so every test class in
 * the same run shares that flag.
 */
package com.evrozo.android.cameraview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.view.MotionEvent;

import com.evrozo.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Camera2 path's rules, on Camera2StandIn's cameras; CameraActivityTest scans and takes on it.
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2Test {
    /**
     * CopyOnWriteArrayList allows the error listener to add from any thread while the test thread
     * reads the list.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // Set before the test builds its CameraView. tearDown restores it, because CameraViewTest
        // expects Camera1Impl from a plain CameraView.
        CameraConfig.useCamera1 = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        CameraConfig.useCamera1 = true;
    }

    @Test
    public void sizesFollowTheSurfaceAndRatioAndStopClosesTheCamera() {
        CameraView view = start(new CameraView(activity));
        // The 4:3 preview, of at least 640 x 600 pixels, that covers the surface; the largest 4:3 picture.
        assertEquals(new CameraSize(1280, 960), view.getPreviewSize());
        assertEquals(new CameraSize(2048, 1536), view.getPictureSize());
        assertFalse(view.getSupportedAspectRatios().contains(AspectRatio.of(4, 3).inverse()));
        view.stop();
        assertFalse(view.isCameraOpened());
        // Passing errors.toString() as the message shows every recorded error if the count is not
        // zero.
        assertEquals(errors.toString(), 0, errors.size());
    }

    @Test
    public void facingFlashFocusAndZoomReachTheCaptureRequest() {
        CameraView view = start(new CameraView(activity));
        // previewRequest, camera and session are package-visible fields of Camera2Impl, so this
        // test lives in the same package to read them.
        Camera2Impl impl = (Camera2Impl) view.getCameraViewImpl();
        view.setFlash(CameraView.FLASH_TORCH);
        // 1f is expected to reach the maximum zoom. At 4x the crop is 4000/4 by 3000/4 = 1000 x
        // 750, centred, so left = (4000 - 1000) / 2 = 1500 and top = (3000 - 750) / 2 = 1125.
        view.changeCameraZoom(1f);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) impl.previewRequest.get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) impl.previewRequest.get(CaptureRequest.CONTROL_AF_MODE));
        assertTrue(view.getAutoFocus());
        // Maximum zoom 4 crops the 4000 x 3000 sensor to its middle quarter.
        assertEquals(new Rect(1500, 1125, 2500, 1875), impl.previewRequest.get(CaptureRequest.SCALER_CROP_REGION));

        view.setFacing(CameraView.FACING_FRONT);
        // Switching facing opens camera "1" and a new session. Idling the main looper lets that
        // work run before the fields are read.
        shadowOf(getMainLooper()).idle();
        assertEquals("1", impl.camera.getId());
        assertNotNull(impl.session);
        // The torch setting must carry over into the new camera's request.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) impl.previewRequest.get(CaptureRequest.FLASH_MODE));
        assertEquals(270 - 180, view.getDefaultOrientation());

        // A tap focuses at its point, kept inside the sensor.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 319, 469, 0));
        // A tap turns continuous autofocus into a single AUTO pass.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) impl.previewRequest.get(CaptureRequest.CONTROL_AF_MODE));
        Rect area = impl.previewRequest.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect();
        // The tap sits near the view's bottom-right corner, so the 600 x 450 area (3/20 of each
        // sensor side) is pushed back so that it ends exactly at the sensor's 4000 x 3000 edge.
        assertEquals(new Rect(3400, 2550, 4000, 3000), area);
        assertEquals(errors.toString(), 0, errors.size());
    }

    @Test
    public void withNoBackCameraStartFallsBackToCamera1AndTheListenersGoWithIt() throws Exception {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        manager.getCameraIdList();
        // With camera "0" gone there is no back camera, and start is expected to hand over to
        // Camera1Impl.
        shadowOf(manager).removeCamera("0");
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        CameraView view = new CameraView(activity);
        // The frame listener is set before start, so the test also checks that it is passed on to
        // the Camera1 implementation.
        view.setOnFrameBytesListener((data, w, h, orientation) -> frames.add(data));
        start(view);
        assertEquals(Camera1Impl.class, view.getCameraViewImpl().getClass());
        // The loop runs at most 100 rounds. Each round advances the looper by one frame interval
        // and sleeps 10 ms of real time so camera threads can post a frame. It stops at the first
        // frame.
        for (int i = 0; i < 100 && frames.isEmpty(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(CameraStandIn.FRAME_MS));
            Thread.sleep(10);
        }
        assertFalse(frames.isEmpty());
        assertEquals(errors.toString(), 0, errors.size());
    }

    @Test
    public void withNoMaximumWidthTheApi23VariantTakesTheHighResolutionPictureSize() {
        // A maximum width of "0" is expected to select Camera2Api23Impl and the sensor's full 4000
        // x 3000 picture size.
        CameraView view = start(new CameraView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tr_maximumWidth, "0").build()));
        assertEquals(Camera2Api23Impl.class, view.getCameraViewImpl().getClass());
        assertEquals(new CameraSize(4000, 3000), view.getPictureSize());
    }

    @Test
    public void framesBecomeNv21WhateverThePlaneStrides() {
        // 4 x 2 pixels; rows padded to 6 bytes, chroma interleaved (pixel stride 2).
        ByteBuffer y = ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 0, 0, 5, 6, 7, 8});
        ByteBuffer u = ByteBuffer.wrap(new byte[]{10, 20, 11});
        ByteBuffer v = ByteBuffer.wrap(new byte[]{20, 10, 21});
        // Y rows start at 0 and 6, giving 1,2,3,4 then 5,6,7,8. Each chroma plane is read at
        // indices 0 and 2, so V gives 20,21 and U gives 10,11. NV21 interleaves V before U:
        // 20,10,21,11.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11},
                Camera2Impl.toNv21(image(4, 2, plane(y, 6, 1), plane(u, 6, 2), plane(v, 6, 2))));
    }

    /** As CameraActivity does, start comes before the view is laid out; the surface then appears. */
    private CameraView start(CameraView view) {
        activity.setContentView(view);
        // The error listener goes on before start so that failures while opening are recorded.
        view.setOnCameraErrorListener((e, message) -> errors.add(message + " " + e));
        view.start();
        // Idling runs the opening work that start and layout posted, so the sizes and session
        // exist when the method returns.
        shadowOf(getMainLooper()).idle();
        return view;
    }

    /**
     * A minimal Image that reports the given size and planes and fixed values for every other
     * getter.
     */
    private static Image image(int width, int height, Image.Plane... planes) {
        return new Image() {
            public int getFormat() { return 0x23; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };
    }

    /**
     * A plane that hands back the given buffer and strides unchanged.
     */
    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
