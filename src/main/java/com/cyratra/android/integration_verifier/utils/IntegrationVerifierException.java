package com.cyratra.android.integration_verifier.utils;

public final class IntegrationVerifierException extends RuntimeException {
    public IntegrationVerifierException(String message) {
        super(message);
    }
}
