/*
 * Declares a callback converting a T into a JSON element, given a context.
 */
package com.nornero.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {

    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
