package com.taboola.android.integration_verifier.testing.results;

import android.os.Bundle;

/**
 * One routed result: type picks the handler (2 console, 3 Kibana), bundle is what it gets.
 */
public final class TestResult {
    public int type;
    public Bundle bundle;

    public TestResult(int type, Bundle bundle) {
        this.type = type;
        this.bundle = bundle;
    }
}
