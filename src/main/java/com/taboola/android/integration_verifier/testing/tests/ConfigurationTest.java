/*
 * A mandatory test with id 8 that fails when the bundle's "placement" string is missing or empty.
 * Run stores the failure text, and getResults later turns it into console and report entries.
 */
package com.taboola.android.integration_verifier.testing.tests;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.taboola.android.integration_verifier.testing.VerificationTest;
import com.taboola.android.integration_verifier.testing.results.TestResultSet;

/**
 * Passes when the request's bundle names a "placement".
 */
public final class ConfigurationTest extends VerificationTest {
    public static final int ID = 8;

    private String testOutput;

    public ConfigurationTest() {
        super(ID, true);
    }

    @Override
    public void run(Context context, Bundle bundle, TestCallback testCallback) {
        // TextUtils.isEmpty covers both a missing key and an empty string; a null output means a
        // pass.
        testOutput = TextUtils.isEmpty(bundle.getString("placement")) ? "No placement is configured." : null;
        testCallback.onResult(testOutput == null);
    }

    @Override
    public TestResultSet getResults(Bundle bundle) {
        return new TestResultSet(this, bundle, testOutput);
    }
}
