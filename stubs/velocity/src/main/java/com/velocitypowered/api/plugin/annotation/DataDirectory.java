/*
 * STAND-IN for Velocity's DataDirectory annotation: marks the injected Path of the plugin's own
 * folder (plugins/<id>). A Guice binding annotation, so the stand-in proxy can bind that Path.
 */
package com.velocitypowered.api.plugin.annotation;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
public @interface DataDirectory {
}
