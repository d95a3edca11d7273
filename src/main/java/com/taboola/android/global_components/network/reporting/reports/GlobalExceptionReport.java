/*
 * Builds the JSON body of a crash report. The constructor hands sdkVersion and timestamp to
 * ReportBase and keeps the other four values, and getJsonBody copies all six into a new JSONObject
 * on each call. If a put fails, the error is only logged, so callers still get an object, though
 * keys after the failing one are absent.
 */
package com.taboola.android.global_components.network.reporting.reports;

import com.taboola.android.utils.StringSanitizer;
import com.taboola.android.utils.TaboolaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error report body built from crash details. Exception text, device id and stack trace go through
 * StringSanitizer before being stored; package name, sdk version and timestamp are put as they
 * are.
 */
public class GlobalExceptionReport extends ReportBase {
    private static final String TAG = "GlobalExceptionReport";

    private final String packageName;
    private final String exception;
    private final String deviceId;
    private final String stackTrace;


    public GlobalExceptionReport(String packageName,
                                 String exception,
                                 String sdkVersion,
                                 String timestamp,
                                 String deviceId,
                                 String stackTrace) {

        super(sdkVersion, timestamp);

        this.packageName = packageName;
        this.exception = exception;
        this.deviceId = deviceId;
        this.stackTrace = stackTrace;

    }

    public final JSONObject getJsonBody() {
        JSONObject jsonBody = new JSONObject();
        try {
            // A null packageName leaves this key out, because org.json's put removes a name whose
            // value is null.
            jsonBody.put("packageName", this.packageName);
            jsonBody.put("exception", StringSanitizer.sanitize(this.exception));
            // sdkVersion and timestamp come from ReportBase as they were passed to super.
            jsonBody.put("sdk_version", this.sdkVersion);
            jsonBody.put("timestamp", this.timestamp);
            jsonBody.put("deviceId", StringSanitizer.sanitize(this.deviceId));
            jsonBody.put("stackTrace", StringSanitizer.sanitize(this.stackTrace));
        } catch (JSONException e) {
            // The partly filled object is still returned after this log, unlike KibanaReport,
            // which throws instead.
            TaboolaLog.error(TAG, "GlobalExceptionReport | getJsonBody | Failed to extract Json from object.");
        }
        return jsonBody;
    }
}
