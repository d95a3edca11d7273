/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): OkHttpDataSourceFactory: makes the stream's connection with the client's timeouts. */
package com.google.android.exoplayer2.d.a;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;

public final class b_2 {
    private final OkHttpClient client;
    private final String userAgent;

    public b_2(OkHttpClient client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    /** The connection to uri, not yet made; it follows redirects. */
    public HttpURLConnection open(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(client.connectTimeoutMillis());
        connection.setReadTimeout(client.readTimeoutMillis());
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }
}
