/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model;

/**
 * A unit that a plug-in brings. The host creates it, gives it its ports, calls setupPorts, and
 * later shutDown and freeInstance; the stand-in has no workflow engine, so no unit is started up.
 */
public abstract class UnitPlugin extends Unit {
    public abstract void setupPorts();

    public abstract UnitCategory[] getCategories();

    public abstract void execute(Workflow _workflow);

    public boolean isStartedUp() {
        return false;
    }

    public boolean shutDown(Workflow _workflow) {
        return true;
    }

    public void dispose() {
    }

    public void freeInstance() {
    }
}
