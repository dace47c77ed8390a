/* Stand-in for an MRP video router, a device that is not to be had here: a TCP server on loopback
 * that keeps a real crosspoint table and answers the commands that the driver sends. */
package router;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each packet ends with two line feeds. Indices on the wire are 0-based.
 */
public class MRPRouter {
    static final String NAME = "MRP-StandIn";

    private final ServerSocket m_serverSocket;
    private final int m_sources;
    private final int[] m_crosspoints;
    private final List<Socket> m_clients = new CopyOnWriteArrayList<>();

    /**
     * @param _port the loopback port to listen on, 0 for any free one.
     * @param _size sources x destinations, such as "8x4".
     */
    public MRPRouter(int _port, String _size) throws IOException {
        String[] size = _size.split("x");
        m_sources = Integer.parseInt(size[0]);
        m_crosspoints = new int[Integer.parseInt(size[1])];
        m_serverSocket = new ServerSocket(_port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "router");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("router: " + NAME + " " + _size + " on port " + getPort());
    }

    public int getPort() {
        return m_serverSocket.getLocalPort();
    }

    public int getClientCount() {
        return m_clients.size();
    }

    /**
     * @return the 0-based source routed to the 0-based destination.
     */
    public int getSource(int _destination) {
        return m_crosspoints[_destination];
    }

    public void close() throws IOException {
        m_serverSocket.close();
        for (Socket client : m_clients) {
            client.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = m_serverSocket.accept();
                m_clients.add(client);
                Thread reader = new Thread(() -> serve(client), "router-client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket _client) {
        try (InputStream in = _client.getInputStream()) {
            StringBuilder packet = new StringBuilder();
            int ch;
            while ((ch = in.read()) != -1) {
                packet.append((char) ch);
                if (packet.length() > 1 && packet.charAt(packet.length() - 2) == '\n' && ch == '\n') {
                    handle(_client, packet.toString().trim());
                    packet.setLength(0);
                }
            }
        } catch (IOException e) {
            // the client is gone
        }
        m_clients.remove(_client);
        System.out.println("router: client gone, " + m_clients.size() + " left");
    }

    private void handle(Socket _client, String _command) {
        System.out.println("router <- " + _command);
        String[] words = _command.split("\\s+");
        if (words[0].equals("login") && words.length == 3) {
            send(_client, "? \"login\" " + words[1] + " ok");
        } else if (_command.equals("llist")) {
            send(_client, "? \"llist\" l1 " + m_sources + "x" + m_crosspoints.length + " 1 " + NAME);
        } else if (_command.equals("r l1")) {
            send(_client, "? \"r l1\" 0 " + m_crosspoints.length + table());
        } else if (words[0].equals("x") && words.length == 4 && words[1].equals("l1")) {
            int source = Integer.parseInt(words[2]);
            int destination = Integer.parseInt(words[3]);
            if (source >= 0 && source < m_sources && destination >= 0 && destination < m_crosspoints.length) {
                m_crosspoints[destination] = source;
                System.out.println("router: crosspoints " + Arrays.toString(m_crosspoints));
                for (Socket client : m_clients) {
                    send(client, "% x l1 " + source + " " + destination);
                }
            }
        }
    }

    /**
     * The source of each destination; "u" repeats the one before.
     */
    private String table() {
        StringBuilder table = new StringBuilder();
        for (int _d = 0; _d < m_crosspoints.length; _d++) {
            boolean repeat = _d > 0 && m_crosspoints[_d] == m_crosspoints[_d - 1];
            table.append(' ').append(repeat ? "u" : String.valueOf(m_crosspoints[_d]));
        }
        return table.toString();
    }

    private static void send(Socket _client, String _packet) {
        synchronized (_client) {
            try {
                _client.getOutputStream().write((_packet + "\n\n").getBytes());
            } catch (IOException e) {
                // the client is gone; its reader sees that
            }
        }
    }

    /**
     * Arguments: the port and the size, such as 4000 8x4.
     */
    public static void main(String[] _args) throws Exception {
        new MRPRouter(Integer.parseInt(_args[0]), _args[1]);
        Thread.currentThread().join();
    }
}
