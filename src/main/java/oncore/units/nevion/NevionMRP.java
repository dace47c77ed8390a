/*
 * Controls an MRP router through a NevionMRPConnection and keeps a copy of its state. The
 * constructor registers this object as the connection's message listener. When the connection
 * reports CONNECTED, onMessage sends login and "syntax v3". Each echoed reply then triggers the
 * next request in turn, login then llist then "r l1", and these fill the counts, router name and
 * crosspoint table that the getters return. Later "x" messages update one crosspoint, while
 * setCrossPoint only sends a request. While connected, a keep-alive timer notifies the router
 * event listener every 500 ms.
 */
package oncore.units.nevion;

import com.toolsonair.core.workflow.model.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class NevionMRP extends Router implements NevionMRPMessageListener {

    NevionMRPConnection connection;
    private int numDestinations, numSources;
    String routerName = "Nevion N/A";

    ConnectionKeepAlive connectionKeepAlive = null;

    /**
     * Cached source per destination, indexed by 0-based destination and holding the 0-based source
     * plus one. It stays null until the first "r l1" reply arrives.
     */
    int levels[] = null;

    class ConnectionKeepAlive {
        Timer timer;

        public ConnectionKeepAlive() {
            timer = new Timer();
            // The task first runs 500 ms after construction and then every 500 ms on the timer's
            // own thread, until stop cancels the timer.
            timer.scheduleAtFixedRate(new KeepAliveTask(), 500, 500);
        }

        public void stop() {
            timer.cancel();
        }

        class KeepAliveTask extends TimerTask {
            public void run() {
                // While connected and with a listener set, each tick becomes a periodic update
                // event, which the control units in this package answer by broadcasting a port
                // change and re-reading the counts.
                if (isConnected() == true) {
                    if (listener != null) {
                        listener.listenTo(RouterEventListener.EVENT_PERIODIC_UPDATE);
                    } else {
                        getRouterName();
                    }
                }
            }
        }
    }

    public NevionMRP(Unit _routerUnit) {
        super(_routerUnit);
        // The buffer size of 10240 bytes also becomes the MRPPacketReader limit, so a reply longer
        // than that without its double line feed raises a protocol violation.
        connection = new NevionMRPConnection(1024 * 10);
        connection.addListener(this);
        // The login is a setting: MRP_USERNAME and MRP_PASSWORD in the environment, by default the
        // connection's admin and password.
        connection.setLogin(Objects.requireNonNullElse(System.getenv("MRP_USERNAME"), NevionMRPConnection.DEFAULT_USERNAME),
                Objects.requireNonNullElse(System.getenv("MRP_PASSWORD"), NevionMRPConnection.DEFAULT_PASSWORD));
    }

    /**
     * Reads the connection's volatile flag, which connect sets before the socket has opened and
     * the socket observer clears when the connection breaks.
     */
    @Override
    boolean isConnected() {
        return connection.isConnected;
    }

    @Override
    boolean connect() {
        try {
            // The timer starts before the connection attempt, so it exists even when connect()
            // throws. It replaces the one of an earlier connect.
            if (connectionKeepAlive != null) connectionKeepAlive.stop();
            connectionKeepAlive = new ConnectionKeepAlive();
            connection.connect();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    void setConnectionParams(String _ipAddress, int _port) {
        super.setConnectionParams(_ipAddress, _port);
        connection.setHostAndPort(_ipAddress, _port);
    }

    @Override
    boolean disconnect() {
        if (connectionKeepAlive != null) connectionKeepAlive.stop();
        connection.disconnect();
        return true;
    }

    @Override
    int getCrossPoint(int _destination) {
        // Destinations are 1-based, so destination 1 reads levels[0]. Returns 0 before the table
        // is loaded and for destinations outside 1..length.
        if(levels == null || _destination < 1 || _destination > levels.length) return 0;

        return levels[_destination - 1];
    }

    @Override
    boolean setCrossPoint(int _destination, int _source) {

        int src, dst;

        // Callers number sources and destinations from 1, the MRP command from 0, with the source
        // first: source 3 to destination 5 sends "x l1 2 4".
        src = _source - 1;
        dst = _destination - 1;

        try {
            connection.sendCommand("x l1 " + Integer.toString(src) + " " + Integer.toString(dst));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Returns false when the send throws. The cached crosspoint only changes when an "x"
        // message arrives.
        return true;
    }

    @Override
    int getNumberOfSources() {
        return numSources;
    }

    @Override
    int getNumberOfDestinations() {
        return numDestinations;
    }

    @Override
    String getRouterName() {
        return routerName;
    }

    @Override
    public void onMessage(NevionMRPConnection _connection, String _message, ArrayList<String> _arguments, boolean _alreadyHandled) {
        // Compared by reference: for the open event the connection passes its CONNECTED constant
        // itself, with null arguments, while parsed message types are new strings.
        if (_message == NevionMRPConnection.CONNECTED) {
            // Login now
            try {
                connection.sendCommand("login " + connection.userName + " " + connection.passWord);
                connection.sendCommand("syntax v3");

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (_arguments != null) {
            // Handle messages here
            if (_arguments.size() > 0) {
                // The connection has already removed the message type, so index 0 holds the
                // reply's next token. Replies echo the command in quotes, and the parser keeps
                // quoted text with spaces as one token, such as "\"r l1\"".
                if (_arguments.get(0).equals("\"login\"")) {
                    try {
                        connection.sendCommand("llist");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (_arguments.get(0).equals("\"llist\"")) {
                    // Index 2 holds the size as sources x destinations, so "64x32" gives 64
                    // sources and 32 destinations, and index 4 holds the router name. Once these
                    // are known, the crosspoint list is requested.
                    String[] tokens = _arguments.get(2).split("x");

                    numSources = Integer.parseInt(tokens[0]);
                    numDestinations = Integer.parseInt(tokens[1]);
                    routerName = _arguments.get(4);
                    try {
                        connection.sendCommand("r l1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (_arguments.get(0).equals("\"r l1\"")) {
                    // list of crosspoints arrives here.
                    int count = _arguments.size() - 3;
                    // Entries from index 3 on give one destination each, in order. A numeric entry
                    // is a 0-based source stored plus one, so "0" becomes 1. The table is replaced
                    // as a whole, so its length follows the reply, not numDestinations.
                    levels = new int[count];
                    String status;
                    int lvl = 0;
                    for (int _a = 0; _a < count; _a++) {
                        status = _arguments.get(3 + _a);
                        if (!status.equals("u"))
                            lvl = Integer.parseInt(status) + 1;

                        levels[_a] = lvl;
                    }

                } else if (_arguments.get(0).equals("x")) {
                    // a single crosspoint change: source at index 2, destination at index 3
                    String src, dst;
                    dst = _arguments.get(3);
                    src = _arguments.get(2);

                    // Unlike getCrossPoint, the destination here is the router's 0-based index, so
                    // destination 4 updates levels[4], which getCrossPoint(5) reads. Changes that
                    // arrive before the table exists, or out of range, are dropped.
                    int index = Integer.parseInt(dst);
                    if (levels != null && index >= 0 && index < levels.length) {
                        levels[index] = Integer.parseInt(src) + 1;
                    }
                }
            }
        }
    }

    /**
     * Fixed value, passed on unchanged by the control unit's getDefaultLevels.
     */
    @Override
    int getDefaultLevels() {
        return 64;
    }

    /**
     * True, so listenTo in the control units copies the counts to the output ports on every
     * periodic update.
     */
    @Override
    boolean needsConstantUpdate() {
        return true;
    }

}
