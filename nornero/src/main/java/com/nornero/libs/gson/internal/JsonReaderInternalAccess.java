/*
 * Static, mutable INSTANCE holds an implementation of one abstract JsonReader operation; it stays
 * null until assigned.
 */
package com.nornero.libs.gson.internal;

import com.nornero.libs.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {

    public static JsonReaderInternalAccess INSTANCE;

    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
