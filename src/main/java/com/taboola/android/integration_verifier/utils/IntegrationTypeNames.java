/*
 * Turns an integration type number into its short display name.
 */
package com.taboola.android.integration_verifier.utils;

import com.taboola.android.INTEGRATION_TYPE;

public final class IntegrationTypeNames {
    public static String getNameFor(@INTEGRATION_TYPE int integrationType) {
        switch (integrationType) {
            case -1:
                return "Test";
            case 0:
                return "Unknown";
            case 1:
                return "STD";
            case 2:
                return "JS";
            case 3:
                return "API";
            default:
                // Any value outside -1 to 3 throws instead of returning a name.
                throw new IntegrationVerifierException("IntegrationTypeNameParser | getNameFor | Unknown integration type requested for parsing.");
        }
    }
}
