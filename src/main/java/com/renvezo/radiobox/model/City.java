/*
 * City record keyed by _id, tied to a country and a region.
 */
package com.renvezo.radiobox.model;

import com.renvezo.db.BaseModel;

public class City extends BaseModel {
    public int _id;
    public int countryId;
    public int regionId;
    public String name;
    public String alias;
}
