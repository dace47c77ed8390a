package oncore.units.nevion;

import com.toolsonair.core.lib.Logging;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;

/**
 * Owns the NIO socket. The run loop pumps the selector, and each received packet is tokenized and
 * broadcast to the listeners.
 */
public class NevionMRPConnection extends Thread {
    /**
     * Matches a token lazily up to whitespace that is followed by an even number of quotes
     * (outside any quoted text), or up to the end. Quoted text with spaces stays one token with
     * its quotes: ? "r l1" 5 gives [?, "r l1", 5].
     */
    private static final String 	REGEX = "(.+?)(\\s+(?=(?:(?:[^\"]*\"){2})*[^\"]*$)|$)";
    final Pattern regexPattern = Pattern.compile(REGEX);

    static final String			DEFAULT_USERNAME		= 	"admin";
    static final String			DEFAULT_PASSWORD		= 	"password";

    static final String			LINEFEED_SUFFIX		= 	"\n\n";
    static final String			COMMAND_RESPONSE	    = 	"?";
    static final String			STATUS_RESPONSE	        =   "%";

    public static final String   CONNECTED 		        = 	"connected";
    public static final String   DISCONNECTED 		    = 	"disconnected";

    private final int			nioBufferSize;
    private String				hostName;
    private int 				portNumber;

    String                  userName;
    String                  passWord;

    NIOService nioService;
    NIOSocket nioSocket;

    volatile boolean isConnected;

    Vector<NevionMRPMessageListener> 	messageListeners;
    public NevionMRPConnection(int _bufferSize) {
        messageListeners = new Vector<NevionMRPMessageListener>();
        isConnected = false;
        nioBufferSize = _bufferSize;
        setLogin(DEFAULT_USERNAME, DEFAULT_PASSWORD);
    }

    public void setHostAndPort(String _hostName, int _portNumber) {
        hostName = _hostName;
        portNumber = _portNumber;
    }

    public void setLogin(String _userName, String _passWord) {
        userName = _userName;
        passWord = _passWord;
    }

    /**
     * Reconnecting closes the old service first, also after the connection broke. The first
     * selectBlocking processes the pending socket open; the flag is set before it, so a refused
     * connection clears it there, and a connection still pending keeps the run loop selecting.
     */
    public void connect() throws UnknownHostException, IOException {
        if (nioService != null) {
            disconnect();
        }

        nioService = new NIOService();
        nioSocket = nioService.openSocket(hostName, portNumber);
        nioSocket.listen(createMessageListener());
        // A buffer size of zero or less disables the packet size limit.
        nioSocket.setPacketReader(new MRPPacketReader(nioBufferSize > 0 ? nioBufferSize : -1));
        nioSocket.setPacketWriter(new MRPPacketWriter());
        nioService.setBufferSize(nioBufferSize);
        isConnected = true;
        nioService.selectBlocking();

        // A Thread can only be started once, so later connects reuse the loop that is already
        // running.
        if(!this.isAlive())
            this.start();

    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * The flag is cleared first so the run loop stops selecting. Queued requests and writes are
     * then serviced non-blocking before the socket closes. The service is closed even when not
     * connected. The closes are queued, and the run loop no longer selects, so they are serviced
     * here as well.
     */
    public void disconnect() {
        if (isConnected == true) {
            isConnected = false;
            serviceNIORequests(false);

            if (nioSocket != null ) {
                nioSocket.close();
            }
        }
        if (nioService != null) {
            nioService.close();
            serviceNIORequests(false);
        }

    }

    private void serviceNIORequests(boolean _blocking) {
        if (nioService != null) {
            // Selects only while requests, or writes on the connected socket, are queued, so a
            // blocking select never waits on an idle service.
            while (nioService.getQueue().size() > 0 || (nioSocket != null && nioSocket.isOpen()
                    && nioSocket.socket().isConnected() && nioSocket.getWriteQueueSize() > 0)) {
                try {
                    if (_blocking) nioService.selectBlocking();
                    else nioService.selectNonBlocking();
                } catch (Exception e) {
                    break;
                }
            }
        }
    }

    public void sendMessage(String _message) throws IOException {
        // The socket would queue the bytes even when closed, so a closed connection fails here.
        if (!isConnected) throw new IOException("Not connected");
        nioSocket.write(_message.getBytes());
    }


    public void sendCommand(String _command) throws IOException {
        sendMessage(_command);
    }

    SocketObserver createMessageListener() {
        return new SocketObserver() {
            public void connectionOpened(NIOSocket _nioSocket) {
                isConnected = true;
                broadcastMessage(CONNECTED, null, false);
            }

            public void connectionBroken(NIOSocket _nioSocket, Exception exception) {
                isConnected = false;
                broadcastMessage(DISCONNECTED, null, false);
            }
            public void packetSent(NIOSocket socket, Object tag) { }

            public void packetReceived(NIOSocket socket, byte[] packet) {
                // Decoded with the platform default charset, the same one sendMessage encodes
                // with.
                String packet_str = new String(packet);

                Matcher m = regexPattern.matcher(packet_str);

                ArrayList<String> arguments = new ArrayList<String>();

                while (m.find()) {
                    arguments.add(m.group(1));
                }

                // The first entry of the packet tells what kind of
                // data it is..
                if (arguments.size() > 0) {
                    String msg_type = arguments.get(0);

                    // The type token is passed separately, so arguments index 0 is the token that
                    // followed it.
                    arguments.remove(0);

                    if (msg_type.equals(STATUS_RESPONSE) == true) {
                        Logging.info(String.valueOf(arguments));
                    } else if (msg_type.equals(COMMAND_RESPONSE) == true) {
                        Logging.info(String.valueOf(arguments));
                    }
                    // Every packet type is broadcast, always with the handled flag set to true.
                    broadcastMessage(msg_type, arguments, true);
                }
            }
        };
    }

    void broadcastMessage(String _type, ArrayList<String> _arguments, boolean _handled) {
        for (int _a = 0; _a < messageListeners.size(); _a++){
            NevionMRPMessageListener listener = messageListeners.get(_a);
            listener.onMessage(this,  _type, _arguments, _handled);
        }
    }

    public void addListener(NevionMRPMessageListener _listener) {
        // Duplicate listeners are ignored, so each listener gets every message once.
        if(!messageListeners.contains(_listener))
            messageListeners.add(_listener);
    }

    public void removeListener(NevionMRPMessageListener _listener) {
        if(messageListeners.contains(_listener))
            messageListeners.remove(_listener);
    }

    /**
     * This loop never exits. While disconnected it checks the flag once per second.
     */
    public void run(){
        //Get next messages
        while(true){
            if(isConnected){
                try {
                    nioService.selectBlocking();
                } catch (Exception ce){
                    // A select failure only clears the flag; no DISCONNECTED message is broadcast
                    // here.
                    isConnected = false;
                }
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logging.logException(e);
                }
            }
        }

    }
}
