/*
 * Handles type 2 results by logging the error and warning text found in the result bundle under
 * the "IntegrationVerifier" tag.
 */
package com.taboola.android.integration_verifier.routing.handlers;

import android.os.Bundle;
import android.text.TextUtils;

import com.taboola.android.integration_verifier.routing.VerificationHandler;
import com.taboola.android.integration_verifier.routing.handlers.outputs.ConsoleOutputStore;
import com.taboola.android.utils.TaboolaLog;

public final class ConsoleOutputHandler extends VerificationHandler {
    private ConsoleOutputStore store;

    public ConsoleOutputHandler(ConsoleOutputStore store) {
        // Registers under type 2, the type the router uses to send results here.
        super(2);
        this.store = store;
    }

    @Override
    public final void handle(Bundle result) {
        String logErrorString = result.getString("consoleOutput_key_log_error_string");
        // Each message is logged only when present and non-empty, so a bundle may carry an error,
        // a warning, both or neither.
        if (!TextUtils.isEmpty(logErrorString)) {
          TaboolaLog.error("IntegrationVerifier", "ISSUE | " + logErrorString);
        }

        String logWarningString = result.getString("consoleOutput_key_log_warning_string");
        if (!TextUtils.isEmpty(logWarningString)) {
          TaboolaLog.warning("IntegrationVerifier", "ISSUE | " + logWarningString);
        }
    }

}
