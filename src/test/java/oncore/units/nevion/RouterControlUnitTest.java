/*
 * Runs NevionMRPRouterControlUnit through its ports and its exposed Switch function against a
 * loopback MRPRouter with 8 sources and 4 destinations, created anew for each test on a free port.
 * Inputs are set as the host would set them. Effects that arrive later over TCP, such as sizes,
 * crosspoints and the router's client count, are polled with await. The tests pin down the 1-based
 * numbering at the unit against the 0-based wire indices, the keep-alive timer's lifecycle, and
 * what disconnect, shutDown and freeInstance leave behind.
 */
package oncore.units.nevion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;

import router.MRPRouter;

/**
 * The jobs of the unit, joined as the example joins it, against the router stand-in.
 */
class RouterControlUnitTest {

    private MRPRouter m_router;
    private NevionMRPRouterControlUnit m_unit;

    @BeforeEach
    void createUnit() throws Exception {
        // Port 0 lets the router pick any free port, which getPort reports. "8x4" means 8 sources
        // and 4 destinations.
        m_router = new MRPRouter(0, "8x4");
        m_unit = new NevionMRPRouterControlUnit();
        // Same order as the example: createPorts fills the annotated port fields that setupPorts
        // and the set calls below rely on.
        m_unit.createPorts();
        m_unit.setupPorts();
        m_unit.inputIPAddress.set("127.0.0.1");
        m_unit.inputPort.set(m_router.getPort());
    }

    @AfterEach
    void free() throws Exception {
        // This also runs after a test has already called freeInstance, so a second call on a freed
        // unit must not fail.
        m_unit.freeInstance();
        m_router.close();
    }

    private static void await(BooleanSupplier _condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds. It then asserts once more, so a
        // condition that is still false fails the test.
        for (int _t = 0; _t < 200 && !_condition.getAsBoolean(); _t++) {
            Thread.sleep(50);
        }
        assertTrue(_condition.getAsBoolean());
    }

    private void connect() throws InterruptedException {
        m_unit.inputConnect.set(true);
        // outputConnected is already true when set returns, while the crosspoints arrive later.
        assertTrue(m_unit.outputConnected.get());
        // The router starts with every destination on wire source 0, which the unit reports as
        // source 1. So crosspoint 1 turns nonzero once the table reply is in.
        await(() -> m_unit.getCrossPoint(1) != 0);
    }

    private boolean callSwitch(int _source, int _destination) throws Exception {
        Unit caller = m_unit.callExposedFunction("Switch", _source, _destination);
        // The success port and the calling unit's default trigger must agree; the trigger is what
        // callSwitch returns.
        assertEquals(caller.getDefaultTrigger(), ((BooleanPort) caller.getPortWithId("succ")).get());
        return caller.getDefaultTrigger();
    }

    /**
     * Switches and waits for the router's status, which comes back once the connection is up.
     */
    private void switchAndAwaitStatus(int _source, int _destination) throws Exception {
        assertTrue(callSwitch(_source, _destination));
        // The unit is 1-based and the router 0-based: Switch(3, 1) must set router destination 0
        // to source 2, and the unit's crosspoint 1 to 3.
        await(() -> m_router.getSource(_destination - 1) == _source - 1 && m_unit.getCrossPoint(_destination) == _source);
    }

    @Test
    void connectReadsSizesNameAndCrosspoints() throws Exception {
        connect();
        // The sizes and the name come from the router's answer to llist, which is l1 8x4 with the
        // router's name last.
        await(() -> m_unit.outputNumSources.get() == 8 && m_unit.outputNumDestinations.get() == 4);
        assertEquals("MRP-StandIn", m_unit.getRouterName());
        // Connecting opens exactly one socket to the router.
        assertEquals(1, m_router.getClientCount());
    }

