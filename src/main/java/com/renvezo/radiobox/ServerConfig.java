package com.renvezo.radiobox;

/**
 * Where the app finds its API server. discoveryUrl, when set, replaces the remote-config
 * SERVICE_DISCOVERY_URL; it stays empty (null) unless a host or test sets it.
 */
public final class ServerConfig {
    public static String discoveryUrl;
}
