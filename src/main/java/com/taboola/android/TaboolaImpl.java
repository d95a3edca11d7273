package com.taboola.android;

import com.taboola.android.global_components.network.NetworkManager;
import com.taboola.android.integration_verifier.IntegrationVerifier;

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
