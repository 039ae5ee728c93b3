/*
 * Robolectric tests that drive the camera activities as a host would and check what they hand
 * back. start() grants or withholds the camera permission, launches the activity with an
 * EngineConfig extra, runs the main looper and draws the window. showCard() then puts a generated
 * card into CameraStandIn's scene, and result() runs the looper until the activity finishes and
 * reads the InfoCollection from the "info" extra. CameraStandIn's scene and
 * CameraConfig.useCamera1 are static, so start() and tearDown() reset them between tests.
 */
package com.evrozo.android.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;

import com.evrozo.CardImages;
import com.evrozo.android.cameraview.CameraConfig;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;
import com.evrozo.standin.CameraStandIn;
import com.syrirex.TFieldID;
import com.syrirex.TRECAPI;
import com.syrirex.TengineID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Camera and Camera.Parameters are deprecated framework classes.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * One field line for the QR code; assertBank expects this same number back with code 200.
     */
    private static final String BANK = "TBANK_NUM=6222021234567894";
    private final Application app = RuntimeEnvironment.getApplication();

    private static EngineConfig config(TengineID id, EngineConfig.EngingModeType mode) {
        // Each config gets its own TRECAPI engine.
        EngineConfig config = new EngineConfig(new TRECAPI(), id);
        config.setEngingModeType(mode);
        return config;
    }

    @After
    public void tearDown() {
        // The Camera2 tests leave the choice for the next test's CameraView: back to Camera1.
        CameraConfig.useCamera1 = true;
    }

    /** As a host starts the screen: camera permission first, then the Intent, then the lifecycle. */
    private <T extends CameraActivity> T start(Class<T> type, EngineConfig config, boolean granted) {
        // The stand-in keeps its scene from the test before: start from an empty one.
        CameraStandIn.setScene(null);
        // Without the grant the activity has to ask for the permission, which
        // aRefusedCameraPermissionFinishes relies on.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent intent = new Intent(app, type).putExtra("EngineConfig", config);
        // setup() takes the activity through create, start, resume and visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the tasks posted to the main looper during start-up.
        shadowOf(getMainLooper()).idle();
        // Robolectric runs no draw pass; the finder works out its frame when drawn.
        draw(activity.getWindow().getDecorView());
        return activity;
    }

    private static Bitmap draw(View view) {
        // The view must already have a size, since createBitmap rejects a width or height of 0;
        // start() therefore draws only after setup and idle.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Shows a card in the finder frame: drawn upright where decodeByScan looks, turned back to the sensor's 90°. */
    private static void showCard(CameraActivity activity, String... fields) {
        // The finder rectangle is taken as coordinates in the 960x1280 upright frame, so the card
        // is drawn exactly there.
        Rect rect = activity.cameraView.calculationRect(false, false).getRect();
        Bitmap upright = CardImages.card(960, 1280, rect, fields);
        Matrix back = new Matrix();
        // Rotating by -90 turns the 960x1280 upright image into a 1280x960 one, the layout a
        // sensor mounted at 90° delivers.
        back.postRotate(-90);
        CameraStandIn.setScene(Bitmap.createBitmap(upright, 0, 0, 960, 1280, back, false));
    }

    private static InfoCollection result(Activity activity) {
        // Fails the test if the activity has not finished within 300 looper rounds.
        await(activity::isFinishing);
        Intent data = shadowOf(activity).getResultIntent();
        // Null when the activity finished without a result Intent, as after the close button or a
        // pick of a missing file.
        return data == null ? null : (InfoCollection) data.getSerializableExtra("info");
    }

    private static void assertBank(InfoCollection info) {
        assertEquals(200, info.getCode());
        assertEquals("6222021234567894", info.getFieldString(TFieldID.TBANK_NUM));
    }

    /** Runs the main looper, where the camera's frames and pictures arrive, until done. */
    private static void await(BooleanSupplier done) {
        // At most 300 rounds; the loop stops as soon as the condition holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Advances the paused main looper by one frame interval and runs whatever falls due; the
        // 10 ms real sleep gives other threads time between rounds.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(CameraStandIn.FRAME_MS));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void scanReadsTheCardInTheFinderAndFinishes() {
        EngineConfig config = config(TengineID.TIDBANK, EngineConfig.EngingModeType.SCAN);
        // Saving to data is what makes the takeBitmap.png and smallBitmap.png files checked below
        // exist.
        config.setSaveToData(true);
        CameraActivity activity = start(CameraActivity.class, config, true);
        showCard(activity, BANK);
        assertBank(result(activity));
        // The activity finishes with result code 601 on success.
        assertEquals(601, shadowOf(activity).getResultCode());
        assertNotNull(CameraActivity.takeBitmap);
        assertNotNull(CameraActivity.getBitmapFromData(activity, "takeBitmap.png"));
        assertNotNull(CameraActivity.getBitmapFromData(activity, "smallBitmap.png"));
    }

    @Test
    public void takeRecognisesThePictureAndAPictureWithoutDataEndsWithCodeZero() {
        // Runs the take flow twice, once with bank data on the card and once with a blank card;
        // start() clears the scene before each pass.
        for (boolean data : new boolean[]{true, false}) {
            CameraActivity activity = start(CameraActivity.class, config(TengineID.TIDBANK, EngineConfig.EngingModeType.TAKE), true);
            showCard(activity, data ? new String[]{BANK} : new String[0]);
            // Take mode leaves the preview frames alone.
            for (int i = 0; i < 5; i++) {
                idle();
            }
            // Checked before the shutter, so a finish at this point could only come from a preview
            // frame.
            assertFalse(activity.isFinishing());
            activity.findViewById(R.id.shutter).performClick();
            InfoCollection info = result(activity);
            if (data) {
                assertBank(info);
            } else {
                // A picture with no data still finishes, but with code 0 instead of 200.
                assertEquals(0, info.getCode());
            }
        }
    }

    @Test
    public void onCamera2ScanReadsTheCardInTheFinder() {
        EngineConfig config = config(TengineID.TIDBANK, EngineConfig.EngingModeType.SCAN);
        // When Camera1 is not forced, the activity may pick Camera2 for this run.
        config.setForceCamera1(false);
        CameraActivity activity = start(CameraActivity.class, config, true);
        showCard(activity, BANK);
        assertBank(result(activity));
        assertEquals(601, shadowOf(activity).getResultCode());
    }

    @Test
    public void onCamera2TakeReadsAnIdCardFront() {
        EngineConfig config = config(TengineID.TIDCARD2, EngineConfig.EngingModeType.TAKE);
        config.setForceCamera1(false);
        CameraActivity activity = start(CameraActivity.class, config, true);
        // Two fields, so the QR text has two lines; only NUM is checked.
        showCard(activity, "NAME=张三", "NUM=11010519491231002X");
        activity.findViewById(R.id.shutter).performClick();
        InfoCollection info = result(activity);
        assertEquals(601, shadowOf(activity).getResultCode());
        assertEquals(200, info.getCode());
        assertEquals("11010519491231002X", info.getFieldString(TFieldID.NUM));
    }

    @Test
    public void theButtonsSwitchModeFlashAndCameraAndClose() {
        CameraActivity activity = start(CameraActivity.class, config(TengineID.TIDBANK, EngineConfig.EngingModeType.SCAN), true);
        activity.findViewById(R.id.capture_mode_change).performClick();
        // In scan mode the switch waits for the end of a frame's decode; in take mode it is at once.
        assertEquals(EngineConfig.EngingModeType.SCAN, activity.curMode);
        await(() -> activity.curMode == EngineConfig.EngingModeType.TAKE);
        // Take mode shows the shutter button.
        assertEquals(View.VISIBLE, activity.captureButton.getVisibility());
        activity.findViewById(R.id.capture_mode_change).performClick();
        assertEquals(EngineConfig.EngingModeType.SCAN, activity.curMode);

        activity.findViewById(R.id.capture_flashlight).performClick();
        // Each flashlight click toggles the open camera between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraStandIn.camera().getParameters().getFlashMode());
        activity.findViewById(R.id.capture_flashlight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraStandIn.camera().getParameters().getFlashMode());

        activity.findViewById(R.id.turn).performClick();
        // The turn button reopens the camera facing the front.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(R.id.capture_close).performClick();
        assertTrue(activity.isFinishing());
        // Closing finishes without any result Intent.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void aRefusedCameraPermissionFinishes() {
        CameraActivity activity = start(CameraActivity.class, config(TengineID.TIDBANK, EngineConfig.EngingModeType.SCAN), false);
        // start() ran without the grant, so the activity has asked for the camera permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Answers the request as denied, the same call the system's dialog would make.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // The camera is never opened when permission is refused.
        assertFalse(activity.cameraView.isCameraOpened());
    }

    @Test
    public void wCameraReadsTheIdCardUnderItsTipImage() {
        EngineConfig config = config(TengineID.TIDCARD2, EngineConfig.EngingModeType.SCAN);
        // The assertion below expects the finder to draw tip_idcard_portrait centered in its frame
        // for this tip type.
        config.setTipBitmapType(EngineConfig.TipBitmapType.IDCARD_PORTRAIT);
        WCameraActivity activity = start(WCameraActivity.class, config, true);
        FinderView finder = activity.cameraView.getFinderView();
        Rect frame = finder.getmFramingRect();
        Bitmap tip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.tip_idcard_portrait);
        // Compares one pixel: the tip image's center against the drawn finder's pixel at the
        // frame's center.
        assertEquals(tip.getPixel(tip.getWidth() / 2, tip.getHeight() / 2), draw(finder).getPixel(frame.centerX(), frame.centerY()));

        showCard(activity, "NAME=张三", "NUM=11010519491231002X");
        InfoCollection info = result(activity);
        assertEquals(200, info.getCode());
        assertEquals("11010519491231002X", info.getFieldString(TFieldID.NUM));
    }

    /** As a user picks an image: the photo button, then the picker's answer. */
    private WCameraPhotoActivity pick(Uri uri) {
        // Starts in scan mode; the photo button must switch to take mode and open a chooser that
        // wraps ACTION_PICK.
        WCameraPhotoActivity activity = start(WCameraPhotoActivity.class, config(TengineID.TIDBANK, EngineConfig.EngingModeType.SCAN), true);
        activity.findViewById(R.id.tv_custom_view_photo).performClick();
        assertEquals(EngineConfig.EngingModeType.TAKE, activity.curMode);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Feeds the picker's answer straight back, as if the user chose uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        return activity;
    }

    @Test
    public void wCameraPhotoRecognisesAPickedImage() throws Exception {
        File file = new File(app.getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 400x300 image with a 300x200 card, so the QR code is 150 pixels wide.
            CardImages.card(400, 300, new Rect(50, 50, 350, 250), BANK).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertBank(result(pick(Uri.fromFile(file))));
        // From the downloads provider, whose document id is "raw:" and the path on recent Android.
        String downloads = "com.android.providers.downloads.documents";
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = downloads;
        // Registers a provider under the downloads authority so the document Uri built next is
        // recognised as coming from it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        assertBank(result(pick(DocumentsContract.buildDocumentUri(downloads, "raw:" + file.getPath()))));
    }

    @Test
    public void wCameraPhotoEndsOnAPickedFileItCannotRead() throws Exception {
        File text = new File(app.getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        // A file that is not an image finishes with code 802.
        assertEquals(802, result(pick(Uri.fromFile(text))).getCode());
        // A missing file ends with no result Intent at all.
        assertNull(result(pick(Uri.fromFile(new File(app.getCacheDir(), "missing.png")))));
    }

    @Test
    public void customOcrDecodeCodes() {
        TRECAPI engine = new TRECAPI();
        EngineConfig config = new EngineConfig(engine, TengineID.TIDBANK);
        Rect card = new Rect(50, 50, 350, 250);
        // A readable card gives 200, a card without data 800, a null bitmap 802 and a null engine
        // id 801.
        assertBank(CustomOcrDecode.decodeImage(config, CardImages.card(400, 300, card, BANK), engine, TengineID.TIDBANK));
        assertEquals(800, CustomOcrDecode.decodeImage(config, CardImages.card(400, 300, card), engine, TengineID.TIDBANK).getCode());
        assertEquals(802, CustomOcrDecode.decodeImage(config, null, engine, TengineID.TIDBANK).getCode());
        assertEquals(801, CustomOcrDecode.decodeImage(config, null, engine, null).getCode());
    }

    @Test
    public void bitmapsAreSavedReadBackAndDeletedInTheAppFiles() {
        Bitmap bitmap = CardImages.card(40, 30, new Rect(5, 5, 35, 25));
        assertTrue(CameraActivity.saveBitmapToData(app, bitmap, "saved", CameraActivity.Extension.png, 100));
        // sameAs compares pixels, so the PNG round trip at quality 100 must be exact.
        assertTrue(bitmap.sameAs(CameraActivity.getBitmapFromData(app, "saved.png")));
        assertTrue(CameraActivity.deleteBitmapOnData(app, "saved.png"));
        // The files live in the app's files directory.
        assertFalse(new File(app.getFilesDir(), "saved.png").exists());
    }

    @Test
    public void scanGoesOnAfterFramesWithoutData() {
        CameraActivity activity = start(CameraActivity.class, config(TengineID.TIDBANK, EngineConfig.EngingModeType.SCAN), true);
        showCard(activity);
        // Clears the static image, so the wait below proves that a new frame was decoded.
        CameraActivity.takeBitmap = null;
        await(() -> CameraActivity.takeBitmap != null);
        for (int i = 0; i < 5; i++) {
            idle();
        }
        // Frames without data must not end the scan.
        assertFalse(activity.isFinishing());
        // Putting data in the scene then ends the scan with the bank number.
        showCard(activity, BANK);
        assertBank(result(activity));
    }
}
