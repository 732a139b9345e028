/*
 * Opens an outgoing link for the session's callsign on a worker thread. It polls the gateway peer
 * table for a primary address and, until one appears, asks the controller's relay task to resolve
 * it under a pair of random ID bytes. When an address is found it builds a 56-byte DSVT header
 * from the peer's data, the session callsign and the local callsign. It seals the header with a
 * CRC and sends it five times, using a recently seen port if one is recorded. The relay entry is
 * removed when an address is found, when the request fails, or on timeout, and any exception ends
 * the task silently.
 */
package app.link.send;

import app.gateway.link.GatewayLink;

import app.notification.AllowList;

import java.net.InetAddress;

import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class ConnectTask implements Runnable {
    /**
     * Supplies the callsign used as the peer-table lookup key, copied into bytes 34 to 41, and
     * used as the recent-host key.
     */
    public final HeaderPacket session;

    public ConnectTask(HeaderPacket session) {
        this.session = session;
    }

    @Override
    public void run() {
        try {
            long startTime = System.currentTimeMillis();
            long delay = 0;
            // These two random bytes, where values above 127 become negative when cast, identify
            // this request in the relay task for every sendRequest, getState, setState and
            // removeEntry call.
            byte sessionIdAByte = (byte) (int) (Math.random() * 256.0);
            byte sessionIdBByte = (byte) (int) (Math.random() * 256.0);

            // Each pass re-reads the controller and peer table; if either, or the relay task, is
            // null, the task ends without removing the relay entry.
            while (true) {
                GatewayLink controller = MyApplication.getController();

                if (controller == null) {
                    break;
                }

                if (GatewayLink.peerTable == null) {
                    break;
                }

                if (controller.getRelayTask() == null) {
                    break;
                }

                InetAddress address = GatewayLink.peerTable.getPrimaryAddress(session.getMyCallsign());

                if (address != null) {
                    // An address is known, so the pending relay request is dropped before the
                    // header is sent.
                    controller.getRelayTask().removeEntry(sessionIdAByte, sessionIdBByte);

                    if (GatewayLink.peerTable != null) {
                        byte[] buffer = new byte[56];

                        // DSVT
                        buffer[0] = 0x44; // D
                        buffer[1] = 0x53; // S
                        buffer[2] = 0x56; // V
                        buffer[3] = 0x54; // T
                        buffer[4] = 0x10;
                        // Byte 5 is 0x01 when hole punching is enabled and 0x00 otherwise.
                        if (AllowList.instance.isHolePunchingEnabled()) {
                            buffer[5] = 0x01;
                        } else {
                            buffer[5] = 0x00;
                        }
                        buffer[6] = 0x00;
                        buffer[7] = 0x00;
                        buffer[8] = 0x20;
                        buffer[9] = 0x01;
                        buffer[10] = 0x01;
                        buffer[11] = (byte) 0xFF;

                        // Bytes 12 and 13 get a fresh random pair, independent of sessionIdAByte
                        // and sessionIdBByte.
                        buffer[12] = (byte) (int) (Math.random() * 256.0);
                        buffer[13] = (byte) (int) (Math.random() * 256.0);

                        buffer[14] = (byte) 0x80;

                        buffer[15] = 0x01;

                        buffer[16] = 0x00;

                        buffer[17] = 0x00;

                        // The copies below need source arrays of at least 8, 7, 8 and 7 bytes; a
                        // shorter one throws, the outer catch swallows it, and nothing is sent.
                        System.arraycopy(GatewayLink.peerTable.getPrimaryData(session.getMyCallsign()), 0, buffer, 18, 8);

                        System.arraycopy(GatewayLink.peerTable.getPrimaryExtra(session.getMyCallsign()), 0, buffer, 26, 7);

                        buffer[33] = 'G';

                        System.arraycopy(session.getMyCallsign(), 0, buffer, 34, 8);

                        System.arraycopy(AllowList.instance.getCallSign(), 0, buffer, 42, 7);
                        // Bytes 49 to 53 are space padding; bytes 54 and 55 are left for the CRC.
                        buffer[49] = 0x20;
                        buffer[50] = 0x20;

                        buffer[51] = 0x20;
                        buffer[52] = 0x20;
                        buffer[53] = 0x20;

                        // CHECKSUM
                        int crc16 = 0xFFFF;

                        // This is a reflected CRC-16 with polynomial 0x8408, start value 0xFFFF
                        // and final inversion, taken over bytes 15 to 53 with bits fed least
                        // significant first. The mask wraps from 64 to (byte)0x80, which is -128
                        // and still selects bit 7 because both operands sign-extend.
                        for (byte i = 15; i < 56 - 2; i++) {
                            byte in = 1;
                            for (byte j = 0; j < 8; j++) {
                                int bit = (((buffer[i] & in) != 0 ? 1 : 0) ^ crc16) & 1;
                                crc16 >>= 1;
                                if (bit != 0) {
                                    crc16 ^= 0x8408;
                                }
                                in <<= 1;
                            }
                        }
                        crc16 = crc16 ^ 0xFFFF;
                        // The low byte is stored first, so a CRC of 0x1234 gives buffer[54]=0x34
                        // and buffer[55]=0x12.
                        buffer[55 - 1] = (byte) (crc16 & 0xFF);
                        buffer[55] = (byte) ((crc16 >> 8) & 0xFF);

                        String callSign = new String(session.getMyCallsign());
                        // A null port means no recent host is recorded for this callsign and
                        // address; hasPort passes that case to sendPacket.
                        Integer port = GatewayLink.recentHosts.get(callSign, address.toString());
                        boolean hasPort = port != null;

                        for (int i = 0; i < 5; i++) {
                            MyApplication.getController().sendPacket(buffer, address, callSign, port, hasPort);
                        }
                    }
                    break;
                }

                // When the relay task reports state 2, the entry is cleared and the task ends at
                // once.
                if (controller.getRelayTask().getState(sessionIdAByte, sessionIdBByte) == 2) {
                    controller.getRelayTask().removeEntry(sessionIdAByte, sessionIdBByte);
                    return;
                }

                // delay is zero only on the first pass, so the resolve request is sent once; if it
                // is refused, the task ends.
                if (delay == 0 && !controller.getRelayTask().sendRequest(session.getMyCallsign(), false, sessionIdAByte, sessionIdBByte)) {
                    controller.getRelayTask().removeEntry(sessionIdAByte, sessionIdBByte);
                    break;
                }

                // Polling runs every 50 ms. For example, a start at t=1000 and a pass at t=6000
                // gives 5000, which is not under 5000, so state 3 is set and the entry is removed.
                delay = System.currentTimeMillis();

                // give up when no address was found within five seconds
                if (delay - startTime < 5000) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        // An interrupted sleep also abandons the request.
                        controller.getRelayTask().removeEntry(sessionIdAByte, sessionIdBByte);
                        break;
                    }
                } else {
                    controller.getRelayTask().setState(sessionIdAByte, sessionIdBByte, 3);
                    controller.getRelayTask().removeEntry(sessionIdAByte, sessionIdBByte);
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }
}
