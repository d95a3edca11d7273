/*
 * An optional test with id 5 that reads the int "container_height" from the bundle and fails
 * unless it is above zero. It keeps the warning text for getResults.
 */
package com.taboola.android.integration_verifier.testing.tests;

import android.content.Context;
import android.os.Bundle;

import com.taboola.android.integration_verifier.testing.VerificationTest;
import com.taboola.android.integration_verifier.testing.results.TestResultSet;

/**
 * Passes when the request's "container_height" (the widget container's height in pixels) is above 0.
 */
public final class LayoutTest extends VerificationTest {
    public static final int ID = 5;

    private String testOutput;

    public LayoutTest() {
        super(ID, false);
    }

    @Override
    public void run(Context context, Bundle bundle, TestCallback testCallback) {
        // Bundle.getInt returns 0 for a missing key, so an absent height fails just like a height
        // of 0 or less.
        testOutput = bundle.getInt("container_height") > 0 ? null : "The widget container has no height.";
        testCallback.onResult(testOutput == null);
    }

    @Override
    public TestResultSet getResults(Bundle bundle) {
        return new TestResultSet(this, bundle, testOutput);
    }
}
