/*
 * Collects query parameters in a set and renders them as an encoded "key=value&key=value" string
 * ready to append to a URL. Because the set treats pairs with the same key as equal, the first
 * pair added for a key is kept and later ones are dropped.
 */
package com.taboola.android.global_components.network.parameters;

import android.net.Uri;
import android.text.TextUtils;

import com.taboola.android.utils.TaboolaLog;

import java.util.HashSet;
import java.util.Set;

public class UrlParameters {
    private static final String TAG = "UrlParameters";

    protected Set<QueryParameter> parameters = new HashSet<>();

    /**
     * A key of "" is rejected and logged; a pair built from a null key holds "null" and is
     * accepted.
     */
    public final void addParameter(QueryParameter parameter) {
        if (!TextUtils.isEmpty(parameter.key)) {
            parameters.add(parameter);
        } else {
            TaboolaLog.error(TAG, "UrlParameters | addParameters() | Tried to add invalid parameter.");
        }
    }

    /**
     * building on the fly the query parameters to attach to url
     * @return - the query ready for append
     */
    @Override
    public String toString() {
        StringBuilder queryParameters = new StringBuilder();
        boolean isFirstParameter = true;
        // HashSet iteration order is not specified, so the order of parameters in the output may
        // differ from the order they were added; an empty set yields "".
        for (QueryParameter queryParameter : parameters) {
            if (isFirstParameter) { //first iteration
                isFirstParameter = false;
            } else {
                queryParameters.append("&");
            }
            // Both parts are percent-encoded, e.g. key "a b" and value "x&y" give "a%20b=x%26y".
            queryParameters.append(String.format("%s=%s", Uri.encode(queryParameter.key), Uri.encode(queryParameter.value)));
        }
        return queryParameters.toString();
    }
}
