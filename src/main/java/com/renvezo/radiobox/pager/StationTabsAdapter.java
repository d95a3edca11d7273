/*
 * Supplies the tabs of a station detail pager, where the tab list is derived from the station:
 * ABOUT always, then PLAYLIST, CHANNELS and REGIONS when the station has them. Fragments are
 * identified by tab type rather than position, so when updateStation rebuilds the list for a new
 * station, surviving fragments move to their new positions, dropped ones are removed, and every
 * remaining fragment receives the new station in place.
 */
package com.renvezo.radiobox.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renvezo.radiobox.ads.AdBanner;
import com.renvezo.radiobox.ads.BannerMediator;
import com.renvezo.radiobox.fragment.StationChildrenFragment;
import com.renvezo.radiobox.fragment.StationRegionsFragment;
import com.renvezo.radiobox.fragment.StationInfoFragment;
import com.renvezo.radiobox.fragment.StationPlaylistFragment;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.util.ViewPager;
import com.naij.radio.R;

import java.util.ArrayList;
import java.util.List;

public final class StationTabsAdapter extends FragmentPagerAdapter {
    public enum TabType {
        ABOUT,
        CHANNELS,
        REGIONS,
        PLAYLIST
    }

    private final Context context;
    public final ViewPager pager;
    private Station station;
    private int parentId;
    private int[] playList;
    /**
     * Holds the visible tab order; getItem, getPageTitle and getItemId all index it, so it must be
     * rebuilt before notifyDataSetChanged.
     */
    public List<TabType> tabs = new ArrayList<>(TabType.values().length);

    public StationTabsAdapter(FragmentManager fm, ViewPager pager, Station station,
                              int parentId, int[] playList) {
        super(fm);
        this.pager = pager;
        this.context = pager.getContext();
        this.station = station;
        this.parentId = parentId;
        this.playList = playList;
        rebuildTabs();
    }

    @Override
    public final Fragment getItem(int position) {
        switch (tabs.get(position)) {
            case ABOUT:
                return StationInfoFragment.newInstance(station);
            case CHANNELS:
                return StationChildrenFragment.newInstance(station, parentId, playList);
            case REGIONS:
                return StationRegionsFragment.newInstance(station, parentId, playList);
            case PLAYLIST:
                return StationPlaylistFragment.newInstance(station);
            default:
                return StationInfoFragment.newInstance(station);
        }
    }

    @Override
    public final int getCount() {
        return tabs.size();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        switch (tabs.get(position)) {
            case ABOUT:
                return context.getString(R.string.stationInfo);
            case CHANNELS:
                return context.getString(R.string.stationChannels);
            case REGIONS:
                return context.getString(R.string.stationRegions);
            case PLAYLIST:
                return context.getString(R.string.stationPlaylist);
            default:
                return null;
        }
    }

    @Override
    public final long getItemId(int position) {
        // Using the enum ordinal as item id keys each fragment to its tab type: for tabs [ABOUT,
        // PLAYLIST, CHANNELS] the ids are 0, 3 and 1, so CHANNELS keeps id 1 if PLAYLIST later
        // disappears.
        return tabs.get(position).ordinal();
    }

    @Override
    public final int getItemPosition(Object object) {
        int position;
        // Maps an existing fragment to the current index of its tab type; a type no longer in
        // tabs, or an unknown fragment, gives POSITION_NONE so the pager removes it. Dropping
        // PLAYLIST from [ABOUT, PLAYLIST, CHANNELS] moves the channels fragment from index 2 to 1
        // and removes the playlist fragment.
        if (object instanceof StationInfoFragment)
            position = tabs.indexOf(TabType.ABOUT);
        else if (object instanceof StationChildrenFragment)
            position = tabs.indexOf(TabType.CHANNELS);
        else if (object instanceof StationRegionsFragment)
            position = tabs.indexOf(TabType.REGIONS);
        else if (object instanceof StationPlaylistFragment)
            position = tabs.indexOf(TabType.PLAYLIST);
        else
            return POSITION_NONE;

        return 0 <= position ? position : POSITION_NONE;
    }

    public void updateStation(Station station, int parentId) {
        this.station = station;
        this.parentId = parentId;
        rebuildTabs();
        // The tabs are rebuilt and the pager notified before the loop, so instantiateItem below
        // returns the fragment already held for each tab or creates it, and the station is pushed
        // into it directly.
        notifyDataSetChanged();

        for (int i = 0, size = getCount(); i < size; i++) {
            TabType tab = tabs.get(i);
            switch (tab) {
                case ABOUT:
                    StationInfoFragment infoFragment = (StationInfoFragment) instantiateItem(pager, i);
                    infoFragment.station = station;
                    if (infoFragment.visible) {
                        infoFragment.populate(infoFragment.station);
                        // reload the banner once the refresh interval has passed
                        long refreshRate = (int) infoFragment.app.getConfigLong("AD_REFRESH_RATE", null) * 1000L;
                        // AD_REFRESH_RATE is in seconds: with 60 the limit is 60000 ms, and a new
                        // banner is requested only if the fragment has an ad rotator and the last
                        // one was loaded more than 60 s ago; lastAdTime is reset before loading.
                        if (infoFragment.adRotator != null
                                && infoFragment.lastAdTime < System.currentTimeMillis() - refreshRate) {
                            infoFragment.lastAdTime = System.currentTimeMillis();
                            BannerMediator bannerMediator = infoFragment.adRotator;
                            // When AD_BANNER_SKIP_TYPE is on, the type of the banner now shown,
                            // resolved from its unit id prefix, is recorded as lastBannerType
                            // before the next banner is requested.
                            if (bannerMediator.currentBanner != null
                                    && bannerMediator.application.getConfigBoolean("AD_BANNER_SKIP_TYPE"))
                                bannerMediator.lastBannerType =
                                        AdBanner.AdType.fromKey(bannerMediator.currentBanner.getUnitId());
                            bannerMediator.loadNextBanner(AdBanner.AdType.NONE.key, 0, "reloading...");
                        }
                    }
                    break;
                case CHANNELS:
                    StationChildrenFragment channelsFragment = (StationChildrenFragment) instantiateItem(pager, i);
                    channelsFragment.setStation(station, parentId);
                    break;
                case REGIONS:
                    StationRegionsFragment regionsFragment = (StationRegionsFragment) instantiateItem(pager, i);
                    regionsFragment.setStation(station, parentId);
                    break;
                case PLAYLIST:
                    StationPlaylistFragment playlistFragment = (StationPlaylistFragment) instantiateItem(pager, i);
                    playlistFragment.setStation(station, parentId);
                    break;
            }
        }
    }

    /**
     * The station must be non-null; the order of the checks fixes the tab order, so ABOUT is
     * always tab 0.
     */
    private void rebuildTabs() {
        tabs.clear();
        tabs.add(TabType.ABOUT);
        if (station.hasPlaylist())
            tabs.add(TabType.PLAYLIST);
        if (station.hasChannels())
            tabs.add(TabType.CHANNELS);
        if (station.hasRegions())
            tabs.add(TabType.REGIONS);
    }
}
