/*
 * Holds two lists of FrameBatch records: primary entries looked up by keyA and secondary entries
 * looked up by keyC, each list guarded by synchronizing on itself. Entries come in through
 * addPrimary/addSecondary after an 8-byte length check. They are found by linear scans where the
 * first match wins, and they receive frames through updatePrimary/updateSecondary. They leave by
 * age in removeExpired, by address mismatch in removeMismatched, or all together in
 * notifyAndClear. When AllowList mode is 1 and GatewayLink.logEnabled is set, removeExpired and
 * notifyAndClear call sendTo with the server address on each entry they drop.
 */
package app.net.relay;

import app.gateway.link.GatewayLink;
import app.link.send.HeaderPacket;
import app.notification.AllowList;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class PeerTable {
    public final List<FrameBatch> primaryPeers = new ArrayList<>();
    public final List<FrameBatch> secondaryPeers = new ArrayList<>();
    /**
     * Returned by the byte[] getters when nothing matches; every miss hands back this same array
     * instance of eight 0x20 bytes.
     */
    public final byte[] blankKey = {0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20};

    /**
     * Passes value3 to addFrame on the first primary entry whose keyA equals key by content.
     * Returns false when no entry matches, so the caller learns the frame went nowhere.
     */
    public boolean updatePrimary(byte[] key, byte[] value3) {
        synchronized (primaryPeers) {
            for (int i = 0; i < primaryPeers.size(); i++) {
                if (Arrays.equals(key, primaryPeers.get(i).keyA)) {
                    primaryPeers.get(i).addFrame(value3);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same as updatePrimary, but for the secondary list and matched on keyC.
     */
    public boolean updateSecondary(byte[] key, byte[] value3) {
        synchronized (secondaryPeers) {
            for (int i = 0; i < secondaryPeers.size(); i++) {
                if (Arrays.equals(key, secondaryPeers.get(i).keyC)) {
                    secondaryPeers.get(i).addFrame(value3);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Maps a primary key to that entry's keyC field itself, or to blankKey when no keyA matches.
     */
    public byte[] getPrimaryData(byte[] key) {
        synchronized (primaryPeers) {
            for (int i = 0; i < primaryPeers.size(); i++) {
                if (Arrays.equals(key, primaryPeers.get(i).keyA)) {
                    return primaryPeers.get(i).keyC;
                }
            }
            return blankKey;
        }
    }

    public byte[] getPrimaryExtra(byte[] key) {
        synchronized (primaryPeers) {
            for (int i = 0; i < primaryPeers.size(); i++) {
                if (Arrays.equals(key, primaryPeers.get(i).keyA)) {
                    return primaryPeers.get(i).keyB;
                }
            }
            return blankKey;
        }
    }

    /**
     * Finds a secondary entry by keyC and yields its keyB, or blankKey on a miss.
     */
    public byte[] getSecondaryExtra(byte[] key) {
        synchronized (secondaryPeers) {
            for (int i = 0; i < secondaryPeers.size(); i++) {
                if (Arrays.equals(key, secondaryPeers.get(i).keyC)) {
                    return secondaryPeers.get(i).keyB;
                }
            }
            return blankKey;
        }
    }

    /**
     * Does nothing, not even clearing, when there is no controller. Server address, mode and log
     * flag are read once, so every entry in one call is judged against the same settings. An
     * exception from any sendTo silently stops the remaining sends, but the finally block still
     * empties both lists, each under its own lock in turn.
     */
    public void notifyAndClear() {
        if (MyApplication.getController() == null) return;
        String serverAddress = AllowList.instance.getServerAddress();
        int mode = AllowList.instance.getMode();
        boolean logEnabled = GatewayLink.logEnabled;
        try {
            synchronized (primaryPeers) {
                for (int i = 0; i < primaryPeers.size(); i++) {
                    if (mode == 1 && logEnabled)
                        primaryPeers.get(i).sendTo(serverAddress);
                }
            }
            synchronized (secondaryPeers) {
                for (int i = 0; i < secondaryPeers.size(); i++) {
                    if (mode == 1 && logEnabled)
                        secondaryPeers.get(i).sendTo(serverAddress);
                }
            }
        } catch (Exception e) {
        } finally {
            synchronized (primaryPeers) {
                primaryPeers.clear();
            }
            synchronized (secondaryPeers) {
                secondaryPeers.clear();
            }
        }
    }

    /**
     * Returns null on a miss, unlike the byte[] getters, which fall back to blankKey.
     */
    public InetAddress getSecondaryAddress(byte[] key) {
        synchronized (secondaryPeers) {
            for (int i = 0; i < secondaryPeers.size(); i++) {
                if (Arrays.equals(key, secondaryPeers.get(i).keyC)) {
                    return secondaryPeers.get(i).address;
                }
            }
            return null;
        }
    }

    public InetAddress getPrimaryAddress(byte[] key) {
        synchronized (primaryPeers) {
            for (int i = 0; i < primaryPeers.size(); i++) {
                if (Arrays.equals(key, primaryPeers.get(i).keyA)) {
                    return primaryPeers.get(i).address;
                }
            }
            return null;
        }
    }

    /**
     * Drops entries whose createdTime is at least 300000 ms before one timestamp taken on entry:
     * an entry 299999 ms old stays, one 300000 ms old goes. Mode and log flag are re-read for each
     * expired entry.
     */
    public void removeExpired() {
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (primaryPeers) {
            int i = 0;
            // The primary scan stops as soon as there is no controller, leaving the rest of that
            // list untouched; the secondary scan has no such check.
            while (MyApplication.getController() != null && i < primaryPeers.size()) {
                if (currentTimeMillis - primaryPeers.get(i).createdTime >= 300000) {
                    if (AllowList.instance.getMode() == 1 && GatewayLink.logEnabled) {
                        primaryPeers.get(i).sendTo(AllowList.instance.getServerAddress());
                    }
                    primaryPeers.remove(i);
                } else {
                    i++;
                }
            }
        }
        synchronized (secondaryPeers) {
            int i2 = 0;
            while (i2 < secondaryPeers.size()) {
                if (currentTimeMillis - secondaryPeers.get(i2).createdTime >= 300000) {
                    if (AllowList.instance.getMode() == 1 && GatewayLink.logEnabled) {
                        secondaryPeers.get(i2).sendTo(AllowList.instance.getServerAddress());
                    }
                    secondaryPeers.remove(i2);
                } else {
                    i2++;
                }
            }
        }
    }

    /**
     * Removes entries whose key matches a value from the header but whose stored address bytes
     * differ from inetAddress. The candidates are tried in order: getMyCallsign(), then text bytes
     * 5..12, then text bytes 13..20. The first candidate that matches decides, and an entry
     * matching none is kept. headerPacket.text needs at least 21 bytes once an entry's key misses
     * both earlier candidates, or arraycopy throws.
     */
    public void removeMismatched(HeaderPacket headerPacket, InetAddress inetAddress) {
        synchronized (primaryPeers) {
            int i = 0;
            while (i < primaryPeers.size()) {
                if (Arrays.equals(headerPacket.getMyCallsign(), primaryPeers.get(i).keyA)) {
                    if (!Arrays.equals(inetAddress.getAddress(), primaryPeers.get(i).address.getAddress())) {
                        primaryPeers.remove(i);
                    } else {
                        i++;
                    }
                } else {
                    byte[] keyAt5 = new byte[8];
                    System.arraycopy(headerPacket.text, 5, keyAt5, 0, 8);
                    if (Arrays.equals(keyAt5, primaryPeers.get(i).keyA)) {
                        if (!Arrays.equals(inetAddress.getAddress(), primaryPeers.get(i).address.getAddress())) {
                            primaryPeers.remove(i);
                        } else {
                            i++;
                        }
                    } else {
                        byte[] keyAt13 = new byte[8];
                        System.arraycopy(headerPacket.text, 13, keyAt13, 0, 8);
                        // Key and address tests are joined here, so an offset-13 match with an
                        // equal address keeps the entry, just as no match does.
                        if (Arrays.equals(keyAt13, primaryPeers.get(i).keyA) && !Arrays.equals(inetAddress.getAddress(), primaryPeers.get(i).address.getAddress())) {
                            primaryPeers.remove(i);
                        } else {
                            i++;
                        }
                    }
                }
            }
        }
        // The secondary list repeats the same three checks against keyC, after the primary lock
        // has been released.
        synchronized (secondaryPeers) {
            int i2 = 0;
            while (i2 < secondaryPeers.size()) {
                if (Arrays.equals(headerPacket.getMyCallsign(), secondaryPeers.get(i2).keyC)) {
                    if (!Arrays.equals(inetAddress.getAddress(), secondaryPeers.get(i2).address.getAddress())) {
                        secondaryPeers.remove(i2);
                    } else {
                        i2++;
                    }
                } else {
                    byte[] keyAt5 = new byte[8];
                    System.arraycopy(headerPacket.text, 5, keyAt5, 0, 8);
                    if (Arrays.equals(keyAt5, secondaryPeers.get(i2).keyC)) {
                        if (!Arrays.equals(inetAddress.getAddress(), secondaryPeers.get(i2).address.getAddress())) {
                            secondaryPeers.remove(i2);
                        } else {
                            i2++;
                        }
                    } else {
                        byte[] keyAt13 = new byte[8];
                        System.arraycopy(headerPacket.text, 13, keyAt13, 0, 8);
                        if (Arrays.equals(keyAt13, secondaryPeers.get(i2).keyC) && !Arrays.equals(inetAddress.getAddress(), secondaryPeers.get(i2).address.getAddress())) {
                            secondaryPeers.remove(i2);
                        } else {
                            i2++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds nothing and returns false unless all three arrays are exactly 8 bytes; value4 is not
     * checked. Duplicates are not detected, so a later entry with the same keyA is shadowed by the
     * earlier one in every lookup.
     */
    public boolean addPrimary(byte[] value1, byte[] value2, byte[] key, InetAddress value4) {
        if (value1.length != 8) return false;
        if (value2.length != 8) return false;
        if (key.length != 8) return false;
        FrameBatch frameBatch = new FrameBatch(value1, value2, key, value4);
        synchronized (primaryPeers) {
            primaryPeers.add(frameBatch);
            return true;
        }
    }

    /**
     * Secondary counterpart of addPrimary; the new entry is found later through keyC, the third
     * array.
     */
    public boolean addSecondary(byte[] value1, byte[] value2, byte[] key, InetAddress value4) {
        if (value1.length != 8) return false;
        if (value2.length != 8) return false;
        if (key.length != 8) return false;
        FrameBatch frameBatch = new FrameBatch(value1, value2, key, value4);
        synchronized (secondaryPeers) {
            secondaryPeers.add(frameBatch);
            return true;
        }
    }
}
