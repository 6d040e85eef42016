/*
 * Declares one method that maps a reflected field to a string.
 */
package com.nornero.libs.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
    public String translateName(Field f);
}
