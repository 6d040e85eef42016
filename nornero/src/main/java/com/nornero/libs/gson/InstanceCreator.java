/*
 * Declares one method that builds an instance for a given type.
 */
package com.nornero.libs.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
    public T createInstance(Type type);
}
