/*
 * Genre record with its id, owning category id, name and link.
 */
package com.renvezo.radiobox.model;

import com.renvezo.db.BaseModel;

public class Genre extends BaseModel {
    public int _id;
    public int categoryId;
    public String name;
    public String link;
}
