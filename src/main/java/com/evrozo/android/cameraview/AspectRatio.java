/*
 * Represents a width:height ratio reduced to lowest terms. Instances are interned in a two-level
 * cache, keyed by reduced width and then height, so the same ratio reached through of, parse,
 * inverse or unparceling yields one shared object. Ordering compares the float quotient. Parceling
 * writes the reduced width and height, and reading rebuilds the ratio through of.
 */
package com.evrozo.android.cameraview;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;

public class AspectRatio implements Parcelable, Comparable {

    public static final Parcelable.Creator<AspectRatio> CREATOR = new Parcelable.Creator<AspectRatio>() {

        @Override
        public AspectRatio createFromParcel(Parcel parcel) {
            // Reads width then height, the same order that writeToParcel writes them, and goes
            // through of so the cached instance is returned.
            return AspectRatio.of(parcel.readInt(), parcel.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }

    };

    /**
     * Cached values of instances with specific width and height.
     */
    private static final SparseArrayCompat<SparseArrayCompat<AspectRatio>> cache =
            new SparseArrayCompat<>(16);

    private final int width;

    private final int height;

    /**
     * Returns an instance with the specified {@code width} and {@code height}.
     *
     * @param width  The width.
     * @param height The height.
     * @return An instance with the given spec.
     */
    public static AspectRatio of(int width, int height) {
        // Reducing before the lookup makes 1920x1080 (gcd 120) and 1280x720 (gcd 80) both become
        // 16:9 and share one cache entry.
        int gcd = gcd(width, height);
        width /= gcd;
        height /= gcd;
        // The outer array is keyed by width and the inner by height; a miss at either level
        // creates the instance and stores it.
        SparseArrayCompat<AspectRatio> arrayWidth = cache.get(width);
        if (arrayWidth == null) {
            AspectRatio ratio = new AspectRatio(width, height);
            arrayWidth = new SparseArrayCompat<>();
            arrayWidth.put(height, ratio);
            cache.put(width, arrayWidth);
            return ratio;
        } else {
            AspectRatio ratio = arrayWidth.get(height);
            if (ratio == null) {
                ratio = new AspectRatio(width, height);
                arrayWidth.put(height, ratio);
            }
            return ratio;
        }
    }

    public static AspectRatio parse(String s) {
        // Splits at the first colon, so "16:9" gives x=16 and y=9 before reduction; a non-numeric
        // side is rethrown as IllegalArgumentException with the parse error as cause.
        int position = s.indexOf(':');
        if (position == -1) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s);
        }
        try {
            int x = Integer.parseInt(s.substring(0, position));
            int y = Integer.parseInt(s.substring(position + 1));
            return AspectRatio.of(x, y);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s, e);
        }
    }

    private AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return width;
    }

    public int getY() {
        return height;
    }

    public boolean matches(CameraSize size) {
        // Reduces the size the same way as of, so a 1280x720 size becomes 16:9 and matches this
        // ratio.
        int gcd = gcd(size.getWidth(), size.getHeight());
        int x = size.getWidth() / gcd;
        int y = size.getHeight() / gcd;
        return width == x && height == y;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (this == o) {
            return true;
        } else if (o instanceof AspectRatio) {
            AspectRatio ratio = (AspectRatio) o;
            // Compares the reduced fields, so two equal ratios are equal even when they are not
            // the same instance.
            return width == ratio.width && height == ratio.height;
        }
        return false;
    }

    @Override
    public String toString() {
        return width + ":" + height;
    }

    public float ratioValue() {
        return (float) width / height;
    }

    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    public int compareRatio(@NonNull AspectRatio other) {
      // Returns 0 only for equal reduced ratios; otherwise returns 1 when this quotient is larger
      // and -1 in every other case.
      if (this.equals(other)) {
        return 0;
      }
      
      if (this.ratioValue() - other.ratioValue() > 0) {
        return 1;
      } else {
        return -1;
      }
    }
    
    public AspectRatio inverse() {
      // Swaps the sides through of, so 16:9 yields the cached 9:16.
      return AspectRatio.of(height, width);
    }
    
    /**
     * Calculates the greatest common divisor, for simplifying the aspect ratio.
     *
     * @param a One integer.
     * @param b Another integer.
     * @return The gcd.
     */
    private static int gcd(int a, int b) {
        // Euclid's algorithm, e.g. 1920 and 1080: remainders 840, 240, 120, then 0, leaving 120.
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        return a;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(width);
        parcel.writeInt(height);
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // Casts the argument, so passing anything other than an AspectRatio throws
        // ClassCastException.
        return compareRatio((AspectRatio) o);
    }

}
