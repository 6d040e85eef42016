/*
 * Declares two overloads turning an object into a JSON element, optionally type-guided.
 */
package com.nornero.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {

    public JsonElement serialize(Object src);

    public JsonElement serialize(Object src, Type typeOfSrc);
}
