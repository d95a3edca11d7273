/*
 * Unchecked exception carrying only a message, for integration verifier errors.
 */
package com.taboola.android.integration_verifier.utils;

public final class IntegrationVerifierException extends RuntimeException {
    public IntegrationVerifierException(String message) {
        super(message);
    }
}
