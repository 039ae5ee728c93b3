/*
 * Test images are drawn in memory in three steps: a dark gray fill, a light card rectangle, then
 * the QR modules written pixel by pixel in black. The QR text is the field lines joined by
 * newlines.
 */
package com.evrozo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/** Draws the test scenes: a light card on a darker background, the card's fields in a QR code on it. */
public final class CardImages {
    private CardImages() {
    }

    /** @param fields lines NAME=value, NAME a TFieldID constant name; none draws a card without data */
    public static Bitmap card(int width, int height, Rect card, String... fields) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF404040);
        Paint paint = new Paint();
        paint.setColor(0xFFF0F0F0);
        canvas.drawRect(card, paint);
        if (fields.length > 0) {
            // The QR side is three quarters of the card's shorter side: a 300x200 card at 50,50
            // gives 150, placed at left 200-75=125.
            int side = Math.min(card.width(), card.height()) * 3 / 4;
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // UTF-8 keeps Chinese values such as names intact, and a margin of 1 keeps a
            // one-module quiet zone.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix;
            try {
                matrix = new QRCodeWriter().encode(String.join("\n", fields), BarcodeFormat.QR_CODE, side, side, hints);
            } catch (Exception e) {
                // Encoding failures become unchecked, so callers need no throws clause.
                throw new IllegalArgumentException(e);
            }
            int left = card.centerX() - side / 2;
            int top = card.centerY() - side / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (matrix.get(x, y)) {
                        // There is no bounds check, so the QR square must lie inside the bitmap;
                        // it does whenever the card does.
                        bitmap.setPixel(left + x, top + y, 0xFF000000);
                    }
                }
            }
        }
        return bitmap;
    }
}
