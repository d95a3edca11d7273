/*
 * Loads the country named in the intent, titles the screen with its name and lists that country's
 * regions, sorted by name, from a cursor loader. Position 0 is the adapter's "All regions" header:
 * tapping it stores the country with no region or city as the chosen location and restarts
 * MainActivity on its country page. Tapping a region row reads the Region from the cursor and
 * opens CitiesActivity with the country and region ids.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Region;
import com.renvezo.radiobox.pager.BaseCursorAdapter;
import com.renvezo.radiobox.pager.StationListAdapter;
import com.naij.radio.R;

/**
 * Lists the regions of one country, headed by an "All regions" entry that chooses the whole
 * country. A region opens CitiesActivity.
 */
public class RegionsActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private Application application;
    private ProgressBar progressBar;
    private RegionAdapter adapter;
    private int countryId;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cities);

        application = (Application) getApplication();
        countryId = getIntent().getIntExtra("com.renvezo.radiobox.RegionsActivity.KEY_COUNTRY_ID", 0);
        Country country = ContentRepository.getInstance()
                .load(ContentRepository.getUri("country", countryId), Country.class, this);
        // When no country row is found, onCreate returns before the adapter, the list and the
        // loader are set up, so the screen shows only its bare layout.
        if (country == null)
            return;

        progressBar = findViewById(R.id.progress);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(country.getCountryName());

        adapter = new RegionAdapter(this);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // onCreateLoader ignores the id and the args, so this is the screen's only loader.
        LoaderManager.getInstance(this).initLoader(5, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The code treats position 0 as the header; any later position is cast to the cursor and
        // read as a Region.
        if (position <= 0) {
            application.setLocation(countryId, 0, 0);
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK discards the current back stack, so Back from MainActivity
            // does not return to this list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
            startActivity(intent);
        } else {
            Region region = ContentRepository.fromCursor(Region.class, (Cursor) parent.getItemAtPosition(position));
            Intent intent = new Intent(this, CitiesActivity.class);
            intent.putExtra("com.renvezo.radiobox.CitiesActivity.KEY_COUNTRY_ID", countryId);
            intent.putExtra("com.renvezo.radiobox.CitiesActivity.KEY_REGION_ID", region._id);
            startActivity(intent);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only regions whose countryId equals this screen's country are selected, sorted by name;
        // the cursor's notification URI is the region table's URI.
        return new CursorLoader(this, ContentRepository.getUri("region"),
                ContentRepository.getProjection(Region.class), "countryId = ?",
                new String[]{String.valueOf(countryId)}, "name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
        // The count includes the header, so a count of 1 means no region rows and the progress bar
        // stays visible.
        progressBar.setVisibility(adapter.getCount() > 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    /**
     * The header and the current region are highlighted like CitiesActivity's rows.
     */
    final class RegionAdapter extends BaseCursorAdapter {
        RegionAdapter(Context context) {
            // Rows use the platform's single-line layout, and allRegions is the header's text.
            super(context, android.R.layout.simple_list_item_1, R.string.allRegions);
        }

        @Override
        public View getView(View view, ViewGroup parent) {
            TextView text = (TextView) super.getView(view, parent);
            // The header is highlighted when the app's current location is this country with no
            // region set (regionId 0 or below).
            StationListAdapter.highlight(text, application.countryId == countryId && application.regionId <= 0);
            return text;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Region region = ContentRepository.fromCursor(Region.class, cursor);
            TextView text = view.findViewById(android.R.id.text1);
            text.setText(region.name);
            // The highlight is set on or off at every bind, so a reused row view does not keep the
            // state of the region it showed before.
            StationListAdapter.highlight(text, application.regionId == region._id);
        }
    }
}
