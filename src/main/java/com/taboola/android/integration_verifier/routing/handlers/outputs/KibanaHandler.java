/*
 * Sends a failed-verification result bundle through the network manager's Kibana handler, and logs
 * the response or error message through the verifier log.
 */
package com.taboola.android.integration_verifier.routing.handlers.outputs;

import android.os.Bundle;

import com.taboola.android.global_components.network.NetworkManager;
import com.taboola.android.global_components.network.handlers.RequestHandler.NetworkCallback;
import com.taboola.android.integration_verifier.utils.IntegrationVerifierLog;

public final class KibanaHandler {
    public NetworkManager manager;

    public KibanaHandler(NetworkManager manager) {
        this.manager = manager;
    }

    public void sendReport(final Bundle resultBundle) {
        // The callback only logs; the outcome is not returned to the caller, and the log lines
        // appear only when the verifier is enabled.
        this.manager.getKibanaHandler().sendVerificationFailedKibanaReport(resultBundle, new NetworkCallback() {
            @Override
            public void onResponse(String response) {
                IntegrationVerifierLog.log("KibanaHandler | sendReport | onResponse: " + response);
            }

            @Override
            public void onError(String errorMessage) {
                IntegrationVerifierLog.log("KibanaHandler | sendReport | onError: " + errorMessage);
            }
        });

    }
}
