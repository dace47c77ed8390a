/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model.unit.exposing;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method that other units call by name. Its first parameter is the calling unit.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExposedUnitFunction {
    String name();

    String uid();
}
