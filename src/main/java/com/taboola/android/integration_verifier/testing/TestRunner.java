package com.taboola.android.integration_verifier.testing;

import android.os.Bundle;

import com.taboola.android.INTEGRATION_TYPE;
import com.taboola.android.integration_verifier.requests.VerificationRequest;
import com.taboola.android.integration_verifier.routing.VerificationRouter;
import com.taboola.android.integration_verifier.utils.IntegrationTypeNames;
import com.taboola.android.integration_verifier.utils.IntegrationVerifierLog;

import java.util.concurrent.CountDownLatch;

public final class TestRunner {

    /**
     * Runs the request's tests in selection order on a copy of its bundle that also carries
     * "sdk_type". Each result goes into the status report, and a failed test's results to the
     * router. Returns once every selected test has reported, also a test that reports from another
     * thread. An unknown integration type throws before any test runs.
     */
    public static void run(@INTEGRATION_TYPE final int integrationType, final VerificationRequest request,
                           final TestsManager testsManager, final VerificationRouter router) {
        final Bundle bundle = request.bundle == null ? new Bundle() : new Bundle(request.bundle);
        bundle.putString("sdk_type", IntegrationTypeNames.getNameFor(integrationType));
        final CountDownLatch reported = new CountDownLatch(request.testSelection.testIds.size());

        for (int testId : request.testSelection.testIds) {
            final VerificationTest test = testsManager.tests.get(testId);
            if (test == null) {
                IntegrationVerifierLog.log("TestRunner | run | No test with id " + testId);
                reported.countDown();
                continue;
            }
            test.run(request.context, bundle, new VerificationTest.TestCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        onSuccess();
                    } else {
                        onFailure();
                    }
                }

                @Override
                public void onFailure() {
                    testsManager.logResult(integrationType, test, "FAIL");
                    router.route(test.getResults(bundle));
                    reported.countDown();
                }

                @Override
                public void onSuccess() {
                    testsManager.logResult(integrationType, test, "PASS");
                    reported.countDown();
                }
            });
        }
        try {
            reported.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
