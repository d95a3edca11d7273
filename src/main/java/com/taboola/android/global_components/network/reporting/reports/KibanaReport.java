/*
 * Builds the JSON body sent for an integration verifier result. The constructor hands sdkVersion
 * and timestamp to ReportBase and keeps the six other values. getJsonBody writes all eight into a
 * new JSONObject on each call, turns a JSON failure into an IntegrationVerifierException and logs
 * the finished body.
 */
package com.taboola.android.global_components.network.reporting.reports;

import com.taboola.android.integration_verifier.utils.IntegrationVerifierException;
import com.taboola.android.integration_verifier.utils.IntegrationVerifierLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON body for integration verifier results. Its keys match the Bundle keys written by
 * VerificationTest.createBundle.
 */
public final class KibanaReport extends ReportBase {
    /**
     * Any of these strings left null drops its key from the body, since org.json's put removes a
     * name whose value is null.
     */
    private final String sdkType, testName, testOutput, publisherId, sessionId;
    private final boolean isMandatory;

    public KibanaReport(String sdkVersion, String timestamp, String sdkType, String testName, boolean isMandatory, String testOutput, String publisherId, String sessionId) {
        super(sdkVersion, timestamp);
        this.sdkType = sdkType;
        this.testName = testName;
        this.isMandatory = isMandatory;
        this.testOutput = testOutput;
        this.publisherId = publisherId;
        this.sessionId = sessionId;
    }


    public final JSONObject getJsonBody() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("timestamp", this.timestamp);
            jsonBody.put("sdk_version", this.sdkVersion);
            jsonBody.put("sdk_type", sdkType);
            jsonBody.put("test_name", testName);
            // Stored as a JSON boolean, not as text, so it keeps the type that createBundle puts
            // into the bundle.
            jsonBody.put("is_mandatory", isMandatory);
            jsonBody.put("test_output", testOutput);
            jsonBody.put("publisher_id", publisherId);
            jsonBody.put("session_id", sessionId);
        } catch (JSONException e) {
            // The exception escapes getJsonBody without a throws clause, so it is unchecked, and
            // no partial body ever reaches the caller.
            throw new IntegrationVerifierException("KibanaHandler | sendReport() | KibanaHandler | getReportJson | " + e.getLocalizedMessage());
        }
        // Printed only when VerifierSettings.enabled is set, since IntegrationVerifierLog checks
        // it.
        IntegrationVerifierLog.log("KibanaHandler | sendReport() | KibanaHandler | getReportJson | jsonReportBody: " + jsonBody.toString());

        return jsonBody;
    }

}
