/*
 * Country record holding cache timestamps, a status bit field and a display name lookup. The list
 * and rank update times are checked against two different staleness windows. The status bits
 * combine, so pinning also requires the visible bit.
 */
package com.renvezo.radiobox.model;

import android.text.TextUtils;

import com.renvezo.db.BaseModel;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Country extends BaseModel {
    public int _id;
    public String nameLocalized;
    public String iso2Code;
    public String catIds;
    public String genreIds;
    public int status;
    public int continentId;
    public long listTimeStamp;
    public long listUpdateTime;
    public long rankTimeStamp;
    public long rankUpdateTime;


    /**
     * Twelve hours in milliseconds (1000*60*60*12 = 43,200,000); rank data goes stale after ten
     * minutes (600,000 ms).
     */
    private static final long listStaleTime = 1000 * 60 * 60 * 12;
    private static final long rankStaleTime = 1000 * 60 * 10;
    public static final List<String> staleFieldNames = Arrays.asList("listUpdateTime",
            "listTimeStamp", "rankUpdateTime", "rankTimeStamp", "genreIds", "catIds");


    /**
     * True once the current time passes listUpdateTime plus twelve hours; a listUpdateTime of 0 is
     * stale at once.
     */
    public final boolean isListStale() {
        return System.currentTimeMillis() > listUpdateTime + listStaleTime;
    }

    public final boolean isRankStale() {
        return System.currentTimeMillis() > rankUpdateTime + rankStaleTime;
    }

    // bit 2 = active
    public final boolean isActive() {
        return (status & 2) != 0;
    }

    // bit 3 = visible
    private static final int STATUS_VISIBLE = 0x0004;
    public final boolean isVisible() {
        return (status & STATUS_VISIBLE) != 0;
    }

    // bit 4 = show in top
    private static final int STATUS_SHOW_TOP = 0x0008;
    /**
     * A country with the top bit set but without the visible bit is not pinned.
     */
    public final boolean isPinned() {
        return (status & STATUS_SHOW_TOP) != 0 && isVisible();
    }

    /**
     * Prefers the platform name for the code in the default locale, then nameLocalized, then the
     * upper-cased code; the code ww returns null. An unknown code such as xx makes
     * getDisplayCountry echo XX, which the equalsIgnoreCase check rejects.
     */
    public final String getCountryName() {
        if ("ww".equals(iso2Code)) return null;
        String code2 = iso2Code == null ? "" : iso2Code;
        String local = new Locale("", code2).getDisplayCountry();
        if (!TextUtils.isEmpty(local) && !local.equalsIgnoreCase(code2))
            return local;
        if (!TextUtils.isEmpty(nameLocalized))
            return nameLocalized;
        return code2.toUpperCase();
    }
}
