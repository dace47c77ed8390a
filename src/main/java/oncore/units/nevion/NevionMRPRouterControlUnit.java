/*
 * Workflow unit that plugs a NevionMRP router into the ports of RouterControlUnit. setupPorts
 * creates the router after the base class has prepared the ports and installed its change
 * listener, and registers this unit for the router's periodic updates. Unlike the base class,
 * onValueChanged here acts at once: address changes go straight to the router, and the Connect
 * input connects or disconnects immediately instead of setting flags for execute.
 */
package oncore.units.nevion;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.UnitDoc;

@UnitPluginImpl(name = "Nevion MRP Router Control", uid = 1945652708730889018L, version = "1.0")
@UnitDoc(doc = "Controls Nevion MRP-based video routers.")
public class NevionMRPRouterControlUnit extends RouterControlUnit {
    protected static final long serialVersionUID = 1945652708730889018L;

    public NevionMRPRouterControlUnit() {
    }

    /**
     * The arguments are not used; the router is created in setupPorts.
     */
    public NevionMRPRouterControlUnit(Router _router, String _unitName) {
        super();
    }


    @Override
    public void setupPorts() {
        super.setupPorts();
        // A new router is created on each setupPorts call. The lambda installed by
        // super.setupPorts dispatches to this class's onValueChanged.
        router = new NevionMRP(this);
        router.setListener(this);
    }

    @Override
    public void freeInstance() {
        if (router != null) {

            // Calls disconnect, which also stops the keep-alive timer, instead of the base class's
            // dispose. The base freeInstance then finds router null.
            router.disconnect();
            router = null;
        }
        super.freeInstance();
    }

    @Override
    public int getDefaultLevels() {
        return router.getDefaultLevels();
    }


    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[]{UnitCategory.ROUTER_CONTROL};
    }

    @Override
    public void execute(Workflow _process) {
    }


    @Override
    public void onValueChanged(Variable<?> _port) {
        if (_port == inputIPAddress || _port == inputPort) {
            // Both an address and a nonzero port must be set. The new parameters only take effect
            // on the next connect, since nothing here reconnects.
            if (inputIPAddress.isEmpty() == false && inputPort.get() != 0) {
                router.setConnectionParams(inputIPAddress.get(), (int) inputPort.get());
            }
        } else if (_port == inputConnect) {
            boolean do_connect = inputConnect.get();
            if (do_connect) {
                // The counts are filled by the llist reply, which connect does not wait for, so
                // they can still be stale here; listenTo refreshes them later.
                if (router.connect() == true) {
                    outputNumSources.set(router.getNumberOfSources());
                    outputNumDestinations.set(router.getNumberOfDestinations());

                }
            } else {
                router.disconnect();
                outputNumSources.set(0);
                outputNumDestinations.set(0);
            }
            outputConnected.set(router.isConnected());
        }
    }


    @Override
    public boolean isConnected() {
        return router.isConnected();
    }

    @Override
    int getCrossPoint(int _dst) {
        return router.getCrossPoint(_dst);
    }

    @Override
    boolean setCrossPoint(int _dst, int _src) {
        // Overrides the base version without calling it, so this log line replaces the base
        // class's info and error messages.
        boolean result = router.setCrossPoint(_dst, _src);

        String s = result == true ? "success" : "FAILED";

        info(this.name + ": setting crosspoint (S:" + _src + "/D: " + _dst + "): " + s);

        return result;
    }

    @Override
    public int getNumberOfSources() {
        return router.getNumberOfSources();
    }

    @Override
    public int getNumberOfDestinations() {
        return router.getNumberOfDestinations();
    }

    @Override
    public String getRouterName() {
        return router.getRouterName();
    }


    @Override
    public void listenTo(int _event) {
        // Called from the keep-alive timer thread every 500 ms while connected.
        broadcastChange(UnitObserver.ChangeType.PORTS_CHANGED, 0);
        if(router.needsConstantUpdate()) {
            outputNumSources.set(router.getNumberOfSources());
            outputNumDestinations.set(router.getNumberOfDestinations());
        }
    }
}
