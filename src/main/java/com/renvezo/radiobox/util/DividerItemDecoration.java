package com.renvezo.radiobox.util;

import android.content.Context;

/**
 * Divider lines between the rows of a vertical list, drawn with the theme's list divider.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
