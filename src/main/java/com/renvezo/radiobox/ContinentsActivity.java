/*
 * Shows a fixed list of six continents, sorted by their localized names, and opens
 * CountriesActivity for the tapped one. The static continent table also serves CountriesActivity
 * through findContinentById, which maps an id to its name resource. The adapter highlights the
 * continent that Application reports as current.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.naij.radio.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContinentsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Ids 1 to 6 are the values passed on as the continent id extra. Each is paired with the
     * string resource used for its label.
     */
    private static final List<Continent> continents = new ArrayList<Continent>(6) {{
        this.add(new Continent(1, R.string.continentAS));
        this.add(new Continent(2, R.string.continentNA));
        this.add(new Continent(3, R.string.continentSA));
        this.add(new Continent(4, R.string.continentEU));
        this.add(new Continent(5, R.string.continentAF));
        this.add(new Continent(6, R.string.continentOC));
    }};

    /**
     * Linear search over the six entries. It returns null for an id with no entry, such as 0.
     */
    public static Continent findContinentById(int id) {
        for (Continent continent : continents) {
            if (continent.id == id)
                return continent;
        }
        return null;
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continents);

        ContinentAdapter adapter = new ContinentAdapter(this, continents);

        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v("ContinentsActivity", "onItemClick " + position + " " + id);
        // The adapter's items are Continent objects, so the item at the tapped position can be
        // cast and its id passed on.
        Continent continent = (Continent) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, CountriesActivity.class);
        intent.putExtra("com.renvezo.radiobox.CountriesActivity.KEY_CONTINENT_ID", continent.id);
        startActivity(intent);
    }


    final class ContinentAdapter extends ArrayAdapter<Continent> {
        private final Context context;
        private final Application application;
        private final LayoutInflater inflater;
        private final int layoutResId;

        public ContinentAdapter(Context context, List<Continent> continents) {
            super(context, android.R.layout.simple_list_item_1, continents);
            this.context = context;
            this.application = (Application) context.getApplicationContext();
            this.inflater = LayoutInflater.from(context);
            layoutResId = android.R.layout.simple_list_item_1;

            // Sorting by the resolved strings orders the rows by the names in the device language,
            // not by id.
            sort(new Comparator<Continent>() {
                        public final int compare(Continent continent1, Continent continent2) {
                            return ContinentAdapter.this.context.getString(continent1.nameResId)
                                    .compareTo(ContinentAdapter.this.context.getString(continent2.nameResId));
                        }
                    }
            );
        }

        @Override
        public View getView(int position, final View convertView, final ViewGroup parent) {
            TextView view;
            // The right arrow is set only when a row is inflated. Every row has it, so a recycled
            // view keeps it.
            if (convertView == null) {
                // inflate the layout
                view = (TextView) inflater.inflate(layoutResId, parent, false);
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ar_right, 0);
            } else {
                // re-use the convertView
                view = (TextView) convertView;
            }

            Continent item = getItem(position);
            view.setText(item.nameResId);
            // Background and typeface are set in both branches so that a recycled row loses an
            // earlier highlight.
            if (application.getContinentId() == item.id) {
                view.setBackgroundResource(R.color.currentStationItemBg);
                view.setTypeface(null, Typeface.BOLD);
            } else {
                view.setBackgroundResource(android.R.color.transparent);
                view.setTypeface(null, Typeface.NORMAL);
            }
            return view;
        }
    }


    static final class Continent {
        public final int id;
        public final int nameResId;

        public Continent(int id, int nameResId) {
            this.id = id;
            this.nameResId = nameResId;
        }
    }
}
