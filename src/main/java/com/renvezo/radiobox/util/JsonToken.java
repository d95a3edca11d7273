package com.renvezo.radiobox.util;

/** The kinds of token that JsonReader.peek() reports, as android.util.JsonToken names them. */
public enum JsonToken {
    BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
}
