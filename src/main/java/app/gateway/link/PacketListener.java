/*
 * Callback that receives each datagram from the transport's receive loop.
 */
package app.gateway.link;

import java.net.DatagramPacket;

/**
 * Receives UDP packets.
 */
public interface PacketListener {
    void onPacket(DatagramPacket packet);
}
