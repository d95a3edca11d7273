/*
 * A mandatory test with id 2 that fails only when run receives a null Context. The failure text it
 * stores is what getResults hands to TestResultSet.
 */
package com.taboola.android.integration_verifier.testing.tests;

import android.content.Context;
import android.os.Bundle;

import com.taboola.android.integration_verifier.testing.VerificationTest;
import com.taboola.android.integration_verifier.testing.results.TestResultSet;

/**
 * Passes when the SDK is given a Context to work with.
 */
public final class InitTest extends VerificationTest {
    public static final int ID = 2;

    private String testOutput;

    public InitTest() {
        super(ID, true);
    }

    @Override
    public void run(Context context, Bundle bundle, TestCallback testCallback) {
        // Stays null on a pass, so a later getResults yields an empty result set.
        testOutput = context == null ? "The SDK was not initialised with a Context." : null;
        testCallback.onResult(testOutput == null);
    }

    @Override
    public TestResultSet getResults(Bundle bundle) {
        return new TestResultSet(this, bundle, testOutput);
    }
}
