/*
 * Gson adapter for Integer fields, registered in ApiProvider. On read, JSON null stays null, and
 * any string or number token is read as text and parsed, so both 42 and "42" become 42, while text
 * that is not a whole number, such as "4.0" or "abc", gives null instead of failing. On write it
 * emits null or the plain number.
 */
package com.syvalio.discovery.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class IntegerTypeAdapter extends TypeAdapter<Integer> {
    @Override
    public Integer read(JsonReader in) throws IOException {
        return readInteger(in);
    }

    @Override
    public void write(JsonWriter out, Integer value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        out.value(value);
    }

    @Nullable
    private static Integer readInteger(@NonNull JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        String value = reader.nextString();
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
