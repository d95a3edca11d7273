package com.renvezo.radiobox;

/**
 * Constants shared by the screens.
 */
public final class Constants {
    /** Country prefix for STATION_ADS_ORDER; null reads the order without a per-country override. */
    public static final String DEFAULT_ADS_ORDER = null;

    private Constants() {}
}
