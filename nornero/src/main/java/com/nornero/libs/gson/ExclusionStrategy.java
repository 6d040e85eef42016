/*
 * Declares two boolean checks, one on field attributes, one on classes.
 */
package com.nornero.libs.gson;

public interface ExclusionStrategy {

    public boolean shouldSkipField(FieldAttributes f);

    public boolean shouldSkipClass(Class<?> clazz);
}
