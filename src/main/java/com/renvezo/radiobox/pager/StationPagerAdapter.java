package com.renvezo.radiobox.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;

import com.renvezo.radiobox.fragment.StarredPageFragment;
import com.renvezo.radiobox.fragment.StationListPageFragment;
import com.renvezo.radiobox.util.ViewPager;
import com.naij.radio.R;

/**
 * Two fixed pages: position 0 lists the stations for query and position 1 shows starred ones.
 * TITLE_IDS sets both the page count and the default titles.
 */
public final class StationPagerAdapter extends FragmentPagerAdapter {
    private static final int[] TITLE_IDS = new int[] {
            R.string.pageCountry,
            R.string.pageStarred
    };

    private final Context context;
    private String query;
    public ViewPager pager;
    public String title;

    public StationPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public final Fragment getItem(int position) {
        switch (position) {
            // Any position other than 1, including an out-of-range one, gets the list page.
            default:
            case 0:
                return StationListPageFragment.newInstance(query);
            case 1:
                return StarredPageFragment.newInstance(query);
        }
    }

    @Override
    public final int getCount() {
        return TITLE_IDS.length;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // A non-empty custom title replaces only the first page's title. A null or empty title
        // falls back to the resource string.
        if (position == 0 && !TextUtils.isEmpty(title))
            return title;
        if (position < TITLE_IDS.length)
            return context.getString(TITLE_IDS[position]);
        return null;
    }

    /**
     * query is stored so pages created later receive it. With updateAll, pages are fetched or
     * created through instantiateItem, so pager must be set first.
     */
    public final void setQuery(String query, boolean updateAll) {
        this.query = query;

        if (updateAll) {
            for (int i = 0; i < TITLE_IDS.length; i++)
                ((StationListPageFragment) instantiateItem(pager, i)).setQuery(query);
        }
    }
}
