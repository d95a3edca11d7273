/*
 * History entry tying a boxed, nullable track id and a station id to a time.
 */
package com.renvezo.radiobox.model;

import com.renvezo.db.BaseModel;

public class TrackHistory extends BaseModel {
    public int _id;
    public Long trackId;
    public int stationId;
    public long created;
    public String name;
}
