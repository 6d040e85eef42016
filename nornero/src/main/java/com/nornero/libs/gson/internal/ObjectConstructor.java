/*
 * Declares one method producing a new T with no arguments.
 */
package com.nornero.libs.gson.internal;

public interface ObjectConstructor<T> {
    public T construct();
}
