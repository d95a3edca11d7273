/*
 * Holds publisher and session ids, both "NotSet" until assigned.
 */
package com.taboola.android.integration_verifier.utils;

public final class SessionInfo {
    public String publisherId, sessionId;

    public SessionInfo() {
        this.publisherId = "NotSet";
        this.sessionId = "NotSet";
    }
}
