/*
 * Declares a callback that converts a JSON element into a T, given a context.
 */
package com.nornero.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException;
}
