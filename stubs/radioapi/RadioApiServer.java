/*
 * Stand-in for the radio API server that Worker and Application call (discovery, station lists,
 * ranks, station info, play, playlist, pairing, favorites, device registration, ping) and for its
 * logo CDN and stream hosts. It serves HTTPS on 127.0.0.1 with a certificate that keytool makes at
 * start (trust it through javax.net.ssl.trustStore = getKeyStore()), and plain HTTP on a second
 * port for the logos, whose URLs are http://. Every answer is computed from the data file
 * (radio-api.json beside this file) and the request.
 */
package radioapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RadioApiServer {
    private static final String PASSWORD = "radioapi";
    /** A stream is live: it goes on until its listener closes it, or for this long at most. */
    private static final int STREAM_SECONDS = 180;

    private final JSONObject data;
    private final File keyStore;
    private final HttpsServer https;
    private final HttpServer http;
    private final String api;
    private final String cdn;
    /** Issued device tokens, pings per "country.alias", favorites per pair token. */
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> pings = new ConcurrentHashMap<>();
    private final Map<String, Favorites> favorites = new ConcurrentHashMap<>();

    private static final class Favorites {
        final Set<Integer> ids = new LinkedHashSet<>();
        long updated;
    }

    /** Reads the data file, makes the certificate in workDir and starts both listeners. */
    public RadioApiServer(File dataFile, File workDir) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        workDir.mkdirs();
        keyStore = new File(workDir, "radio-api.p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "radio-api", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1")
                .redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api = "127.0.0.1:" + https.getAddress().getPort();
        cdn = "127.0.0.1:" + http.getAddress().getPort();
        for (HttpServer server : new HttpServer[] { https, http }) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "radio-api");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    public String getDiscoveryUrl() {
        return "https://" + api + "/discovery";
    }

    /** A PKCS12 store (password "radioapi") holding the server's certificate. */
    public File getKeyStore() {
        return keyStore;
    }

    public static String getKeyStorePassword() {
        return PASSWORD;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                query.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.substring(1).split("/");
            if (path.equals("/discovery")) {
                send(exchange, 200, discovery(query));
            } else if (parts[0].equals("ping") && parts.length == 2) {
                String key = parts[1];
                int dot = key.indexOf('.');
                if (dot < 0 || findStation(key.substring(0, dot), key.substring(dot + 1)) == null) {
                    send(exchange, 404, null);
                } else {
                    pings.merge(key, 1, Integer::sum);
                    send(exchange, 200, null);
                }
            } else if (parts[0].equals("stream") && parts.length == 2) {
                sendStream(exchange);
            } else if (parts[0].equals("img") && path.endsWith(".png")) {
                sendLogo(exchange, parts[parts.length - 1]);
            } else if (parts[0].equals("json") && parts.length >= 2) {
                handleJson(exchange, parts, query);
            } else {
                send(exchange, 404, null);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private void handleJson(HttpExchange exchange, String[] parts, Map<String, String> query)
            throws IOException, JSONException {
        String first = parts[1];
        if (first.equals("connect")) {
            send(exchange, 200, connect(query));
        } else if (first.equals("updategcm")) {
            String deviceId = query.get("deviceId");
            if (deviceId == null || deviceId.isEmpty()) {
                send(exchange, 400, null);
                return;
            }
            String token = UUID.randomUUID().toString();
            deviceTokens.put(token, deviceId);
            send(exchange, 200, new JSONObject().put("token", token));
        } else if (first.equals("favorites")) {
            Favorites favs = favorites.get(String.valueOf(query.get("pairToken")));
            if (favs == null) {
                send(exchange, 403, null);
            } else if (parts.length == 3) {
                send(exchange, 200, toggleFavorite(favs, Integer.parseInt(parts[2]), query.get("method")));
            } else {
                send(exchange, 200, syncFavorites(favs, query));
            }
        } else if (!data.getJSONObject("countries").has(first)) {
            send(exchange, 404, null);
        } else if (parts.length == 2) {
            send(exchange, 200, stationList(first, query));
        } else if (parts[2].equals("update")) {
            send(exchange, 200, ranks(first));
        } else {
            JSONObject station = findStation(first, parts[2]);
            if (station == null) {
                send(exchange, 404, null);
            } else if (parts.length == 3) {
                send(exchange, 200, stationInfo(station));
            } else if (parts[3].equals("playlist")) {
                send(exchange, 200, playlist(station, query));
            } else if (parts[3].equals("play")) {
                exchange.getResponseHeaders().set("Location", "https://" + api + station.getString("stream"));
                send(exchange, 302, null);
            } else {
                send(exchange, 404, null);
            }
        }
    }

    /**
     * Countries, categories with their genres, the server's own domains, the pair token when the
     * server knows it, and renew when the device token is not one it issued.
     */
    private JSONObject discovery(Map<String, String> query) throws JSONException {
        JSONObject reply = new JSONObject()
                .put("timeStamp", now())
                .put("renew", query.containsKey("token") && !deviceTokens.containsKey(query.get("token")))
                .put("api", api)
                .put("cdn", cdn)
                .put("countryInfo", data.getJSONObject("countries"))
                .put("genres", data.getJSONArray("categories"));
        String pairToken = query.get("pairToken");
        if (pairToken != null && favorites.containsKey(pairToken)) {
            reply.put("pairToken", pairToken);
        }
        return reply;
    }

    /** Stations changed after lastUpdate, best ranked first, at most size. */
    private JSONObject stationList(String country, Map<String, String> query) throws JSONException {
        long lastUpdate = parseLong(query.get("lastUpdate"));
        int size = (int) parseLong(query.get("size"));
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject station : stations()) {
            if (station.getString("country").equals(country) && station.getLong("updated") > lastUpdate) {
                matches.add(station);
            }
        }
        Collections.sort(matches, (a, b) -> b.optInt("rank") - a.optInt("rank"));
        JSONArray list = new JSONArray();
        for (JSONObject station : matches) {
            if (size > 0 && list.length() >= size) break;
            list.put(publicStation(station));
        }
        // Regions and cities come with every list, whatever the regions and cities flags ask: the
        // first load of an active country asks for cities only, yet its region picker needs them.
        return new JSONObject().put("timeStamp", now()).put("stations", list)
                .put("regions", data.getJSONObject("regions").optJSONArray(country))
                .put("cities", data.getJSONObject("cities").optJSONArray(country));
    }

    /** Rank and listeners of every ranked station of the country; pings add listeners. */
    private JSONObject ranks(String country) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject station : stations()) {
            if (station.getString("country").equals(country) && station.optInt("rank") > 0) {
                JSONObject pub = publicStation(station);
                list.put(new JSONObject().put("id", pub.getInt("id")).put("rank", pub.getInt("rank"))
                        .put("listeners", pub.getInt("listeners")));
            }
        }
        return new JSONObject().put("timeStamp", now()).put("stations", list);
    }

    /** The station and its child stations. */
    private JSONObject stationInfo(JSONObject station) throws JSONException {
        JSONArray children = new JSONArray();
        for (JSONObject child : stations()) {
            if (child.optInt("parentId") == station.getInt("id") && child != station) {
                children.put(publicStation(child));
            }
        }
        return new JSONObject().put("timeStamp", now()).put("station", publicStation(station))
                .put("stations", children);
    }

    /** Tracks played within the last h hours, newest first; created is in milliseconds. */
    private JSONObject playlist(JSONObject station, Map<String, String> query) throws JSONException {
        long nowMs = System.currentTimeMillis();
        long hours = parseLong(query.get("h"));
        JSONArray tracks = data.getJSONObject("playlists").optJSONArray(station.getString("alias"));
        JSONArray list = new JSONArray();
        long current = 0;
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            long age = track.getLong("minutesAgo") * 60_000L;
            if (hours > 0 && age > hours * 3_600_000L) continue;
            if (current == 0) current = track.getLong("id");
            list.put(new JSONObject().put("id", String.valueOf(track.getLong("id")))
                    .put("name", track.getString("name")).put("created", nowMs - age));
        }
        return new JSONObject().put("playlist", list).put("currentTrackId", current);
    }

    /** A known code gets a new pair token holding that code's favorites; an unknown one gets none. */
    private JSONObject connect(Map<String, String> query) throws JSONException {
        JSONArray ids = data.getJSONObject("pairCodes").optJSONArray(String.valueOf(query.get("code")));
        JSONObject reply = new JSONObject();
        if (ids != null && query.containsKey("deviceId")) {
            Favorites favs = new Favorites();
            for (int i = 0; i < ids.length(); i++) favs.ids.add(ids.getInt(i));
            favs.updated = now();
            String pairToken = UUID.randomUUID().toString();
            favorites.put(pairToken, favs);
            reply.put("token", pairToken);
        }
        return reply;
    }

    private JSONObject toggleFavorite(Favorites favs, int stationId, String method) throws JSONException {
        synchronized (favs) {
            if ("DELETE".equals(method)) favs.ids.remove(stationId);
            else favs.ids.add(stationId);
            favs.updated = now();
            return new JSONObject().put("updated", favs.updated).put("timeStamp", now());
        }
    }

    /**
     * A first sync (updated 0) merges the device's list into the pair's; a device that saw the
     * pair's last change sends the current list; otherwise the pair's list stands. The reply holds
     * the resulting list.
     */
    private JSONObject syncFavorites(Favorites favs, Map<String, String> query) throws JSONException {
        Set<Integer> sent = new LinkedHashSet<>();
        for (String id : String.valueOf(query.get("favorites")).split(",")) {
            if (id.matches("\\d+")) sent.add(Integer.valueOf(id));
        }
        long updated = parseLong(query.get("updated"));
        synchronized (favs) {
            Set<Integer> result = new LinkedHashSet<>(sent);
            if (updated == 0) result.addAll(favs.ids);
            else if (updated < favs.updated) result = new LinkedHashSet<>(favs.ids);
            if (!result.equals(favs.ids)) {
                favs.ids.clear();
                favs.ids.addAll(result);
                favs.updated = now();
            }
            JSONArray list = new JSONArray();
            for (JSONObject station : stations()) {
                if (favs.ids.contains(station.getInt("id"))) list.put(publicStation(station));
            }
            return new JSONObject().put("updated", favs.updated).put("timeStamp", now()).put("stations", list);
        }
    }

    /** 8 kHz 16-bit mono silence as WAV, sent live at its rate (16000 bytes a second). */
    private static void sendStream(HttpExchange exchange) throws IOException {
        // Only silence is sent, whereas a station's stream carries audio. The header announces 180
        // × 16000 = 2,880,000 data bytes, and the loop writes 4000 bytes every 250 ms until that
        // time runs out, the client closes or the thread is interrupted.
        int length = STREAM_SECONDS * 16000;
        ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(length);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(wav.array());
        byte[] quarter = new byte[4000];
        for (long end = System.currentTimeMillis() + STREAM_SECONDS * 1000L; System.currentTimeMillis() < end; ) {
            out.write(quarter);
            out.flush();
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A square in a colour taken from the station id, e.g. "1234.v3.png". */
    private static void sendLogo(HttpExchange exchange, String name) throws IOException {
        // Generated per request instead of the station's own artwork. The text before the first
        // dot is the id, so 1234.v3.png gives 1234 and hue 1234 % 12 = 10 twelfths. Ids 12 apart
        // share a colour, and a non-numeric name gives id 0.
        int id = (int) parseLong(name.replaceAll("[.].*", ""));
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id % 12) / 12f, 0.6f, 0.8f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
    }

    private List<JSONObject> stations() throws JSONException {
        JSONArray array = data.getJSONArray("stations");
        List<JSONObject> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject findStation(String country, String alias) throws JSONException {
        for (JSONObject station : stations()) {
            if (station.getString("country").equals(country) && station.getString("alias").equals(alias)) {
                return station;
            }
        }
        return null;
    }

    /** The station as the API sends it: no server fields, listeners counted with pings. */
    private JSONObject publicStation(JSONObject station) throws JSONException {
        JSONObject pub = new JSONObject(station.toString());
        pub.remove("updated");
        pub.remove("stream");
        Integer count = pings.get(station.getString("country") + "." + station.getString("alias"));
        pub.put("listeners", station.optInt("listeners") + (count == null ? 0 : count));
        return pub;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form == null) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
