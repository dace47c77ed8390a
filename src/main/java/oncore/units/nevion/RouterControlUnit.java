/*
 * Abstract workflow unit that exposes a Router through input ports for address, port and Connect,
 * output ports for connection state and the source and destination counts, and a Switch function
 * that sets a crosspoint. Input changes in onValueChanged only set the shouldConnect and
 * shouldDisconnect flags. execute acts on them in order, disconnecting first and then connecting,
 * and retries the connect on later runs until it succeeds. The router calls back through listenTo
 * to refresh the count outputs, and each accessor falls back to a fixed value when no router is
 * set.
 */
package oncore.units.nevion;

import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.VariableType;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

public abstract class RouterControlUnit extends UnitPlugin implements RouterEventListener {
    static final long ROUTER_PORT_TYPE = VariableType.varTypeFromFourCC("rouC");

    @PortDoc(doc = "IP Address")
    @StringPortParam(isInput = true, name = "IP Address", uid = "ipad")
    public StringPort inputIPAddress;

    @IntegerPortParam(isInput = true, name = "Port", uid = "port")
    public IntegerPort inputPort;

    @BooleanPortParam(isInput = true, name = "Connect", uid = "icon")
    public BooleanPort inputConnect;

    @BooleanPortParam(isOutput = true, name = "Connected", uid = "ocon")
    public BooleanPort outputConnected;

    @IntegerPortParam(isOutput = true, name = "# of Sources", uid = "nsrc")
    public IntegerPort outputNumSources;

    @IntegerPortParam(isOutput = true, name = "# of Destinations", uid = "ndst")
    public IntegerPort outputNumDestinations;

    /**
     * Set by the constructor that takes a router or by a subclass's setupPorts. freeInstance nulls
     * it, and the wrappers below check for that.
     */
    Router router;
    /**
     * Pending actions written by onValueChanged and consumed by execute. shouldConnect stays set
     * until a connect succeeds.
     */
    boolean shouldConnect;
    boolean shouldDisconnect;

    public RouterControlUnit() {
    }

    public RouterControlUnit(Router _router, String _unitName) {
        router = _router;
        router.setListener(this);
    }

    @Override
    public void freeInstance() {
        if (router != null) {

            router.dispose();
            router = null;
        }
        super.freeInstance();
    }

   public int getDefaultLevels(){
        return router != null ? router.getDefaultLevels() : -1;
    }

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[]{UnitCategory.ROUTER_CONTROL};
    }


    @Override
    public void setupPorts() {
        outputConnected.setNoReset(true);
        outputNumSources.setNoReset(true);
        outputNumDestinations.setNoReset(true);
        // The port defaults to 80 until the input is set.
        inputPort.setIntValue(80);
        setInputValueChangeListener(_port -> onValueChanged(_port));
    }

    @Override
    public void execute(Workflow _process) {

        if (router == null) {
            return;
        }

        // While the Connect input is on and there is no live connection, each run requests a
        // connect, so a broken connection is retried.
        if (inputConnect.get() && !router.isConnected()) {
            shouldConnect = true;
        }

        // An address change sets shouldDisconnect, but the check above ran while still connected.
        // The connection is dropped here, and the reconnect with the new address happens on the
        // following run.
        if (shouldDisconnect) {
            router.disconnect();
            shouldDisconnect = false;
            outputNumSources.set(0);
            outputNumDestinations.set(0);
            outputConnected.set(router.isConnected());
        }


        if (shouldConnect) {
            // Without an address, no connect is tried and shouldConnect stays set.
            if(!inputIPAddress.isEmpty()) {
                if (router.connect()) {

                    outputNumSources.set(router.getNumberOfSources());
                    outputNumDestinations.set(router.getNumberOfDestinations());

                    shouldConnect = false;
                    outputConnected.set(isConnected());
                }
            }
        }

        setDefaultTrigger(isConnected());

    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        // Cleared before disconnecting. A later execute sets it again while the Connect input is
        // on.
        shouldConnect = false;
        if (router != null) {
            router.disconnect();
        }
        return super.shutDown(_workflow);
    }

    @Override
    public void dispose() {
        shouldConnect = false;
        super.dispose();
    }


    // Overall port key update statuses
    public void onValueChanged(Variable<?> _port) {

        // Address changes are stored on the router at once, but only applied by the disconnect in
        // execute and the reconnect after it.
        if (_port == inputIPAddress || _port == inputPort) {
            if (inputIPAddress.isEmpty() == false && inputPort.get() != 0) {

                // disconnect-connect. will be done in execute
                router.setConnectionParams(inputIPAddress.get(), (int) inputPort.get());
                shouldDisconnect = true;
            }
        } else if (_port == inputConnect) {
            // Before start-up the Connect input is ignored here; execute still picks it up through
            // its own check of the input.
            if (isStartedUp()) {
                shouldConnect = inputConnect.get();
                shouldDisconnect = !shouldConnect;
            }
        }
    }

    @ExposedUnitFunction(name = "Switch", uid = "swit")
    @BooleanPortParam(name = "Success", uid = "succ")
    public void addValueFunction(Unit _unit, @IntegerPortParam(name = "Source", uid = "srrc") int src,
                                 @IntegerPortParam(name = "Desitnation", uid = "dest") int dst) {
        boolean result = false;

        // getCrossPoint returns the 1-based source, so switching to the source already set is
        // skipped and reports false. A source or destination of 0 is never sent.
        int old_src = getCrossPoint(dst);

        if (old_src != src && src != 0 && dst != 0) {
            result = setCrossPoint(dst, src);
            // Port observers are told of a change whenever a switch is tried, even if it failed.
            broadcastChange(UnitObserver.ChangeType.PORTS_CHANGED, 0);
        }

        // The calling unit's success output and default trigger are set in every case, and are
        // false when nothing was sent.
        _unit.getPortWithId("succ").setBooleanValue(result);
        _unit.setDefaultTrigger(result);
    }

    public boolean isConnected() {
        if (router != null)
            return router.isConnected();
        return false;
    }

    /**
     * Returns -1 without a router, so any valid source differs and addValueFunction attempts the
     * switch, which then fails in setCrossPoint.
     */
    int getCrossPoint(int _dst) {
        if (router != null)
            return router.getCrossPoint(_dst);
        return -1;
    }

    boolean setCrossPoint(int _dst, int _src) {
        if (router != null) {

            boolean result = router.setCrossPoint(_dst, _src);

            if (result)
                info(this.name + ": successfully set crosspoint (S:" + _src + "/D: " + _dst + ")");
            else
                error(this.name + ": failed to set crosspoint (S:" + _src + "/D: " + _dst + ")");


            return result;
        }
        return false;
    }

    public int getNumberOfSources() {
        if (router != null)
            return router.getNumberOfSources();
        return 0;
    }

    public int getNumberOfDestinations() {
        if (router != null)
            return router.getNumberOfDestinations();
        return 0;
    }

    public String getRouterName() {
        if (router != null)
            return router.getRouterName();
        return null;
    }

    /**
     * Runs for every event code and refreshes the count outputs only for routers that report
     * needsConstantUpdate. router must be set.
     */
    @Override
    public void listenTo(int _event) {
        broadcastChange(UnitObserver.ChangeType.PORTS_CHANGED, 0);
        if(router.needsConstantUpdate()) {
            outputNumSources.set(router.getNumberOfSources());
            outputNumDestinations.set(router.getNumberOfDestinations());
        }
    }
}
