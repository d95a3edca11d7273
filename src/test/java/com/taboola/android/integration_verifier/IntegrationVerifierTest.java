/*
 * Checks the integration verifier end to end. Selected checks run, their results are logged
 * through Log and read back from Robolectric's ShadowLog, and a failure is posted as a JSON report
 * to a local server. Before each test VerifierSettings points at a fresh server with verification
 * on; after it, both are reset, since the settings are static and would carry into the next test.
 * The file also covers UrlParameters encoding, TestsManager status lines, and refusals of a
 * request with no tests or an unknown integration type.
 */
package com.taboola.android.integration_verifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.util.Log;

import com.taboola.android.Taboola;
import com.taboola.android.global_components.network.NetworkManager;
import com.taboola.android.global_components.network.parameters.QueryParameter;
import com.taboola.android.global_components.network.parameters.UrlParameters;
import com.taboola.android.integration_verifier.requests.VerificationRequest;
import com.taboola.android.integration_verifier.testing.TestSelection;
import com.taboola.android.integration_verifier.testing.TestsManager;
import com.taboola.android.integration_verifier.testing.tests.ConfigurationTest;
import com.taboola.android.integration_verifier.testing.tests.LayoutTest;
import com.taboola.android.integration_verifier.testing.tests.ServerReachabilityTest;
import com.taboola.android.integration_verifier.utils.IntegrationVerifierException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import kibana.KibanaServer;

@RunWith(RobolectricTestRunner.class)
public class IntegrationVerifierTest {
    private KibanaServer kibana;

    @Before
    public void startKibana() throws Exception {
        // Port 0 lets the system pick a free port, which url() then reports.
        kibana = new KibanaServer(0);
        VerifierSettings.kibanaUrl = kibana.url();
        VerifierSettings.enabled = true;
    }

    @After
    public void stopKibana() {
        kibana.stop();
        VerifierSettings.kibanaUrl = null;
        VerifierSettings.enabled = false;
    }

    @Test
    public void selectedTestsRunAndAFailureGoesToConsoleAndKibanaWithKibanaReportKeys() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("container_height", 250);
        // Integration type 2 shows up as "JS" in the logs and in the report. With a container
        // height of 250, LayoutTest passes.
        Taboola.getTaboolaImpl().getIntegrationVerifier().verify(2, new VerificationRequest(RuntimeEnvironment.getApplication(),
                bundle, new TestSelection(ConfigurationTest.ID, LayoutTest.ID, ServerReachabilityTest.ID)));

        // ConfigurationTest fails because no placement is configured.
        assertTrue(logged(Log.ERROR, "ISSUE | No placement is configured."));
        assertTrue(logged(Log.DEBUG, "IntegrationType: JS | Name: ConfigurationTest | Result: FAIL." + System.lineSeparator()
                + "IntegrationType: JS | Name: LayoutTest | Result: PASS." + System.lineSeparator()
                + "IntegrationType: JS | Name: ServerReachabilityTest | Result: PASS."));
        // The report is sent asynchronously, so the test polls for up to 100 × 50 ms, or 5
        // seconds.
        for (int i = 0; i < 100 && kibana.reports.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Only the failing test is reported: three tests ran, and one report arrived.
        assertEquals(1, kibana.reports.size());
        JSONObject report = new JSONObject(kibana.reports.get(0));
        HashSet<String> keys = new HashSet<>();
        for (Iterator<String> it = report.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        // The whole key set must match; an added or missing key fails the test.
        assertEquals(new HashSet<>(Arrays.asList("timestamp", "sdk_version", "sdk_type", "test_name", "is_mandatory",
                "test_output", "publisher_id", "session_id")), keys);
        assertEquals("ConfigurationTest", report.getString("test_name"));
        assertEquals("JS", report.getString("sdk_type"));
        assertTrue(report.getBoolean("is_mandatory"));

        // With the server stopped, ServerReachabilityTest fails on this second run.
        kibana.stop();
        Taboola.getTaboolaImpl().getIntegrationVerifier().verify(2, new VerificationRequest(RuntimeEnvironment.getApplication(),
                bundle, new TestSelection(ServerReachabilityTest.ID)));
        assertTrue(logged(Log.DEBUG, "Integration Status Report:" + System.lineSeparator()
                + "IntegrationType: JS | Name: ServerReachabilityTest | Result: FAIL."));
    }

    @Test
    public void urlParametersBuildAnEncodedQuery() {
        UrlParameters parameters = new UrlParameters();
        // A repeated name is dropped, keeping the first value, and an empty name is refused with
        // an error log. The value is percent-encoded, with spaces as %20.
        parameters.addParameter(new QueryParameter("q", "a b&c=d"));
        parameters.addParameter(new QueryParameter("q", "dropped"));
        parameters.addParameter(new QueryParameter("", "refused"));
        assertEquals("q=a%20b%26c%3Dd", parameters.toString());
        assertTrue(logged(Log.ERROR, "UrlParameters | addParameters() | Tried to add invalid parameter."));
    }

    @Test
    public void statusReportLinesNameTheIntegrationType() {
        TestsManager testsManager = new TestsManager(new NetworkManager());
        // Integration type -1 is named "Test" and 3 is named "API"; each result adds one line to
        // the report.
        testsManager.logResult(-1, new LayoutTest(), "PASS");
        testsManager.logResult(3, new LayoutTest(), "FAIL");
        assertEquals("Integration Status Report:\nIntegrationType: Test | Name: LayoutTest | Result: PASS.\n"
                + "IntegrationType: API | Name: LayoutTest | Result: FAIL.\n", testsManager.statusReport.toString());
    }

    @Test
    public void requestsWithoutTestsAndUnknownIntegrationTypesAreRefused() {
        try {
            // An empty TestSelection is refused at construction with that message.
            new VerificationRequest(new Bundle(), new TestSelection());
            fail();
        } catch (RuntimeException e) {
            assertEquals("VerificationRequests must have tests assigned to them.", e.getMessage());
        }
        try {
            // Unknown type 7 throws before any test runs. The bundle has no height, yet
            // LayoutTest's missing-height warning is never logged.
            Taboola.getTaboolaImpl().getIntegrationVerifier().verify(7, new VerificationRequest(new Bundle(), new TestSelection(LayoutTest.ID)));
            fail();
        } catch (IntegrationVerifierException e) {
            assertFalse(logged(Log.WARN, "ISSUE | The widget container has no height."));
        }
    }

    /**
     * Matches a log entry at exactly this level whose message contains the text.
     */
    private static boolean logged(int level, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == level && item.msg.contains(msg)) {
                return true;
            }
        }
        return false;
    }
}
