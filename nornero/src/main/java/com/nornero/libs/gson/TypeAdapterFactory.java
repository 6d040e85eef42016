/*
 * Declares a factory returning a TypeAdapter for a TypeToken and Gson instance.
 */
package com.nornero.libs.gson;

import com.nornero.libs.gson.reflect.TypeToken;

public interface TypeAdapterFactory {

    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
