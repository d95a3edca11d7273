/*
 * A mandatory test with id 4 that asks the shared NetworkManager whether the device is connected.
 * When it is not, the test stores an error text for getResults.
 */
package com.taboola.android.integration_verifier.testing.tests;

import android.content.Context;
import android.os.Bundle;

import com.taboola.android.global_components.network.NetworkManager;
import com.taboola.android.integration_verifier.testing.VerificationTest;
import com.taboola.android.integration_verifier.testing.results.TestResultSet;

/**
 * Passes when the device has a network connection.
 */
public final class NetworkConnectivityTest extends VerificationTest {
    public static final int ID = 4;
    private final NetworkManager networkManager;

    private String testOutput;

    public NetworkConnectivityTest(NetworkManager networkManager) {
        super(ID, true);
        this.networkManager = networkManager;
    }

    @Override
    public void run(Context context, Bundle bundle, TestCallback testCallback) {
        // The null check comes first, so isConnected is never called without a Context. A null
        // Context counts as no connection: it gives the failure text and onResult(false).
        testOutput = context != null && networkManager.isConnected(context) ? null : "The device has no network connection.";
        testCallback.onResult(testOutput == null);
    }

    @Override
    public TestResultSet getResults(Bundle bundle) {
        return new TestResultSet(this, bundle, testOutput);
    }
}
