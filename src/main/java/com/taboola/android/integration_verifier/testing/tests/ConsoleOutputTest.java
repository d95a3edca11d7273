/*
 * An optional test with id 3 that passes only when VerifierSettings.enabled is true. It copies
 * that flag into the TestState shared with other tests and keeps a warning text for getResults
 * when it fails.
 */
package com.taboola.android.integration_verifier.testing.tests;

import android.content.Context;
import android.os.Bundle;

import com.taboola.android.integration_verifier.VerifierSettings;
import com.taboola.android.integration_verifier.testing.tests.state.TestState;
import com.taboola.android.integration_verifier.testing.VerificationTest;
import com.taboola.android.integration_verifier.testing.results.TestResultSet;

/**
 * Passes when the verifier's console output is on, and keeps what it saw in the shared TestState.
 */
public final class ConsoleOutputTest extends VerificationTest {
    public static final int ID = 3;
    /**
     * Shared instance, so what run writes here is seen by every holder of the same TestState.
     */
    private final TestState testState;

    private String testOutput;

    public ConsoleOutputTest(TestState testState) {
        super(ID, false);
        this.testState = testState;
    }

    @Override
    public void run(Context context, Bundle bundle, TestCallback testCallback) {
        // Written before the verdict, so the shared state reflects this run even when the test
        // fails.
        testState.consoleOutputEnabled = VerifierSettings.enabled;
        testOutput = VerifierSettings.enabled ? null : "Verifier console output is off (VerifierSettings.enabled).";
        testCallback.onResult(testOutput == null);
    }

    @Override
    public TestResultSet getResults(Bundle bundle) {
        return new TestResultSet(this, bundle, testOutput);
    }
}
