/*
 * Base for verification tests: each has a type, used as its table key, and a mandatory flag.
 * Subclasses run against a context and bundle, report through TestCallback, and turn a bundle into
 * results. createBundle packs test output with session details.
 */
package com.taboola.android.integration_verifier.testing;

import android.content.Context;
import android.os.Bundle;

import com.taboola.android.Taboola;
import com.taboola.android.integration_verifier.utils.SessionInfo;
import com.taboola.android.integration_verifier.testing.results.TestResultSet;

public abstract class VerificationTest {

    /**
     * Package-private so the tests manager can key its table on it.
     */
    int type;
    public boolean mandatory;

    public VerificationTest(int type, boolean mandatory) {
        this.type = type;
        this.mandatory = mandatory;
    }

    public abstract void run(Context context, Bundle bundle, TestCallback testCallback);

    public abstract TestResultSet getResults(Bundle bundle);

    public final Bundle createBundle(String sdkType, String testName, String testOutput) {
        // Reads session data from the Taboola implementation's integration verifier, so that
        // verifier must exist before this is called.
        SessionInfo sessionInfo = Taboola.getTaboolaImpl().getIntegrationVerifier().sessionInfo;
        Bundle bundle = new Bundle();
        bundle.putString("sdk_type", sdkType);
        bundle.putString("test_name", testName);
        bundle.putBoolean("is_mandatory", this.mandatory);
        bundle.putString("test_output", testOutput);
        bundle.putString("publisher_id", sessionInfo.publisherId);
        bundle.putString("session_id", sessionInfo.sessionId);

        return bundle;
    }

    public interface TestCallback {
        void onResult(boolean result);
        void onFailure();
        void onSuccess();
    }
}
