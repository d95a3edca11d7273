/*
 * Builds a text report that starts with a header line and gets one line added per status; reset
 * starts over from the header.
 */
package com.taboola.android.integration_verifier.utils;

import android.text.TextUtils;

public final class StatusReport {
    private StringBuilder report;

    public StatusReport() {
        this.reset();
    }

    public final void appendStatus(String appendLine) {
        // Null or empty lines throw rather than being added.
        if (TextUtils.isEmpty(appendLine)) {
            throw new IntegrationVerifierException("StatusReport | appendStatus | appendLine is empty or null!");
        }

        // Uses the platform line separator so each status is on its own line.
        report.append(appendLine).append(System.getProperty("line.separator"));
    }

    public final void reset() {
        report = new StringBuilder();
        report.append("Integration Status Report:").append(System.getProperty("line.separator"));
    }

    @Override
    public String toString() {
        return report.toString();
    }
}
