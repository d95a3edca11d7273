/*
 * Bundles an optional context, an input bundle and the selection of tests to run. A request cannot
 * be built without at least one test id.
 */
package com.taboola.android.integration_verifier.requests;

import android.content.Context;
import android.os.Bundle;

import com.taboola.android.integration_verifier.testing.TestSelection;

public final class VerificationRequest {
    public Context context;
    public Bundle bundle;
    public TestSelection testSelection;

    public VerificationRequest(Bundle bundle, TestSelection testSelection) {
        // This constructor leaves the context null.
        this(null, bundle, testSelection);
    }

    public VerificationRequest(Context context, Bundle bundle, TestSelection testSelection) {
        // A null selection or one with no ids throws at construction time.
        if (testSelection == null || testSelection.testIds.isEmpty()) {
            throw new RuntimeException("VerificationRequests must have tests assigned to them.");
        }

        this.context = context;
        this.bundle = bundle;
        this.testSelection = testSelection;
    }
}
