/*
 * Keeps the main screen's search queries as recent suggestions. saveQuery and the provider use the
 * same authority and mode, which the search configuration must also name for the suggestions to be
 * shown.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

/**
 * Recent-search suggestions for the main screen's search (res/xml/searchable).
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.naij.radio.SuggestionProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    public static void saveQuery(Context context, String query) {
        new SearchRecentSuggestions(context, AUTHORITY, MODE).saveRecentQuery(query, null);
    }
}
