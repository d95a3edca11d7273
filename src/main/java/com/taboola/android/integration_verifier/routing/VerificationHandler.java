/*
 * Base for result handlers; the router uses type as the key that matches a result to its handler.
 */
package com.taboola.android.integration_verifier.routing;

import android.os.Bundle;

public abstract class VerificationHandler {
    int type;

    public VerificationHandler(int type) {
        this.type = type;
    }

    public abstract void handle(Bundle result);
}
