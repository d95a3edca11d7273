/*
 * An optional test with id 7 that sends a GET with no body to VerifierSettings.kibanaUrl through
 * the network manager's handler. A response passes; an error, such as a status of 400 or more or a
 * failed connection, fails and keeps the error message in the output. The callback can come after
 * run has returned and on another thread, which is why TestRunner waits on a latch rather than on
 * run itself.
 */
package com.taboola.android.integration_verifier.testing.tests;

import android.content.Context;
import android.os.Bundle;

import com.taboola.android.global_components.network.NetworkManager;
import com.taboola.android.global_components.network.handlers.RequestHandler.NetworkCallback;
import com.taboola.android.integration_verifier.VerifierSettings;
import com.taboola.android.integration_verifier.testing.VerificationTest;
import com.taboola.android.integration_verifier.testing.results.TestResultSet;

/**
 * Passes when the Kibana server at VerifierSettings.kibanaUrl answers; reports back from a worker thread.
 */
public final class ServerReachabilityTest extends VerificationTest {
    public static final int ID = 7;
    private final NetworkManager networkManager;

    private String testOutput;

    public ServerReachabilityTest(NetworkManager networkManager) {
        super(ID, false);
        this.networkManager = networkManager;
    }

    @Override
    public void run(Context context, Bundle bundle, final TestCallback testCallback) {
        networkManager.getKibanaHandler().send("GET", VerifierSettings.kibanaUrl, null, new NetworkCallback() {
            @Override
            public void onResponse(String response) {
                // Cleared on success, so a failure text left by an earlier run of this same
                // instance is not reported again.
                testOutput = null;
                testCallback.onResult(true);
            }

            @Override
            public void onError(String errorMessage) {
                testOutput = "The server is not reachable: " + errorMessage;
                testCallback.onResult(false);
            }
        });
    }

    @Override
    public TestResultSet getResults(Bundle bundle) {
        return new TestResultSet(this, bundle, testOutput);
    }
}
