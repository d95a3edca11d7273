/*
 * Runs Worker jobs end to end against the local API server: each test enqueues an intent through
 * JobService, or WorkService for the full load, and TestHost.runServices runs the started service
 * until it stops itself. Results are then read from the content provider, the Application's fields
 * and prefs, local broadcasts and the latest toast. Steps within a test build on one another: load
 * the country, alter rows with set or setName, run a job, read back. receive() must register
 * before the job it observes, because a local broadcast sent earlier is not captured.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.naij.radio.R;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Worker's jobs as JobService runs them, against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    /**
     * Prefix of Worker's action names and extra keys, matching the strings Worker itself uses.
     */
    private static final String WORKER = "com.renvezo.radiobox.Worker.";
    /**
     * The code the server accepts, as the pairing test shows; code 1 is refused.
     */
    private static final int PAIR_CODE = 123456;

    private Application app;

    /**
     * start() runs before each test because it resets ServerConfig.discoveryUrl from the system
     * property, undoing the "/missing" suffix the error test appends.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = (Application) RuntimeEnvironment.getApplication();
    }

    @Test
    public void discoveryStoresCountriesGenresDomainsAndDropsUnknownPairToken() throws Exception {
        // A pair token the server does not know must be dropped by the discovery job.
        app.setPairToken("unknown-to-server");
        run(new Intent(WORKER + "ACTION_UPDATE_DISCOVERY"));

        assertEquals(3, count("country", null));
        assertEquals(14, country("ng").status);
        assertEquals(2, count("category", null));
        assertEquals(5, count("genre", null));
        String api = ServerConfig.discoveryUrl.replaceAll("https://(.*)/discovery", "$1");
        assertEquals(api, app.apiDomain);
        assertEquals(api, app.prefs.getString(Application.KEY_API_DOMAIN, null));
        // The CDN domain comes from the discovery data separately from the API domain, and it
        // points at the local host.
        assertTrue(app.cdnDomain.startsWith("127.0.0.1:"));
        assertTrue(app.countryCodes.containsValue("ng"));
        assertFalse(app.hasPairToken());
    }

    @Test
    public void loadFullStoresPrefetchThenRestWithRegionsAndCities() throws Exception {
        app.getConfigLong("LIST_PREFETCH_SIZE", null);
        // Reflection writes into FirebaseRemoteConfig's private defaults; a prefetch size of 3
        // makes the load store 3 stations first and the rest after.
        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        ((Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance())).put("LIST_PREFETCH_SIZE", "3");
        // Both receivers are registered before loading, so every state broadcast is collected in
        // order.
        List<Intent> states = receive(Application.ACTION_INIT_STATE);
        List<Intent> chosen = receive(WORKER + "ACTION_COUNTRY_CHOSEN");

        loadNg();

        Country ng = country("ng");
        assertEquals(ng._id, app.countryId);
        assertEquals(ng._id, chosen.get(0).getIntExtra(WORKER + "KEY_COUNTRY_ID", 0));
        // 8 stations, one of them unsupported; 3 prefetched, then the rest
        assertEquals(7, count("station", "countryId = " + ng._id));
        // Station 108 is the unsupported one and is never stored.
        assertNull(station(108));
        assertEquals(3, count("region", "countryId = " + ng._id));
        assertEquals(4, count("city", "countryId = " + ng._id));
        assertTrue(ng.listTimeStamp > 0);
        assertEquals(2, states.get(0).getIntExtra(Application.KEY_STATE, 0));
        assertEquals(3, states.get(states.size() - 1).getIntExtra(Application.KEY_STATE, 0));

        // a second full load finds the list fresh and ends ready too
        loadNg();
        // states keeps growing across both loads, so its last element is the second load's final
        // state.
        assertEquals(3, states.get(states.size() - 1).getIntExtra(Application.KEY_STATE, 0));
    }

    @Test
    public void loadFullEndsInErrorWithToastWhenServerFails() throws Exception {
        // The altered url makes the discovery request fail; setUp's start() restores it for the
        // next test.
        ServerConfig.discoveryUrl += "/missing";
        WorkService.start(app, Worker.createLoadFullIntent());
        TestHost.runServices();

        assertEquals(1, app.initState);
        // A failed load stores no countries, and the toast uses the app's networkError string.
        assertEquals(0, count("country", null));
        assertEquals(app.getString(R.string.networkError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listUpdateTakesChangesSinceTimeStampAndRankUpdateResetsUnranked() throws Exception {
        loadNg();
        int ng = app.countryId;
        set("country", ng, "listUpdateTime", 1);
        set("country", ng, "listTimeStamp", 1765000000);
        // Station 104's name is changed on the server side since the stored timestamp, while 101's
        // is not, so the update restores one and keeps the other.
        setName(104, "old");
        setName(101, "kept");
        run(Worker.createUpdateListIntent(ng));
        assertEquals("Garden City Sports", station(104).name);
        assertEquals("kept", station(101).name);
        assertTrue(country("ng").listTimeStamp > 1765000000);

        set("country", ng, "rankUpdateTime", 1);
        set("station", 101, "rank", 0);
        set("station", 106, "rank", 5);
        // The rank job sets 101 to the server's rank of 9, while 106, which had rank 5, drops to
        // 0.
        Intent rank = new Intent(WORKER + "ACTION_UPDATE_RANK").putExtra(WORKER + "KEY_COUNTRY_ID", ng);
        run(rank);
        assertEquals(9, station(101).rank);
        assertEquals(0, station(106).rank);
    }

    @Test
    public void stationRefreshedByIdAndByCountryCodeAndAlias() throws Exception {
        // Lookup by country code and alias works with no prior country load, storing station 201
        // under gh's country id.
        run(Worker.createUpdateStationByAliasIntent("gh", "accra-highlife"));
        Station accra = station(201);
        assertEquals("Accra Highlife", accra.name);
        assertEquals(app.getCountryIdByCode("gh"), accra.countryId);

        ContentValues values = new ContentValues();
        values.put("description", "stale");
        app.getContentResolver().update(ContentRepository.getUri("station", 201), values, null, null);
        // Refreshing by id overwrites the stale description with the server's.
        run(Worker.createUpdateStationIntent(201));
        assertEquals("Highlife from Accra.", station(201).description);
    }

    @Test
    public void playlistStoredAndBroadcast() throws Exception {
        loadNg();
        List<Intent> broadcasts = receive(WORKER + "ACTION_PLAYLIST");
        // The fetch for station 101 stores two of its three tracks; the first broadcast carries
        // track id 9001.
        run(new Intent(WORKER + "ACTION_PLAYLIST").putExtra(WORKER + "KEY_STATION_ID", 101));

        // the third track is older than PLAYLIST_TTL_HOUR
        assertEquals(2, count("playlist", "stationId = 101"));
        assertEquals(9001L, broadcasts.get(0).getLongExtra(WORKER + "KEY_TRACK_ID", 0));
    }

    @Test
    public void pairingByKnownCodeMergesStarredAndUnknownCodeIsRefused() throws Exception {
        loadNg();
        // Station 101 is starred locally before pairing, so the merge can be checked to keep it.
        Station.toggleStarred(101, app);
        List<Intent> results = receive(WORKER + "ACTION_PAIR");

        // A refused code is reported as 0 in the result broadcast and leaves no pair token.
        run(pairIntent(1));
        assertEquals(0, results.get(0).getIntExtra(WORKER + "KEY_PAIR_CODE", -1));
        assertFalse(app.hasPairToken());

        run(pairIntent(PAIR_CODE));
        assertEquals(PAIR_CODE, results.get(1).getIntExtra(WORKER + "KEY_PAIR_CODE", -1));
        assertTrue(app.hasPairToken());
        // Three starred rows after the merge: the local 101 plus the server's list, which includes
        // station 201.
        assertEquals(3, count("station", "starred = 1"));
        assertTrue(station(201).starred);

        // Unlike the unknown token in the first test, a token the server knows survives discovery.
        run(new Intent(WORKER + "ACTION_UPDATE_DISCOVERY"));
        assertTrue(app.hasPairToken());
    }

    @Test
    public void starringReachesServerAndStarredSyncAppliesServerList() throws Exception {
        loadNg();
        run(pairIntent(PAIR_CODE));
        // as the station screen stars: local flag first, then the server
        Station.toggleStarred(103, app);
        run(Worker.createToggleStarredIntent(103, true));
        assertTrue(app.starredUpdated > 0);

        // With every local flag cleared, the three starred rows after the sync can only come from
        // the server list, which now includes 103 through the toggle above.
        ContentValues values = new ContentValues();
        values.put("starred", 0);
        app.getContentResolver().update(ContentRepository.getUri("station"), values, null, null);
        app.starredUpdated = 1;
        app.starredUpdateTime = 0;
        run(Worker.createUpdateStarredIntent());

        assertEquals(3, count("station", "starred = 1"));
        assertTrue(station(103).starred);
    }

    @Test
    public void tokenRegistrationStoresServerTokenAndDiscoveryRenewsUnknownOne() throws Exception {
        // Discovery replaces a token the server does not know with a new one.
        app.setToken("unknown-to-server");
        run(new Intent(WORKER + "ACTION_UPDATE_DISCOVERY"));

        String token = app.prefs.getString(Application.KEY_RADIO_BOX_TOKEN, null);
        assertTrue(app.hasToken());
        assertNotEquals("unknown-to-server", token);

        // Registering again yields a token that differs from the one discovery stored.
        run(Worker.createUpdateFcmTokenIntent());
        assertTrue(app.hasToken());
        assertNotEquals(token, app.prefs.getString(Application.KEY_RADIO_BOX_TOKEN, null));
    }

    @Test
    public void unreachableServerShowsToastAndLeavesNoToken() throws Exception {
        app.setToken("old");
        // Port 1 on the local host is unreachable, so the job fails; afterwards no token remains
        // and the network error toast shows.
        app.apiDomain = "127.0.0.1:1";
        run(Worker.createUpdateFcmTokenIntent());

        assertFalse(app.hasToken());
        assertEquals(app.getString(R.string.networkError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pingIsCountedByServer() throws Exception {
        loadNg();
        int before = station(105).listeners;
        run(Worker.createPingIntent(105));
        // The count is read back through a station refresh, so the assertion checks the server's
        // figure.
        run(Worker.createUpdateStationIntent(105));
        assertEquals(before + 1, station(105).listeners);
    }

    private void loadNg() throws Exception {
        // The full load goes through WorkService, the way setUp in StationPagesActivityTest starts
        // it; the other jobs use JobService.
        WorkService.start(app, Worker.createLoadFullIntent());
        TestHost.runServices();
    }

    private void run(Intent intent) throws Exception {
        JobService.enqueue(app, intent);
        TestHost.runServices();
    }

    private static Intent pairIntent(int code) {
        return new Intent(WORKER + "ACTION_PAIR").putExtra(WORKER + "KEY_PAIR_CODE", code);
    }

    /**
     * The returned list fills as broadcasts are delivered on the main looper during runServices.
     */
    private List<Intent> receive(String action) {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private Station station(int id) {
        return ContentRepository.getInstance().load(ContentRepository.getUri("station", id), Station.class, app);
    }

    /**
     * Resolves the code through the app's country map, so discovery must have stored the country
     * first.
     */
    private Country country(String code) {
        return ContentRepository.getInstance().load(ContentRepository.getUri("country",
                app.getCountryIdByCode(code)), Country.class, app);
    }

    /**
     * where is a raw selection; null counts every row, and try-with-resources closes the cursor.
     */
    private int count(String table, String where) {
        try (Cursor cursor = app.getContentResolver().query(ContentRepository.getUri(table),
                new String[] { "_id" }, where, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Writes one long column of one row by id, used to move timestamps and ranks before a job.
     */
    private void set(String table, int id, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        app.getContentResolver().update(ContentRepository.getUri(table, id), values, null, null);
    }

    private void setName(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        app.getContentResolver().update(ContentRepository.getUri("station", id), values, null, null);
    }
}
