package com.cyratra.android;

import com.cyratra.android.global_components.network.NetworkManager;
import com.cyratra.android.integration_verifier.IntegrationVerifier;

/**
 * Owns the SDK's singletons: one NetworkManager, shared by the integration verifier's tests and
 * its router.
 */
public final class TaboolaImpl {
    private final NetworkManager networkManager = new NetworkManager();
    private final IntegrationVerifier integrationVerifier = new IntegrationVerifier(networkManager);

    public IntegrationVerifier getIntegrationVerifier() {
        return integrationVerifier;
    }
}
