/*
 * Runs the app's background network jobs. handleIntent reads the action of an Intent built by the
 * static factories and calls one private job. Each job fetches JSON over HTTP through requestJson,
 * turns the parsed models into ContentProviderOperation batches for the app's content provider,
 * and then notifies observers of the changed URIs. The jobs share state through the Application
 * object: domains, tokens, init state and preferences are read to build URLs and written back
 * after responses. Pairing, playlist and chosen-country results go out as local broadcasts, and
 * network failures show a toast through a Handler. handleIntent blocks on network and provider
 * calls, so it must be called off the main thread.
 */
package com.renvezo.radiobox;

import android.accounts.NetworkErrorException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Genre;
import com.renvezo.radiobox.model.NamedItem;
import com.renvezo.radiobox.model.Region;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.model.TrackHistory;
import com.renvezo.radiobox.parser.DiscoveryParser;
import com.renvezo.radiobox.parser.GeoIpParser;
import com.renvezo.radiobox.parser.NestedGeoIpParser;
import com.renvezo.radiobox.parser.JsonParser;
import com.renvezo.radiobox.parser.PlaylistParser;
import com.renvezo.radiobox.parser.SimpleBundleParser;
import com.renvezo.radiobox.parser.StationsParser;
import com.renvezo.radiobox.util.InstallationId;
import com.renvezo.radiobox.util.JsonReader;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.iid.FirebaseInstanceId;
import com.naij.radio.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps a Handler created on the constructing thread and the Application instance; all jobs are
 * private and reached only through handleIntent.
 */
public final class Worker extends ContextWrapper {
    /**
     * The ACTION_ strings name incoming jobs, and ACTION_PLAYLIST, ACTION_PAIR and
     * ACTION_COUNTRY_CHOSEN also name the local broadcasts sent back. The KEY_ strings are the
     * extra names used on both kinds of Intent.
     */
    private static final String
            ACTION_UPDATE_STATION = "com.renvezo.radiobox.Worker.ACTION_UPDATE_STATION",
            ACTION_UPDATE_RANK = "com.renvezo.radiobox.Worker.ACTION_UPDATE_RANK",
            ACTION_UPDATE_LIST = "com.renvezo.radiobox.Worker.ACTION_UPDATE_LIST",
            ACTION_UPDATE_DISCOVERY = "com.renvezo.radiobox.Worker.ACTION_UPDATE_DISCOVERY",
            ACTION_TOGGLE_STARRED = "com.renvezo.radiobox.Worker.ACTION_TOGGLE_STARRED",
            ACTION_LOAD_FULL = "com.renvezo.radiobox.Worker.ACTION_LOAD_FULL",
            ACTION_UPDATE_FCM_TOKEN = "com.renvezo.radiobox.Worker.ACTION_UPDATE_FCM_TOKEN",
            ACTION_PAIR = "com.renvezo.radiobox.Worker.ACTION_PAIR",
            ACTION_UPDATE_STARRED = "com.renvezo.radiobox.Worker.ACTION_UPDATE_STARRED",
            ACTION_PLAYLIST = "com.renvezo.radiobox.Worker.ACTION_PLAYLIST",
            ACTION_PING = "com.renvezo.radiobox.Worker.ACTION_PING",
            ACTION_COUNTRY_CHOSEN = "com.renvezo.radiobox.Worker.ACTION_COUNTRY_CHOSEN",
            KEY_STATION_ID = "com.renvezo.radiobox.Worker.KEY_STATION_ID",
            KEY_COUNTRY_CODE = "com.renvezo.radiobox.Worker.KEY_COUNTRY_CODE",
            KEY_COUNTRY_NAME = "com.renvezo.radiobox.Worker.KEY_COUNTRY_NAME",
            KEY_COUNTRY_ID = "com.renvezo.radiobox.Worker.KEY_COUNTRY_ID",
            KEY_ALIAS = "com.renvezo.radiobox.Worker.KEY_ALIAS",
            KEY_STARRED_FLAG = "com.renvezo.radiobox.Worker.KEY_STARRED_FLAG",
            KEY_ASK_REGION = "com.renvezo.radiobox.Worker.KEY_ASK_REGION",
            KEY_PAIR_CODE = "com.renvezo.radiobox.Worker.KEY_PAIR_CODE",
            KEY_TRACK_ID = "com.renvezo.radiobox.Worker.KEY_TRACK_ID";
    private static final String LOG_TAG = "Worker";
    /**
     * Authority that every applyBatch call in this class targets.
     */
    private static final String PROVIDER_AUTHORITY = "com.naij.radio.ContentProvider";

    /**
     * Values passed to app.setInitState while a country's station list loads: error, download in
     * progress, and ready.
     */
    private static final int INIT_STATE_ERROR = 1;
    private static final int INIT_STATE_DOWNLOAD = 2;
    private static final int INIT_STATE_READY = 3;

    /**
     * Created in the constructor, so it posts to the looper of the thread that built this Worker;
     * showNetworkError uses it to show toasts from the worker thread.
     */
    private final Handler handler;

    /**
     * Application object whose domains, tokens, config and preferences the jobs read to build URLs
     * and update after responses.
     */
    private Application app;

    public Worker(final Context context) {
        super(context);

        // new Handler() needs a Looper on the current thread, so the Worker must be built on a
        // thread that has one, such as the main thread.
        handler = new Handler();
        // The cast requires the application context to be an Application; any other type throws
        // ClassCastException here.
        app = (Application) getApplicationContext();
    }

    /**
     * Intents carry only an action and extras, with no component set, so the caller decides how
     * they reach handleIntent.
     */
    private static Intent createIntent(@NonNull String actionName) {
        return new Intent(actionName);
    }

    /**
     * The flag says whether the station should become starred (true) or unstarred (false);
     * toggleStarred sends it to the server only when a pair token exists.
     */
    public static Intent createToggleStarredIntent(int stationId, boolean starred) {
        Intent intent = createIntent(ACTION_TOGGLE_STARRED);
        intent.putExtra(KEY_STATION_ID, stationId);
        intent.putExtra(KEY_STARRED_FLAG, starred);
        return intent;
    }

    public static Intent createLoadFullIntent() {
        return createIntent(ACTION_LOAD_FULL);
    }

    /**
     * Shares ACTION_UPDATE_STATION with the alias form below; handleIntent uses the id whenever it
     * is above zero.
     */
    public static Intent createUpdateStationIntent(int stationId) {
        Intent intent = createIntent(ACTION_UPDATE_STATION);
        intent.putExtra(KEY_STATION_ID, stationId);
        return intent;
    }

    /**
     * Leaves KEY_STATION_ID unset, so handleIntent reads 0 and falls back to the country code and
     * alias, both of which must be non-empty.
     */
    public static Intent createUpdateStationByAliasIntent(@NonNull String countryCode, @NonNull String alias) {
        Intent intent = createIntent(ACTION_UPDATE_STATION);
        intent.putExtra(KEY_COUNTRY_CODE, countryCode);
        intent.putExtra(KEY_ALIAS, alias);
        return intent;
    }

