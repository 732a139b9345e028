/*
 * Sorts each datagram from the receive loop by length and hands it to the SendController. A
 * 56-byte packet goes straight to handlePacket, sets status 0x0020 and refreshes lastPingTime, and
 * it stamps lastBeaconTime when its first six bytes match GatewayLink.callSign. A 27-byte packet
 * either completes a stored header with two session bytes or is queued as a block of its session;
 * a rejected one sets status 0x0040 and refreshes lastCheckTime. Other lengths only update
 * lastReceiveTime.
 */
package app.gateway.link;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

import app.link.send.HeaderPacket;
import app.link.send.SendController;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

public final class ReceiveHandler implements PacketListener {
    @Override
    public void onPacket(DatagramPacket packet) {
        if (packet == null) {
            throw null;
        }
        SendController sendController;
        GatewayLink controller = MyApplication.getController();
        // With no controller or no send controller, as before start or after stop, the packet is
        // dropped.
        if (controller != null && (sendController = controller.getSendController()) != null) {
            // data is the whole receive buffer; only the first length bytes belong to this
            // datagram.
            byte[] data = packet.getData();
            int length = packet.getLength();
            InetAddress address = packet.getAddress();
            int port = packet.getPort();
            // This is set for every packet of any length and feeds the 180000 ms check below.
            sendController.lastReceiveTime = System.currentTimeMillis();

            GatewayLink controller2 = MyApplication.getController();
            if (controller2 != null) {
                if (length == 56) {
                    byte type = data[5];
                    byte[] beaconCallsign = new byte[7];
                    // Copies bytes 0 to 5 and zeroes byte 6, which gives the same seven-byte
                    // layout as GatewayLink.callSign.
                    System.arraycopy(data, 0, beaconCallsign, 0, 6);
                    beaconCallsign[6] = 0;
                    GatewayLink controller3 = MyApplication.getController();
                    if (controller3 == null) {
                        throw null;
                    }
                    if (Arrays.equals(GatewayLink.callSign, beaconCallsign)) {
                        GatewayLink controller4 = MyApplication.getController();
                        if (controller4 == null) {
                            throw null;
                        }
                        GatewayLink.lastBeaconTime = System.currentTimeMillis();
                    }
                    sendController.handlePacket(data, address, port, true);
                    // Setting 0x0020 together with lastPingTime keeps the flag up for more than
                    // 300 ms before PollTask clears it.
                    MyApplication.getController().setStatusFlag(32);
                    GatewayLink controller5 = MyApplication.getController();
                    long now = System.currentTimeMillis();
                    if (controller5 == null) {
                        throw null;
                    }
                    GatewayLink.lastPingTime = now;
                } else if (length == 27) {
                    byte type = data[5];
                    // While no header is active, a packet is accepted only from the header's
                    // remote address and when lastReceiveTime minus the header timestamp is under
                    // 180000 ms; for example, 179999 passes and 180000 fails.
                    if (!sendController.headerActive) {
                        InetAddress remote = sendController.headerPacket.remoteAddress;
                        if (remote != null && address.equals(remote) && 180000L > sendController.lastReceiveTime - sendController.headerPacket.timestamp) {
                            GatewayLink controller6 = MyApplication.getController();
                            if (controller6 == null) {
                                throw null;
                            }
                            // Header completion also requires status bits 0x0002 and 0x0004 to be
                            // clear; with either bit set, the packet is rejected.
                            if ((GatewayLink.statusFlags & 6) == 0) {
                                HeaderPacket headerPacket = sendController.headerPacket;
                                // Bytes 12 and 13 go into both the raw header and its session
                                // fields, and the header is resubmitted. Execution then continues
                                // to the session check with this same packet.
                                byte sidA = data[12];
                                byte sidB = data[13];
                                byte[] raw = headerPacket.raw;
                                raw[12] = (byte) sidA;
                                raw[13] = (byte) sidB;
                                headerPacket.sessionIdA = sidA;
                                headerPacket.sessionIdB = sidB;
                                sendController.handlePacket(raw, address, port, false);

                            } else {
                                // A rejection sets 0x0040 and restamps lastCheckTime, so the flag
                                // stays up for at least 500 ms.
                                MyApplication.getController().setStatusFlag(64);
                                GatewayLink controller7 = MyApplication.getController();
                                long now2 = System.currentTimeMillis();
                                if (controller7 == null) {
                                    throw null;
                                }
                                GatewayLink.lastCheckTime = now2;
                                return;
                            }
                        } else {
                            MyApplication.getController().setStatusFlag(64);
                            GatewayLink controller7 = MyApplication.getController();
                            long now2 = System.currentTimeMillis();
                            if (controller7 == null) {
                                throw null;
                            }
                            GatewayLink.lastCheckTime = now2;
                            return;
                        }
                    }
                    if (sendController.headerPacket.matchesId(data[12], data[13])) {
                        // The low five bits give the block number, 0 to 31, and only 0 to 20 are
                        // queued; for example, byte 14 = 0x45 gives block 5.
                        int blockNo = data[14] & 0x1f;
                        if (blockNo >= 0 && blockNo <= 20) {
                            // The array is queued by reference, which works because ReceiveLoop
                            // allocates a fresh buffer for every datagram.
                            sendController.sendQueue.offer(data);
                            // Sending starts once 10 packets are queued or the top three bits of
                            // byte 14 equal 010; for example, 0x45 masked with 0xE0 gives 0x40.
                            if (!sendController.sendActive && (sendController.sendQueue.size() >= 10 || (data[14] & 0xe0) == 64)) {
                                sendController.sendActive = true;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // A session-id mismatch is rejected the same way as a failed header
                    // completion.
                    MyApplication.getController().setStatusFlag(64);
                    GatewayLink controller7 = MyApplication.getController();
                    long now2 = System.currentTimeMillis();
                    if (controller7 == null) {
                        throw null;
                    }
                    GatewayLink.lastCheckTime = now2;
                }
            }
        }
    }
}
