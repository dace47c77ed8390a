package oncore.units.nevion;

import java.nio.ByteBuffer;

import naga.PacketReader;
import naga.exception.ProtocolViolationException;

/**
 * Splits the byte stream into packets that end with two consecutive line feeds. A limit of -1 (or
 * any value below 1 set later) means packets of any size are accepted.
 */
class MRPPacketReader implements PacketReader {

    /**
     * The largest accepted packet size.
     */
    private volatile int m_maxPacketSize = -1;

    /**
     * Class constructor: Constructs a <tt>PacketReader</tt> instance with no size restrictions.
     */
    public MRPPacketReader(){
        this(-1);
    }

    /**
     * Class constructor: Constructs a <tt>PacketReader</tt> instance with the specified max
     * packet size.
     *
     * @param maxPacketSize the maximum number of bytes of a legal packet.
     */
    public MRPPacketReader(int maxPacketSize){
        // Only -1 or a positive size is accepted here, so 0 and other negative values are
        // rejected.
        if(maxPacketSize < 1 && maxPacketSize != -1)
            throw new IllegalArgumentException("Max packet size must be larger that 1,"+
                                               " was: " + maxPacketSize);
        m_maxPacketSize = maxPacketSize;
    }

    /**
     * Get the size of the largest accepted packet.
     *
     * @return the largest packet that will be accepted by the reader (-1 for no limit).
     */
    public int getMaxPacketSize(){
        return m_maxPacketSize;
    }

    /**
     * Set the max packet size.
     *
     * @param maxPacketSize the largest packet that will be accepted by the reader (-1 for no limit).
     */
    public void setMaxPacketSize(int maxPacketSize){
        // Unlike the constructor, any value is stored here; nextPacket only applies the limit when
        // it is above zero.
        this.m_maxPacketSize = maxPacketSize;
    }

    /**
     * Returns the next packet in the buffer, if any. Packets are terminated by two
     * consecutive line feed characters. The first line feed is kept at the end of the
     * packet, the second one is dropped from the buffer. If the packet size exceeds the
     * limit, a {@link ProtocolViolationException} is thrown.
     *
     * @param byteBuffer the stream of bytes to process.
     * @return the next packet or null if buffer does not contain a full packet.
     * @throws ProtocolViolationException if max packet size exceeded.
     */
    public byte[] nextPacket(ByteBuffer byteBuffer) throws ProtocolViolationException {
        // The mark lets reset() rewind to the packet start, so an incomplete packet stays in the
        // buffer for the next call.
        byteBuffer.mark();
        int bytesRead = 0;
        final byte lfChar = '\n';
        boolean firstLF = false;

        //Search for the LF char
        while (byteBuffer.remaining() > 0) {
            int ch = byteBuffer.get();

            //End of packet found
            if(ch == lfChar){
                if (firstLF) {
                    //Prepare packet to return
                    final byte[] packet = new byte[bytesRead];
                    // bytesRead covers the packet and its first LF but not the second one. For
                    // "ab\n\n" it is 3, so the packet is "ab\n" and the get() below consumes the
                    // second LF.
                    byteBuffer.reset();
                    byteBuffer.get(packet);

                    //Drop the LF char
                    byteBuffer.get();

                    //Return the packet
                    return packet;
                } else {
                    firstLF = true;
                }
            } else {
                // Any other byte breaks an LF pair, so "a\nb\n" is not a terminator.
                firstLF = false;
            }

            // The count happens after the terminator test, so the final LF never counts toward the
            // limit. With a limit of 4, the fifth counted byte throws.
            bytesRead++;

            //Check for protocol violation
            if(m_maxPacketSize > 0 && bytesRead > m_maxPacketSize){
                throw new ProtocolViolationException("Packet exceeds max " + m_maxPacketSize);
            }
        }

        //Nothing to report...
        byteBuffer.reset();
        return null;
    }
}
