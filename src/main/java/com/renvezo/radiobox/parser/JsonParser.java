/*
 * Base class for parsers that turn a JsonReader stream into a result of type ResultType. Its
 * helpers read one whole JSON array of strings or ints, consuming both brackets, and let reader
 * errors propagate as IOException.
 */
package com.renvezo.radiobox.parser;

import com.renvezo.radiobox.util.ArrayJoiner;
import com.renvezo.radiobox.util.JsonReader;
import com.renvezo.radiobox.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Json parser */
public abstract class JsonParser<ResultType> {

    /**
     * The parsers shown catch reader errors inside parse and return null, rather than throwing.
     */
    public abstract ResultType parse(JsonReader reader);

    /**
     * Each element must be a string. An empty array gives a zero-length array.
     */
    protected static String[] readStringArray(JsonReader reader)
            throws IOException {
        List<String> list = new ArrayList<String>();

        reader.expect(JsonToken.BEGIN_ARRAY);
        while (reader.hasNext()) {
            list.add(reader.nextString());
        }
        reader.expect(JsonToken.END_ARRAY);

        return list.toArray(new String[list.size()]);
    }

    protected static int[] readIntArray(JsonReader reader)
            throws IOException {
        List<Integer> list = new ArrayList<Integer>();

        reader.expect(JsonToken.BEGIN_ARRAY);
        while (reader.hasNext()) {
            list.add(reader.nextInt());
        }
        reader.expect(JsonToken.END_ARRAY);

        return ArrayJoiner.toIntArray(list);
    }
}
