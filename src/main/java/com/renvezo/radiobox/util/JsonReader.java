/*
 * Wraps the platform android.util.JsonReader and passes each read straight through. The one
 * addition is expect, which maps a JsonToken to the matching begin or end call. An object is read
 * by expecting BEGIN_OBJECT, looping on hasNext with nextName and either a value read or
 * skipValue, and then expecting END_OBJECT.
 */
package com.renvezo.radiobox.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/** android.util.JsonReader with expect(token) for the begin and end of arrays and objects. */
public final class JsonReader implements Closeable {
    private final android.util.JsonReader in;

    public JsonReader(Reader reader) {
        in = new android.util.JsonReader(reader);
    }

    /**
     * Each token calls its matching platform method, which throws when the next token in the
     * stream is a different one. END_OBJECT is the last case, so it needs no break.
     */
    public void expect(JsonToken token) throws IOException {
        switch (token) {
        case BEGIN_ARRAY: in.beginArray(); break;
        case END_ARRAY: in.endArray(); break;
        case BEGIN_OBJECT: in.beginObject(); break;
        case END_OBJECT: in.endObject();
        }
    }

    public boolean hasNext() throws IOException {
        return in.hasNext();
    }

    public String nextName() throws IOException {
        return in.nextName();
    }

    public String nextString() throws IOException {
        return in.nextString();
    }

    public boolean nextBoolean() throws IOException {
        return in.nextBoolean();
    }

    public int nextInt() throws IOException {
        return in.nextInt();
    }

    public long nextLong() throws IOException {
        return in.nextLong();
    }

    public void skipValue() throws IOException {
        in.skipValue();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
