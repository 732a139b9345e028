/*
 * Runs a UDP exchange with the server configured in AllowList. sendRequest builds a 16-byte query,
 * registers a slot-3 PeerEntry under the query's first two bytes and sends the query to
 * primaryPort. run() opens the socket and, while the component stays connected, receives replies
 * and pairs each one with its pending entry through those same two bytes. Depending on slot,
 * protocolMode, source address, port and length, it fills KeyCache or PeerTable and records state
 * 1 or 2 via setState. entries is shared under entriesLock, and sends go out one at a time under
 * sendLock.
 */
package app.net.relay;

import android.content.Intent;

import app.gateway.link.GatewayBase;
import app.notification.AllowList;
import app.util.ExecutorUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.brisarix.rs_ms3a.R;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class RelayTask implements Runnable {
    /**
     * Static, so each constructor call overwrites it for every instance; the value 1 selects the
     * first branch of both sendRequest and run().
     */
    public static int protocolMode;
    /**
     * Resolved by openSocket and again on the second consecutive state-3 report; run() accepts
     * replies only when the sender's raw address bytes equal these.
     */
    public InetAddress serverAddress;
    public DatagramSocket socket;
    public DatagramPacket packet;
    /**
     * Both buffer and packet are replaced with new objects on every receive in run().
     */
    public byte[] buffer;

    /**
     * Pending requests keyed by two code bytes; lookups take the first match, and entries leave
     * only through removeEntry or removeStale.
     */
    public final List<PeerEntry> entries = new ArrayList<>();
    public final Object entriesLock = new Object();
    public final Object sendLock = new Object();
    /**
     * In mode 1 both ports are 30001; in any other mode, queries go to 12345 and slot-1 replies
     * must come from 12346.
     */
    public final int primaryPort;
    public final int secondaryPort;
    /**
     * Counts consecutive state-3 reports; states 1 and 2 reset it to 0.
     */
    public int failCount = 0;

    /**
     * Returns -1 when no entry matches; run() skips such packets, just as it skips slots it does
     * not handle.
     */
    public final int findSlot(byte high, byte low) {
        synchronized (entriesLock) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).matches(high, low)) {
                    return entries.get(i).slot;
                }
            }
            return -1;
        }
    }

    /**
     * Only states 1, 2 and 3 act; any other value returns without touching failCount or an entry.
     * The sequence 3,3 re-resolves serverAddress on the second report. 3,3,3,3 reaches 4, which
     * raises flag 0x8000, broadcasts the address error and shuts the executor down, yet still
     * records the state. 3,1,3 leaves the count at 1. A failed re-resolve takes the same error
     * path at once. Only the first matching entry is updated, and a missing entry is ignored.
     */
    public void setState(byte high, byte low, int state) {
        if (state == 1 || state == 2) {
            failCount = 0;
        } else if (state == 3) {
            failCount++;
            if (failCount >= 4) {
                if (MyApplication.getController() != null) {
                    MyApplication.getController().setStatusFlag(0x8000);
                }
                Intent intent = new Intent("jp.co.brisarix.rs_ms3a.broadcast.main.view.error.message");
                intent.putExtra("MSG_INT1", R.string.MANAGEMENT_SERVER_ADDRESS_INCORRECT);
                MyApplication.getInstance().sendBroadcast(intent);
                ExecutorUtils.shutdown();
            } else if (failCount == 2) {
                try {
                    serverAddress = InetAddress.getByName(AllowList.instance.getServerAddress());
                } catch (Exception e) {
                    if (MyApplication.getController() != null) {
                        MyApplication.getController().setStatusFlag(0x8000);
                    }
                    Intent intent2 = new Intent("jp.co.brisarix.rs_ms3a.broadcast.main.view.error.message");
                    intent2.putExtra("MSG_INT1", R.string.MANAGEMENT_SERVER_ADDRESS_INCORRECT);
                    MyApplication.getInstance().sendBroadcast(intent2);
                    ExecutorUtils.shutdown();
                }
            }
        } else {
            return;
        }
        synchronized (entriesLock) {
            for (int i2 = 0; i2 < entries.size(); i2++) {
                if (entries.get(i2).matches(high, low)) {
                    entries.get(i2).state = state;
                    return;
                }
            }
        }
    }

    /**
     * Returns -1 when no pending entry has these code bytes.
     */
    public int getState(byte high, byte low) {
        synchronized (entriesLock) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).matches(high, low)) {
                    return entries.get(i).state;
                }
            }
            return -1;
        }
    }

    /**
     * Returns false without sending when there is no gateway or it is disconnected. Bytes 0..1
     * carry the code pair and bytes 8..15 the callsign, so callsign needs at least 8 bytes. The
     * direction goes in byte 4 (4 secondary, 2 primary) in mode 1, or in byte 2 (16 secondary, 0
     * primary) otherwise. These are the values run() tests in a slot-3 reply to choose
     * addSecondary or addPrimary.
     */
    public boolean sendRequest(byte[] callsign, boolean secondary, byte high, byte low) {
        byte[] request = new byte[16];
        GatewayBase gateway = MyApplication.component;

        if (gateway == null) return false;

        if (gateway.isDisconnected()) return false;

        if (protocolMode == 1) {
            request[0] = high;
            request[1] = low;
            request[2] = 0;
            request[3] = 0;
            if (secondary) {
                request[4] = 4;
            } else {
                request[4] = 2;
            }
            request[5] = 0;
            request[6] = 0;
            request[7] = 0;
            System.arraycopy(callsign, 0, request, 8, 8);
            // A secondary query turns a final byte of 32 into 65; a primary query for the fixed
            // callsign is refused before any entry is registered.
            if (secondary) {
                if (request[15] == 32) {
                    request[15] = 65;
                }
            } else if (request[8] == 67 && request[9] == 81 && request[10] == 67 && request[11] == 81 && request[12] == 67 && request[13] == 81 && request[14] == 32 && request[15] == 32) {
                // "CQCQCQ  " is never queried
                return false;
            }
            // The entry is registered before sending and stays even if the send fails, until
            // removeEntry or removeStale drops it; slot 3 routes the reply to the PeerTable branch
            // in run().
            addEntry(request[0], request[1], 3);
            return sendDatagram(request, primaryPort);
        }
        // Layout for other modes: the same as above, except that the direction flag moves from
        // byte 4 to byte 2.
        request[0] = high;
        request[1] = low;
        if (secondary) {
            request[2] = 16;
        } else {
            request[2] = 0;
        }
        request[3] = 0;
        request[4] = 0;
        request[5] = 0;
        request[6] = 0;
        request[7] = 0;
        System.arraycopy(callsign, 0, request, 8, 8);
        if (secondary) {
            if (request[15] == 32) {
                request[15] = 65;
            }
        } else if (request[8] == 67 && request[9] == 81 && request[10] == 67 && request[11] == 81 && request[12] == 67 && request[13] == 81 && request[14] == 32 && request[15] == 32) {
            return false;
        }
        addEntry(request[0], request[1], 3);
        return sendDatagram(request, primaryPort);
    }

    /**
     * Returns true only once socket.send returns. It returns false when the gateway is absent or
     * disconnected, or on any exception, including a null socket before openSocket has run.
     */
    public final boolean sendDatagram(byte[] data, int port) {
        GatewayBase gateway = MyApplication.component;
        if (gateway != null) {

            if (gateway.isDisconnected()) {
                return false;
            }
            // Hex formatting of the payload whose result is not used
            if (data != null) {
                for (byte b : data) {
                    int value = b & 0xff;
                    Integer.toHexString(value).length();
                    Integer.toHexString(value);
                }
            }
            try {
                DatagramPacket datagramPacket = new DatagramPacket(data, data.length, serverAddress, port);
                synchronized (sendLock) {
                    socket.send(datagramPacket);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Always returns true without checking for duplicates, so findSlot and getState answer a
     * repeated code pair from the older entry.
     */
    public final boolean addEntry(byte high, byte low, int slot) {
        PeerEntry peerEntry = new PeerEntry(high, low, slot);
        synchronized (entriesLock) {
            entries.add(peerEntry);
        }
        return true;
    }

    /**
     * Removes every entry with these code bytes, not just the first.
     */
    public void removeEntry(byte high, byte low) {
        synchronized (entriesLock) {
            int i = 0;
            while (i < entries.size()) {
                if (entries.get(i).matches(high, low)) {
                    entries.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Drops entries 60000 ms old or more; one 59999 ms old stays.
     */
    public void removeStale() {
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (entriesLock) {
            int i = 0;
            while (i < entries.size()) {
                if (currentTimeMillis - entries.get(i).createdAt >= 60000) {
                    entries.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Reads the AllowList mode once, storing it in the static protocolMode, and fixes the ports:
     * mode 1 gives 30001/30001, any other mode 12345/12346.
     */
    public RelayTask() {
        int i;
        if ((protocolMode = AllowList.instance.getMode()) == 1) {
            primaryPort = 30001;
            i = 30001;
        } else {
            primaryPort = 12345;
            i = 12346;
        }
        secondaryPort = i;
    }

    /**
     * Returns 0 on success, or 1 if resolving the server or creating the socket throws. The 50 ms
     * timeout makes receive() throw often, so run() can recheck the connection.
     */
    public final byte openSocket() {
        try {
            serverAddress = InetAddress.getByName(AllowList.instance.getServerAddress());
            socket = new DatagramSocket();
            socket.setReuseAddress(true);
            socket.setSoTimeout(50);
            return (byte) 0;
        } catch (Exception e) {
            return (byte) 1;
        }
    }

    /**
     * Returns silently if a prerequisite is missing; otherwise it receives until the component
     * reports disconnected, then flushes the PeerTable through notifyAndClear.
     */
    @Override
    public void run() {
        // The receive loop needs the component, controller, PeerTable and KeyCache all present.
        if (MyApplication.getComponent() == null) return;

        if (MyApplication.getController() == null) return;

        if (MyApplication.getController().getPeerTable() == null) return;

        if (MyApplication.getController().getKeyCache() == null) return;

        int result = openSocket();
        if (result == 0) {
            try {
                // Rechecked after each packet and each 50 ms timeout. If getComponent() turns
                // null, the exception leaves through the outer catch, skipping notifyAndClear, and
                // the finally still closes the socket.
                while (MyApplication.getComponent().isConnected()) {
                    try {
                        buffer = new byte[1024];
                        packet = new DatagramPacket(buffer, 1024);
                        socket.receive(packet);
                        if (protocolMode == 1) {
                            // Packets shorter than 2 bytes cannot carry a code pair and are
                            // skipped.
                            if (packet.getLength() < 2) {
                                continue;
                            } else if (findSlot(buffer[0], buffer[1]) == 1) {
                                // Slot-1 replies count only from the server address and
                                // secondaryPort with exactly 36 bytes; anything else is dropped,
                                // and the entry stays pending.
                                if (Arrays.equals(packet.getAddress().getAddress(), serverAddress.getAddress())) {
                                    if (packet.getPort() == secondaryPort) {
                                        if (packet.getLength() != 36) {
                                            continue;
                                        } else if ((buffer[3] & 15) == 3) {
                                            // Status nibble 3 empties the whole KeyCache and
                                            // enables the controller; any other non-zero nibble is
                                            // an error reply.
                                            MyApplication.getController().getKeyCache().clear();
                                            MyApplication.getController().setEnabled(true);
                                            setState(buffer[0], buffer[1], 1);
                                        } else if ((buffer[3] & 15) != 0) {
                                            setState(buffer[0], buffer[1], 2);
                                        } else {
                                            // Zero status carries a key at offset 8, which is
                                            // added only when absent, because addKey itself stores
                                            // duplicates.
                                            byte[] key = new byte[8];
                                            System.arraycopy(buffer, 8, key, 0, 8);
                                            if (!MyApplication.getController().getKeyCache().containsKey(key)) {
                                                MyApplication.getController().getKeyCache().addKey(key);
                                            }
                                            setState(buffer[0], buffer[1], 1);
                                        }
                                    }
                                }
                            } else if (findSlot(buffer[0], buffer[1]) == 2) {
                                // Slot 2 is handled only in mode 1 and requires 20 bytes from
                                // primaryPort. An error reply only marks the request as failed,
                                // and the loop goes on receiving.
                                if (Arrays.equals(packet.getAddress().getAddress(), serverAddress.getAddress())) {
                                    if (packet.getPort() == primaryPort) {
                                        if (packet.getLength() != 20) {
                                            continue;
                                        } else if ((buffer[3] & 15) != 0) {
                                            setState(buffer[0], buffer[1], 2);
                                        } else {
                                            // A successful slot-2 reply disables the controller,
                                            // the reverse of status 3 in slot 1.
                                            MyApplication.getController().setEnabled(false);
                                            setState(buffer[0], buffer[1], 1);
                                        }
                                    }
                                }
                            } else if (findSlot(buffer[0], buffer[1]) == 3) {
                                if (Arrays.equals(packet.getAddress().getAddress(), serverAddress.getAddress())) {
                                    if (packet.getPort() == primaryPort) {
                                        // Slot 3 takes only 40-byte replies in mode 1; other
                                        // lengths change no state.
                                        if (packet.getLength() == 40) {
                                            if ((buffer[3] & 15) != 0) {
                                                setState(buffer[0], buffer[1], 2);
                                            } else {
                                                byte[] keyA = new byte[8];
                                                byte[] keyB = new byte[8];
                                                byte[] keyC = new byte[8];
                                                System.arraycopy(buffer, 8, keyA, 0, 8);
                                                System.arraycopy(buffer, 16, keyB, 0, 8);
                                                System.arraycopy(buffer, 24, keyC, 0, 8);
                                                // Bytes 32..35 pass through
                                                // ExecutorUtils.unsignedByte and are joined with
                                                // dots into a numeric IPv4 literal, which getByName
                                                // parses without a name lookup. If this throws, the
                                                // inner catch swallows it and no state is recorded.
                                                InetAddress peerAddress = InetAddress.getByName(String.format(Locale.US, "%d.%d.%d.%d", Integer.valueOf(ExecutorUtils.unsignedByte(buffer[32])), Integer.valueOf(ExecutorUtils.unsignedByte(buffer[33])), Integer.valueOf(ExecutorUtils.unsignedByte(buffer[34])), Integer.valueOf(ExecutorUtils.unsignedByte(buffer[35]))));
                                                // The low nibble of byte 4 picks the list (2
                                                // primary, 4 secondary); other values add nothing,
                                                // yet state 1 is still recorded.
                                                if ((buffer[4] & 15) == 2) {
                                                    MyApplication.getController().getPeerTable().addPrimary(keyA, keyB, keyC, peerAddress);
                                                } else if ((buffer[4] & 15) == 4) {
                                                    MyApplication.getController().getPeerTable().addSecondary(keyA, keyB, keyC, peerAddress);
                                                }
                                                setState(buffer[0], buffer[1], 1);
                                            }
                                        }
                                    }
                                }
                            } else {
                                continue;
                            }
                        } else if (packet.getLength() < 2) {
                            // Same 2-byte minimum in other modes, but only slots 1 and 3 are
                            // handled, so slot-2 entries are skipped.
                            continue;
                        } else if (findSlot(buffer[0], buffer[1]) == 1) {
                            if (Arrays.equals(packet.getAddress().getAddress(), serverAddress.getAddress())) {
                                if (packet.getPort() == secondaryPort) {
                                    if (packet.getLength() != 36) {
                                        continue;
                                    } else if ((buffer[3] & 1) != 0) {
                                        // Here only bit 0 of byte 3 signals an error, and no
                                        // status clears the KeyCache.
                                        setState(buffer[0], buffer[1], 2);
                                    } else {
                                        byte[] key = new byte[8];
                                        System.arraycopy(buffer, 8, key, 0, 8);
                                        if (!MyApplication.getController().getKeyCache().containsKey(key)) {
                                            MyApplication.getController().getKeyCache().addKey(key);
                                        }
                                        setState(buffer[0], buffer[1], 1);
                                    }
                                }
                            }
                        } else if (findSlot(buffer[0], buffer[1]) == 3) {
                            if (Arrays.equals(packet.getAddress().getAddress(), serverAddress.getAddress())) {
                                if (packet.getPort() == primaryPort) {
                                    // In other modes, slot 3 accepts 40-byte replies and, below,
                                    // 36-byte ones; both parse the same fields, since 36 bytes
                                    // still reach offset 35.
                                    if (packet.getLength() == 40) {
                                        if ((buffer[3] & 1) != 0) {
                                            setState(buffer[0], buffer[1], 2);
                                        } else {
                                            byte[] keyA = new byte[8];
                                            byte[] keyB = new byte[8];
                                            byte[] keyC = new byte[8];
                                            System.arraycopy(buffer, 8, keyA, 0, 8);
                                            System.arraycopy(buffer, 16, keyB, 0, 8);
                                            System.arraycopy(buffer, 24, keyC, 0, 8);
                                            InetAddress peerAddress = InetAddress.getByName(String.format(Locale.US, "%d.%d.%d.%d", Integer.valueOf(ExecutorUtils.unsignedByte(buffer[32])), Integer.valueOf(ExecutorUtils.unsignedByte(buffer[33])), Integer.valueOf(ExecutorUtils.unsignedByte(buffer[34])), Integer.valueOf(ExecutorUtils.unsignedByte(buffer[35]))));
                                            // Mask 112 keeps bits 4..6 of byte 2: 0 goes to
                                            // addPrimary and 16 to addSecondary. For example, 0x10
                                            // gives 16 (secondary), while 0x20 gives 32 and adds
                                            // nothing.
                                            if ((buffer[2] & 112) == 0) {
                                                MyApplication.getController().getPeerTable().addPrimary(keyA, keyB, keyC, peerAddress);
                                            } else if ((buffer[2] & 112) == 16) {
                                                MyApplication.getController().getPeerTable().addSecondary(keyA, keyB, keyC, peerAddress);
                                            }
                                            setState(buffer[0], buffer[1], 1);
                                        }
                                    } else if (packet.getLength() != 36) {
                                        // Lengths other than 40 and 36 are skipped.
                                        continue;
                                    } else if ((buffer[3] & 1) != 0) {
                                        setState(buffer[0], buffer[1], 2);
                                    } else {
                                        byte[] keyA = new byte[8];
                                        byte[] keyB = new byte[8];
                                        byte[] keyC = new byte[8];
                                        System.arraycopy(buffer, 8, keyA, 0, 8);
                                        System.arraycopy(buffer, 16, keyB, 0, 8);
                                        System.arraycopy(buffer, 24, keyC, 0, 8);
                                        InetAddress peerAddress = InetAddress.getByName(String.format(Locale.US, "%d.%d.%d.%d", Integer.valueOf(ExecutorUtils.unsignedByte(buffer[32])), Integer.valueOf(ExecutorUtils.unsignedByte(buffer[33])), Integer.valueOf(ExecutorUtils.unsignedByte(buffer[34])), Integer.valueOf(ExecutorUtils.unsignedByte(buffer[35]))));
                                        if ((buffer[2] & 112) == 0) {
                                            MyApplication.getController().getPeerTable().addPrimary(keyA, keyB, keyC, peerAddress);
                                        } else if ((buffer[2] & 112) == 16) {
                                            MyApplication.getController().getPeerTable().addSecondary(keyA, keyB, keyC, peerAddress);
                                        }
                                        setState(buffer[0], buffer[1], 1);
                                    }
                                }
                            }
                        } else {
                            continue;
                        }
                    } catch (Exception e) {
                    }
                }
                // Reached only when the loop condition turns false.
                MyApplication.getController().getPeerTable().notifyAndClear();
            } catch (Exception e2) {
            } finally {
                socket.close();
            }
            return;
        }
        // openSocket failed: flag 0x8000 is raised, and its result 1 becomes 201 as the detail for
        // showError before shutdown.
        MyApplication.getController().setStatusFlag(0x8000);
        result += 200;
        ExecutorUtils.showError(R.string.NETWORK_START_FAILED, result);
        ExecutorUtils.shutdown();
    }
}
