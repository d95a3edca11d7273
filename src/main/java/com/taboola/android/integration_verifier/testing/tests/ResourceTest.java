/*
 * A mandatory test with id 6 that checks whether the calling process or the app itself holds the
 * INTERNET permission. It fails with an error text when neither does.
 */
package com.taboola.android.integration_verifier.testing.tests;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.taboola.android.integration_verifier.testing.VerificationTest;
import com.taboola.android.integration_verifier.testing.results.TestResultSet;

/**
 * Passes when the app holds the INTERNET permission the SDK needs.
 */
public final class ResourceTest extends VerificationTest {
    public static final int ID = 6;

    private String testOutput;

    public ResourceTest() {
        super(ID, true);
    }

    @Override
    public void run(Context context, Bundle bundle, TestCallback testCallback) {
        // A null Context short-circuits to the failure text, so checkCallingOrSelfPermission is
        // only called on a real Context.
        testOutput = context != null && context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                ? null : "The app lacks the INTERNET permission.";
        testCallback.onResult(testOutput == null);
    }

    @Override
    public TestResultSet getResults(Bundle bundle) {
        return new TestResultSet(this, bundle, testOutput);
    }
}
