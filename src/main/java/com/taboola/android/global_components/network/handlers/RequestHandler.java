package com.taboola.android.global_components.network.handlers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Base for the SDK's request handlers: sends a request off the main thread and hands the answer
 * to a NetworkCallback.
 */
public abstract class RequestHandler {

    public interface NetworkCallback {
        void onResponse(String response);

        void onError(String errorMessage);
    }

    /**
     * Sends body (none when null) with method to url; a status of 400 or more, or a failed
     * connection, goes to onError.
     */
    public void send(final String method, final String url, final String body, final NetworkCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        callback.onError("HTTP " + code);
                        return;
                    }
                    Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    callback.onResponse(scanner.hasNext() ? scanner.next() : "");
                    scanner.close();
                } catch (IOException e) {
                    callback.onError(e.toString());
                }
            }
        }).start();
    }
}
