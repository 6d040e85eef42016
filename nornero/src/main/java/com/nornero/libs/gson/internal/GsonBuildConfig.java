/*
 * Holds a single version string constant in a class that cannot be instantiated.
 */
package com.nornero.libs.gson.internal;

public final class GsonBuildConfig {
    private GsonBuildConfig() {
    }

    public static final String VERSION = "2.10.1";
}
