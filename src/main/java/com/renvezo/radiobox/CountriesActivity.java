/*
 * Lists the countries of one continent from a cursor loader over the country table, or of every
 * continent when no continent id arrives. A country whose isVisible() is true opens
 * RegionsActivity for a further choice and starts a background list update for that country. Any
 * other country becomes the app location at once: MainActivity is restarted in a fresh task and
 * the choice is logged to Firebase Analytics and Google Analytics. CountryAdapter marks the
 * current country and shows an arrow on countries that lead to regions.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.renvezo.radiobox.model.Country;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.naij.radio.R;

public class CountriesActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private Application application;
    private CountryAdapter adapter;
    private LoaderManager loaderManager;
    private int continentId;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countries);

        application = (Application) getApplication();

        Intent intent = getIntent();
        if (intent == null)
            return;
        // A missing extra gives 0. With 0, onCreateLoader loads every country and the title stays unchanged,
        // because no continent has id 0.
        continentId = intent.getIntExtra("com.renvezo.radiobox.CountriesActivity.KEY_CONTINENT_ID", 0);

        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            ContinentsActivity.Continent continent = ContinentsActivity.findContinentById(continentId);
            if (continent != null)
                actionBar.setTitle(continent.nameResId);
        }

        adapter = new CountryAdapter(this);

        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        loaderManager = LoaderManager.getInstance(this);
        // After a configuration change, initLoader reuses an existing loader with id 4 instead of
        // querying again. onCreateLoader builds the loader only the first time.
        loaderManager.initLoader(4, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        Country country = ContentRepository.fromCursor(Country.class, cursor);

        // Visible countries have regions to choose from, so no location is stored yet. The intent
        // from Worker.createUpdateListIntent is handed to WorkService before RegionsActivity
        // opens.
        if (country.isVisible()) {
            Intent serviceIntent = Worker.createUpdateListIntent(country._id);
            WorkService.start(this, serviceIntent);

            Intent intent = new Intent(this, RegionsActivity.class);
            intent.putExtra("com.renvezo.radiobox.RegionsActivity.KEY_COUNTRY_ID", country._id);
            startActivity(intent);

        } else {
            // Region and city ids of 0 store the whole country as the location.
            application.setLocation(country._id, 0, 0);

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
            startActivity(intent);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "countryChosen");
            // getCountryCode is called after setLocation, so the logged code is read after the new
            // location has been stored.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, application.getCountryCode());
            application.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // GA:
            // action: countryChosen, label: countryCode
            Tracker tracker = application.tracker;
            tracker.set("&cd", "countries");
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("click")
                    .setLabel("countryChosen")
                    .set("item_id", application.getCountryCode())
                    .build());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = ContentRepository.getUri("country");
        // A positive continentId filters by that id through a bound argument. Otherwise no
        // selection is passed and every country is returned. Both queries sort by localized name,
        // then by ISO code when names are equal.
        if (continentId > 0) {
            String[] selection = {String.valueOf(continentId)};
            return new CursorLoader(this,
                    uri, ContentRepository.getProjection(Country.class), "continentId = ?", selection, "nameLocalized, iso2Code");
        } else
            return new CursorLoader(this,
                    uri, ContentRepository.getProjection(Country.class), null, null, "nameLocalized, iso2Code");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }


    /**
     * Built with no cursor and with auto-requery off, because the loader supplies and refreshes
     * the cursor through onLoadFinished.
     */
    final class CountryAdapter extends ResourceCursorAdapter {
        private final Application application;

        public CountryAdapter(Context context) {
            super(context,
                    android.R.layout.simple_list_item_1, null,
                    false);

            this.application = (Application) context.getApplicationContext();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Country country = ContentRepository.fromCursor(Country.class, cursor);
            TextView text = view.findViewById(android.R.id.text1);
            text.setText(country.getCountryName());
            // Both style branches and both drawable branches are set on every bind because rows
            // are recycled. Otherwise a reused row could keep another country's highlight or
            // arrow.
            if (application.countryId == country._id) {
                text.setBackgroundResource(R.color.currentStationItemBg);
                text.setTypeface(null, Typeface.BOLD);
            } else {
                text.setBackgroundResource(android.R.color.transparent);
                text.setTypeface(null, Typeface.NORMAL);
            }
            // The right arrow marks the countries whose tap opens RegionsActivity.
            if (country.isVisible())
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ar_right, 0);
            else
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        }
    }
}
