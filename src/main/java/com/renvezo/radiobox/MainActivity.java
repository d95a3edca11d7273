/*
 * Runs the main screen: a two-page station list with tabs, a search box that filters both pages,
 * and a floating button that opens the current station. onCreate builds the pager, tabs and
 * button, registers a local broadcast receiver, and queues background jobs on a fresh launch.
 * Search text from the search view and from search intents goes through applyQuery into the pager
 * adapter's setQuery. A media browser connects to PlaybackService in onStart and is released in
 * onStop. While connected, a controller callback drives the action-bar title, the button's look
 * and the selected station on both pages, sharing the query, mediaController and app fields.
 */
package com.renvezo.radiobox;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteDiscoveryFragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.renvezo.radiobox.billing.BillingCallbacks;
import com.renvezo.radiobox.billing.BillingHelper;
import com.renvezo.radiobox.billing.BillingResult;
import com.renvezo.radiobox.fragment.StationListPageFragment;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Region;
import com.renvezo.radiobox.pager.StationPagerAdapter;
import com.renvezo.radiobox.player.PlaybackService;
import com.renvezo.radiobox.util.ViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.naij.radio.R;

import java.util.List;

/**
 * The activity is itself the listener for tabs, search view, clicks and billing setup, so all of
 * those callbacks read and write the same fields, chiefly query and mediaController.
 */
