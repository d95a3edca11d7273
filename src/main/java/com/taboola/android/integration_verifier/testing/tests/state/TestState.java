package com.taboola.android.integration_verifier.testing.tests.state;

/**
 * State the tests share through TestsManager.
 */
public final class TestState {
    /** VerifierSettings.enabled as ConsoleOutputTest last saw it. */
    public boolean consoleOutputEnabled;
}
