/*
 * Dispatches test results to handlers by result type. The constructor builds a console handler and
 * a Kibana failure handler, registers each under its type, and route then passes each result's
 * bundle to the handler for that type.
 */
package com.taboola.android.integration_verifier.routing;

import android.os.Build;

import com.taboola.android.global_components.network.NetworkManager;
import com.taboola.android.integration_verifier.routing.handlers.ConsoleOutputHandler;
import com.taboola.android.integration_verifier.routing.handlers.KibanaFailureHandler;
import com.taboola.android.integration_verifier.routing.handlers.outputs.ConsoleOutputStore;
import com.taboola.android.integration_verifier.routing.handlers.outputs.KibanaHandler;
import com.taboola.android.integration_verifier.testing.results.TestResult;
import com.taboola.android.integration_verifier.testing.results.TestResultSet;

import java.util.Hashtable;

public final class VerificationRouter {
    private Hashtable<Integer, VerificationHandler> handlers;
    private ConsoleOutputStore consoleOutputStore;
    private KibanaHandler kibanaHandler;

    public VerificationRouter(NetworkManager networkManager) {
        this.consoleOutputStore = new ConsoleOutputStore();
        this.kibanaHandler = new KibanaHandler(networkManager);

        ConsoleOutputHandler consoleOutputHandler = new ConsoleOutputHandler(consoleOutputStore);
        KibanaFailureHandler kibanaFailureHandler = new KibanaFailureHandler(kibanaHandler);

        this.handlers = new Hashtable<>();

        addHandler(consoleOutputHandler);
        addHandler(kibanaFailureHandler);

    }

    /**
     * Keeps the first handler registered for a type; both branches act alike, putIfAbsent only
     * exists from API level N.
     */
    private void addHandler(VerificationHandler handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.handlers.putIfAbsent(handler.type, handler);
        } else { // deprecated way
            if (!this.handlers.containsKey(handler.type)) {
                this.handlers.put(handler.type, handler);
            }
        }
    }

    /**
     * A null or empty result set does nothing.
     */
    public final void route(TestResultSet results) {
        if (results == null || results.entries.isEmpty()) {
            return;
        }

        for (int i = 0; i < results.entries.size(); i++) {
            TestResult result = results.entries.get(i);

            // Each result's type must have a registered handler, since the looked-up handler is
            // called directly; the console handler covers type 2.
            handlers.get(result.type).handle(result.bundle);
        }
    }

}
