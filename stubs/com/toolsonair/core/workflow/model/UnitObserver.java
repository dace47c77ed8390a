/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model;

/**
 * Told of the changes a unit broadcasts.
 */
public interface UnitObserver {
    enum ChangeType {
        PORTS_CHANGED
    }

    void unitChanged(Unit _unit, ChangeType _type, int _argument);
}
