/*
 * As a Gson adapter for Boolean, it accepts both encodings when reading and always writes a
 * number.
 */
package com.welnotec.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads a Boolean from 0/1 (any non-zero number is true) or from true/false, and writes it as 0/1.
 */
public class BooleanToIntSerializer implements JsonDeserializer<Boolean>, JsonSerializer<Boolean> {
    @Override
    public Boolean deserialize(JsonElement je, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A JSON null maps to a null Boolean rather than to false.
        if (je.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = je.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        try {
            // getAsInt reads numbers by their int value and parses strings. So 1 and 2 read as
            // true, 0 reads as false, 0.5 truncates to 0 and reads as false, and the string "1"
            // reads as true. A string such as "yes" fails to parse.
            return primitive.getAsInt() != 0;
        } catch (NumberFormatException e) {
            throw new JsonParseException("Not a 0/1 boolean: " + je, e);
        }
    }

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        // true writes 1 and false writes 0, so the output never contains JSON booleans.
        return new JsonPrimitive(src ? 1 : 0);
    }
}
