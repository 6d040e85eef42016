/*
 * Declares one method reading a Number from a JsonReader, possibly throwing IOException.
 */
package com.nornero.libs.gson;

import com.nornero.libs.gson.stream.JsonReader;

import java.io.IOException;

public interface ToNumberStrategy {

    public Number readNumber(JsonReader in) throws IOException;
}
