/*
 * Lists the cities of one region, taken from the intent's country and region ids, and stores the
 * chosen city, or the whole region, as the app location. onCreate checks the ids and the region,
 * sets up the list and starts a cursor loader. The loader callbacks pass the query result to
 * CityAdapter and toggle the spinner through updateProgress. A tap on a row writes the location
 * into Application, restarts MainActivity in a fresh task and logs the choice to Firebase
 * Analytics and Google Analytics. The adapter highlights the row that matches the location stored
 * in Application.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Region;
import com.renvezo.radiobox.pager.BaseCursorAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.naij.radio.R;

public class CitiesActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private Application application;
    private ProgressBar progressBar;
    private ResourceCursorAdapter adapter;
    private LoaderManager loaderManager;
    /**
     * Ids from the launching intent. onCreate goes on only when both are positive and the loaded
     * region belongs to countryId.
     */
    private int countryId;
    private int regionId;
    private Region region;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cities);

        application = (Application) getApplication();

        Intent intent = getIntent();
        // If there is no intent, or any check below fails, onCreate returns after setContentView,
        // so the list gets no adapter and no loader is started.
        if (intent == null)
            return;
        countryId = intent.getIntExtra("com.renvezo.radiobox.CitiesActivity.KEY_COUNTRY_ID", 0);
        regionId = intent.getIntExtra("com.renvezo.radiobox.CitiesActivity.KEY_REGION_ID", 0);
        if (countryId <= 0 || regionId <= 0)
            return;

        // The region is looked up by its id, and the countryId comparison rejects a region id that
        // belongs to another country.
        region = ContentRepository.getInstance().load(ContentRepository.getUri("region", regionId), Region.class, this);
        if (region == null || region.countryId != countryId)
            return;

        progressBar = findViewById(R.id.progress);

        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            String name = region.name;
            if (!TextUtils.isEmpty(name))
                actionBar.setTitle(name);
        }

        adapter = new CityAdapter(this);

        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        loaderManager = LoaderManager.getInstance(this);
        // Loader id 6 identifies this query within the activity's LoaderManager. onCreateLoader below builds
        // the cursor for it.
        loaderManager.initLoader(6, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the extra "All cities" row, which has no cursor row of its own, so the
        // location is stored with city id 0, meaning the whole region.
        if (position <= 0) {
            /* This is the first item, the "All cities" selected.*/
            application.setLocation(countryId, regionId, 0);

            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK drops the current back stack, this screen
            // included, so MainActivity opens as the only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
            startActivity(intent);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "regionChosen");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(regionId));
            application.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // GA:
            // action: regionChosen, label: regionId
            Tracker tracker = application.tracker;
            tracker.set("&cd", "cities");
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("click")
                    .setLabel("regionChosen")
                    .set("item_id", String.valueOf(regionId))
                    .build());

        } else {
            // For the other rows the adapter's item is the cursor moved to that city, and the
            // location comes from the city's own country and region fields.
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            City city = ContentRepository.fromCursor(City.class, cursor);
            application.setLocation(city.countryId, city.regionId, city._id);

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
            startActivity(intent);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "cityChosen");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(city._id));
            application.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // GA:
            // action: cityChosen, label: cityId
            Tracker tracker = application.tracker;
            tracker.set("&cd", "cities");
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("click")
                    .setLabel("cityChosen")
                    .set("item_id", String.valueOf(city._id))
                    .build());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the cities of regionId, passed as a bound argument, sorted by name.
        Uri uri = ContentRepository.getUri("city");
        String[] selection = {String.valueOf(regionId)};
        return new CursorLoader(this,
                uri, ContentRepository.getProjection(City.class), "regionId = ?", selection, "name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor swaps in the new cursor and closes the old one.
        adapter.changeCursor(data);
        updateProgress();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null lets go of the cursor the loader is about to close.
        adapter.changeCursor(null);
        updateProgress();
    }

    private void updateProgress() {
        // The count includes the fake first row. A region with 3 cities gives 4 and hides the
        // spinner, while an empty result gives 1 and keeps it visible.
        if (adapter.getCount() > 1)
            /* Cities (first item is fake) are loaded */
            progressBar.setVisibility(View.GONE);
        else
            progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Cursor adapter whose rows show city names. The two-argument getView styles the "All cities"
     * row, and bindView styles the city rows.
     */
    final class CityAdapter extends BaseCursorAdapter {
        public CityAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(View view, ViewGroup parent) {
            TextView text = (TextView) super.getView(view, parent);
            /* Make "All cities" item highlighted in setting it as current item is there is no
            * current city ID selected. */
            if (application.countryId == countryId
                    && application.regionId == regionId
                    && application.cityId <= 0) {
                text.setBackgroundResource(R.color.currentStationItemBg);
                text.setTypeface(null, Typeface.BOLD);
            } else {
                // Both branches set background and typeface because list rows are recycled, and a
                // reused row would otherwise keep an earlier highlight.
                text.setBackgroundResource(android.R.color.transparent);
                text.setTypeface(null, Typeface.NORMAL);
            }
            return text;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            City city = ContentRepository.fromCursor(City.class, cursor);
            TextView text = view.findViewById(android.R.id.text1);
            text.setText(city.name);
            // A city row is highlighted when its _id equals the city id stored in Application.
            if (application.cityId == city._id) {
                text.setBackgroundResource(R.color.currentStationItemBg);
                text.setTypeface(null, Typeface.BOLD);
            } else {
                text.setBackgroundResource(android.R.color.transparent);
                text.setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
