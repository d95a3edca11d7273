package com.renvezo.radiobox.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pager view (inflated from layouts); a plain support ViewPager.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
