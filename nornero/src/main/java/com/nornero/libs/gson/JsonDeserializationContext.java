/*
 * Declares one generic method turning a JSON element into a typed value.
 */
package com.nornero.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
    public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
