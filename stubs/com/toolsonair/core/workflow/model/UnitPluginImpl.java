/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a unit class as a plug-in of the host.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UnitPluginImpl {
    String name();

    long uid();

    String version();
}
