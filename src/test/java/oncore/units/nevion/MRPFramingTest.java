/*
 * Round-trips packets through MRPPacketWriter and MRPPacketReader over a single ByteBuffer, the
 * way bytes would cross a socket. It also feeds one raw packet to the connection's message
 * listener to check how words are split. written() builds the byte stream that the reader tests
 * then consume.
 */
package oncore.units.nevion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import naga.exception.ProtocolViolationException;

/**
 * The framing that the connection rests on: packets end with two line feeds.
 */
class MRPFramingTest {

    private static ByteBuffer written(String _packet) {
        ByteBuffer[] buffers = new MRPPacketWriter().write(new ByteBuffer[]{ByteBuffer.wrap(_packet.getBytes())});
        // 256 bytes hold every packet these tests write; a longer one would make put throw
        // BufferOverflowException.
        ByteBuffer stream = ByteBuffer.allocate(256);
        for (ByteBuffer buffer : buffers) {
            stream.put(buffer);
        }
        // flip sets the limit to the bytes written and the position to 0, so nextPacket reads them
        // from the start.
        return stream.flip();
    }

    @Test
    void writtenPacketReadsBackWholeWithTheFirstLineFeedKept() throws Exception {
        ByteBuffer stream = written("? \"r l1\" 0 2\n0 u");
        // The line feed inside the payload stays in it, and only the first of the closing pair is
        // returned. remaining() being 0 shows the second was consumed as well.
        assertArrayEquals("? \"r l1\" 0 2\n0 u\n".getBytes(), new MRPPacketReader().nextPacket(stream));
        assertEquals(0, stream.remaining());
    }

    @Test
    void incompletePacketStaysInTheBuffer() throws Exception {
        ByteBuffer stream = ByteBuffer.wrap("x l1 1 2\n".getBytes());
        // A single line feed is no terminator yet, so null comes back. Position 0 shows nothing
        // was taken, so a later read can complete the packet.
        assertNull(new MRPPacketReader().nextPacket(stream));
        assertEquals(0, stream.position());
    }

    @Test
    void packetOverTheSizeLimitThrows() throws Exception {
        // With its kept line feed the packet is five bytes: a limit of 5 reads it, and a limit of
        // 4 throws.
        assertArrayEquals("abcd\n".getBytes(), new MRPPacketReader(5).nextPacket(written("abcd")));
        assertThrows(ProtocolViolationException.class, () -> new MRPPacketReader(4).nextPacket(written("abcd")));
    }

    @Test
    void tokenizerKeepsQuotedTextWithItsQuotesAsOneToken() {
        NevionMRPConnection connection = new NevionMRPConnection(1024);
        List<String> received = new ArrayList<>();
        connection.addListener((_connection, _message, _arguments, _handled) -> {
            received.add(_message);
            received.addAll(_arguments);
        });
        // The bytes end in one line feed, as the reader hands them on. The listener gets the first
        // word as the message and the rest as its arguments.
        connection.createMessageListener().packetReceived(null, "? \"r l1\" 0 2 4 u\n".getBytes());
        // The quoted "r l1" stays one token with its quotes, the other words split on spaces, and
        // the trailing line feed is dropped.
        assertEquals(List.of("?", "\"r l1\"", "0", "2", "4", "u"), received);
    }
}
