/*
 * Builds the shared test state, status report and the table of verification tests keyed by test
 * type. The console output test receives the shared state, and the network and server tests share
 * one network manager. logResult formats one line per test outcome into the status report.
 */
package com.taboola.android.integration_verifier.testing;

import android.os.Build;

import com.taboola.android.INTEGRATION_TYPE;
import com.taboola.android.global_components.network.NetworkManager;
import com.taboola.android.integration_verifier.utils.IntegrationTypeNames;
import com.taboola.android.integration_verifier.utils.IntegrationVerifierLog;
import com.taboola.android.integration_verifier.utils.StatusReport;
import com.taboola.android.integration_verifier.testing.tests.ConfigurationTest;
import com.taboola.android.integration_verifier.testing.tests.ConsoleOutputTest;
import com.taboola.android.integration_verifier.testing.tests.InitTest;
import com.taboola.android.integration_verifier.testing.tests.LayoutTest;
import com.taboola.android.integration_verifier.testing.tests.NetworkConnectivityTest;
import com.taboola.android.integration_verifier.testing.tests.ResourceTest;
import com.taboola.android.integration_verifier.testing.tests.ServerReachabilityTest;
import com.taboola.android.integration_verifier.testing.tests.SetupTest;
import com.taboola.android.integration_verifier.testing.tests.state.TestState;

import java.util.Hashtable;

public final class TestsManager {

    private NetworkManager networkManager;

    public TestState testState;
    public StatusReport statusReport;
    public Hashtable<Integer, VerificationTest> tests;

    public TestsManager(NetworkManager manager) {
        this.testState = new TestState();
        this.statusReport = new StatusReport();

        this.networkManager = manager;

        // Tests are registered below in a fixed order; when two share a type, the one registered
        // first stays.
        this.tests = new Hashtable<>();

        SetupTest setupTest = new SetupTest();
        InitTest initTest = new InitTest();
        ConsoleOutputTest consoleOutputTest = new ConsoleOutputTest(this.testState);
        NetworkConnectivityTest networkConnectivityTest = new NetworkConnectivityTest(this.networkManager);
        LayoutTest layoutTest = new LayoutTest();
        ResourceTest resourceTest = new ResourceTest();
        ServerReachabilityTest serverReachabilityTest = new ServerReachabilityTest(this.networkManager);
        ConfigurationTest configurationTest = new ConfigurationTest();


        addVerificationTest(setupTest);
        addVerificationTest(initTest);
        addVerificationTest(consoleOutputTest);
        addVerificationTest(networkConnectivityTest);
        addVerificationTest(layoutTest);
        addVerificationTest(resourceTest);
        addVerificationTest(serverReachabilityTest);
        addVerificationTest(configurationTest);
    }

    private void addVerificationTest(VerificationTest test) {
        // Only logs when the verifier is enabled.
        IntegrationVerifierLog.log("TestsManager | addVerificationTest() | New VerificationTest add request: " + test.getClass().getSimpleName());

        // putIfAbsent exists only from API level N; the else branch gives the same first-wins
        // result on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.tests.putIfAbsent(test.type, test);
        } else { // deprecated way
            if (!this.tests.containsKey(test.type)) {
                this.tests.put(test.type, test);
            }
        }
    }

    public final void logResult(@INTEGRATION_TYPE int integrationType, VerificationTest test, String resultString) {
        // For example, type 1, SetupTest and "passed" give "IntegrationType: STD | Name: SetupTest
        // | Result: passed."; a type outside -1 to 3 makes getNameFor throw.
        this.statusReport.appendStatus(String.format("IntegrationType: %s | Name: %s | Result: %s.", IntegrationTypeNames.getNameFor(integrationType), test.getClass().getSimpleName(), resultString));
    }

}