    /**
     * handleIntent passes the id to loadStationsList, which updates the app's init state while the
     * list loads.
     */
    public static Intent createUpdateListIntent(int countryId) {
        Intent intent = createIntent(ACTION_UPDATE_LIST);
        intent.putExtra(KEY_COUNTRY_ID, countryId);
        return intent;
    }

    /**
     * pingStation logs analytics for the station and then calls its ping endpoint.
     */
    public static Intent createPingIntent(int stationId) {
        Intent intent = createIntent(ACTION_PING);
        intent.putExtra(KEY_STATION_ID, stationId);
        return intent;
    }

    public static Intent createUpdateFcmTokenIntent() {
        return createIntent(ACTION_UPDATE_FCM_TOKEN);
    }

    public static Intent createUpdateStarredIntent() {
        return createIntent(ACTION_UPDATE_STARRED);
    }

    /**
     * Dispatches on the action and discards each job's returned Bundle; an empty or unrecognised
     * action does nothing. Missing int extras read as 0 and are passed on unchanged.
     */
    public final void handleIntent(Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "onHandleWork: " + action + "; " + intent.getExtras());
        if (TextUtils.isEmpty(action)) return;
        switch (action) {
            case ACTION_UPDATE_RANK: {
                updateRanks(intent.getIntExtra(KEY_COUNTRY_ID, 0));
                break;
            }
            case ACTION_UPDATE_STATION: {
                int stationId = intent.getIntExtra(KEY_STATION_ID, 0);
                // A positive id wins. The country code and alias are used only when the id is
                // absent or not positive, and both must be non-empty or nothing runs.
                if (stationId > 0) {
                    updateStation(stationId);
                } else {
                    String countryCode = intent.getStringExtra(KEY_COUNTRY_CODE);
                    String alias = intent.getStringExtra(KEY_ALIAS);
                    if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(alias)) {
                        updateStationByAlias(countryCode, alias);
                    }
                }
                break;
            }
            case ACTION_UPDATE_LIST: {
                loadStationsList(intent.getIntExtra(KEY_COUNTRY_ID, 0));
                break;
            }
            case ACTION_UPDATE_DISCOVERY: {
                updateDiscovery();
                break;
            }
            case ACTION_PLAYLIST: {
                loadPlaylist(intent.getIntExtra(KEY_STATION_ID, 0));
                break;
            }
            case ACTION_PAIR: {
                requestPairing(intent.getIntExtra(KEY_PAIR_CODE, 0));
                break;
            }
            case ACTION_PING: {
                pingStation(intent.getIntExtra(KEY_STATION_ID, 0));
                break;
            }
            case ACTION_UPDATE_FCM_TOKEN: {
                updateFcmToken();
                break;
            }
            case ACTION_TOGGLE_STARRED: {
                toggleStarred(intent.getIntExtra(KEY_STATION_ID, 0), intent.getBooleanExtra(KEY_STARRED_FLAG, false));
                break;
            }
            case ACTION_UPDATE_STARRED: {
                updateStarredStations();
                break;
            }
            case ACTION_LOAD_FULL: {
                loadFullCountry();
                break;
            }
        }
    }

    @WorkerThread
    @Nullable
    private Bundle loadPlaylist(int stationId) {
        // Replaces the stored playlist of one station with the server's list in a single batch,
        // then broadcasts ACTION_PLAYLIST. Returns null when the station row is missing, no API
        // domain is known or the request fails.
        Station station = ContentRepository.getInstance().load(ContentRepository.getUri("station", stationId), Station.class, this);
        if (station == null) return null;
        try {
            PlaylistParser playlistParser = new PlaylistParser();
            String url;
            // Without an API domain url stays null, and new URL(null) throws
            // MalformedURLException, which the catch below turns into a null result.
            if (app.apiDomain != null) {
                // The same PLAYLIST_TTL_HOUR value is sent as the h parameter and is used below as
                // the age cutoff for old rows.
                int ttlHour = (int) app.getConfigLong("PLAYLIST_TTL_HOUR", null);
                url = "https://" + app.apiDomain + "/json/" + station.country + "/" + station.alias
                        + "/playlist?h=" + ttlHour + "&" + Application.commonQuery + app.getTokenParam();
            } else {
                url = null;
            }
            // requestJson returns the parser's result Bundle and leaves the tracks in
            // playlistParser.playlists, which the loop below reads.
            Bundle bundle = requestJson(new URL(url), null, playlistParser, false);
            if (bundle == null) return null;

            Uri uri = ContentRepository.getUri("playlist");
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Deleting this station's rows first makes the inserts below a full replace rather
            // than an addition to earlier tracks.
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("stationId = " + String.valueOf(stationId), null).build());

            // just in case to delete old records
            int expiryHour = (int) app.getConfigLong("PLAYLIST_TTL_HOUR", null);
            // Drops rows of any station created more than the TTL ago. With a TTL of 2 hours the
            // cutoff is now minus 2 * 3600 * 1000 = 7,200,000 ms.
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("created < "
                            + (System.currentTimeMillis() - expiryHour * 3600 * 1000), null).build());

            // _id is left out so the provider assigns new row ids to the inserted tracks.
            List<String> excludedFields = Collections.singletonList("_id");
            for (TrackHistory track : playlistParser.playlists) {
                // PlaylistParser is built without the station id, so each track gets it here
                // before conversion to values.
                track.stationId = stationId;
                ContentValues values = ContentRepository.getInstance().toValues(track, excludedFields, null);
                operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
            }
            // The deletes and inserts run in list order within one batch, so old rows are removed
            // before the new ones go in.
            getContentResolver().applyBatch(PROVIDER_AUTHORITY, operations);

            // The broadcast and the notification below run only after the batch succeeded, because
            // a batch failure throws first.
            Intent intent = new Intent(ACTION_PLAYLIST);
            intent.putExtra(KEY_STATION_ID, stationId);
            long currentTrackId = bundle.getLong("currentTrackId", 0);
            // The track id extra is added only for a positive currentTrackId, so a receiver must
            // treat its absence as no current track.
            if (currentTrackId > 0) {
                intent.putExtra(KEY_TRACK_ID, currentTrackId);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            getContentResolver().notifyChange(uri, null);

            return bundle;
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w(LOG_TAG, e);
            return null;
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }
    }

    @WorkerThread
    private void requestPairing(int pairCode) {
        // Exchanges a pair code for a pair token when none is stored; on success it stores the
        // token, refreshes the starred list and logs analytics. The finally block always sends
        // ACTION_PAIR, carrying the code on success and 0 otherwise, and an already paired app
        // also gets 0 because no request is made.
        boolean success = false;
        try {
            if (!app.hasPairToken()) {
                // The device id joins the Android ID and the installation id; see
                // getInstallDeviceId.
                String deviceId = getInstallDeviceId();
                URL url = new URL(app.getConnectUrl(deviceId, pairCode));
                Bundle bundle = requestJson(url, null, new SimpleBundleParser(), false);
                if (bundle != null) {
                    String pairToken = bundle.getString("token");
                    Log.v(LOG_TAG, "Pair Token: " + (TextUtils.isEmpty(pairToken) ? "none" : "received")
                            + "; code " + pairCode);

                    if (!TextUtils.isEmpty(pairToken)) {
                        // Storing the token first lets updateStarredStations, which reads app
                        // state through shouldUpdateStarred and getPairTokenParam, see the new
                        // pairing.
                        app.setPairToken(pairToken);
                        // If this call throws a RuntimeException from a provider failure, success
                        // stays false and the finally block still broadcasts 0.
                        updateStarredStations();
                        success = true;

                        // Google Analytics: measure an event:
                        Bundle eventBundle = new Bundle();
                        eventBundle.putString("content_type", "pair");
                        eventBundle.putString("item_id", "pair");
                        app.analytics.logEvent("select_content", eventBundle);

                        com.google.android.gms.analytics.Tracker myTracker = app.tracker;
                        myTracker.set("&cd", "worker");
                        myTracker.send(
                                new HitBuilders.EventBuilder()
                                        .setCategory("SERVICE")
                                        .setAction("event")
                                        .setLabel("pair")
                                        .set("item_id", "pair")
                                        .build());
                        // end Google Analytics
                    }
                }
            }
        } catch (MalformedURLException | NetworkErrorException e) {
            Log.w(LOG_TAG, e);
        } finally {
            Intent intent = new Intent(ACTION_PAIR);
            intent.putExtra(KEY_PAIR_CODE, success ? pairCode : 0);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void toggleStarred(int stationId, boolean starred) {
        // Sends one station's starred change to the server only when the app is paired; the local
        // starred column is not changed here.
        if (!app.hasPairToken()) return;
        // These stay 0 when the request fails or returns nothing.
        long stationListUpdated = 0;
        long timeStamp = 0;

        try {
            URL url = new URL(app.getFavoriteUrl(stationId, starred));
            Bundle response = requestJson(url, null, new SimpleBundleParser(), false);
            if (response != null) {
                stationListUpdated = response.getLong("updated", 0);
                timeStamp = response.getLong("timeStamp", 0);
            }
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w(LOG_TAG, e);
        } finally {
            // Whenever app.starredUpdated is above zero, the server values go to updateServerTime,
            // including two zeros after a failed request.
            if (app.starredUpdated > 0) {
                app.updateServerTime(stationListUpdated, timeStamp);
            }
        }
    }

    private Bundle updateDiscovery() {
        // Fetches the discovery document and applies it. Countries, categories and genres go into
        // the provider, then the server-given domains, track URL and pair token go into app fields
        // and preferences. Returns the response Bundle, or null on a network or URL error.
        try {
            DiscoveryParser discovery = new DiscoveryParser();
            // ServerConfig.discoveryUrl takes precedence over the SERVICE_DISCOVERY_URL config
            // value; both forms ask for country info and genres and append the common query, token
            // and pair token parameters.
            String url = ServerConfig.discoveryUrl != null
                    ? ServerConfig.discoveryUrl + "?countryInfo=1&genres=1&" + Application.commonQuery + app.getTokenParam() + app.getPairTokenParam()
                    : app.getConfigString("SERVICE_DISCOVERY_URL", null)
                    + "?countryInfo=1&genres=1&" + Application.commonQuery + app.getTokenParam() + app.getPairTokenParam();
            Bundle bundle = requestJson(new URL(url), null, discovery, false);
            if (bundle == null) return null;

            // Updating countries
            Collection<Country> countries = discovery.countries;
            // Categories and genres are written only inside this block, so a response with no
            // countries leaves all three tables untouched and sends no notifications.
            if (countries.size() > 0) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                Uri uri = ContentRepository.getUri("country");
                // Each country gets an insert followed by an update selected by iso2Code, so a
                // country row that already exists still receives the new values; _id is excluded
                // so the provider chooses the id of a new row.
                for (Country country : countries) {
                    List<String> excludedFields = Collections.singletonList("_id");
                    ContentValues values = ContentRepository.getInstance().toValues(country, excludedFields, null);
                    operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());

                    // The update leaves out iso2Code and the names in Country.staleFieldNames, so
                    // those columns of an existing row keep their stored values.
                    values.remove("iso2Code");
                    for (String name : Country.staleFieldNames) {
                        values.remove(name);
                    }
                    operations.add(ContentProviderOperation.newUpdate(uri).withValues(values)
                            .withSelection("iso2Code = ?", new String[] { country.iso2Code }).build());
                }

                // Updating Categories (Station Category)
                Uri categoryUri = ContentRepository.getUri("category");
                Collection<NamedItem> categories = discovery.categories;
                for (NamedItem category : categories) {
                    ContentValues values = ContentRepository.getInstance().toValues(category, null, null);
                    // upsert appends to the same operations list, so countries, categories and
                    // genres are applied together in one batch.
                    ContentRepository.getInstance().upsert(operations, categoryUri, values, null);
                }

                // Updating Genres
                Uri genreUri = ContentRepository.getUri("genre");
                Collection<Genre> genres = discovery.genres;
                for (Genre genre : genres) {
                    ContentValues values = ContentRepository.getInstance().toValues(genre, null, null);
                    ContentRepository.getInstance().upsert(operations, genreUri, values, null);
                }

                getContentResolver().applyBatch(PROVIDER_AUTHORITY, operations);
                // The country maps are reloaded only after the batch succeeded; a failed batch
                // throws before this line.
                app.loadCountries();
                // The country URI is always notified, and the category and genre URIs only when
                // the response held items of that kind.
                getContentResolver().notifyChange(uri, null);
                if (!categories.isEmpty()) {
                    getContentResolver().notifyChange(categoryUri, null);
                }
                if (!genres.isEmpty()) {
                    getContentResolver().notifyChange(genreUri, null);
                }
            }

            // Updating token
            if (bundle.getBoolean("renew") && app.hasToken()) {
                // The token is renewed only when the server asks and the app already holds one;
                // the job is queued through JobService instead of running inline.
                JobService.enqueue(this, createUpdateFcmTokenIntent());
            }

            // Updating parameters
            SharedPreferences.Editor editor = app.prefs.edit();
            // cdn, api and trackServer are each updated only when present, so a key missing from
            // the response keeps its old value.
            if (bundle.containsKey("cdn")) {
                app.cdnDomain = bundle.getString("cdn");
                editor.putString("com.renvezo.radiobox.Application.KEY_CDN_DOMAIN", app.cdnDomain);
            }
            if (bundle.containsKey("api")) {
                app.apiDomain = bundle.getString("api");
                editor.putString("com.renvezo.radiobox.Application.KEY_API_DOMAIN", app.apiDomain);
            }
            if (bundle.containsKey("trackServer")) {
                app.trackUrl = bundle.getString("trackServer");
                editor.putString("com.renvezo.radiobox.Application.KEY_TRACK_URL", app.trackUrl);
            }
            // pairToken works differently: when it is absent, a stored token is cleared, so the
            // discovery answer decides whether the app stays paired.
            if (bundle.containsKey("pairToken")) {
                app.pairToken = bundle.getString("pairToken");
                editor.putString("com.renvezo.radiobox.Application.KEY_PAIR_TOKEN", app.pairToken);
            } else if (!TextUtils.isEmpty(app.pairToken)) {
                app.pairToken = null;
                editor.remove("com.renvezo.radiobox.Application.KEY_PAIR_TOKEN");
            }

            // The discovery time and version are written on every successful call, even when no
            // countries came back.
            editor.putLong("com.renvezo.radiobox.Application.KEY_LAST_DISCOVERY", System.currentTimeMillis());
            editor.putInt("com.renvezo.radiobox.Application.KEY_DISCOVERY_VERSION", 1);
            // apply writes the preferences in the background; the in-memory fields above are
            // already set when this method returns.
            editor.apply();

            return bundle;
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w(LOG_TAG, e);
            return null;
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }
    }

    // Updates content of the given country
    private Bundle loadStationsList(int countryId) {
        // The stored country row decides the path. A missing row gives the error state and null, a
        // fresh list gives the ready state and Bundle.EMPTY, and only a stale list is downloaded.
        // During a download the finally block sets the state to initState, which stays ERROR on
        // every early return or failure and becomes READY only after the batch succeeded.
        Country country = ContentRepository.getInstance().load(ContentRepository.getUri("country", countryId),
                Country.class, this);
        if (country == null) {
            app.setInitState(INIT_STATE_ERROR);
            return null;
        } else if (!country.isListStale()) {
            app.setInitState(INIT_STATE_READY);
            return Bundle.EMPTY;
        }

        app.setInitState(INIT_STATE_DOWNLOAD);
        int initState = INIT_STATE_ERROR;
        try {
            final int PARTIAL_SIZE;
            final boolean STATIONS_IN_COUNTRY;
            final boolean STATIONS_AROUND;
            // A country never loaded before (listUpdateTime 0) gets a prefetch of
            // LIST_PREFETCH_SIZE stations, asking either for stations in the country or for those
            // around it depending on isActive. Later loads ask for both, with no size limit and
            // the stored listTimeStamp.
            if (country.listUpdateTime == 0) {
                PARTIAL_SIZE = (int) app.getConfigLong("LIST_PREFETCH_SIZE", null);
                STATIONS_IN_COUNTRY = !country.isActive();
                STATIONS_AROUND = country.isActive();
            } else {
                PARTIAL_SIZE = 0;
                STATIONS_IN_COUNTRY = true;
                STATIONS_AROUND = true;
            }

            String url = app.getStationsUrl(country.iso2Code, country.listTimeStamp,
                    PARTIAL_SIZE, STATIONS_IN_COUNTRY, STATIONS_AROUND);
            // The parser gets the country id and code map and collects stations, regions and
            // cities for the steps below.
            StationsParser parser = new StationsParser(country._id, app.getCountryCodeMap());
            Bundle bundle = requestJson(new URL(url), null, parser, false);
            if (bundle == null) return null;

            Collection<Station> stations = parser.stations;
            // An empty station list counts as failure: null is returned and the finally block sets
            // the error state.
            if (stations.isEmpty()) return null;

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            Uri stationUri = ContentRepository.getUri("station");
            Uri regionUri = ContentRepository.getUri("region");
            Uri cityUri = ContentRepository.getUri("city");
            int count = 0;

            // A full load upserts only the LIST_FIELDS columns of stations and prunes regions and
            // cities. A prefetch uses plain inserts and prunes nothing.
            if (PARTIAL_SIZE <= 0) {
                for (Station station : stations) {
                    // Stations for which isSupported is false are deleted by id instead of stored.
                    if (!station.isSupported()) {
                        int stationId = station._id;
                        ContentProviderOperation operation = ContentProviderOperation
                                .newDelete(ContentRepository.getUri("station", stationId)).build();
                        operations.add(operation);
                    } else {
                        ContentValues values = ContentRepository.getInstance().toValues(station, null, null);
                        ContentRepository.getInstance().upsert(operations, stationUri, values, Station.LIST_FIELDS);
                    }
                    // count runs across stations, regions and cities, and every 100 items the
                    // pending operations are applied and cleared. For example, 250 stations
                    // trigger flushes at items 100 and 200, and the last 50 wait for the final
                    // batch. Each flush commits separately, so a later failure leaves earlier
                    // flushes in place.
                    count++;
                    if (count % 100 == 0) {
                        applyBatchAndSleep(operations);
                    }
                }

                // Ids seen in the response are collected so deleteMissingRows can remove stored
                // rows of this country that the server no longer lists.
                Set<Integer> regionIds = new HashSet<>(parser.regions.size());
                for (Region region : parser.regions) {
                    regionIds.add(region._id);
                    ContentValues values = ContentRepository.getInstance().toValues(region, null, null);
                    ContentRepository.getInstance().upsert(operations, regionUri, values, null);
                    count++;
                    if (count % 100 == 0) {
                        applyBatchAndSleep(operations);
                    }
                }
                Set<Integer> cityIds = new HashSet<>(parser.cities.size());
                for (City city : parser.cities) {
                    cityIds.add(city._id);
                    ContentValues values = ContentRepository.getInstance().toValues(city, null, null);
                    ContentRepository.getInstance().upsert(operations, cityUri, values, null);

                    count++;
                    if (count % 100 == 0) {
                        applyBatchAndSleep(operations);
                    }
                }

                // Checking for missing regions and cities
                if (!regionIds.isEmpty()) {
                    deleteMissingRows("region", "countryId = " + country._id, regionIds, operations);
                }
                if (!cityIds.isEmpty()) {
                    deleteMissingRows("city", "countryId = " + country._id, cityIds, operations);
                }
            } else {
                for (Station station : stations) {
                    if (!station.isSupported()) {
                        int stationId = station._id;
                        ContentProviderOperation operation = ContentProviderOperation
                                .newDelete(ContentRepository.getUri("station", stationId)).build();
                        operations.add(operation);
                    } else {
                        ContentValues values = ContentRepository.getInstance().toValues(station, null, null);
                        ContentProviderOperation operation = ContentProviderOperation
                                .newInsert(stationUri).withValues(values).build();
                        operations.add(operation);
                    }
                }
                for (Region region : parser.regions) {
                    ContentValues values = ContentRepository.getInstance().toValues(region, null, null);
                    ContentProviderOperation operation = ContentProviderOperation
                            .newInsert(regionUri).withValues(values).build();
                    operations.add(operation);
                }
                for (City city : parser.cities) {
                    ContentValues values = ContentRepository.getInstance().toValues(city, null, null);
                    ContentProviderOperation operation = ContentProviderOperation
                            .newInsert(cityUri).withValues(values).build();
                    operations.add(operation);
                }
            }

            // Appended after the station operations, so the country's genre and category lists are
            // written in the same final batch.
            updateCountryGenreIds(countryId, stations, operations);

            // More stations can exist only when a prefetch came back full. With PARTIAL_SIZE 50,
            // 50 stations set hasMore, while 49 mean the list is complete.
            final boolean hasMore = PARTIAL_SIZE > 0 && stations.size() >= PARTIAL_SIZE;
            ContentProviderOperation.Builder opBuilder = ContentProviderOperation
                    .newUpdate(ContentRepository.getUri("country", countryId));
            long updateTime = System.currentTimeMillis();
            // Both update times are set on every successful load, prefetch or full.
            opBuilder.withValue("listUpdateTime", updateTime)
                    .withValue("rankUpdateTime", updateTime);
            // After a prefetch that may be incomplete the timestamps are not stored, so they keep
            // their old values until loadStationsListFull writes them.
            if (!hasMore && bundle.containsKey("timeStamp")) {
                long timeStamp = bundle.getLong("timeStamp");
                opBuilder.withValue("listTimeStamp", timeStamp)
                        .withValue("rankTimeStamp", timeStamp);
            }
            operations.add(opBuilder.build());

            Log.v(LOG_TAG, "_loadStationsList: Start inserting " + stations.size());
            ContentResolver contentResolver = getContentResolver();
            // This batch carries the operations left after the last flush, plus the genre and
            // country updates.
            contentResolver.applyBatch(PROVIDER_AUTHORITY, operations);
            getContentResolver().notifyChange(stationUri, null);
            if (!parser.regions.isEmpty()) {
                contentResolver.notifyChange(regionUri, null);
            }
            if (!parser.cities.isEmpty()) {
                contentResolver.notifyChange(cityUri, null);
            }
            Log.v(LOG_TAG, "_loadStationsList: Done");

            // Set before the follow-up load, so the finally block reports READY even when
            // loadStationsListFull returns after a network error.
            initState = INIT_STATE_READY;
            if (hasMore) {
                // The state becomes READY before the full load starts, not after it finishes.
                app.setInitState(INIT_STATE_READY);
                return loadStationsListFull(country.iso2Code, countryId, country.isActive());
            }

            return Bundle.EMPTY;
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w(LOG_TAG, e);
            return null;
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        } finally {
            app.setInitState(initState);
        }
    }

    /**
     * Queries the stored ids in the table that match where and adds a delete for each id missing
     * from ids. The deletes are only appended, so they run with the caller's next batch; a null
     * cursor adds nothing.
     */
    private void deleteMissingRows(String tableSuffix, String where, Set<Integer> ids,
                                   List<ContentProviderOperation> operations) {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(ContentRepository.getUri(tableSuffix),
                new String[]{"_id"}, where, null, null);
        if (cursor == null) return;

        try {
            while (cursor.moveToNext()) {
                int _id = cursor.getInt(0);
                if (!ids.contains(_id)) {
                    operations.add(ContentProviderOperation
                            .newDelete(ContentRepository.getUri(tableSuffix, _id)).build());
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds the country's genreIds and catIds columns from the stations' comma-separated ids.
     * Main stations (no parent, or their own parent) always contribute, and sub-stations
     * contribute only when not hidden. Empty pieces are dropped and a HashSet removes duplicates,
     * so the joined order is not fixed; for example, genre values "1,2," and "2,3," give the set
     * {1,2,3}.
     */
    private static void updateCountryGenreIds(int countryId, Collection<Station> stations,
                                              List<ContentProviderOperation> operations) {
        StringBuilder genreIds = new StringBuilder();
        StringBuilder catIds = new StringBuilder();
        for (Station station : stations) {
            boolean mainStation = station.parentId <= 0 || station.parentId == station._id;
            if (mainStation || !station.isHidden()) {
                genreIds.append(station.genreIds);
                catIds.append(station.catIds);
            }
        }
        String[] split = genreIds.toString().split(",");
        Set<String> uniqueIds = new HashSet<>();
        for (String id : split) {
            if (!TextUtils.isEmpty(id)) {
                uniqueIds.add(id);
            }
        }

        split = catIds.toString().split(",");
        Set<String> uniqueCats = new HashSet<>();
        for (String id : split) {
            if (!TextUtils.isEmpty(id)) {
                uniqueCats.add(id);
            }
        }
        operations.add(ContentProviderOperation
                .newUpdate(ContentRepository.getUri("country", countryId))
                .withValue("genreIds", TextUtils.join(",", uniqueIds))
                .withValue("catIds", TextUtils.join(",", uniqueCats))
                .build());
    }

    @WorkerThread
    private Bundle loadStationsListFull(String countryCode, int countryId, boolean stationsInCountry) {
        try {
            final boolean STATIONS_IN_COUNTRY = stationsInCountry;
            final boolean STATIONS_AROUND = !STATIONS_IN_COUNTRY;

            String url = app.getStationsUrl(countryCode, 0,
                    0, STATIONS_IN_COUNTRY, STATIONS_AROUND);
            StationsParser parser = new StationsParser(countryId, app.getCountryCodeMap());
            Bundle bundle = requestJson(new URL(url), null, parser, false);
            if (bundle == null) return null;

            Collection<Station> stations = parser.stations;
            if (stations.isEmpty()) return null;

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            Uri stationUri = ContentRepository.getUri("station");
            Uri regionUri = ContentRepository.getUri("region");
            Uri cityUri = ContentRepository.getUri("city");
            int count = 0;

            for (Station station : stations) {
                if (!station.isSupported()) {
                    int stationId = station._id;
                    ContentProviderOperation operation = ContentProviderOperation
                            .newDelete(ContentRepository.getUri("station", stationId)).build();
                    operations.add(operation);
                } else {
                    ContentValues values = ContentRepository.getInstance().toValues(station, null, null);
                    ContentProviderOperation operation = ContentProviderOperation
                            .newInsert(stationUri).withValues(values).build();
                    operations.add(operation);
                }

                count++;
                if (count % 200 == 0) {
                    applyBatchAndSleep(operations);
                }
            }
            for (Region region : parser.regions) {
                ContentValues values = ContentRepository.getInstance().toValues(region, null, null);
                ContentProviderOperation operation = ContentProviderOperation
                        .newInsert(regionUri).withValues(values).build();
                operations.add(operation);

                count++;
                if (count % 200 == 0) {
                    applyBatchAndSleep(operations);
                }
            }
            for (City city : parser.cities) {
                ContentValues values = ContentRepository.getInstance().toValues(city, null, null);
                ContentProviderOperation operation = ContentProviderOperation
                        .newInsert(cityUri).withValues(values).build();
                operations.add(operation);

                count++;
                if (count % 200 == 0) {
                    applyBatchAndSleep(operations);
                }
            }

            updateCountryGenreIds(countryId, stations, operations);

            // getLong without a default yields 0 when the key is missing, and that 0 is then
            // stored as both timestamps.
            long timeStamp = bundle.getLong("timeStamp");
            operations.add(ContentProviderOperation
                    .newUpdate(ContentRepository.getUri("country", countryId))
                    .withValue("listTimeStamp", timeStamp)
                    .withValue("rankTimeStamp", timeStamp)
                    .build());

            // count is the total of all items, including those already flushed.
            Log.v(LOG_TAG, "_loadStationsListFull: Start inserting last " + count
                    + " from " + stations.size());
            ContentResolver contentResolver = getContentResolver();
            contentResolver.applyBatch(PROVIDER_AUTHORITY, operations);
            contentResolver.notifyChange(stationUri, null);
            if (!parser.regions.isEmpty()) {
                contentResolver.notifyChange(regionUri, null);
            }
            if (!parser.cities.isEmpty()) {
                contentResolver.notifyChange(cityUri, null);
            }
            Log.v(LOG_TAG, "_loadStationsListFull: Done");

            return Bundle.EMPTY;
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w(LOG_TAG, e);
            return Bundle.EMPTY;
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Commits the pending operations and empties the list so they are not applied twice, then
     * pauses 100 ms before the caller adds more. An interrupt ends the pause early and is only
     * logged; catching InterruptedException also clears the thread's interrupt flag.
     */
    private void applyBatchAndSleep(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException, RemoteException {
        Log.v(LOG_TAG, "_applyBatchAndSleep: count " + operations.size());
        getContentResolver().applyBatch(PROVIDER_AUTHORITY, operations);
        operations.clear();
        try {
            //noinspection BusyWait
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, e);
        }
    }

    private Bundle updateRanks(int countryId) {
        // Refreshes only the rank columns of a country's stations when isRankStale says they are
        // stale, requesting changes since rankTimeStamp. Returns null when the country is missing,
        // no API domain is known, the request fails or no stations came back.
        Country country = ContentRepository.getInstance().load(ContentRepository.getUri("country", countryId),
                Country.class, this);
        if (country == null) {
            return null;
        } else if (!country.isRankStale()) {
            return Bundle.EMPTY;
        }

        try {
            StationsParser parser = new StationsParser(country._id, app.getCountryCodeMap());
            String url = app.apiDomain != null
                    ? "https://" + app.apiDomain + "/json/" + country.iso2Code + "/update?lastUpdate="
                    + country.rankTimeStamp + "&" + Application.commonQuery + app.getTokenParam()
                    : null;
            Bundle bundle = requestJson(new URL(url), null, parser, false);
            if (bundle == null) return null;

            Collection<Station> stations = parser.stations;
            if (stations.isEmpty()) return null;

            Uri stationUri = ContentRepository.getUri("station");
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // A new Station supplies the default rank values. The first operation resets
            // RANK_FIELDS on every station of the country, and the per-station updates after it
            // set the new values, so stations missing from the response keep the defaults. This
            // works only because the batch runs in list order.
            Station normalized = new Station();
            ContentValues values = ContentRepository.getInstance().toValues(normalized, null, Station.RANK_FIELDS);
            operations.add(ContentProviderOperation
                    .newUpdate(stationUri)
                    .withSelection("countryId = " + String.valueOf(countryId), null)
                    .withValues(values)
                    .build());
            for (Station station : stations) {
                values = ContentRepository.getInstance().toValues(station, null, Station.RANK_FIELDS);
                operations.add(ContentProviderOperation
                        .newUpdate(ContentRepository.getUri("station", station._id))
                        .withValues(values)
                        .build());
            }
            ContentProviderOperation.Builder opBuilder = ContentProviderOperation
                    .newUpdate(ContentRepository.getUri("country", countryId))
                    .withValue("rankUpdateTime", System.currentTimeMillis());
            // rankUpdateTime is always refreshed, but rankTimeStamp only when the response
            // includes one.
            if (bundle.containsKey("timeStamp")) {
                opBuilder.withValue("rankTimeStamp", bundle.getLong("timeStamp"));
            }
            operations.add(opBuilder.build());

            ContentResolver contentResolver = getContentResolver();
            contentResolver.applyBatch(PROVIDER_AUTHORITY, operations);
            contentResolver.notifyChange(stationUri, null);

            return Bundle.EMPTY;
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w(LOG_TAG, e);
            return null;
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }
    }

    private Bundle loadFullCountry() {
        // Runs the first-start chain: discovery, then the stored or detected country id, then a
        // broadcast of the chosen country, then loadStationsList, which sets the final init state.
        // A failed discovery sets the error state and returns null; when no country is found the
        // state becomes READY and Bundle.EMPTY is returned.
        app.setInitState(INIT_STATE_DOWNLOAD);
        if (updateDiscovery() == null) {
            app.setInitState(INIT_STATE_ERROR);
            return null;
        }

        int countryId = app.countryId;
        if (countryId <= 0) {
            countryId = detectCountryId();
            // The detected id is stored through setLocation even when it is 0.
            app.setLocation(countryId, 0, 0);
        }
        if (countryId <= 0) {
            app.setInitState(INIT_STATE_READY);
            return Bundle.EMPTY;
        }

        Country country = ContentRepository.getInstance().load(ContentRepository.getUri("country", countryId),
                Country.class, this);
        if (country != null) {
            // Sent before the list loads, carrying the country id, its name and isPinned as
            // KEY_ASK_REGION; it is skipped when the country row is missing.
            Intent intent = new Intent(ACTION_COUNTRY_CHOSEN);
            intent.putExtra(KEY_COUNTRY_ID, country._id);
            intent.putExtra(KEY_ASK_REGION, country.isPinned());
            intent.putExtra(KEY_COUNTRY_NAME, country.getCountryName());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        return loadStationsList(countryId);
    }

    @WorkerThread
    private Bundle updateStarredStations() {
        // Sends the ids of locally starred stations to the favorites endpoint and replaces the
        // local starred set with the server's answer. Skips when shouldUpdateStarred is false, and
        // returns Bundle.EMPTY when the cursor is null.
        if (!app.shouldUpdateStarred()) {
            return Bundle.EMPTY;
        }

        Uri stationUri = ContentRepository.getUri("station");
        // Each starred id is followed by a comma: ids 5 and 9 give "favorites=5,9,", and with none
        // starred the body is just "favorites=".
        StringBuilder postData = new StringBuilder("favorites=");
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(stationUri,
                new String[]{"_id"},
                "starred = 1",
                null,
                null);
        if (cursor == null) return Bundle.EMPTY;
        try {
            while (cursor.moveToNext()) {
                int stationId = cursor.getInt(0);
                postData.append(stationId).append(',');
            }
        } finally {
            cursor.close();
        }
        Log.v(LOG_TAG, "_updateStarredList: postData: " + postData);

        try {
            StationsParser parser = new StationsParser(0, app.getCountryCodeMap());
            URL url = new URL(app.apiDomain != null
                    ? "https://" + app.apiDomain + "/json/favorites?updated=" + app.starredUpdated + "&"
                    + Application.commonQuery + app.getTokenParam() + app.getPairTokenParam()
                    : null);
            Bundle bundle = requestJson(url, postData.toString().getBytes(), parser, false);
            // A null apiDomain makes the URL null, which ends in a MalformedURLException and a
            // null result; no local rows change in that case.
            if (bundle == null) return null;

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Clearing starred on every station first means only stations in the response remain
            // starred once the batch runs.
            operations.add(ContentProviderOperation.newUpdate(stationUri)
                    .withValue("starred", 0).build());

            for (Station station : parser.stations) {
                station.starred = true;
                // STARRED_EXCLUDED_FIELDS are left out of the values, so the upsert does not write
                // those columns.
                ContentValues values = ContentRepository.getInstance().toValues(station, Station.STARRED_EXCLUDED_FIELDS, null);
                ContentRepository.getInstance().upsert(operations, stationUri, values);
            }
            getContentResolver().applyBatch(PROVIDER_AUTHORITY, operations);
            getContentResolver().notifyChange(stationUri, null);

            long stationListUpdated = bundle.getLong("updated", 0);
            long timeStamp = bundle.getLong("timeStamp", 0);
            // Server time is updated only when both values are positive.
            if (stationListUpdated > 0 && timeStamp > 0) {
                app.updateServerTime(stationListUpdated, timeStamp);
            }
            // The local refresh time is kept in the field and in preferences, and is written only
            // after the batch succeeded.
            app.starredUpdateTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = app.prefs.edit();
            editor.putLong("com.renvezo.radiobox.Application.KEY_STARRED_UPDATE_TIME", app.starredUpdateTime);
            editor.apply();

            return Bundle.EMPTY;
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w(LOG_TAG, e);
            return null;
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }
    }

    private Bundle updateStationByAlias(String countryCode, String alias) {
        // Builds a stub Station from the code and alias for URL building. When getStationInfoUrl
        // gives nothing for it, discovery runs first, and a failed discovery returns null.
        Station station = new Station();
        station.country = countryCode;
        station.alias = alias;

        if (TextUtils.isEmpty(app.getStationInfoUrl(station)) && updateDiscovery() == null) {
            return null;
        }
        // refreshStationInfo builds the URL again, so it sees any domain set by the discovery
        // call.
        return refreshStationInfo(station);
    }

    private Bundle updateStation(int stationId) {
        Station station = ContentRepository.getInstance().load(ContentRepository.getUri("station", stationId),
                Station.class, this);
        if (station == null) {
            return null;
        }
        return refreshStationInfo(station);
    }

    private Bundle refreshStationInfo(Station station) {
        // Requests station info and, for each station in the response, upserts its INFO_FIELDS
        // columns or deletes the row when isSupported is false. A null URL ends as
        // MalformedURLException, and that case, a network error, a missing response and an empty
        // list all return null.
        try {
            StationsParser parser = new StationsParser(station.countryId, app.getCountryCodeMap());
            String url = app.getStationInfoUrl(station);
            Bundle bundle = requestJson(new URL(url), null, parser, false);
            if (bundle == null) return null;

            Collection<Station> stations = parser.stations;
            if (stations.isEmpty()) return null;

            Uri stationUri = ContentRepository.getUri("station");
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (Station result : stations) {
                if (result.isSupported()) {
                    ContentValues values = ContentRepository.getInstance().toValues(result, null, null);
                    ContentRepository.getInstance().upsert(operations, stationUri, values, Station.INFO_FIELDS);
                } else {
                    operations.add(ContentProviderOperation
                            .newDelete(ContentRepository.getUri("station", result._id)).build());
                }
            }
            getContentResolver().applyBatch(PROVIDER_AUTHORITY, operations);
            getContentResolver().notifyChange(stationUri, null);

            return Bundle.EMPTY;
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w(LOG_TAG, e);
            return null;
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }
    }

    private Bundle pingStation(int stationId) {
        // Analytics are logged before the request, so they are sent even if the ping fails. The
        // ping uses a null parser, so requestJson reads no body, and this method returns null in
        // every case.
        Station station = ContentRepository.getInstance().load(ContentRepository.getUri("station", stationId),
                Station.class, this);
        if (station == null) return null;
        // Google Analytics: measure an event:
        Bundle eventBundle = new Bundle();
        eventBundle.putString("content_type", "ping");
        eventBundle.putString("item_id", String.valueOf(stationId));
        app.analytics.logEvent("select_content", eventBundle);

        com.google.android.gms.analytics.Tracker myTracker = app.tracker;
        myTracker.set("&cd", "listen");
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // end Google Analytics

        try {
            // A null apiDomain makes new URL(null) throw MalformedURLException, which is only
            // logged.
            URL url = new URL(app.apiDomain != null
                    ? "https://" + app.apiDomain + "/ping/" + station.country + "." + station.alias + "?"
                    + app.getTokenParam() + app.getPairTokenParam()
                    : null);
            requestJson(url, null, null, false);
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w(LOG_TAG, e);
        }
        return null;
    }

    private String getInstallDeviceId() {
        // Joins the Android ID and the installation id with a dash, using empty strings for nulls;
        // with both missing the result is just "-".
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String instId = InstallationId.get(this);
        return (androidId == null ? "" : androidId) + '-' + (instId == null ? "" : instId);
    }

    private Bundle updateFcmToken() {
        // Clears the stored app token first, so any failure below leaves the app without one.
        // Posts the device id, the FCM token when one is available and the default language, then
        // stores the returned token. Returns the response only when it held a non-empty token, and
        // null otherwise.
        app.setToken(null);
        String url = app.apiDomain != null ? "https://" + app.apiDomain + "/json/updategcm/" : null;
        if (TextUtils.isEmpty(url)) return null;

        try {
            String deviceId = getInstallDeviceId();
            String senderId = app.getConfigString("FCM_SENDER_ID", null);
            String fcmToken;
            // Failures from FirebaseInstanceId only drop the gcmid field; the request is still
            // sent.
            try {
                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                fcmToken = instanceId != null
                        ? instanceId.getToken(senderId, "FCM")
                        : null;
            } catch (IOException | SecurityException | IllegalStateException e) {
                Log.w(LOG_TAG, e);
                fcmToken = null;
            }
            // The language comes from the JVM default locale and is sent only when non-empty.
            final String lang = Locale.getDefault().getLanguage();
            Log.v(LOG_TAG, "FCM: deviceId " + deviceId + "; token: "
                    + (TextUtils.isEmpty(fcmToken) ? "none" : "received"));
            // Values that can hold arbitrary text are URL-encoded as UTF-8 to fit the form body.
            String postData = "platform=android"
                    + "&sdk=" + Build.VERSION.SDK_INT
                    + "&app=188"
                    + "&deviceId=" + URLEncoder.encode(deviceId, "UTF-8");
            if (!TextUtils.isEmpty(fcmToken)) {
                postData += "&gcmid=" + URLEncoder.encode(fcmToken, "UTF-8");
            }
            if (!TextUtils.isEmpty(lang)) {
                postData += "&language=" + URLEncoder.encode(lang, "UTF-8");
            }
            Bundle response = requestJson(new URL(url), postData.getBytes(), new SimpleBundleParser(), false);
            if (response != null) {
                // A response without a token leaves the app token cleared from the first step.
                String radioBoxToken = response.getString("token");
                if (!TextUtils.isEmpty(radioBoxToken)) {
                    Log.v(LOG_TAG, "RadioBox Token received");
                    app.setToken(radioBoxToken);
                    return response;
                }
            }
        } catch (NetworkErrorException | UnsupportedEncodingException | MalformedURLException e) {
            Log.w(LOG_TAG, e);
        }
        return null;
    }

    private int detectCountryId() {
        String countryCode = "ng";
        String countryName = null;

        if (TextUtils.isEmpty(countryCode)) {
            try {
                URL url = new URL("https://geo-lookup.example/json/ip");
                countryCode = requestJson(url, null, new GeoIpParser(), false);
                Log.v(LOG_TAG, "https://geo-lookup.example/json/ip: " + countryCode);
            } catch (NetworkErrorException | MalformedURLException e) {
                Log.w(LOG_TAG, e);
            }
        }

        if (TextUtils.isEmpty(countryCode)) {
            try {
                URL url = new URL("http://ip-api.com/json");
                countryCode = requestJson(url, null, new GeoIpParser(), false);
                Log.v(LOG_TAG, "http://ip-api.com/json: " + countryCode);
            } catch (NetworkErrorException | MalformedURLException e) {
                Log.w(LOG_TAG, e);
            }
        }

        if (TextUtils.isEmpty(countryCode)) {
            try {
                URL url = new URL("http://freegeoip.net/json/");
                countryCode = requestJson(url, null, new GeoIpParser(), false);
                Log.v(LOG_TAG, "http://freegeoip.net/json/: " + countryCode);
            } catch (NetworkErrorException | MalformedURLException e) {
                Log.w(LOG_TAG, e);
            }
        }

        if (TextUtils.isEmpty(countryCode)) {
            try {
                URL url = new URL("http://geoip.nekudo.com/api/");
                countryCode = requestJson(url, null, new NestedGeoIpParser(), false);
                Log.v(LOG_TAG, "http://geoip.nekudo.com/api/: " + countryCode);
            } catch (NetworkErrorException | MalformedURLException e) {
                Log.w(LOG_TAG, e);
            }
        }

        if (TextUtils.isEmpty(countryCode)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = getResources().getConfiguration().getLocales();
                countryName = localeList.isEmpty() ? null : localeList.get(0).getCountry();
            } else {
                //noinspection deprecation
                countryName = getResources().getConfiguration().locale.getCountry();
            }
            if (countryName != null && countryName.length() == 2) {
                countryCode = countryName.toLowerCase();
            }
            Log.v(LOG_TAG, "locale.getCountry(): " + countryCode);
        }

        // A code found is mapped to an id through app.getCountryIdByCode; no code gives 0, which
        // loadFullCountry treats as no country.
        return TextUtils.isEmpty(countryCode) ? 0 : app.getCountryIdByCode(countryCode);
    }

    // Retries once if the response code cannot be read
    @Nullable
    @WorkerThread
    private <T> T requestJson(@NonNull URL url, byte []postData, @Nullable JsonParser<T> parser,
                            boolean retry) throws NetworkErrorException {
        // Performs one HTTP request and hands the body to the parser when the status is 200 or
        // 202. Any other status shows a toast and throws NetworkErrorException. A POST is sent
        // when postData is non-null, as a fixed-length form body, and with a null parser no input
        // is read and null is returned on success.
        Log.v(LOG_TAG, "Loading: " + url.toString());
        final int TIMEOUT = 10000;
        // Connect timeout is 10 s and read timeout is twice that, 20 s.
        final int TIMEOUT_READ = TIMEOUT * 2;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT_READ);
            // Redirects are not followed, so a 3xx response falls through to the error path below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (parser == null) {
                connection.setDoInput(false);
            }
            if (postData != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                // Fixed-length mode streams the body without buffering it and requires exactly
                // postData.length bytes to be written.
                connection.setFixedLengthStreamingMode(postData.length);
                connection.getOutputStream().write(postData);
            }

            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException | NumberFormatException | SecurityException e) {
                // The second attempt opens a new connection with retry true, and the first
                // connection is still disconnected by the finally block. On the retry the
                // exception is rethrown: an IOException becomes NetworkErrorException below, while
                // NumberFormatException and SecurityException leave this method unchecked.
                if (!retry) {
                    Log.d(LOG_TAG, "Connection lost. Try reconnect ...");
                    return requestJson(url, postData, parser, true);
                } else {
                    throw e;
                }
            }
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                if (parser == null) {
                    return null;
                }

                InputStream inputStream = connection.getInputStream();
                BufferedInputStream buffered = new BufferedInputStream(inputStream);
                // The body is read as UTF-8. Closing the JsonReader in finally closes the stream
                // chain, and errors while closing are ignored.
                JsonReader jsonReader = new JsonReader(new InputStreamReader(buffered, "UTF-8"));
                try {
                    Log.v(LOG_TAG, "Encoding: " + url.toString());
                    return parser.parse(jsonReader);
                } finally {
                    try {
                        jsonReader.close();
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            }

            // The status code and reason phrase form both the logged text and the exception
            // message.
            String message = responseCode + " " + connection.getResponseMessage();
            showNetworkError(message);
            throw new NetworkErrorException(message);
        } catch (IOException e) {
            // IOExceptions from connecting, writing or reading show the same toast and are wrapped
            // with their cause.
            showNetworkError(e.getMessage());
            throw new NetworkErrorException(e.getMessage(), e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts the toast to the handler because callers run on a worker thread. The message is only
     * logged, and the toast always shows the fixed networkError string.
     */
    private void showNetworkError(final String message) {
        Log.i(LOG_TAG, "Error: " + message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.networkError, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
