/*
 * Callback through which NevionMRPConnection hands connection events and parsed replies to
 * listeners.
 */
package oncore.units.nevion;

import java.util.ArrayList;

public interface NevionMRPMessageListener {
    public void onMessage(NevionMRPConnection _connection, String _message, ArrayList<String> _arguments, boolean _alreadyHandled);
}
