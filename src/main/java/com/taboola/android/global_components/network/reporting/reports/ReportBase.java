/*
 * Holds the SDK version and timestamp that each report subclass sets once through this
 * constructor.
 */
package com.taboola.android.global_components.network.reporting.reports;

/**
 * Header every report carries.
 */
public abstract class ReportBase {
    protected final String sdkVersion, timestamp;

    public ReportBase(String sdkVersion, String timestamp) {
        this.sdkVersion = sdkVersion;
        this.timestamp = timestamp;
    }
}
