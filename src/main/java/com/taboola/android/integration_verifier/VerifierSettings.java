package com.taboola.android.integration_verifier;

public final class VerifierSettings {
    /** Turns the verifier's debug log on. */
    public static boolean enabled;
    /** Where Kibana reports are POSTed; the app or its host sets it. */
    public static String kibanaUrl;
}
