/*
 * Small array and bitmap helpers with no shared state. join puts the separator only between
 * values, so join(",", {7, 12, 9}) gives "7,12,9" and an empty array gives an empty string.
 * toIntArray unboxes a list into a new array.
 */
package com.renvezo.radiobox.util;

import android.graphics.Bitmap;

import java.util.List;

public final class ArrayJoiner {
    private ArrayJoiner() {
    }

    public static String join(String separator, int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            sb.append(i == 0 ? "" : separator).append(values[i]);
        return sb.toString();
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] values = new int[list.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = list.get(i);
        return values;
    }

    /** A software ARGB_8888 copy, which the caller may hand on while the original is recycled. */
    public static Bitmap copyBitmap(Bitmap bitmap) {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
