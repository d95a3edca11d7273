/*
 * Forwards each routed result bundle, without reading it, to the KibanaHandler it was given, which
 * sends the bundle as a failed-verification report.
 */
package com.taboola.android.integration_verifier.routing.handlers;

import android.os.Bundle;

import com.taboola.android.integration_verifier.routing.VerificationHandler;
import com.taboola.android.integration_verifier.routing.handlers.outputs.KibanaHandler;

public final class KibanaFailureHandler extends VerificationHandler {
    /**
     * VerificationRouter creates this KibanaHandler and passes it in.
     */
    private KibanaHandler kibanaHandler;

    public KibanaFailureHandler(KibanaHandler kibanaHandler) {
        // Type 3 routes results here, and each bundle is passed unchanged to
        // KibanaHandler.sendReport.
        super(3);
        this.kibanaHandler = kibanaHandler;
    }

    @Override
    public final void handle(Bundle result) {
        this.kibanaHandler.sendReport(result);
    }

}
