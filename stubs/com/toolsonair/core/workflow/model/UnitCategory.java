/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model;

public enum UnitCategory {
    ROUTER_CONTROL
}
