/*
 * Entry point of the integration verifier: it builds the tests manager and the result router over
 * one shared NetworkManager. Each verify call resets the status report, runs the selected tests
 * through TestRunner, and logs the report once every test has answered.
 */
package com.taboola.android.integration_verifier;

import com.taboola.android.INTEGRATION_TYPE;
import com.taboola.android.global_components.network.NetworkManager;
import com.taboola.android.integration_verifier.requests.VerificationRequest;
import com.taboola.android.integration_verifier.routing.VerificationRouter;
import com.taboola.android.integration_verifier.testing.TestRunner;
import com.taboola.android.integration_verifier.testing.TestsManager;
import com.taboola.android.integration_verifier.utils.IntegrationVerifierLog;
import com.taboola.android.integration_verifier.utils.SessionInfo;

public final class IntegrationVerifier {
    public SessionInfo sessionInfo = new SessionInfo();

    private final TestsManager testsManager;
    private final VerificationRouter router;

    public IntegrationVerifier(NetworkManager networkManager) {
        this.testsManager = new TestsManager(networkManager);
        this.router = new VerificationRouter(networkManager);
    }

    /**
     * Runs the request's tests for the integration type and logs the status report.
     */
    public void verify(@INTEGRATION_TYPE int integrationType, VerificationRequest request) {
        // Reset first so the logged report holds only this call's results and none from earlier
        // runs.
        testsManager.statusReport.reset();
        TestRunner.run(integrationType, request, testsManager, router);
        IntegrationVerifierLog.log(testsManager.statusReport.toString());
    }
}