public class MainActivity extends AppCompatActivity
        implements TabLayout.OnTabSelectedListener,
        SearchView.OnCloseListener, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, View.OnClickListener,
        BillingCallbacks.OnSetupFinishedListener {
    private static final String TAG = "MainActivity";

    /**
     * KEY_QUERY carries the search text across recreation. KEY_COUNTRY_PAGE is read as an intent
     * extra in onCreate; when true, it keeps the first page instead of switching to page 1.
     */
    private static final String KEY_QUERY = "com.renvezo.radiobox.MainActivity.KEY_QUERY";
    private static final String KEY_COUNTRY_PAGE = "com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE";

    /**
     * The Application instance holds the location ids, selected station id, config, analytics and
     * tracker used throughout this screen.
     */
    private Application app;
    private ActionBar actionBar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private StationPagerAdapter pagerAdapter;
    private SearchView searchView;
    private FloatingActionButton fab;
    private ImageView loadingIcon;
    /**
     * Non-null only from MediaBrowserConnectionCallback.onConnected until onStop, so every user
     * checks for null first.
     */
    private MediaControllerCompat mediaController;
    /**
     * Current search filter; null or empty means no filter. applyQuery compares with
     * TextUtils.equals, so repeating the same text does nothing.
     */
    private String query;
    /**
     * Billing helper created and set up in onCreate and disposed in onDestroy; onSetupFinished
     * queries purchases through it.
     */
    private BillingHelper regionChooser;
    private LocalBroadcastManager localBroadcastManager;

    private MediaBrowserCompat mediaBrowser;
    /**
     * Shared by the discovery fragment and the cast menu's action provider, so both look for the
     * same remote playback routes.
     */
    private final MediaRouteSelector routeSelector =
            new MediaRouteSelector.Builder()
                    .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                    .build();
    /**
     * Double-brace initialization makes an anonymous IntentFilter subclass listing the two local
     * broadcasts that stateReceiver switches on.
     */
    private final IntentFilter actionFilter = new IntentFilter() {{
        addAction("com.renvezo.radiobox.Application.ACTION_INIT_STATE");
        addAction("com.renvezo.radiobox.Worker.ACTION_COUNTRY_CHOSEN");
    }};
    /**
     * Reacts to app-wide state and country changes by refreshing or requerying the pages. It is
     * registered in onCreate and unregistered in onDestroy, so it also fires while the activity is
     * stopped.
     */
    private final BroadcastReceiver stateReceiver =
            new BroadcastReceiver() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // A broadcast can arrive after finish() has been called; touching pages then
                    // is skipped.
                    if (isFinishing())
                        return;
                    final String action = intent.getAction();
                    Log.v(TAG, "broadcastSentReceiver.onReceive: " + action);
                    Log.v(TAG, String.valueOf(intent.getExtras()));
                    if (action == null)
                        return;
                    if (pagerAdapter != null) {
                        switch (action) {
                            case "com.renvezo.radiobox.Application.ACTION_INIT_STATE":
                                // Both actions work on the pages through instantiateItem, which
                                // needs pagerAdapter.pager; position 0 and 1 are the two pages.
                                for (int i = 0; i < 2; i++)
                                    ((StationListPageFragment) pagerAdapter.instantiateItem(pagerAdapter.pager, i)).refresh();
                                // A missing state extra also reads as 0, so that case too
                                // requeries with the current query.
                                if (intent.getIntExtra("com.renvezo.radiobox.Application.KEY_STATE", 0) == 0)
                                    pagerAdapter.setQuery(query, true);
                                break;
                            case "com.renvezo.radiobox.Worker.ACTION_COUNTRY_CHOSEN":
                                // Acts only when the application already holds a country; the
                                // broadcast's own extras supply just the name and the region flag.
                                if (app.countryId > 0) {
                                    final String countryName =
                                            intent.getStringExtra("com.renvezo.radiobox.Worker.KEY_COUNTRY_NAME");
                                    if (!TextUtils.isEmpty(countryName))
                                        setLocationTitle(countryName);
                                    pagerAdapter.setQuery(query, true);
                                    // When the extra is true, the continents, countries and
                                    // regions screens are stacked so the user lands on region
                                    // choice for that country.
                                    if (intent.getBooleanExtra("com.renvezo.radiobox.Worker.KEY_ASK_REGION", false))
                                        openLocationScreens(app.countryId, true);
                                }
                                break;
                        }
                    }
                }
            };
    /**
     * One instance is kept so onStop and onConnected unregister exactly the object that was
     * registered.
     */
    private final MediaControllerCallback mediaControllerCallback = new MediaControllerCallback();

    /**
     * Builds the screen, then on a fresh launch only handles view links, picks the starting page,
     * queues data refreshes and notification actions. On every creation it sets the location tab
     * title, fetches config, starts billing setup and attaches the route discovery fragment.
     */
    @SuppressWarnings("ConstantConditions")
    @SuppressLint("CommitTransaction")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        Log.v(TAG, "onCreate: " + (intent == null ? "null" : intent.toString()) + " "
                + (savedInstanceState == null ? "null" : savedInstanceState.toString()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Typing on the keyboard starts a local search
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        app = (Application) getApplication();
        // Only created here; connection happens in onStart, so no controller exists during
        // onCreate.
        mediaBrowser =
                new MediaBrowserCompat(
                        this,
                        new ComponentName(this, PlaybackService.class),
                        new MediaBrowserConnectionCallback(), null);

        // The action bar can be null with a theme that has none; updateTitle also checks. With no
        // controller yet, the title becomes the app title.
        actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0f);
            updateTitle();
        }

        // Runs while pagerAdapter is still null, so applyQuery only stores the query. On
        // recreation the saved query read next overwrites it.
        if (intent != null)
            handleSearchIntent(intent);

        if (savedInstanceState != null)
            query = savedInstanceState.getString(KEY_QUERY);

        final FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new StationPagerAdapter(fm, this);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // The pager must be assigned before setQuery and before the receiver or media callbacks
        // call instantiateItem(pagerAdapter.pager, i).
        pagerAdapter.pager = viewPager;
        // The initial query is passed with false; the later changes from search and broadcasts
        // pass true.
        pagerAdapter.setQuery(query, false);

        tabLayout = findViewById(R.id.slidingTabs);
        // Tabs are built from the adapter; the first tab's text is replaced by setLocationTitle
        // further down.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);

        fab = findViewById(R.id.mainFab);
        fab.setOnClickListener(this);
        // Below Lollipop a separate loading icon is used for the buffering spin; on newer versions
        // it stays null and updateFab spins the button itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            loadingIcon = findViewById(R.id.loadingIcon);
            loadingIcon.setOnClickListener(this);
        }
        // No controller exists yet, so this reflects only app.selectedStationId.
        updateFab();

        // Registered after pagerAdapter and its pager are set, so the receiver's page lookups have
        // what they need.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(stateReceiver, actionFilter);

        // Fresh launch only; after recreation the pager keeps its page and none of these jobs,
        // hits or redirects repeat.
        if (savedInstanceState == null) {
            // handleActionView runs first and may change the app location as a side effect. When
            // it handled a link, the short-circuit skips the starred switch. Otherwise page 1 is
            // chosen only with starred stations present, an intent, no KEY_COUNTRY_PAGE extra and
            // the config flag on.
            if (!handleActionView(intent)
                    && app.starredCount > 0
                    && intent != null
                    && !intent.getBooleanExtra(KEY_COUNTRY_PAGE, false)
                    && app.getConfigBoolean("STARRED_BY_DEFAULT")) {
                viewPager.setCurrentItem(1);
                if (app.shouldUpdateStarred()) {
                    JobService.enqueue(this, Worker.createUpdateStarredIntent());
                }
            }

            // Refresh the discovery data when it is older than 12 hours or of another version
            if (app.prefs.contains("com.renvezo.radiobox.Application.KEY_LAST_DISCOVERY")) {
                final long lastDiscovery =
                        app.prefs.getLong("com.renvezo.radiobox.Application.KEY_LAST_DISCOVERY", 0L);
                final int discoveryVersion =
                        app.prefs.getInt("com.renvezo.radiobox.Application.KEY_DISCOVERY_VERSION", 0);
                // Example: last discovery at 1,000,000 ms refreshes once the clock passes
                // 44,200,000 ms; a stored version other than 1 refreshes at once. With no stored
                // time at all, the else branch does a full load through WorkService instead.
                if (System.currentTimeMillis() > lastDiscovery + 43200000L || discoveryVersion != 1) {
                    JobService.enqueue(app, new Intent("com.renvezo.radiobox.Worker.ACTION_UPDATE_DISCOVERY"));
                }
            } else {
                WorkService.start(app, Worker.createLoadFullIntent());
            }

            if (app.countryId > 0) {
                final Country country = ContentRepository.getInstance()
                        .load(ContentRepository.getUri("country", app.countryId), Country.class, app);
                if (country != null) {
                    // The list check comes first, so a stale list queues only a list update and
                    // the rank update runs only when the list is fresh.
                    if (country.isListStale()) {
                        JobService.enqueue(app, Worker.createUpdateListIntent(app.countryId));
                    } else if (country.isRankStale()) {
                        final Intent rankIntent = new Intent("com.renvezo.radiobox.Worker.ACTION_UPDATE_RANK");
                        rankIntent.putExtra("com.renvezo.radiobox.Worker.KEY_COUNTRY_ID", app.countryId);
                        JobService.enqueue(app, rankIntent);
                    }
                }
            }

            if (!app.hasToken()) {
                JobService.enqueue(this, Worker.createUpdateFcmTokenIntent());
            }

            final Tracker tracker = app.tracker;
            // "&cd" sets the screen name on the tracker, so this and later hits on the screen
            // carry it.
            tracker.set("&cd", "main screen");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

            if (intent != null) {
                // Extras set by a push notification that opened the activity; an empty or missing
                // key sends no tracking.
                final String notificationKey = intent.getStringExtra("gcm_notification_key");
                if (!TextUtils.isEmpty(notificationKey)) {
                    Log.v(TAG, "onCreate: GCM_NOTIFICATION_KEY: " + notificationKey);

                    // Tracking content
                    final Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, notificationKey);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, notificationKey);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "notification");
                    app.analytics.logEvent(FirebaseAnalytics.Event.PRESENT_OFFER, bundle);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("GCM").setAction("click").setLabel(notificationKey)
                            .build());
                }
                // The station id arrives as a string. A non-numeric value throws
                // NumberFormatException and no station screen opens.
                final String stationIdString = intent.getStringExtra("gcm_stationId");
                if (!TextUtils.isEmpty(stationIdString)) {
                    try {
                        final int stationId = Integer.parseInt(stationIdString);
                        final String autoPlay = intent.getStringExtra("gcm_autoPlay");
                        Log.v(TAG, "onCreate: GCM_STATION_ID: " + stationId + "; autoPlay: " + autoPlay);
                        final Intent stationIntent = new Intent(this, StationPagesActivity.class);
                        stationIntent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", stationId);
                        // The auto-start extra is added only when autoPlay is present;
                        // Boolean.parseBoolean makes it true only for "true" in any case, so "yes"
                        // becomes false.
                        if (!TextUtils.isEmpty(autoPlay)) {
                            stationIntent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_AUTO_START",
                                    Boolean.parseBoolean(autoPlay));
                        }
                        startActivity(stationIntent);
                    } catch (NumberFormatException e) {
                        // malformed station id, ignored
                    }
                }
            }
        }
        // Runs on every creation. The most specific saved location wins: city, then region, then
        // country. A country with an empty name leaves the tab text unchanged.
        if (app.cityId > 0) {
            final City city = ContentRepository.getInstance()
                    .load(ContentRepository.getUri("city", app.cityId), City.class, this);
            if (city != null)
                setLocationTitle(city.name);
        } else if (app.regionId > 0) {
            final Region region = ContentRepository.getInstance()
                    .load(ContentRepository.getUri("region", app.regionId), Region.class, this);
            if (region != null)
                setLocationTitle(region.name);
        } else if (app.countryId > 0) {
            final Country country = ContentRepository.getInstance()
                    .load(ContentRepository.getUri("country", app.countryId), Country.class, this);
            if (country != null) {
                final String name = country.getCountryName();
                if (!TextUtils.isEmpty(name))
                    setLocationTitle(name);
            }
        }
        app.fetchConfig();
        // Setup is asynchronous; onSetupFinished receives the result.
        regionChooser = new BillingHelper(this, null);
        regionChooser.startSetup(this);

        // Looked up by tag, so after recreation the restored fragment is reused and only given
        // this activity's selector instead of being added twice.
        MediaRouteDiscoveryFragment discoveryFragment =
                (MediaRouteDiscoveryFragment) fm.findFragmentByTag("com.renvezo.radiobox.MainActivity.DiscoveryFragment");
        // If not retrieved, instantiate a new fragment instance
        if (discoveryFragment == null) {
            discoveryFragment = new MediaRouteDiscoveryFragment();
            discoveryFragment.setRouteSelector(routeSelector);
            // Add the fragment to the activity
            fm.beginTransaction().add(discoveryFragment, "com.renvezo.radiobox.MainActivity.DiscoveryFragment").commit();
        } else
            discoveryFragment.setRouteSelector(routeSelector);
    }

    /**
     * Applies a view link whose first path segment is a country code. It returns true once the
     * code maps to a country, even if the region or city lookup finds nothing or the cursor is
     * null. It returns false for a null intent, another action, no data, no segments or an unknown
     * code.
     */
    private boolean handleActionView(Intent intent) {
        if (intent == null)
            return false;
        final String action = intent.getAction();
        if (!Intent.ACTION_VIEW.equals(action))
            return false;
        final Uri uri = intent.getData();
        Log.v(TAG, "ACTION_VIEW: " + uri);
        if (uri == null)
            return false;
        final List<String> path = uri.getPathSegments();
        if (path == null || path.size() <= 0)
            return false;
        final String code = path.get(0);
        final int countryId = app.getCountryIdByCode(code);
        if (countryId <= 0)
            return false;
        // The country is stored first, so a link whose region or city is not found still moves to
        // that country.
        app.setLocation(countryId, 0, 0);
        // Only exactly two segments are looked at further; one segment, or three and more, keep
        // just the country.
        if (path.size() == 2) {
            final String alias = path.get(1);
            if (!TextUtils.isEmpty(alias)) {
                // A trailing dash marks a region alias: a second segment "abc-" looks up the
                // region alias "abc", while "abc" looks up a city alias.
                if (alias.endsWith("-")) { // region
                    final String aliasName = alias.substring(0, alias.length() - 1);
                    final String[] projection = new String[]{"_id"};
                    final Cursor cursor = getContentResolver().query(
                            ContentRepository.getUri("region"),
                            projection,
                            "alias = ?",
                            new String[]{aliasName},
                            null);
                    if (cursor == null) {
                        return true;
                    }
                    //noinspection TryFinallyCanBeTryWithResources
                    try {
                        // Only the first matching row is used; no match leaves the location at the
                        // country.
                        if (cursor.moveToNext()) {
                            final int regionId = cursor.getInt(0);
                            app.setLocation(countryId, regionId, 0);
                            Log.v(TAG, "ACTION_VIEW: region " + code + "; id " + regionId);
                        }
                    } finally {
                        cursor.close();
                    }
                } else { // city
                    final String[] projection = new String[]{"_id"};
                    final Cursor cursor = getContentResolver().query(
                            ContentRepository.getUri("city"),
                            projection,
                            "alias = ?",
                            new String[]{alias},
                            null);
                    if (cursor == null) {
                        return true;
                    }
                    //noinspection TryFinallyCanBeTryWithResources
                    try {
                        if (cursor.moveToNext()) {
                            final int cityId = cursor.getInt(0);
                            app.setLocation(countryId, 0, cityId);
                            Log.v(TAG, "ACTION_VIEW: city " + code + "; id " + cityId);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } else
            Log.v(TAG, "ACTION_VIEW: country " + code + "; id " + countryId);
        return true;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration and billing setup in onCreate.
        localBroadcastManager.unregisterReceiver(stateReceiver);
        regionChooser.dispose();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate and onCreateOptionsMenu can restore the filter and the expanded search
        // box.
        outState.putString(KEY_QUERY, query);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // For a reused activity only search intents are handled; view links and notification
        // extras are read in onCreate alone.
        handleSearchIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // MediaBrowserCompat.connect throws IllegalStateException when the browser is not
            // disconnected; the handler logs, disconnects and connects once more.
            mediaBrowser.connect();
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
            Crashlytics.logException(e);
            mediaBrowser.disconnect();
            mediaBrowser.connect();
        }
    }

    @Override
    public void onStop() {
        // The controller is dropped before disconnecting so its callbacks no longer update a
        // stopped screen; onConnected makes a new one after the next onStart.
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaControllerCallback);
            mediaController = null;
        }
        try {
            // Runtime errors from disconnect are only logged so onStop always reaches
            // super.onStop.
            mediaBrowser.disconnect();
        } catch (RuntimeException e) {
            Log.w(TAG, e);
            Crashlytics.logException(e);
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Associate searchable configuration with the SearchView
        final MenuItem searchItem = menu.findItem(R.id.actionSearch);
        // The search view is created here, after onCreate, so search callbacks run only once the
        // menu exists.
        searchView = (SearchView) searchItem.getActionView();
        // The system service can be null, and a missing searchable resource only logs, leaving the
        // view without suggestion config.
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            try {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, e);
            }
        }

        // Restores the expanded search box with the saved query without submitting it. clearFocus
        // keeps the keyboard closed. The listeners are attached afterwards, so the text that
        // expanding clears does not clear the query.
        if (!TextUtils.isEmpty(query)) {
            searchItem.expandActionView();
            searchView.setIconified(false);
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        searchView.setOnCloseListener(this);
        // The literal tested is not empty, so the location item is disabled and hidden on every
        // menu build.
        if (!TextUtils.isEmpty("ng")) {
            final MenuItem locItem = menu.findItem(R.id.actionLocation);
            locItem.setEnabled(false);
            locItem.setVisible(false);
        }
        // The purchase item appears only when a product id is configured and the user does not
        // already own the no-ad purchase.
        if (!TextUtils.isEmpty(app.getConfigString("PRODUCT_NOAD_SKU", null)) && !app.isNoAd()) {
            final MenuItem payItem = menu.findItem(R.id.actionPurchase);
            payItem.setVisible(true);
        }

        // The route selector is given to the action provider only when casting is enabled by
        // config; otherwise the item keeps its menu default visibility.
        if (app.getConfigBoolean("CAST_ENABLED")) {
            final MenuItem item = menu.findItem(R.id.media_route_menu_item);
            item.setVisible(true);
            final MediaRouteActionProvider mediaRouteActionProvider =
                    (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
            mediaRouteActionProvider.setRouteSelector(routeSelector);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.v(TAG, "onOptionsItemSelected: " + menuItem.toString());
        final int id = menuItem.getItemId();
        if (id == R.id.actionLocation) {
            // Opens continents then countries for the current country, without the regions screen.
            openLocationScreens(app.countryId, false);

            // Tracking content
            final Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "countryMenu");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "countryMenu");
            app.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            final Tracker tracker = app.tracker;
            tracker.set("&cd", "main screen");
            tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("countryMenu").build());
        } else if (id == R.id.actionPurchase) {
            startActivity(
                    new Intent(this, PurchaseActivity.class));

            // Tracking content
            final Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "purchaseMenu");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "purchaseMenu");
            app.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            final Tracker tracker = app.tracker;
            tracker.set("&cd", "main screen");
            tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("purchaseMenu").build());
        }
        // Returns the superclass result even for handled items.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult: " + (data != null ? data.getExtras() : "null"));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.v(TAG, "onQueryTextSubmit: " + query);
        // Stored as a recent suggestion, then applied. Returning true tells the search view the
        // submit is handled so it does not send its own search intent.
        SuggestionProvider.saveQuery(this, query);
        applyQuery(query);
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.v(TAG, "onQueryTextChange: " + newText);
        // Each keystroke refilters. Returning false lets the search view keep its default
        // behavior, such as showing suggestions.
        applyQuery(newText);
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        Log.v(TAG, "onSuggestionSelect: " + position + " redirect");
        // Selecting a suggestion by keyboard acts the same as clicking it.
        onSuggestionClick(position);
        return true;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        Log.v(TAG, "onSuggestionClick: " + position);
        final CursorAdapter adapter = searchView.getSuggestionsAdapter();
        // An out-of-range position or missing row returns false so the search view falls back to
        // its default handling.
        if (position < 0 || position >= adapter.getCount())
            return false;
        final Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor == null)
            return false;
        final String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        // setQuery fires onQueryTextChange, which already applies the text; the next applyQuery
        // sees the same value and returns early.
        searchView.setQuery(query, false);
        applyQuery(query);
        return true;
    }

    @Override
    public boolean onClose() {
        Log.v(TAG, "onClose");
        // Closing clears the filter; returning false lets the search view clear and collapse
        // itself.
        applyQuery(null);
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The loading icon shares this handler because updateFab shows it in place of the
            // button's image while buffering.
            case R.id.loadingIcon:
            case R.id.mainFab:
                Log.v(TAG, "onClick: mainFab");
                final int currentId = getCurrentStationId();
                if (currentId > 0) {
                    final Intent intent = new Intent(this, StationPagesActivity.class);
                    intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", currentId);
                    intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_AUTO_START",
                            app.getConfigBoolean("START_AUTO_PLAY"));
                    startActivity(intent);
                } else
                    updateFab();

                // Tracking content
                final Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "mainFab");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(currentId));
                app.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                final Tracker tracker = app.tracker;
                tracker.set("&cd", "main screen");
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX").setAction("click").setLabel("mainFab")
                        .set(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(currentId))
                        .build());
                break;
        }
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        final int position = tab.getPosition();
        Log.v(TAG, "onTabSelected: #" + position + ": " + tab.getText());
        viewPager.setCurrentItem(position);
        // Page 1 also asks for a starred update whenever the application says one is due.
        if (position == 1
                && app.shouldUpdateStarred()) {
            JobService.enqueue(this, Worker.createUpdateStarredIntent());
        }

        // Tracking content
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "slidingTabs");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(position));
        app.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        final Tracker tracker = app.tracker;
        tracker.set("&cd", "main screen");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX").setAction("click").setLabel("slidingTabs")
                .set(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(position))
                .build());
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
        Log.v(TAG, "onTabReselected: #" + tab.getPosition() + ": " + tab.getText());

        // Tracking content
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "reSlidingTabs");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(tab.getPosition()));
        app.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        final Tracker tracker = app.tracker;
        tracker.set("&cd", "main screen");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX").setAction("reClick").setLabel("slidingTabs")
                .set(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(tab.getPosition()))
                .build());
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onSetupFinished(BillingResult result) {
        if (result.isSuccess()) {
            // Only a successful setup queries purchases; a failed result is ignored.
            regionChooser.queryPurchases((String) null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below Lollipop the play key is sent to the session by hand; if the controller does not
        // consume it, default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && mediaController != null) {
            if (mediaController.dispatchMediaButtonEvent(event))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only ACTION_SEARCH intents are used; the query is saved to suggestions before being applied.
     */
    private void handleSearchIntent(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            Log.d(TAG, "SEARCH: " + intent.toString());

            final String query = intent.getStringExtra(SearchManager.QUERY);
            SuggestionProvider.saveQuery(this, query);

            applyQuery(query);
        }
    }

    /**
     * Stores the filter and passes it to the pager with true. Equal values, both null included,
     * return early, so repeated calls cost nothing. Before the adapter exists, the value is only
     * stored.
     */
    private void applyQuery(String query) {
        if (TextUtils.equals(this.query, query))
            return;
        this.query = query;
        if (pagerAdapter != null)
            pagerAdapter.setQuery(this.query, true);
    }

    private void setLocationTitle(String name) {
        // Kept on the adapter as well as set on the first tab; the tab is skipped if it does not
        // exist.
        pagerAdapter.title = name;
        final TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null)
            tab.setText(name);
    }

    /**
     * Shows the station name from the metadata display subtitle as the title and a formatted
     * playback state with the track title as the subtitle. With no controller, no state or
     * metadata, or an empty name, it falls back to the app title and clears the subtitle.
     */
    private void updateTitle() {
        if (actionBar == null)
            return;
        if (mediaController != null) {
            final PlaybackStateCompat playbackState = mediaController.getPlaybackState();
            final MediaMetadataCompat metadata = mediaController.getMetadata();
            if (playbackState != null && metadata != null) {
                final String stationName = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                if (!TextUtils.isEmpty(stationName)) {
                    actionBar.setTitle(stationName);
                    final String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                    final CharSequence stateString = PlaybackService.formatState(this, playbackState, title);
                    actionBar.setSubtitle(stateString);
                    return;
                }
            }
        }
        actionBar.setTitle(R.string.appTitle);
        actionBar.setSubtitle(null);
    }

    /**
     * Prefers the media id of the current session. Falls back to app.selectedStationId when there is
     * no controller or metadata, the id is empty, or it is 0 or less. Callers treat a result of 0
     * or less as "no station".
     */
    private int getCurrentStationId() {
        if (mediaController != null) {
            final MediaMetadataCompat metadata = mediaController.getMetadata();
            if (metadata != null) {
                final String id = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                if (!TextUtils.isEmpty(id)) {
                    final int currentId = Integer.parseInt(id);
                    if (currentId > 0)
                        return currentId;
                }
            }
        }
        return app.selectedStationId;
    }

    /**
     * Chooses the button's tint and icon from the playback state of the current station. Example:
     * no controller but a selected station id of 5 counts as STATE_NONE and gives a visible
     * stopped button. A state not listed in the switch leaves the color transparent and hides the
     * button.
     */
    @SuppressLint("NewApi")
    private void updateFab() {
        int colorId = android.R.color.transparent;
        boolean isAnimating = false;
        final int currentId = getCurrentStationId();
        if (currentId > 0) {
            int state = PlaybackStateCompat.STATE_NONE;
            if (mediaController != null) {
                final PlaybackStateCompat playbackState = mediaController.getPlaybackState();
                if (playbackState != null)
                    state = playbackState.getState();
            }
            switch (state) {
                case PlaybackStateCompat.STATE_BUFFERING:
                    colorId = R.color.mainOrange;
                    isAnimating = true;
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    colorId = R.color.mainOrange;
                    // The playing drawable is an AnimationDrawable that must be started by hand
                    // after it is set.
                    fab.setImageResource(R.drawable.animation_playing);
                    final AnimationDrawable animation = (AnimationDrawable) fab.getDrawable();
                    animation.start();
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    colorId = R.color.mainFabBgError;
                    fab.setImageResource(R.drawable.ic_sync_problem);
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_NONE:
                    colorId = R.color.mainFabBgStopped;
                    fab.setImageResource(R.drawable.eb_f0);
                    break;
            }
        }
        if (colorId == android.R.color.transparent) {
            if (loadingIcon != null)
                loadingIcon.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            fab.setVisibility(View.INVISIBLE);
        } else {
            fab.setBackgroundTintList(ContextCompat.getColorStateList(this, colorId));
            fab.setVisibility(View.VISIBLE);
        }

        // Buffering spins the loading icon below Lollipop (after clearing the button image) and
        // the button itself otherwise. The getAnimation null check keeps repeated updates from
        // restarting the spin.
        if (loadingIcon != null) {
            if (!isAnimating) {
                loadingIcon.setVisibility(View.GONE);
                loadingIcon.clearAnimation();
            } else if (loadingIcon.getAnimation() == null) {
                fab.setImageResource(android.R.color.transparent);
                loadingIcon.setVisibility(View.VISIBLE);
                loadingIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_center));
            }
        } else {
            if (!isAnimating)
                fab.clearAnimation();
            else if (fab.getAnimation() == null) {
                fab.setImageResource(R.drawable.ic_sync);
                fab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_center));
            }
        }
    }

    /**
     * Builds a back stack with startActivities, the last intent on top, so Back returns through
     * countries to continents. A country id of 0 or less opens only continents. The countries
     * screen gets app.getContinentId(), not a value derived from the countryId argument.
     */
    private void openLocationScreens(int countryId, boolean regionsToo) {
        final Intent continentsIntent = new Intent(this, ContinentsActivity.class);
        if (countryId > 0) {
            final Intent countriesIntent = new Intent(this, CountriesActivity.class);
            countriesIntent.putExtra("com.renvezo.radiobox.CountriesActivity.KEY_CONTINENT_ID", app.getContinentId());
            if (regionsToo) {
                final Intent regionsIntent = new Intent(this, RegionsActivity.class);
                regionsIntent.putExtra("com.renvezo.radiobox.RegionsActivity.KEY_COUNTRY_ID", countryId);
                startActivities(new Intent[]{continentsIntent, countriesIntent, regionsIntent});
            } else {
                startActivities(new Intent[]{continentsIntent, countriesIntent});
            }
        } else
            startActivity(continentsIntent);
    }

    /**
     * Turns a browser connection into a controller and feeds its current state to the callback;
     * suspension and failure are only logged.
     */
    final class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public final void onConnected() {
            super.onConnected();
            Log.v(TAG, "onConnected");

            // A reconnection without onStop in between would otherwise leave the old controller's
            // callback registered.
            if (mediaController != null) {
                mediaController.unregisterCallback(mediaControllerCallback);
                mediaController = null;
            }

            try {
                final MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                mediaController = new MediaControllerCompat(MainActivity.this, token);
                mediaController.registerCallback(mediaControllerCallback);
                // The current metadata and state are pushed by hand so title, selection and button
                // are correct at once instead of after the next change.
                mediaControllerCallback.onMetadataChanged(mediaController.getMetadata());
                mediaControllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public final void onConnectionSuspended() {
            super.onConnectionSuspended();
            Log.v(TAG, "onConnectionSuspended");
        }

        @Override
        public final void onConnectionFailed() {
            super.onConnectionFailed();
            Log.v(TAG, "onConnectionFailed");
        }
    }

    /**
     * Keeps the screen in step with the playback session: the title on both changes, the button on
     * state and session end, and the selected station on metadata.
     */
    final class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public final void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            Log.v(TAG, "onMetadataChanged: " + metadata);

            updateTitle();

            // Only a positive media id becomes app.selectedStationId and is marked on both pages;
            // a missing or non-positive id leaves the last selection in place.
            if (metadata != null) {
                final String idString = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                if (!TextUtils.isEmpty(idString)) {
                    final int idValue = Integer.parseInt(idString);
                    if (idValue > 0) {
                        app.selectedStationId = idValue;
                        for (int i = 0; i < 2; i++) {
                            // Depends on pagerAdapter.pager, which onCreate sets before onStart
                            // can connect.
                            final StationListPageFragment page =
                                    (StationListPageFragment) pagerAdapter.instantiateItem(pagerAdapter.pager, i);
                            page.setSelectedId(idValue);
                        }
                    }
                }
            }
        }

        @Override
        public final void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            Log.v(TAG, "onPlaybackStateChanged: " + state);

            // The button is updated before the title, and both read the controller, not the state
            // argument.
            updateFab();
            updateTitle();
        }

        @Override
        public final void onSessionDestroyed() {
            super.onSessionDestroyed();
            Log.v(TAG, "onSessionDestroyed");
            // Only the button is refreshed; the controller field stays set until onStop or the
            // next connection.
            updateFab();
        }
    }
}
