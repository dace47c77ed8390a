/*
 * Returns a new array one longer than the given one: the caller's buffers first, then a fresh wrap
 * of the suffix bytes. The given array is left as it was.
 */
package oncore.units.nevion;

import java.nio.ByteBuffer;
import java.util.Arrays;

import naga.PacketWriter;

/**
 * Ends each packet with {@link NevionMRPConnection#LINEFEED_SUFFIX}, the terminator that
 * {@link MRPPacketReader} splits on.
 */
class MRPPacketWriter implements PacketWriter {

    private static final byte[] SUFFIX = NevionMRPConnection.LINEFEED_SUFFIX.getBytes();

    public ByteBuffer[] write(ByteBuffer[] _byteBuffers) {
        ByteBuffer[] buffers = Arrays.copyOf(_byteBuffers, _byteBuffers.length + 1);
        // Each call wraps SUFFIX anew, so every packet gets its own position over the same shared
        // bytes.
        buffers[_byteBuffers.length] = ByteBuffer.wrap(SUFFIX);
        return buffers;
    }
}
