package com.cyratra.android;

/**
 * The SDK's entry point. It holds the one TaboolaImpl, made on first use.
 */
public final class Taboola {
    public static final String SDK_VERSION = "1.0";

    private static TaboolaImpl taboolaImpl;

    public static synchronized TaboolaImpl getTaboolaImpl() {
        if (taboolaImpl == null) {
            taboolaImpl = new TaboolaImpl();
        }
        return taboolaImpl;
    }
}
