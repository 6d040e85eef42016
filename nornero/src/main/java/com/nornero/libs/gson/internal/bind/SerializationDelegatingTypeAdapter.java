/*
 * A TypeAdapter that can also return another adapter of the same type.
 */
package com.nornero.libs.gson.internal.bind;

import com.nornero.libs.gson.TypeAdapter;

public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {

    public abstract TypeAdapter<T> getSerializationDelegate();
}
