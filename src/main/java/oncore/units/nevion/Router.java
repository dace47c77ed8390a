/*
 * Abstract base for a router driver. It stores the owning unit, the event listener and the
 * connection parameters, and leaves connection handling, crosspoint access, counts and name to
 * subclasses. dispose disconnects before dropping the unit.
 */
package oncore.units.nevion;

import com.toolsonair.core.workflow.model.Unit;

public abstract class Router {
    String ipAddress;
    int port;

    Unit routerUnit;

    RouterEventListener listener;

    public Router(Unit _routerUnit) {
        routerUnit = _routerUnit;
    }

    public void setListener(RouterEventListener _listener) {
        listener = _listener;
    }


    public void dispose() {
        disconnect();
        routerUnit = null;
    }

    abstract boolean isConnected();

    abstract boolean connect();

    abstract boolean disconnect();

    abstract boolean needsConstantUpdate();//returns false for client-only data - true for external source that is updated

    void setConnectionParams(String _ipAddress, int _port) {
        ipAddress = _ipAddress;
        port = _port;
    }

    abstract int getCrossPoint(int _destination);

    abstract boolean setCrossPoint(int _destination, int _source);

    abstract int getNumberOfSources();

    abstract int getNumberOfDestinations();

    abstract String getRouterName();

    abstract int getDefaultLevels();
}
