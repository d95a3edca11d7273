/*
 * Drives MainActivity and the screens it starts through Robolectric, against the TestHost server
 * and the PlaybackService that MediaSessionHost creates, then checks tabs, list rows, started
 * intents and Application fields. setUp starts the server and the service and builds an
 * unconnected browser for it, and tearDown destroys the service, so each test starts from a first
 * run. Most tests begin with firstRun, which launches with an empty intent, runs queued service
 * work, idles the main looper and waits for all six NG rows. The helpers read screens through
 * their views: page and list find a fragment's views, rows reads the visible row texts, and
 * nextStarted and nextStartedOf pop the intents an activity has started.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.renvezo.radiobox.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.naij.radio.R;
import com.renvezo.radiobox.fragment.StarredPageFragment;
import com.renvezo.radiobox.fragment.StationListPageFragment;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.player.PlaybackService;
import com.renvezo.radiobox.util.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen and the screens it opens, launched as the start command launches them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.SearchableShadow.class, MediaSessionHost.Controller.class})
public class MainActivityTest {
    /** The host's search service: reads the activity's searchable configuration as a phone does. */
    @Implements(SearchManager.class)
    public static class SearchableShadow extends ShadowSearchManager {
        /**
         * Builds a real SearchableInfo from the app's R.xml.searchable for whatever component
         * asks, so the search view is set up the way it is on a device.
         */
        @Implementation
        @Override
        protected SearchableInfo getSearchableInfo(ComponentName name) {
            try {
                // getActivityMetaData is not public, so it is looked up by reflection with its
                // exact parameter types.
                Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData",
                        Context.class, XmlPullParser.class, ComponentName.class);
                read.setAccessible(true);
                Context context = RuntimeEnvironment.getApplication();
                // The method is static, which is why the receiver is null; the parser comes from
                // the application context, not from the asking activity.
                return (SearchableInfo) read.invoke(null, context, context.getResources().getXml(R.xml.searchable), name);
            } catch (ReflectiveOperationException e) {
                // Any reflective failure fails the test here rather than handing the search view a
                // null SearchableInfo.
                throw new AssertionError(e);
            }
        }
    }

    // Expected station list rows on a first run, in screen order; tests compare with equals, so
    // both order and count matter.
    private static final List<String> NG = Arrays.asList("Lagoon FM", "Harmattan Radio", "Capital Talk",
            "Garden City Sports", "Delta Groove", "Savannah Jazz");
    private Application app;
    private String discoveryUrl;
    private MediaBrowserCompat playback;

    @Before
    public void setUp() throws Exception {
        // Kept so that a test that points ServerConfig elsewhere can put the working URL back.
        discoveryUrl = TestHost.start();
        app = (Application) RuntimeEnvironment.getApplication();
        MediaSessionHost.start(PlaybackService.class);
        // Only stationRowAndButtonOpenTheStationPage connects this browser; the other tests never
        // use it.
        playback = new MediaBrowserCompat(app, new ComponentName(app, PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
    }

    @After
    public void tearDown() {
        // Destroys the created services so the next test builds a new PlaybackService.
        MediaSessionHost.stop();
    }

    @Test
    public void firstRunShowsTheNgListTitledWithTheCountryAndAsksForARegion() throws Exception {
        MainActivity activity = firstRun();
        assertEquals("Nigeria", tab(activity, 0));
        // rows() reads only the on-screen children, so this also checks that nothing else is
        // drawn.
        assertEquals(NG, rows(list(activity, StationListPageFragment.class)));
        // ng is a pinned country: continents, countries and its regions open as one stack
        Intent regions = nextStarted(activity);
        assertEquals(RegionsActivity.class.getName(), regions.getComponent().getClassName());
        // The extra defaults to 0, so a missing extra fails this check unless countryId is itself
        // 0.
        assertEquals(app.countryId, regions.getIntExtra("com.renvezo.radiobox.RegionsActivity.KEY_COUNTRY_ID", 0));
        assertEquals(CountriesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(ContinentsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void starredTabListsStarredStationsAndOpensFirstNextTime() throws Exception {
        MainActivity activity = firstRun();
        // Station 102 is the second NG row, Harmattan Radio, as
        // stationRowAndButtonOpenTheStationPage also shows.
        Station.toggleStarred(102, app);
        RecyclerView starred = list(activity, StarredPageFragment.class);
        // The starred page refreshes after the toggle rather than during it, so the test polls.
        waitFor(() -> rows(starred).contains("Harmattan Radio"));
        // The last row is the pairing row; rows() reads its text from the R.id.pair view.
        assertEquals(Arrays.asList("Harmattan Radio", "Pair with another device"), rows(starred));
        assertEquals(1, app.starredCount);
        // a search filters the starred page too, and leaves the stored starred count alone
        searchView(activity).setQuery("lagoon", false);
        // The filter leaves only the pairing row, because the one starred station does not match
        // "lagoon".
        waitFor(() -> rows(starred).equals(Arrays.asList("Pair with another device")));
        assertEquals(1, app.starredCount);

        // With one starred station, a fresh launch is expected to open on page 1, the starred
        // page, instead of the station list.
        MainActivity next = launch(new Intent());
        assertEquals(1, ((ViewPager) next.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void searchFiltersBothPagesSavesTheQueryAndClosingClearsIt() throws Exception {
        MainActivity activity = firstRun();
        RecyclerView stations = list(activity, StationListPageFragment.class);
        SearchView search = searchView(activity);
        search.setQuery("lagoon", false);
        waitFor(() -> rows(stations).equals(Arrays.asList("Lagoon FM")));

        // Submitting with true, unlike the false calls, is what stores the query for the
        // suggestion check below.
        search.setQuery("jazz highlife", true);
        waitFor(() -> rows(stations).equals(Arrays.asList("Harmattan Radio")));
        search.setQuery("nothing like this", false);
        TextView message = (TextView) page(activity, StationListPageFragment.class).findViewById(R.id.noResults);
        // An unmatched query hides the rows and shows R.id.noResults with the no-results text
        // instead.
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.noResults), message.getText().toString());

        // the submitted query comes back as a suggestion (the host's window gives the search view no
        // filtering, so the suggestions are handed to its adapter), and picking it fills the query
        search.setQuery("jazz", false);
        // Queries the app's suggestion provider directly with "jazz" as the selection argument and
        // puts the cursor into the view's adapter.
        search.getSuggestionsAdapter().changeCursor(activity.getContentResolver().query(
                Uri.parse("content://com.naij.radio.SuggestionProvider/search_suggest_query"), null, " ?", new String[]{"jazz"}, null));
        // Picks the first suggestion, expected to be the full submitted query "jazz highlife".
        activity.onSuggestionClick(0);
        assertEquals("jazz highlife", search.getQuery().toString());
        waitFor(() -> rows(stations).equals(Arrays.asList("Harmattan Radio")));

        // Closing the search view must bring back the unfiltered NG list.
        activity.onClose();
        waitFor(() -> rows(stations).equals(NG));
    }

    @Test
    public void failedListShowsItsMessageAndTappingRetries() throws Exception {
        // The test expects loading from this address to fail, so the page shows errorListLoading.
        ServerConfig.discoveryUrl = "https://127.0.0.1:9/discovery";
        MainActivity activity = launch(new Intent());
        TextView message = (TextView) page(activity, StationListPageFragment.class).findViewById(R.id.noResults);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.errorListLoading), message.getText().toString());

        // The working URL goes back before the tap, so the retry reaches the server.
        ServerConfig.discoveryUrl = discoveryUrl;
        message.performClick();
        // The retry only queues work; runServices runs it so the list can load.
        TestHost.runServices();
        RecyclerView stations = list(activity, StationListPageFragment.class);
        waitFor(() -> rows(stations).equals(NG));
    }

    @Test
    public void withoutACountryTheMessageOpensTheLocationScreens() throws Exception {
        // Runs the discovery update job before any activity starts, without the first-run path
        // firstRun takes; the test then expects the list page to show its message.
        JobService.enqueue(app, new Intent("com.renvezo.radiobox.Worker.ACTION_UPDATE_DISCOVERY"));
        TestHost.runServices();
        MainActivity activity = launch(new Intent());
        TextView message = (TextView) page(activity, StationListPageFragment.class).findViewById(R.id.noResults);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        message.performClick();
        // Only ContinentsActivity is required; any other intents started before it are skipped.
        nextStartedOf(activity, ContinentsActivity.class);
    }

    @Test
    public void locationChoiceGoesFromContinentToCityAndReloadsTheList() throws Exception {
        MainActivity main = firstRun();
        // ContinentsActivity is built on its own, not from an intent started by main.
        Activity continents = Robolectric.buildActivity(ContinentsActivity.class).setup().get();
        click(continents, "Africa");
        Activity countries = open(nextStarted(continents), "Nigeria");
        click(countries, "Nigeria");
        Activity regions = open(nextStarted(countries), "Lagos");
        click(regions, "Lagos");
        Activity cities = open(nextStarted(regions), "Ikeja");
        // Choosing "All cities" stores the region with cityId 0; the test expects regionId 1 and
        // cityId 0.
        click(cities, "All cities");
        assertEquals(Arrays.asList(1, 0), Arrays.asList(app.regionId, app.cityId));
        // Drops the intent that the "All cities" choice started, so the next nextStarted returns
        // the one from the Ikeja click.
        nextStarted(cities);
        click(cities, "Ikeja");
        assertEquals(11, app.cityId);

        // launch always builds MainActivity, whatever component the started intent names; only its
        // extras and action count.
        MainActivity chosen = launch(nextStarted(cities));
        assertEquals("Ikeja", tab(chosen, 0));
        // Page 0 must be selected, so the station list shows, not the starred page.
        assertEquals(0, ((ViewPager) chosen.findViewById(R.id.viewPager)).getCurrentItem());
        RecyclerView stations = list(chosen, StationListPageFragment.class);
        waitFor(() -> rows(stations).equals(Arrays.asList("Lagoon FM")));
    }

    @Test
    public void viewLinkSetsTheRegion() throws Exception {
        firstRun();
        // A link naming the country and region sets the region before the list loads.
        MainActivity linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://radio.test/ng/lagos-")));
        assertEquals(1, app.regionId);
        assertEquals("Lagos", tab(linked, 0));
        RecyclerView stations = list(linked, StationListPageFragment.class);
        // The region list has three rows and differs from the country-wide NG list.
        waitFor(() -> rows(stations).equals(Arrays.asList("Lagoon FM", "Harmattan Radio", "Lagoon FM Lekki")));
    }

    @Test
    public void pairRowPairsWithAKnownCodeAndUnpairs() throws Exception {
        MainActivity activity = firstRun();
        RecyclerView starred = list(activity, StarredPageFragment.class);
        // The pairing row is always the last child of the starred list.
        View pairRow = starred.getChildAt(starred.getChildCount() - 1);
        pairRow.findViewById(R.id.pair).performClick();
        // PairActivity is built from the intent that the pair click started, so it gets whatever
        // extras that click put in.
        Activity pair = Robolectric.buildActivity(PairActivity.class, nextStarted(activity)).setup().get();

        ((EditText) pair.findViewById(R.id.code)).setText("999");
        // The test expects a code of "999" to be rejected: the activity shows the pairError toast
        // and stays open with its button visible.
        pair.findViewById(R.id.pair).performClick();
        TestHost.runServices();
        assertEquals(pair.getString(R.string.pairError), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, pair.findViewById(R.id.pair).getVisibility());

        ((EditText) pair.findViewById(R.id.code)).setText("123456");
        pair.findViewById(R.id.pair).performClick();
        TestHost.runServices();
        // The test expects "123456" to pair, after which PairActivity finishes.
        assertTrue(pair.isFinishing());
        assertTrue(app.hasPairToken());
        // the paired device's starred stations arrive, and the row now offers unpairing
        waitFor(() -> rows(starred).equals(Arrays.asList("Accra Highlife", "Harmattan Radio", "Unpair")));

        // Child 2 is the "Unpair" row, the third and last row in the list above.
        starred.getChildAt(2).findViewById(R.id.pair).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click handler runs on the main looper, so it is idled before the token is
        // checked.
        idle();
        assertFalse(app.hasPairToken());
        waitFor(() -> rows(starred).contains("Pair with another device"));
    }

    @Test
    public void stationRowAndButtonOpenTheStationPage() throws Exception {
        MainActivity activity = firstRun();
        // Child 1 is the second NG row, station 102; the play list starts with 101, the first row,
        // so it holds the list's own order.
        list(activity, StationListPageFragment.class).getChildAt(1).performClick();
        Intent station = nextStartedOf(activity, StationPagesActivity.class);
        assertEquals(102, station.getIntExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", 0));
        assertEquals(101, station.getIntArrayExtra("com.renvezo.radiobox.StationPagesActivity.KEY_PLAY_LIST")[0]);

        // a station playing in the background service shows on the button, which opens its page
        playback.connect();
        waitFor(playback::isConnected);
        // The call goes through MediaSessionHost's controller proxy to the service's session
        // callback, as a playback command would on a device.
        new MediaControllerCompat(app, playback.getSessionToken()).getTransportControls().playFromMediaId("102", null);
        View fab = activity.findViewById(R.id.mainFab);
        // Both the Application's selected station and the button's visibility update
        // asynchronously, so both are polled together.
        waitFor(() -> app.selectedStationId == 102 && fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        assertEquals(102, nextStartedOf(activity, StationPagesActivity.class)
                .getIntExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", 0));
        // Disconnects the browser so the connection does not outlive the test.
        playback.disconnect();
    }

    private MainActivity firstRun() throws Exception {
        MainActivity activity = launch(new Intent());
        RecyclerView stations = list(activity, StationListPageFragment.class);
        // Checks only the row count, so tests that need exact rows compare them afterwards.
        waitFor(() -> rows(stations).size() == NG.size());
        return activity;
    }

    private MainActivity launch(Intent intent) throws Exception {
        // setup() runs create, start, resume and visible; queued service work and looper tasks are
        // run afterwards so first loads start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestHost.runServices();
        idle();
        return activity;
    }

    private Activity open(Intent intent, String row) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        TestHost.runServices();
        ListView list = activity.findViewById(R.id.list);
        // Returns only once the wanted row is drawn, so a following click finds it at once.
        waitFor(() -> position(list, row) >= 0);
        return activity;
    }

    private void click(Activity activity, String row) throws Exception {
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> position(list, row) >= 0);
        int position = position(list, row);
        // Positions are child indexes, so only rows currently drawn can be clicked; work the click
        // queues is run afterwards.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        TestHost.runServices();
    }

    // Returns the index of the first child whose text equals row, or -1 if none does; every child
    // must be a TextView.
    private static int position(ListView list, String row) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (row.equals(((TextView) list.getChildAt(i)).getText().toString())) return i;
        return -1;
    }

    // Removes the returned intent from the shadow, so each call gives a different intent and null
    // once none are left.
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    // Discards intents of other types along the way, so they cannot be read afterwards; fails once
    // no intent is left.
    private static Intent nextStartedOf(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = nextStarted(activity)) != null)
            if (type.getName().equals(intent.getComponent().getClassName())) return intent;
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    private static String tab(MainActivity activity, int position) {
        return ((TabLayout) activity.findViewById(R.id.slidingTabs)).getTabAt(position).getText().toString();
    }

    // Matches the exact class, so a subclass of type is not found.
    private static View page(MainActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment.getClass() == type) return fragment.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(MainActivity activity, Class<?> type) {
        return page(activity, type).findViewById(R.id.stationListView);
    }

    // Returns an empty list while the list is not VISIBLE, so a hidden list reads as having no
    // rows.
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Station rows are TextViews themselves; other rows, such as the pairing row, give the
            // text of their R.id.pair view.
            rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.pair))).getText().toString());
        }
        return rows;
    }

    private static SearchView searchView(Activity activity) {
        // Walks the window's view tree breadth-first, adding each group's children to the end of
        // the list being scanned, and returns the first SearchView found.
        List<View> views = new ArrayList<>(Arrays.asList(activity.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof SearchView) return (SearchView) views.get(i);
            if (views.get(i) instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++)
                    views.add(((ViewGroup) views.get(i)).getChildAt(c));
        }
        throw new AssertionError("no search view");
    }

    private static void idle() {
        // Runs every task already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