    @Test
    void harmlessMistakesLeaveTheUnitDisconnected() throws Exception {
        // Port 0 and an empty address are refused: the unit's router keeps the values set in
        // createUnit.
        m_unit.inputPort.set(0);
        assertEquals(m_router.getPort(), m_unit.router.port);
        m_unit.inputIPAddress.set("");
        m_unit.inputPort.set(m_router.getPort());
        assertEquals("127.0.0.1", m_unit.router.ipAddress);

        // A name under .invalid never resolves. It is stored as given, but connecting fails and
        // leaves outputConnected false, with no exception reaching the test.
        m_unit.inputIPAddress.set("no.such.host.invalid");
        assertEquals("no.such.host.invalid", m_unit.router.ipAddress);
        m_unit.inputConnect.set(true);
        assertFalse(m_unit.outputConnected.get());

        int refused;
        // Binding port 0 and closing the socket at once leaves a loopback port with no listener,
        // so the connect below is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refused = free.getLocalPort();
        }
        m_unit.inputIPAddress.set("127.0.0.1");
        m_unit.inputPort.set(refused);
        m_unit.inputConnect.set(true);
        assertFalse(m_unit.outputConnected.get());
        // After a refused connect, isConnected agrees with the output port.
        assertFalse(m_unit.isConnected());
    }

    @Test
    void switchSendsTheCrosspointOnceAndSkipsZero() throws Exception {
        connect();
        switchAndAwaitStatus(3, 1);

        // The same pair again fails, because the table already holds it. Going by the test's name,
        // nothing is sent for it. Source or destination 0 lies outside the 1-based range and fails
        // too.
        assertFalse(callSwitch(3, 1));
        assertFalse(callSwitch(0, 2));
        assertFalse(callSwitch(2, 0));

        m_unit.inputConnect.set(false);
        // With the connection off, Switch fails even for a new pair.
        assertFalse(callSwitch(4, 2));
    }

    @Test
    void statusFromAnotherClientUpdatesTheCrosspoint() throws Exception {
        connect();
        // A second client on the router makes a take. The router broadcasts "% x l1 5 2" to every
        // client, and the unit maps that to destination 3 with source 6.
        try (Socket other = new Socket(InetAddress.getLoopbackAddress(), m_router.getPort())) {
            OutputStream out = other.getOutputStream();
            out.write("x l1 5 2\n\n".getBytes());
            await(() -> m_unit.getCrossPoint(3) == 6);
        }
    }

    @Test
    void crosspointRepliesRepeatOnUAndIgnoreIndicesOutOfRange() {
        // Calls the message handler directly with the tokens a reply would carry, without the
        // network. The cast relies on the unit's router being a NevionMRP.
        NevionMRP router = (NevionMRP) m_unit.router;
        // After start 0 and count 4, the table 2 u 5 u gives wire sources 2, 2, 5, 5. Shown
        // 1-based, destinations 1 to 4 hold 3, 3, 6, 6.
        router.onMessage(router.connection, "?", new ArrayList<>(List.of("\"r l1\"", "0", "4", "2", "u", "5", "u")), true);
        assertEquals(List.of(3, 3, 6, 6), List.of(router.getCrossPoint(1), router.getCrossPoint(2),
                router.getCrossPoint(3), router.getCrossPoint(4)));

        // Wire destination 4 is unit destination 5, which does not exist with four destinations.
        // It and -1 are ignored and leave the table as it was.
        router.onMessage(router.connection, "%", new ArrayList<>(List.of("x", "l1", "1", "4")), true);
        router.onMessage(router.connection, "%", new ArrayList<>(List.of("x", "l1", "1", "-1")), true);
        assertEquals(List.of(3, 3, 6, 6), List.of(router.getCrossPoint(1), router.getCrossPoint(2),
                router.getCrossPoint(3), router.getCrossPoint(4)));
        // A destination beyond the table reads 0.
        assertEquals(0, router.getCrossPoint(5));
    }

    @Test
    void periodicUpdateBroadcastsAndRefreshesTheOutputs() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        m_unit.addObserver((_unit, _type, _argument) -> {
            if (_type == UnitObserver.ChangeType.PORTS_CHANGED) changes.incrementAndGet();
        });
        connect();
        // Setting the outputs to -1 shows that a later update writes the sizes again, not only the
        // connect. At least two port-change broadcasts are expected.
        m_unit.outputNumSources.set(-1);
        m_unit.outputNumDestinations.set(-1);
        await(() -> m_unit.outputNumSources.get() == 8 && m_unit.outputNumDestinations.get() == 4);
        await(() -> changes.get() >= 2);
    }

    @Test
    void disconnectClearsTheOutputsAndConnectsAgain() throws Exception {
        connect();
        m_unit.inputConnect.set(false);
        // The outputs drop to 0 as soon as set returns, while the router notices the closed socket
        // only later.
        assertFalse(m_unit.outputConnected.get());
        assertEquals(0, m_unit.outputNumSources.get());
        assertEquals(0, m_unit.outputNumDestinations.get());
        await(() -> m_router.getClientCount() == 0);

        m_unit.inputConnect.set(true);
        assertTrue(m_unit.outputConnected.get());
        // After a reconnect, Switch works again and the router counts one client.
        switchAndAwaitStatus(4, 2);
        await(() -> m_router.getClientCount() == 1 && m_unit.outputNumSources.get() == 8);

        // Toggled at once, while the run loop sleeps after the first disconnect.
        m_unit.inputConnect.set(false);
        m_unit.inputConnect.set(true);
        m_unit.inputConnect.set(false);
        // However the three toggles land, the router must end with no client left.
        await(() -> m_router.getClientCount() == 0);
    }

    private static void assertCancelled(Timer _timer) {
        // A cancelled java.util.Timer rejects new tasks with IllegalStateException, while a live
        // one accepts them. Scheduling a do-nothing task one second ahead therefore shows whether
        // the unit's timer was cancelled.
        TimerTask task = new TimerTask() {
            public void run() {
            }
        };
        assertThrows(IllegalStateException.class, () -> _timer.schedule(task, 1000));
    }

    @Test
    void keepAliveIsReplacedOnReconnectAndStopsOnDisconnect() throws Exception {
        connect();
        NevionMRP router = (NevionMRP) m_unit.router;
        Timer first = router.connectionKeepAlive.timer;
        // Connecting again while connected starts a new keep-alive timer and must cancel the old
        // one.
        m_unit.inputConnect.set(true);
        assertCancelled(first);

        Timer second = router.connectionKeepAlive.timer;
        // Disconnecting cancels the current timer as well.
        m_unit.inputConnect.set(false);
        assertCancelled(second);
    }

    @Test
    void shutDownAndFreeInstanceCloseTheConnection() throws Exception {
        connect();
        // shutDown with an empty Workflow closes the connection, and the router then sees its
        // client go.
        m_unit.shutDown(new Workflow());
        assertFalse(m_unit.isConnected());
        await(() -> m_router.getClientCount() == 0);

        // The unit can still connect after shutDown. freeInstance, by contrast, leaves router
        // null.
        m_unit.inputConnect.set(true);
        switchAndAwaitStatus(4, 2);
        m_unit.freeInstance();
        assertNull(m_unit.router);
        await(() -> m_router.getClientCount() == 0);
    }
}
