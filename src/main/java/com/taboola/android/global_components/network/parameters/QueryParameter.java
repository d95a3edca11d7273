/*
 * Holds one query key/value pair as strings; two pairs count as equal when their keys match, so a
 * hash set keeps at most one pair per key.
 */
package com.taboola.android.global_components.network.parameters;

public final class QueryParameter {
    public String key;
    public String value;

    public QueryParameter(Object key, Object value) {
        // String.valueOf turns a null argument into the text "null", so key and value are never
        // null here.
        this.key = String.valueOf(key);
        this.value = String.valueOf(value);
    }

    @Override
    public final boolean equals(Object o) {
        if (o != null && o instanceof QueryParameter) {
            QueryParameter qp = ((QueryParameter) o);
            if (qp.key != null && qp.key.equals(this.key)){
                return true;
            }
        }
        return super.equals(o);
    }

    @Override
    public final int hashCode() {
        // Every instance returns the same hash code, so a hash set compares all pairs through
        // equals.
        return this.getClass().hashCode();
    }
}
