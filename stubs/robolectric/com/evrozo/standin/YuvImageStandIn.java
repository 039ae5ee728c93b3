package com.evrozo.standin;

/*
 * STAND-IN for YuvImage.compressToJpeg, which does not compress under Robolectric: NV21 data is
 * turned into a Bitmap, which Bitmap.compress writes as JPEG. Other formats are not compressed
 * (false). Registered for every test in robolectric.properties.
 */

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class YuvImageStandIn {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Unlike the platform method, which throws IllegalArgumentException for a rectangle
        // outside the image or a quality outside 0 to 100, this stub checks neither before reading
        // the data.
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = image.getYuvData();
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[rectangle.width() * rectangle.height()];
        int i = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int lum = data[y * w + x] & 0xFF;
                int k = w * h + (y >> 1) * w + (x & ~1);
                int v = (data[k] & 0xFF) - 128;
                int u = (data[k + 1] & 0xFF) - 128;
                int r = clamp(lum + ((359 * v) >> 8));
                int g = clamp(lum - ((88 * u + 183 * v) >> 8));
                int b = clamp(lum + ((454 * u) >> 8));
                argb[i++] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }
}
