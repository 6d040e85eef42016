/*
 * STAND-IN for Velocity's event Subscribe annotation, written from the plugin's calls: it marks a
 * listener method that takes one event; the stand-in proxy calls it for each event of that type.
 */
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
