/*
 * A mandatory test with id 1 that fails when the publisher id in the running verifier's
 * SessionInfo equals "NotSet". The Context and the bundle are not used.
 */
package com.taboola.android.integration_verifier.testing.tests;

import android.content.Context;
import android.os.Bundle;

import com.taboola.android.Taboola;
import com.taboola.android.integration_verifier.testing.VerificationTest;
import com.taboola.android.integration_verifier.testing.results.TestResultSet;

/**
 * Passes once the publisher id is set up in the verifier's SessionInfo.
 */
public final class SetupTest extends VerificationTest {
    public static final int ID = 1;

    private String testOutput;

    public SetupTest() {
        super(ID, true);
    }

    @Override
    public void run(Context context, Bundle bundle, TestCallback testCallback) {
        // Calling equals on the literal keeps a null publisher id from throwing; a null id counts
        // as set, so the test passes.
        testOutput = "NotSet".equals(Taboola.getTaboolaImpl().getIntegrationVerifier().sessionInfo.publisherId)
                ? "The publisher id is not set." : null;
        testCallback.onResult(testOutput == null);
    }

    @Override
    public TestResultSet getResults(Bundle bundle) {
        return new TestResultSet(this, bundle, testOutput);
    }
}
