/*
 * Decodes only 17-byte packets. Byte 3's top two bits stay in place as flags (0, 64, 128 or 192),
 * and its low five bits give channel 0–31. Bytes 4–15 hold the call and its suffix.
 */
package app.packet;

public class HeaderPacket {
    public int mFlags;
    public int mChannel;
    public final byte[] mMyCall;
    public final byte[] mMyCallSuffix;

    public HeaderPacket(byte[] packet) {
        mMyCall = new byte[9];
        mMyCallSuffix = new byte[3];
        if (packet.length == 17) {
            mFlags = (packet[3] & 0xc0);
            mChannel = (packet[3] & 0x1f);
            System.arraycopy(packet, 4, mMyCall, 0, 9);
            System.arraycopy(packet, 13, mMyCallSuffix, 0, 3);
        }
    }
}
