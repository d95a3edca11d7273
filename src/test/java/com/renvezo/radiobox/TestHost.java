package com.renvezo.radiobox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.URL;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import radioapi.RadioApiServer;

/**
 * The host's part for tests and the start. start() runs the stand-in API server once per JVM,
 * makes the JVM trust its certificate, installs okhttp's HttpURLConnection (a phone's) and points
 * ServerConfig.discoveryUrl at the server. runServices() runs the services the app started, as a
 * phone would, each until it stops itself.
 */
public final class TestHost {
    private static final String DISCOVERY_URL = "radioapi.discoveryUrl";

    private TestHost() {
    }

    public static synchronized String start() throws Exception {
        String url = System.getProperty(DISCOVERY_URL);
        if (url == null) {
            RadioApiServer server = new RadioApiServer(new File("stubs/radioapi/radio-api.json"),
                    new File("target/radioapi"));
            System.setProperty("javax.net.ssl.trustStore", server.getKeyStore().getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", RadioApiServer.getKeyStorePassword());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            url = server.getDiscoveryUrl();
            System.setProperty(DISCOVERY_URL, url);
        }
        ServerConfig.discoveryUrl = url;
        return url;
    }

    public static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric lists a media browser's bind as a start; a phone does not start it
            if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) continue;
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
            waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
