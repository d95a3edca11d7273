/*
 * Minimal record pairing an id with a name and a link.
 */
package com.renvezo.radiobox.model;

import com.renvezo.db.BaseModel;

public class NamedItem extends BaseModel {
    public int _id;
    public String name;
    public String link;
}
