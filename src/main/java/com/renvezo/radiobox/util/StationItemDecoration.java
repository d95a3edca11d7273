package com.renvezo.radiobox.util;

import android.content.Context;

/**
 * Divider lines between the rows of the station page's lists.
 */
public class StationItemDecoration extends DividerItemDecoration {
    public StationItemDecoration(Context context) {
        super(context);
    }
}
