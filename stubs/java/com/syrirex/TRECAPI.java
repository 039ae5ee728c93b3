package com.syrirex;

/*
 * STAND-IN for the native recognition engine (TRECAPI), which can't be had here. It does no OCR:
 * it reads the card's printed data from a QR code on the loaded image (one line per field,
 * NAME=value, NAME a TFieldID constant name) and finds the card's border by brightness steps.
 * It holds no licence: TR_GetUseTimeString always answers with a trial notice.
 */

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TRECAPI implements Serializable {
    private TengineID engineID;
    private final Map<TParam, Integer> params = new EnumMap<>(TParam.class);
    private transient Bitmap image;
    private transient Map<TFieldID, String> fields = new LinkedHashMap<>();
    private transient Rect fieldRect;
    private transient int lastBufferSize;

    public TRECAPI() {
    }

    public TStatus TR_SetSupportEngine(TengineID id) {
        if (id == null) {
            return TStatus.TR_FAIL;
        }
        engineID = id;
        return TStatus.TR_OK;
    }

    public TStatus TR_SetParam(TParam param, int value) {
        params.put(param, value);
        return TStatus.TR_OK;
    }

    public int TR_GetParam(TParam param) {
        Integer value = params.get(param);
        return value == null ? 0 : value;
    }

    public TStatus TR_LoadMemBitMap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return TStatus.TR_FAIL;
        }
        image = bitmap;
        return TStatus.TR_OK;
    }

    public TStatus TR_FreeImage() {
        image = null;
        fields().clear();
        fieldRect = null;
        return TStatus.TR_OK;
    }

    public TStatus TR_SaveImage(String path) {
        if (image == null) {
            return TStatus.TR_FAIL;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return TStatus.TR_OK;
        } catch (Exception e) {
            return TStatus.TR_FAIL;
        }
    }

    /**
     * Mask of the rectangle's sides along which the card's border runs: bit0 top, bit1 left,
     * bit2 bottom, bit3 right. With T_SET_SCAN_MODE 1: 5 when all four are found, 0 when none, else 1.
     */
    public int TR_BankJudgeExist4Margin(int left, int top, int right, int bottom) {
        if (image == null || right <= left || bottom <= top) {
            return 0;
        }
        int band = Math.max(4, Math.min(right - left, bottom - top) / 10);
        int mask = 0;
        if (sideFound(left, right, top, band, true)) mask |= 1;
        if (sideFound(top, bottom, left, band, false)) mask |= 2;
        if (sideFound(left, right, bottom, band, true)) mask |= 4;
        if (sideFound(top, bottom, right, band, false)) mask |= 8;
        if (TR_GetParam(TParam.T_SET_SCAN_MODE) == 1) {
            return mask == 15 ? 5 : mask == 0 ? 0 : 1;
        }
        return mask;
    }

    /** A sharp brightness step across the side, within the band, along most of its length. */
    private boolean sideFound(int from, int to, int at, int band, boolean horizontal) {
        int samples = 0, hits = 0;
        int step = Math.max(1, (to - from) / 40);
        for (int along = from + step; along < to; along += step) {
            samples++;
            for (int d = -band; d <= band; d++) {
                int a = luma(along, at + d - 2, horizontal);
                int b = luma(along, at + d + 2, horizontal);
                if (a >= 0 && b >= 0 && Math.abs(a - b) > 40) {
                    hits++;
                    break;
                }
            }
        }
        return samples > 0 && hits * 10 >= samples * 7;
    }

    private int luma(int along, int across, boolean horizontal) {
        int x = horizontal ? along : across;
        int y = horizontal ? across : along;
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
            return -1;
        }
        int c = image.getPixel(x, y);
        return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    public TStatus TR_RECOCR() {
        fields().clear();
        fieldRect = null;
        if (image == null) {
            return TStatus.TR_FAIL;
        }
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
        Result result;
        try {
            result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
        } catch (Exception e) {
            return TStatus.TR_FAIL;
        }
        for (String line : result.getText().split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            try {
                fields.put(TFieldID.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
            } catch (IllegalArgumentException ignored) {
                // not a field name
            }
        }
        if (fields.isEmpty()) {
            return TStatus.TR_FAIL;
        }
        fieldRect = regionOf(result.getResultPoints(), w, h);
        return TStatus.TR_OK;
    }

    /** The QR code's area: its finder points widened by the distance between two of them. */
    private static Rect regionOf(ResultPoint[] points, int w, int h) {
        float minX = w, minY = h, maxX = 0, maxY = 0;
        for (ResultPoint p : points) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        int pad = (int) Math.max(maxX - minX, maxY - minY) / 4;
        return new Rect(Math.max(0, (int) minX - pad), Math.max(0, (int) minY - pad),
                Math.min(w, (int) maxX + pad), Math.min(h, (int) maxY + pad));
    }

    private Map<TFieldID, String> fields() {
        if (fields == null) {
            fields = new LinkedHashMap<>();
        }
        return fields;
    }

    public String TR_GetOCRFieldStringBuf(TFieldID id) {
        return fields().get(id);
    }

    public String TR_GetOCRStringBuf() {
        StringBuilder all = new StringBuilder();
        for (String value : fields().values()) {
            all.append(value).append('\n');
        }
        return all.toString();
    }

    public String TR_GetJsonStringBuffer() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<TFieldID, String> e : fields().entrySet()) {
                json.put(e.getKey().name(), e.getValue());
            }
        } catch (Exception ignored) {
            // names are never null
        }
        return json.toString();
    }

    public TStatus TR_GetCardNumState() {
        Map<TFieldID, String> read = fields();
        if (read.isEmpty()) {
            return TStatus.TR_FAIL;
        }
        if (read.containsKey(TFieldID.TBANK_NUM)) {
            return luhnValid(read.get(TFieldID.TBANK_NUM).replace(" ", "")) ? TStatus.TR_OK : TStatus.TR_FAIL;
        }
        if (read.containsKey(TFieldID.NUM)) {
            return idNumberValid(read.get(TFieldID.NUM)) ? TStatus.TR_OK : TStatus.TR_FAIL;
        }
        return TStatus.TR_OK;
    }

    private static boolean luhnValid(String number) {
        if (!number.matches("\\d{2,}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** ISO 7064 MOD 11-2 over the first 17 digits; the check character is 0-9 or X. */
    private static boolean idNumberValid(String number) {
        if (!number.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum = (sum + number.charAt(i) - '0') * 2 % 11;
        }
        int check = (12 - sum) % 11;
        return Character.toUpperCase(number.charAt(17)) == (check == 10 ? 'X' : (char) ('0' + check));
    }

    public TengineID TR_GetCardType() {
        Map<TFieldID, String> read = fields();
        if ((read.containsKey(TFieldID.ISSUE) || read.containsKey(TFieldID.PERIOD))
                && !read.containsKey(TFieldID.NAME) && !read.containsKey(TFieldID.NUM)) {
            return TengineID.TIDCARDBACK;
        }
        return engineID;
    }

    public byte[] TR_GetFieldImage(TFieldID id) {
        return fieldJpeg();
    }

    public int TR_GetFieldImageSize() {
        return lastBufferSize;
    }

    public byte[] TR_GetHeadImgBuf() {
        return TR_GetParam(TParam.T_SET_HEADIMG) == 1 ? fieldJpeg() : null;
    }

    public int TR_GetHeadImgBufSize() {
        return lastBufferSize;
    }

    private byte[] fieldJpeg() {
        if (image == null || fieldRect == null) {
            lastBufferSize = 0;
            return null;
        }
        Bitmap part = Bitmap.createBitmap(image, fieldRect.left, fieldRect.top, fieldRect.width(), fieldRect.height());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        lastBufferSize = jpeg.length;
        return jpeg;
    }

    public String TR_GetUseTimeString() {
        return "试用版本 (stand-in engine, unlicensed)";
    }
}
