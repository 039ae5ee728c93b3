/*
 * Draws card bitmaps with CardImages from name=value field pairs, then runs recognizers on them to
 * check result codes and field values. run selects the engine id on the shared TRECAPI before
 * creating a recognizer from EngineFactory, then calls either the take path (recognize) or the
 * scan path (recognizeWithMargin). job runs the take path, and the scan path too when asked, and
 * checks every field. The engine is an instance field, so a parameter set in one test, such as
 * T_SET_HEADIMG, lasts for that test's later calls.
 */
package com.evrozo.engine;

import static com.syrirex.TengineID.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evrozo.CardImages;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.RecognitionResult;
import com.syrirex.TFieldID;
import com.syrirex.TParam;
import com.syrirex.TRECAPI;
import com.syrirex.TengineID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EngineFactoryTest {
    /**
     * The card's rectangle inside the 400 x 300 image. It also serves as the finder frame in most
     * calls.
     */
    private static final Rect CARD = new Rect(50, 50, 350, 240);
    private static final String BANK = "TBANK_NUM=6222021234567894";
    private static final String[] ID_FRONT = {"NAME=张三", "NUM=11010519491231002X"};
    private final Context context = RuntimeEnvironment.getApplication();
    private final FinderView finder = new FinderView(context);
    private final TRECAPI engine = new TRECAPI();

    /**
     * May return null, which happens when the scan path skips a frame. On code 200 the result must
     * hand back the very bitmap it was given.
     */
    private RecognitionResult run(TengineID id, boolean scan, Rect frame, String... fields) {
        engine.TR_SetSupportEngine(id);
        Bitmap image = CardImages.card(400, 300, CARD, fields);
        Recognizer recognizer = new EngineFactory().createRecognizer(id);
        EngineConfig config = new EngineConfig(engine, id);
        RecognitionResult result = scan
                ? recognizer.recognizeWithMargin(image, frame, finder, context, engine, config)
                : recognizer.recognize(image, frame, finder, context, engine, config);
        if (result != null && result.getInfoCollection().getCode() == 200) {
            assertSame(image, result.getTakeBitmap());
        }
        return result;
    }

    /** The take path, and the scan path where it checks the card's edges, read every field the card carries. */
    private RecognitionResult job(TengineID id, boolean scanChecksEdges, String... fields) {
        RecognitionResult result = null;
        // The take path always runs. The scan path runs only when scanChecksEdges is true.
        for (boolean scan : scanChecksEdges ? new boolean[]{false, true} : new boolean[]{false}) {
            result = run(id, scan, CARD, fields);
            assertEquals(200, result.getInfoCollection().getCode());
            for (String field : fields) {
                // The limit of 2 keeps any later "=" inside the value. For
                // "TBANK_NUM=6222021234567894" the name is TBANK_NUM, which TFieldID.valueOf must
                // know.
                String[] nameValue = field.split("=", 2);
                assertEquals(field, nameValue[1], result.getInfoCollection().getFieldString(TFieldID.valueOf(nameValue[0])));
            }
        }
        return result;
    }

    @Test
    public void bankCard() {
        // The bank result must also carry a small bitmap.
        assertNotNull(job(TIDBANK, true, BANK, "TBANK_NAME=工商银行").getSmallBitmap());
    }

    @Test
    public void label() {
        job(TIDBQLABLE, false, "BQ_NUM=BQ-20240001");
    }

    @Test
    public void passport() {
        job(TIDPASSPORT, true, "PAS_PASNO=E12345678", "PAS_NAME=ZHANG SAN");
    }

    @Test
    public void idCard() {
        job(TIDCARD2, true, ID_FRONT);
    }

    @Test
    public void plate() {
        job(TIDLPR, false, "LPR_NUM=京A12345", "LPR_PLATECOLOR=蓝");
        // A take that reads the plate's colour but no number is a miss, in both factories' engines.
        for (Recognizer recognizer : new Recognizer[]{new EngineFactory().createRecognizer(TIDLPR), new RecognizerFactory().createRecognizer(TIDLPR)}) {
            RecognitionResult result = recognizer.recognize(CardImages.card(400, 300, CARD, "LPR_NUM=", "LPR_PLATECOLOR=蓝"), CARD,
                    finder, context, engine, new EngineConfig(engine, TIDLPR));
            assertEquals(recognizer.getClass().getName(), 0, result.getInfoCollection().getCode());
        }
    }

    @Test
    public void socialSecurityCard() {
        job(TIDSSCCARD, true, "SSC_NAME=李四", "SSC_NUM=110105194912310021");
    }

    @Test
    public void businessLicence() {
        job(TIDBIZLIC, true, "BLIC_CODE=91110000100000000X", "BLIC_NAME=某某有限公司");
    }

    @Test
    public void ticket() {
        job(TIDTICKET, true, "TIC_NAME=王五", "TIC_START=北京南", "TIC_END=上海虹桥");
    }

    @Test
    public void drivingLicence() {
        job(TIDJSZCARD, true, "DL_NUM=11010519491231002X", "DL_NAME=张三");
    }

    @Test
    public void vehicleLicence() {
        job(TIDXSZCARD, true, "DP_PLATENO=京A12345", "DP_OWNER=张三");
    }

    @Test
    public void exitEntryPermit() {
        job(TIDEEPHK, true, "EEP_NUM=C12345678", "EEP_NAME=张三");
    }

    @Test
    public void document() {
        job(TIDDOCUMENT, true, "DOC_TEXT=第一段文字");
    }

    @Test
    public void scanPathSkipsFramesWithoutTheCardsEdgesOrAValidNumber() {
        // Three skips: a frame that covers the whole image, a bank number that differs from BANK
        // only in its last digit, and an ID number that differs from ID_FRONT's only in its last
        // character.
        assertNull(run(TIDBANK, true, new Rect(0, 0, 400, 300), BANK));
        assertNull(run(TIDBANK, true, CARD, "TBANK_NUM=6222021234567895"));
        assertNull(run(TIDCARD2, true, CARD, "NAME=张三", "NUM=110105194912310021"));
    }

    @Test
    public void scanPathReadsACardWithThreeOfItsEdgesInTheFrame() {
        // The frame starts above the card: its left, bottom and right edges are found (mask 14).
        Rect frame = new Rect(50, 20, 350, 240);
        // Each row pairs an engine id with the fields drawn on its card. copyOfRange below turns
        // the rest of a row into a String[].
        Object[][] cards = {{TIDPASSPORT, "PAS_PASNO=E12345678", "PAS_NAME=ZHANG SAN"}, {TIDSSCCARD, "SSC_NUM=110105194912310021"},
                {TIDCARD2, ID_FRONT[0], ID_FRONT[1]}, {TIDBIZLIC, "BLIC_NAME=某某有限公司"}, {TIDTICKET, "TIC_NAME=王五"},
                {TIDJSZCARD, "DL_NUM=11010519491231002X", "DL_NAME=张三"}, {TIDXSZCARD, "DP_PLATENO=京A12345", "DP_OWNER=张三"},
                {TIDEEPHK, "EEP_NUM=C12345678", "EEP_NAME=张三"}, {TIDDOCUMENT, "DOC_TEXT=第一段文字"}};
        for (Object[] card : cards) {
            TengineID id = (TengineID) card[0];
            String[] fields = Arrays.copyOfRange(card, 1, card.length, String[].class);
            // RecognizerFactory has engines of its own for these three types; for the others it makes
            // the same classes as EngineFactory, or none.
            Recognizer[] recognizers = id == TIDPASSPORT || id == TIDSSCCARD || id == TIDCARD2
                    ? new Recognizer[]{new EngineFactory().createRecognizer(id), new RecognizerFactory().createRecognizer(id)}
                    : new Recognizer[]{new EngineFactory().createRecognizer(id)};
            for (Recognizer recognizer : recognizers) {
                RecognitionResult result = recognizer.recognizeWithMargin(CardImages.card(400, 300, CARD, fields), frame, finder,
                        context, engine, new EngineConfig(engine, id));
                // The class name in the message shows which factory's recognizer failed.
                assertNotNull(recognizer.getClass().getName(), result);
                assertEquals(200, result.getInfoCollection().getCode());
            }
        }
    }

    @Test
    public void takePathReportsAFailureWhenTheImageHasNoData() {
        // No fields are drawn, so the take path must fail with code 0 and the failure description.
        RecognitionResult result = run(TIDBANK, false, CARD);
        assertEquals(0, result.getInfoCollection().getCode());
        assertEquals("识别失败", result.getInfoCollection().getDesc());
    }

    @Test
    public void idEngineMarksFrontAndBackAndHandsBackTheHeadImageWhenAsked() {
        // No head image is returned by default. Setting T_SET_HEADIMG on the shared engine turns
        // it on for the calls that follow.
        assertNull(run(TIDCARD2, false, CARD, ID_FRONT).getSmallBitmap());
        engine.TR_SetParam(TParam.T_SET_HEADIMG, 1);
        RecognitionResult front = run(TIDCARD2, false, CARD, ID_FRONT);
        assertEquals(InfoCollection.IDCardType.IDFRONT, front.getInfoCollection().getIdCardType());
        assertNotNull(front.getSmallBitmap());
        // ISSUE and PERIOD fields are expected to mark the card as the back.
        RecognitionResult back = run(TIDCARD2, false, CARD, "ISSUE=北京市公安局", "PERIOD=2010.01.01-2030.01.01");
        assertEquals(InfoCollection.IDCardType.IDBACK, back.getInfoCollection().getIdCardType());
    }
}
