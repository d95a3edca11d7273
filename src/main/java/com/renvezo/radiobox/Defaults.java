package com.renvezo.radiobox;

/**
 * Defaults for remote-config reads.
 */
public final class Defaults {
    /** Country prefix for ad keys; null reads each key without a per-country override. */
    public static final String DEFAULT_VALUE = null;

    private Defaults() {}
}
