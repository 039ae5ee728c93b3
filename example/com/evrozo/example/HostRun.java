/*
 * Drives a camera screen under Robolectric the way a host app would. It reads system properties,
 * puts an EngineConfig into the launching Intent, grants the camera permission and starts the
 * activity. It then builds the camera scene: the card image is drawn into the camera view's finder
 * rectangle on a 960 x 1280 upright canvas, turned by -90 degrees and handed to CameraStandIn. The
 * main looper is then advanced one frame at a time until the activity finishes or 300 steps pass.
 * Finally the window is saved as a PNG and the InfoCollection from the result Intent is printed.
 */
package com.evrozo.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import com.evrozo.CardImages;
import com.evrozo.android.activity.CameraActivity;
import com.evrozo.android.activity.WCameraActivity;
import com.evrozo.android.cameraview.CameraView;
import com.evrozo.android.cameraview.R;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;
import com.evrozo.standin.CameraStandIn;
import com.syrirex.TFieldID;
import com.syrirex.TRECAPI;
import com.syrirex.TengineID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command: runs a camera screen the way a host app does, Robolectric being the host.
 * <pre>
 * mvn -q -B test -Dtest=HostRun -Dimage=card.png -Dtype=TIDBANK -Dmode=SCAN [-Dscreen=WCameraActivity]
 *     [-Dfields="TBANK_NUM=6222021234567894;TBANK_NAME=工商银行"]  (first draws card.png with those fields)
 *     [-Dscreenshot=target/screen.png] [-DforceCamera1=false]  (Camera2Impl instead of Camera1Impl)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        String image = System.getProperty("image", "target/card.png");
        // valueOf throws IllegalArgumentException for an unknown name, so a wrong -Dtype or -Dmode
        // stops the run before any screen is built.
        TengineID type = TengineID.valueOf(System.getProperty("type", "TIDBANK"));
        EngineConfig.EngingModeType mode = EngineConfig.EngingModeType.valueOf(System.getProperty("mode", "SCAN"));
        // Any value other than exactly "WCameraActivity", including no value, selects
        // CameraActivity.
        Class<? extends CameraActivity> screen = "WCameraActivity".equals(System.getProperty("screen"))
                ? WCameraActivity.class : CameraActivity.class;
        String screenshot = System.getProperty("screenshot", "target/screen.png");
        String fields = System.getProperty("fields");

        // The host's part: the engine, its config in the Intent, the camera permission, the screen.
        EngineConfig config = new EngineConfig(new TRECAPI(), type);
        config.setEngingModeType(mode);
        // parseBoolean is false for anything but "true" in any case, so the default "true" keeps
        // Camera1Impl unless false is passed.
        config.setForceCamera1(Boolean.parseBoolean(System.getProperty("forceCamera1", "true")));
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the screen already has the permission during
        // setup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // setup() takes the activity through create, start and resume, with the config under the
        // "EngineConfig" extra.
        CameraActivity activity = Robolectric.buildActivity(screen,
                new Intent(app, screen).putExtra("EngineConfig", config)).setup().get();
        // Runs the main-looper work posted during setup, so the views have been laid out before
        // the window is drawn.
        shadowOf(getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        draw(window);

        // The user holds the card in the finder frame: upright where the screen looks for it,
        // turned back to the sensor's 90 degrees for the camera.
        CameraView cameraView = activity.findViewById(R.id.camera_view);
        // The frame's width and height size the generated card, and the rect itself is where the
        // card is drawn on the upright canvas.
        Rect frame = cameraView.calculationRect(false, false).getRect();
        if (fields != null) {
            // A card in the frame's own proportions, as every type's card fits its frame.
            Rect whole = new Rect(0, 0, frame.width(), frame.height());
            // Each ";"-separated entry is one field, as in the usage line. The drawn card
            // overwrites the file at image, which is read back just below.
            save(CardImages.card(whole.width(), whole.height(), whole, fields.split(";")), image);
        }
        Bitmap card = BitmapFactory.decodeFile(image);
        // decodeFile gives null for a missing or undecodable file.
        if (card == null) {
            throw new IllegalArgumentException("no image at " + image);
        }
        Bitmap upright = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(upright);
        canvas.drawColor(0xFF404040);
        // A null source rect takes the whole card, scaled into the frame, while the grey fill
        // stays around it.
        canvas.drawBitmap(card, null, frame, null);
        Matrix back = new Matrix();
        back.postRotate(-90);
        // Turning by -90 makes the 960 x 1280 portrait a 1280 x 960 landscape, as a sensor mounted
        // at 90 degrees would deliver it.
        CameraStandIn.setScene(Bitmap.createBitmap(upright, 0, 0, 960, 1280, back, false));
        if (mode != EngineConfig.EngingModeType.SCAN) {
            idle();
            activity.findViewById(R.id.shutter).performClick();
        }
        // At most 300 frame intervals; the loop ends early once the activity is finishing.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            idle();
        }
        // The screenshot is taken whether or not the activity finished.
        save(draw(window), screenshot);

        Intent data = shadowOf(activity).getResultIntent();
        // With no result Intent, only "none" is printed.
        InfoCollection info = data == null ? null : (InfoCollection) data.getSerializableExtra("info");
        System.out.println("result code: " + (data == null ? "none" : shadowOf(activity).getResultCode()));
        if (info != null) {
            System.out.println("code: " + info.getCode() + "  desc: " + info.getDesc());
            System.out.println("allinfo: " + info.getAllinfo().trim().replace("\n", " | "));
            for (TFieldID id : TFieldID.values()) {
                String value = info.getFieldString(id);
                // Values that are empty, start with "ArrayIndexOutOfBounds" or equal "info is
                // null" are treated as no value.
                if (value != null && !value.isEmpty() && !value.startsWith("ArrayIndexOutOfBounds")
                        && !"info is null".equals(value)) {
                    System.out.println("  " + id + " = " + value);
                }
            }
        }
        System.out.println("takeBitmap: " + (CameraActivity.takeBitmap != null) + "  smallBitmap: " + (CameraActivity.smallBitmap != null));
        System.out.println("screen: " + screenshot);
    }

    private static void idle() throws InterruptedException {
        // idleFor moves Robolectric's clock forward by one frame interval and runs the tasks due
        // by then. The short real sleep gives other threads time to post their work.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(CameraStandIn.FRAME_MS));
        Thread.sleep(10);
    }

    private static Bitmap draw(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void save(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
