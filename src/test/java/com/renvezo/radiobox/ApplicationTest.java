/*
 * Robolectric tests for the app's Application subclass. Each test works on the running application
 * instance and changes state through its setters, fields or preferences. Many then call onCreate
 * again to check that the values were persisted and reload the same way. Country rows go in
 * through the content provider so that loadCountries can read them. Idling the main looper lets
 * posted work and local broadcasts run before the asserts.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renvezo.radiobox.model.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /**
     * RuntimeEnvironment.getApplication returns the instance Robolectric created for the test, so
     * fields set on it are the ones onCreate reloads.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * Every expected API URL below is built around this shared query string.
     */
    private final String query = Application.commonQuery;

    @Test
    public void onCreateRestoresPersistedState() {
        // Every persisted key is written in one commit, which writes synchronously, so onCreate
        // finds all eleven values already stored.
        app.prefs.edit().putInt(Application.KEY_COUNTRY_ID, 3).putInt(Application.KEY_REGION_ID, 4)
                .putInt(Application.KEY_CITY_ID, 5).putString(Application.KEY_RADIO_BOX_TOKEN, "t")
                .putString(Application.KEY_PAIR_TOKEN, "p").putBoolean(Application.KEY_NO_AD, true)
                .putInt(Application.KEY_INTERSTITIAL_COUNT, 2).putLong(Application.KEY_INTERSTITIAL_TIME, 7)
                .putLong(Application.KEY_STARRED_UPDATED, 8).putLong(Application.KEY_STARRED_UPDATE_TIME, 9)
                .putInt(Application.KEY_STARRED_COUNT, 6).commit();
        app.onCreate();
        assertEquals(3, app.countryId);
        assertEquals(4, app.regionId);
        assertEquals(5, app.cityId);
        assertTrue(app.hasToken());
        assertTrue(app.hasPairToken());
        assertTrue(app.isNoAd());
        assertEquals(2, app.interstitialCount);
        assertEquals(7, app.interstitialTime);
        assertEquals(8, app.starredUpdated);
        assertEquals(9, app.starredUpdateTime);
        assertEquals(6, app.starredCount);
    }

    @Test
    public void loadCountriesFillsCodeAndContinentMaps() {
        addCountry(12, "ng", 1);
        addCountry(13, "uk", 4);
        app.loadCountries();
        // Lookups by "gb" are expected to find the row stored as "uk", and an unknown code such as
        // "fr" gives 0.
        assertEquals(12, app.getCountryIdByCode("ng"));
        assertEquals(13, app.getCountryIdByCode("gb"));
        assertEquals(0, app.getCountryIdByCode("fr"));
        // Choosing country 13 makes the continent read 4 and the code read back as stored, "uk".
        app.setLocation(13, 0, 0);
        assertEquals(4, app.getContinentId());
        assertEquals("uk", app.getCountryCode());
    }

    @Test
    public void urlBuildersAddTokenAndPairToken() throws Exception {
        Station station = new Station();
        // Before any domain is set, the play URL is expected to be null.
        assertNull(app.getPlayUrl(station));
        app.cdnDomain = "cdn.test";
        app.apiDomain = "api.test";
        station._id = 1234;
        station.version = 3;
        station.country = "ng";
        station.alias = "cool";
        assertEquals("http://cdn.test/img/logo/4/1234.v3.png", app.getLogoUrl(station));
        // The arguments 5 and 50 show up as lastUpdate and size, and the true flag as regions=1;
        // the false flag adds nothing to the expected URL.
        assertEquals("https://api.test/json/ng/?lastUpdate=5&size=50&regions=1&" + query,
                app.getStationsUrl("ng", 5, 50, true, false));
        assertEquals("https://api.test/json/ng/cool/play?" + query, app.getPlayUrl(station));
        // Tokens are form-encoded: the space in "a b" becomes + and the & in "p&q" becomes %26.
        app.setToken("a b");
        app.setPairToken("p&q");
        String tokens = "&token=a+b&pairToken=p%26q";
        assertEquals("https://api.test/json/ng/cool/play?" + query + tokens, app.getPlayUrl(station));
        // The station info URL carries only the token, not the pair token.
        assertEquals("https://api.test/json/ng/cool?" + query + "&token=a+b", app.getStationInfoUrl(station));
        // The device id "d/1" is encoded as d%2F1, and the device model is encoded the same way
        // with UTF-8.
        assertEquals("https://api.test/json/connect?" + query + tokens + "&code=7&deviceId=d%2F1&model="
                + URLEncoder.encode(Build.MODEL, "UTF-8"), app.getConnectUrl("d/1", 7));
        // With false, the URL carries method=DELETE ahead of the common query and both tokens.
        assertEquals("https://api.test/json/favorites/42?method=DELETE&" + query + tokens,
                app.getFavoriteUrl(42, false));
    }

    @Test
    public void configGettersAnswerFromShippedDefaultsWithCountryOverrides() {
        // With no country the shipped default answers. "gh" has no override and gets the same
        // order, while "ng" has its own order and its own interstitial period.
        String order = app.getConfigString("STATION_ADS_ORDER", null);
        assertTrue(order.startsWith("AM_BANNER_UNIT_ID,"));
        assertEquals(order, app.getConfigString("STATION_ADS_ORDER", "gh"));
        assertTrue(app.getConfigString("STATION_ADS_ORDER", "ng").startsWith("AM_NATIVE2_UNIT_ID,"));
        assertEquals(600, app.getConfigLong("AD_INTERSTITIAL_PERIOD", "ng"));
        assertTrue(app.getConfigBoolean("CAST_ENABLED"));
        // SERVICE_DISCOVERY_URL reads as an empty string, and an unknown key reads as 0 rather
        // than failing.
        assertEquals("", app.getConfigString("SERVICE_DISCOVERY_URL", null));
        assertEquals(0, app.getConfigLong("UNKNOWN", null));
        // Two seconds of main-looper time are given to the fetch; the default order is still
        // expected afterwards.
        app.fetchConfig();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(order, app.getConfigString("STATION_ADS_ORDER", null));
    }

    @Test
    public void setLocationKeepsOnlyPositiveRegionAndCity() {
        // After onCreate reloads, the region reads 0 instead of the earlier 4, so a region of 0
        // replaces the stored one rather than being skipped.
        app.setLocation(3, 4, 5);
        app.setLocation(6, 0, 7);
        app.onCreate();
        assertEquals(6, app.countryId);
        assertEquals(0, app.regionId);
        assertEquals(7, app.cityId);
    }

    @Test
    public void emptyTokensAreRemovedAndUnpairingResetsStarredTimes() {
        // An empty token counts as no token, and that holds after the reload too.
        app.setToken("t");
        app.setToken("");
        app.setPairToken("p");
        // This sets starredUpdated to 100, so the later zero checks prove that unpairing resets
        // it.
        app.updateServerTime(100, 0);
        app.starredUpdateTime = 5;
        // Clearing the pair token with null resets both starred times to 0.
        app.setPairToken(null);
        assertEquals(0, app.starredUpdated);
        assertEquals(0, app.starredUpdateTime);
        app.onCreate();
        assertFalse(app.hasToken());
        assertFalse(app.hasPairToken());
        assertEquals(0, app.starredUpdated);
    }

    @Test
    public void updateServerTimeFallsBackToServerClock() {
        // Time is in seconds here. A first argument of 0 makes the call take the second, server
        // time; the (0, 0) call is expected to leave the value near now + 100, allowing two
        // seconds of slack.
        long now = System.currentTimeMillis() / 1000;
        app.updateServerTime(0, now + 100);
        app.updateServerTime(0, 0);
        assertTrue(Math.abs(app.starredUpdated - (now + 100)) <= 2);
        // A non-zero first argument wins and is persisted, so 50 survives onCreate.
        app.updateServerTime(50, 0);
        app.onCreate();
        assertEquals(50, app.starredUpdated);
    }

    @Test
    public void shouldUpdateStarredOnlyWhenPairedAndStale() {
        // Unpaired means no update. Once paired with no update time yet, an update is due; an
        // update time one minute old, in milliseconds, still counts as fresh.
        assertFalse(app.shouldUpdateStarred());
        app.setPairToken("p");
        assertTrue(app.shouldUpdateStarred());
        app.starredUpdateTime = System.currentTimeMillis() - 60 * 1000L;
        assertFalse(app.shouldUpdateStarred());
    }

    @Test
    public void onInterstitialShownCountsWithinPeriod() {
        // Two shows within the period count 2. Once the stored period start is 700 seconds old,
        // the next show restarts the count at 1. Shifting the start 100 seconds forward then also
        // leaves the count at 1, and onCreate reloads that 1.
        app.onInterstitialShown();
        app.onInterstitialShown();
        assertEquals(2, app.interstitialCount);
        app.interstitialTime -= 700 * 1000L;
        app.onInterstitialShown();
        assertEquals(1, app.interstitialCount);
        app.interstitialTime += 100 * 1000L;
        app.onInterstitialShown();
        assertEquals(1, app.interstitialCount);
        app.onCreate();
        assertEquals(1, app.interstitialCount);
    }

    @Test
    public void setInitStateBroadcastsLocallyAndStampsListTime() {
        // Records the KEY_STATE extra of each ACTION_INIT_STATE broadcast, or -1 when it is
        // absent.
        final List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(Application.KEY_STATE, -1));
            }
        }, new IntentFilter(Application.ACTION_INIT_STATE));
        // State 2 leaves KEY_LAST_STATIONS_LIST unset, while state 3 stamps it.
        app.setInitState(2);
        assertFalse(app.prefs.contains(Application.KEY_LAST_STATIONS_LIST));
        app.setInitState(3);
        // Idling the main looper lets queued local broadcasts be delivered before the list is
        // checked, and they arrive in order as [2, 3].
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2, 3]", states.toString());
        assertTrue(app.prefs.contains(Application.KEY_LAST_STATIONS_LIST));
    }

    /**
     * Inserts a country row through the provider with just the id, ISO code and continent columns
     * these tests rely on.
     */
    private void addCountry(int id, String code, int continent) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("iso2Code", code);
        values.put("continentId", continent);
        app.getContentResolver().insert(ContentRepository.getUri("country"), values);
    }
}
