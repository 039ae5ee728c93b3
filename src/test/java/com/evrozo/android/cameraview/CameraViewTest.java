/*
 * Runs CameraView on the Camera1 path against CameraStandIn's camera, which shows the scene set in
 * setUp: a light CARD on a dark 640 x 480 background. setUp starts the view before the activity is
 * started, resumed and made visible, as CameraActivity does. The tests then poll with await, which
 * advances the main looper one frame interval at a time with short real sleeps, because frames and
 * pictures arrive there. Listener output lands in thread-safe lists and the shutters counter. The
 * tests cover frame content, taking pictures while the frame thread is busy, parameters and saved
 * state, touch gestures, crop mapping and the finder's drawing.
 */
package com.evrozo.android.cameraview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Parcel;
import android.view.MotionEvent;

import com.evrozo.CardImages;
import com.evrozo.standin.CameraStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * android.hardware.Camera and its Parameters are deprecated platform APIs, and these tests read
 * them directly.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    // The scene: a light card on a dark background.
    private static final Rect CARD = new Rect(100, 80, 540, 400);
    /**
     * Copy-on-write lists let camera callbacks add entries while the test thread reads them.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Each entry holds a frame's bytes, width and height.
     */
    private final List<Object[]> frames = new CopyOnWriteArrayList<>();
    private final List<Bitmap> pictures = new CopyOnWriteArrayList<>();
    /**
     * Counts focus-locked callbacks. The picture test expects one per picture taken.
     */
    private int shutters;
    private Activity activity;
    private CameraView view;

    /** As CameraActivity does, start comes before the view is laid out. */
    @Before
    public void setUp() {
        CameraStandIn.setScene(CardImages.card(640, 480, CARD));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        view = new CameraView(activity);
        activity.setContentView(view);
        view.setOnCameraErrorListener((e, message) -> errors.add(message + " " + e));
        // The listeners below are registered after start but before the activity becomes visible.
        view.start();
        // The bytes are cloned, so a stored frame keeps its values even if the array handed to the
        // listener is filled again later.
        view.setOnFrameBytesListener((data, w, h, orientation) -> frames.add(new Object[]{data.clone(), w, h}));
        view.setOnPictureTakenListener((bitmap, orientation) -> pictures.add(bitmap));
        view.setOnFocusLockedListener(() -> shutters++);
        controller.start().resume().visible();
        // Runs everything that start and the lifecycle calls posted, so each test begins with the
        // camera opening.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startOpensTheCameraAndFramesOfTheSceneReachTheListener() {
        await(() -> !frames.isEmpty());
        assertTrue(view.isCameraOpened());
        assertEquals(new CameraSize(1280, 960), view.getPreviewSize());
        Object[] frame = frames.get(0);
        byte[] data = (byte[]) frame[0];
        int w = (int) frame[1];
        assertEquals(1280, w);
        assertEquals(960, (int) frame[2]);
        // NV21 holds a full-size Y plane plus half as many chroma bytes: 1280 * 960 * 3 / 2 =
        // 1,843,200.
        assertEquals(w * 960 * 3 / 2, data.length);
        // Luminance: the card's middle is light, the corner dark.
        assertTrue((data[w * 480 + 640] & 0xFF) > 200);
        // Offsets are row * w + column into the Y plane: (480, 640) is the frame's centre, and
        // (10, 10) is near its top-left corner.
        assertTrue((data[w * 10 + 10] & 0xFF) < 100);
        assertEquals(errors.toString(), 0, errors.size());
    }

    @Test
    public void takePictureHandsABitmapOfTheSceneAndWorksAgain() throws InterruptedException {
        // The picture is taken while a frame waits on the busy frame thread.
        Camera1Impl camera1 = (Camera1Impl) view.cameraViewImpl;
        CountDownLatch busy = new CountDownLatch(1);
        // Keeps the frame thread asleep for 500 ms. busy.await ensures the sleep has begun, so the
        // next frame queues behind it with frameInProgress set.
        camera1.frameHandler.post(() -> {
            busy.countDown();
            pause(500);
        });
        busy.await();
        await(camera1.frameInProgress::get);
        view.takePicture();
        // The first picture must arrive even though a frame is still pending.
        await(() -> pictures.size() == 1);
        view.takePicture();
        // A second takePicture must also deliver, showing that the first left no state that blocks
        // it.
        await(() -> pictures.size() == 2);
        Bitmap picture = pictures.get(1);
        assertEquals(view.getPictureSize(), new CameraSize(picture.getWidth(), picture.getHeight()));
        assertEquals(2048, picture.getWidth());
        // In the 2048-pixel-wide picture, (1024, 768) falls on the card and (20, 20) on the
        // background.
        assertTrue(Color.red(picture.getPixel(1024, 768)) > 200);
        assertTrue(Color.red(picture.getPixel(20, 20)) < 100);
        assertEquals(2, shutters);
        // Frames flow again after the pictures.
        frames.clear();
        await(() -> !frames.isEmpty());
    }

    @Test
    public void facingFlashAndRatioReachTheCameraAndSurviveASavedState() {
        // A host's SizeSelector turns the picture; the preview still follows the screen (rotation 0).
        view.cameraViewImpl.setSizeConfig(() -> 90);
        view.setFacing(CameraView.FACING_FRONT);
        // The assertion relies on the front camera's id being equal to CAMERA_FACING_FRONT.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, parameters().getInt("rotation"));
        assertEquals(90, ((ShadowCamera) Shadow.extract(CameraStandIn.camera())).getDisplayOrientation());
        view.setFlash(CameraView.FLASH_TORCH);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters().getFlashMode());
        assertTrue(view.getSupportedAspectRatios().contains(AspectRatio.of(16, 9)));
        view.setAspectRatio(AspectRatio.of(16, 9), false);
        view.setZoomEnabled(true);
        // After the 16:9 ratio is chosen, the preview is expected to be 1280 x 720 and the picture
        // 1920 wide.
        assertEquals(1280, parameters().getPreviewSize().width);
        assertEquals(720, parameters().getPreviewSize().height);
        assertEquals(1920, parameters().getPictureSize().width);

        Parcel parcel = Parcel.obtain();
        view.onSaveInstanceState().writeToParcel(parcel, 0);
        // The parcel must be rewound before reading. Otherwise CREATOR would start reading at the
        // end of what was written.
        parcel.setDataPosition(0);
        // The state is restored into a fresh view that was never started, so the getters below
        // reflect only the saved state.
        CameraView restored = new CameraView(activity);
        restored.onRestoreInstanceState(CameraView.SavedState.CREATOR.createFromParcel(parcel));
        assertEquals(CameraView.FACING_FRONT, restored.getFacing());
        assertEquals(CameraView.FLASH_TORCH, restored.getFlash());
        assertEquals(AspectRatio.of(16, 9), restored.getAspectRatio());
        assertTrue(restored.isZoomEnabled());
    }

    @Test
    public void aPinchZoomsAndATapFocusesWithinTheCameraRange() {
        view.setZoomEnabled(true);
        // Two moves whose finger spread grows from 50 to 150 pixels are expected to leave the zoom
        // at exactly 1.
        view.onTouchEvent(pinch(50));
        view.onTouchEvent(pinch(150));
        assertEquals(1, parameters().getZoom());
        // 1f is expected to map to getMaxZoom().
        view.changeCameraZoom(1f);
        assertEquals(parameters().getMaxZoom(), parameters().getZoom());

        // Tap on the view's bottom-right pixel, the corner where the focus area must be clipped.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() - 1, view.getHeight() - 1, 0));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters().getFocusMode());
        Rect area = parameters().getFocusAreas().get(0).rect;
        // Camera1 focus areas use a -1000..1000 space on each axis, so 300 is 15% of its 2000-unit
        // width. The next assertions check that the area stays inside that space yet still reaches
        // its far corner.
        assertEquals(300, area.width());
        assertTrue(area.toString(), area.left >= -1000 && area.top >= -1000 && area.right <= 1000 && area.bottom <= 1000);
        assertTrue(area.toString(), area.right > 900 && area.bottom > 900);
    }

    @Test
    public void calculationRectMapsTheFinderFrameIntoFrameAndPicture() {
        FinderView finder = view.getFinderView();
        finder.draw(new Canvas(Bitmap.createBitmap(finder.getWidth(), finder.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect frame = finder.getmFramingRect();
        for (boolean picture : new boolean[]{false, true}) {
            // Covers the preview crop first, then the picture crop. In both, the frame's edges
            // taken as fractions of the view must equal the crop rect's edges taken as fractions
            // of the crop size, within 0.01.
            CropRegion crop = view.calculationRect(picture, false);
            CameraSize size = crop.getSize();
            CameraSize image = picture ? view.getPictureSize() : view.getPreviewSize();
            // Portrait: the image stands upright, cut to the view's shape on one axis.
            assertTrue(size.getWidth() == image.getHeight() || size.getHeight() == image.getWidth());
            // The crop must have the view's proportions.
            assertEquals((float) view.getWidth() / view.getHeight(), (float) size.getWidth() / size.getHeight(), 0.01f);
            Rect rect = crop.getRect();
            assertEquals((float) frame.left / view.getWidth(), (float) rect.left / size.getWidth(), 0.01f);
            assertEquals((float) frame.right / view.getWidth(), (float) rect.right / size.getWidth(), 0.01f);
            assertEquals((float) frame.top / view.getHeight(), (float) rect.top / size.getHeight(), 0.01f);
            assertEquals((float) frame.bottom / view.getHeight(), (float) rect.bottom / size.getHeight(), 0.01f);
        }
    }

    @Test
    public void theFinderDrawsTheAlignmentLinesOfItsMask() {
        FinderView finder = view.getFinderView();
        // Bits 0 to 3 pick the top, left, bottom and right lines, in the order of the lines array
        // below. 0b0101 draws top and bottom, and 0b1010 draws left and right.
        for (int mask : new int[]{0b0101, 0b1010}) {
            finder.setAlignmentLine(mask);
            Bitmap bitmap = Bitmap.createBitmap(finder.getWidth(), finder.getHeight(), Bitmap.Config.ARGB_8888);
            finder.draw(new Canvas(bitmap));
            Rect r = finder.getmFramingRect();
            int[] lines = {bitmap.getPixel(r.centerX(), r.top), bitmap.getPixel(r.left, r.centerY()),
                    bitmap.getPixel(r.centerX(), r.bottom), bitmap.getPixel(r.right, r.centerY())};
            for (int bit = 0; bit < 4; bit++) {
                // Shift binds tighter than &, so this reads (mask >> bit) & 1.
                if ((mask >> bit & 1) == 1) {
                    assertEquals("line " + bit, Color.GREEN, lines[bit]);
                } else {
                    assertNotEquals("line " + bit, Color.GREEN, lines[bit]);
                }
            }
        }
    }

    @Test
    public void theFinderDrawsTheTipInTheSizeAndColourSetForIt() {
        FinderView finder = view.getFinderView();
        finder.setTipText("tip");
        finder.draw(new Canvas(Bitmap.createBitmap(finder.getWidth(), finder.getHeight(), Bitmap.Config.ARGB_8888)));
        // Size and colour are changed after a first draw, and the next draw must apply them to the
        // tip's text paint.
        finder.setmTipTextSize(40);
        finder.setmTipTextColor(Color.BLUE);
        finder.draw(new Canvas(Bitmap.createBitmap(finder.getWidth(), finder.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(40, finder.mTipTextSl.getPaint().getTextSize(), 0);
        assertEquals(Color.BLUE, finder.mTipTextSl.getPaint().getColor());
    }

    /**
     * Reads the parameters of whatever camera CameraStandIn currently has open.
     */
    private static Camera.Parameters parameters() {
        return CameraStandIn.camera().getParameters();
    }

    /**
     * Builds a two-pointer ACTION_MOVE with pointer ids 0 and 1 at (100, 200) and (100 + spread,
     * 200). The remaining arguments are zero, except for x and y precision, which are 1.
     */
    private static MotionEvent pinch(float spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[0].y = 200;
        coords[1].x = 100 + spread;
        coords[1].y = 200;
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Runs the main looper, where the camera's frames and pictures arrive, until done. */
    private static void await(BooleanSupplier done) {
        // Up to 300 rounds, each advancing the looper by one frame interval and sleeping 10 ms.
        // The final assert fails the test if the condition never holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(CameraStandIn.FRAME_MS));
            pause(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }
}
