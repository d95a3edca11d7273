/*
 * Writes a debug message under the "IntegrationVerifier" tag only while VerifierSettings.enabled
 * is true.
 */
package com.taboola.android.integration_verifier.utils;

import com.taboola.android.integration_verifier.VerifierSettings;
import com.taboola.android.utils.TaboolaLog;

public final class IntegrationVerifierLog {
    public static void log(String msg) {
        if (VerifierSettings.enabled) {
            TaboolaLog.debug("IntegrationVerifier", msg);
        }
    }
}
