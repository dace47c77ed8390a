/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model.port.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares a boolean port: on a field, a port of the unit; on an exposed function, a port of the
 * calling unit; on its parameter, an argument.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface BooleanPortParam {
    boolean isInput() default false;

    boolean isOutput() default false;

    String name();

    String uid();
}
