package com.renvezo.radiobox.util;

/** The tokens that JsonReader.expect reads: the begin and end of arrays and objects. */
public enum JsonToken {
    BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT
}
