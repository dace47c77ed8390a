/*
 * Drives the unit only through its ports and its exposed function, in the order the host uses:
 * createPorts, setupPorts, the inputs, then connect. Address and port are set before connect,
 * because setting connect is what opens the connection.
 */
package oncore.units.nevion.example;

import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.port.BooleanPort;

import oncore.units.nevion.NevionMRPRouterControlUnit;

/**
 * Does the host's part for one run: creates the unit with its ports, connects it to a router,
 * calls Switch for each source:destination pair, disconnects and frees the unit.
 * Arguments: IP address, port, then source:destination pairs (1-based).
 */
public class RouterControlExample {

    public static void main(String[] _args) throws Exception {
        NevionMRPRouterControlUnit unit = new NevionMRPRouterControlUnit();
        unit.createPorts();
        unit.setupPorts();

        unit.inputIPAddress.set(_args[0]);
        unit.inputPort.set(Integer.parseInt(_args[1]));
        unit.inputConnect.set(true);
        // The sizes reach the outputs with the replies, on a keep-alive tick.
        for (int _t = 0; _t < 50 && unit.isConnected() && unit.outputNumSources.get() == 0; _t++) {
            // Polls at most 50 times at 100 ms, about five seconds. It stops early once the unit
            // is no longer connected, so printOutputs may then show zero sizes.
            Thread.sleep(100);
        }
        printOutputs(unit);

        for (int _a = 2; _a < _args.length; _a++) {
            // "3:1" gives source 3 and destination 1, both 1-based. An argument without a colon
            // ends the run with an exception when pair[1] is read.
            String[] pair = _args[_a].split(":");
            Unit caller = unit.callExposedFunction("Switch", Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
            // The success port belongs to the calling unit that callExposedFunction returns, which
            // is where Switch writes its result.
            System.out.println("Switch " + _args[_a] + ": Success " + ((BooleanPort) caller.getPortWithId("succ")).get());
        }

        unit.inputConnect.set(false);
        printOutputs(unit);
        unit.freeInstance();
        // The connection's run loop never ends.
        System.exit(0);
    }

    private static void printOutputs(NevionMRPRouterControlUnit _unit) {
        // Prints the ports' current values, so the call after the disconnect shows whatever the
        // unit left in them.
        System.out.println(_unit.outputConnected.getName() + ": " + _unit.outputConnected.get()
                + ", " + _unit.outputNumSources.getName() + ": " + _unit.outputNumSources.get()
                + ", " + _unit.outputNumDestinations.getName() + ": " + _unit.outputNumDestinations.get()
                + ", router name: " + _unit.getRouterName());
    }
}
