package com.taboola.android.global_components.network.handlers;

import android.os.Bundle;

import com.taboola.android.Taboola;
import com.taboola.android.global_components.network.reporting.reports.KibanaReport;
import com.taboola.android.integration_verifier.VerifierSettings;

public final class KibanaRequestHandler extends RequestHandler {

    /**
     * Builds a KibanaReport from a VerificationTest.createBundle bundle, adds the SDK version and
     * the time, and POSTs its JSON body to VerifierSettings.kibanaUrl.
     */
    public void sendVerificationFailedKibanaReport(Bundle resultBundle, NetworkCallback callback) {
        KibanaReport report = new KibanaReport(Taboola.SDK_VERSION, String.valueOf(System.currentTimeMillis()),
                resultBundle.getString("sdk_type"), resultBundle.getString("test_name"), resultBundle.getBoolean("is_mandatory"),
                resultBundle.getString("test_output"), resultBundle.getString("publisher_id"), resultBundle.getString("session_id"));
        send("POST", VerifierSettings.kibanaUrl, report.getJsonBody().toString(), callback);
    }
}
