/*
 * Region record keyed by _id and linked to its country.
 */
package com.renvezo.radiobox.model;

import com.renvezo.db.BaseModel;

public class Region extends BaseModel {
    public int _id;
    public int countryId;
    public String name;
    public String alias;
}
