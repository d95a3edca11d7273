package com.taboola.android.integration_verifier.testing.results;

import android.os.Bundle;

import com.taboola.android.integration_verifier.testing.VerificationTest;

import java.util.ArrayList;
import java.util.List;

public final class TestResultSet {
    public List<TestResult> entries = new ArrayList<>();

    /**
     * A failed test (testOutput not null) gives a console line, an error when the test is
     * mandatory and else a warning, and a Kibana report; a passed one gives nothing.
     */
    public TestResultSet(VerificationTest test, Bundle bundle, String testOutput) {
        if (testOutput == null) {
            return;
        }
        Bundle console = new Bundle();
        console.putString(test.mandatory ? "consoleOutput_key_log_error_string" : "consoleOutput_key_log_warning_string", testOutput);
        entries.add(new TestResult(2, console));
        entries.add(new TestResult(3, test.createBundle(bundle.getString("sdk_type"), test.getClass().getSimpleName(), testOutput)));
    }
}
