/*
 * Parses a fixed 45-byte frame into three header bytes, four 8-byte callsign fields, a 4-byte
 * suffix and two extra bytes. Callsign bytes are forced into printable ASCII, and the constructor
 * records whether any byte was replaced. A leading '/' in UR rewrites RPT2 from UR. describe()
 * renders the fields as multi-line text, and setRpt1 replaces RPT1 later with the same cleaning.
 */
package app.packet;

import java.net.InetAddress;

import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class CallsignPacket {
    public final byte[] rpt2;
    public final byte[] rpt1;
    public final byte[] ur;
    public final byte[] my;
    public final byte[] mySuffix;
    public final byte[] extra;
    /**
     * True only when UR began with '/'; RPT2 then holds the value derived from UR, not the
     * received bytes.
     */
    public boolean relayFlag;
    /**
     * Set by the constructor when any callsign or suffix byte was replaced with a space; setRpt1
     * never changes it.
     */
    public boolean sanitized = false;
    public byte headerA;
    public byte headerB;
    public byte headerC;
    public byte nonceA;
    public byte nonceB;
    /**
     * While null, describe() prints a connection failure in place of RPT2 and RPT1.
     */
    public InetAddress address = null;
    public int port = 40000;
    public boolean connected = false;
    public long timestamp = 0;

    public CallsignPacket(byte[] data) {
        rpt2 = new byte[8];
        rpt1 = new byte[8];
        ur = new byte[8];
        my = new byte[8];
        mySuffix = new byte[4];
        extra = new byte[2];
        // Any other length leaves every array zero-filled, the header and nonce bytes zero and
        // relayFlag false. Frame bytes 0–1 and 43–44 are never read.
        if (data.length == 45) {
            headerA = data[2];
            headerB = data[3];
            headerC = data[4];
            System.arraycopy(data, 5, rpt2, 0, 8);
            System.arraycopy(data, 13, rpt1, 0, 8);
            System.arraycopy(data, 21, ur, 0, 8);
            System.arraycopy(data, 29, my, 0, 8);
            System.arraycopy(data, 37, mySuffix, 0, 4);
            System.arraycopy(data, 41, extra, 0, 2);
            // Math.random()*256 lies in [0,256); the byte cast wraps 128..255 to negatives, so
            // each nonce can be any of the 256 byte values.
            nonceA = (byte)(Math.random() * 256);
            nonceB = (byte)(Math.random() * 256);
            for (int i = 0; i < 8; i++) {
                // Java bytes are signed, so 128–255 arrive negative and fail the < 32 test; only
                // 32..126 survive. The extra bytes are not cleaned.
                if ((rpt2[i] < 32) || (rpt2[i] > 126)) {
                    rpt2[i] = 32;
                    sanitized = true;
                }
                if ((rpt1[i] < 32) || (rpt1[i] > 126)) {
                    rpt1[i] = 32;
                    sanitized = true;
                }
                if ((ur[i] < 32) || (ur[i] > 126)) {
                    ur[i] = 32;
                    sanitized = true;
                }
                if ((my[i] < 32) || (my[i] > 126)) {
                    my[i] = 32;
                    sanitized = true;
                }
            }
            for (int i = 0; i < 4; i++) {
                if ((mySuffix[i] < 32) || (mySuffix[i] > 126)) {
                    mySuffix[i] = 32;
                    sanitized = true;
                }
            }
            // Example: UR "/ABCDEF " gives RPT2 "ABCDEF A". Characters 1–6 are copied, position 6
            // becomes a space, and the blank last character defaults to 'A'.
            if (ur[0] == '/') {
                relayFlag = true;
                System.arraycopy(ur, 1, rpt2, 0, 6);
                rpt2[6] = 32;
                rpt2[7] = ur[7];
                if (rpt2[7] == 32) {
                    rpt2[7] = 'A';
                }
            } else {
                relayFlag = false;
            }
        }
    }

    public String describe() {
        // The heading needs the controller's timestamp, so with no controller the result is an
        // empty string.
        if (MyApplication.getController() == null)
            return "";
        String r = String.format("Transceiver -> Network\n(%s)\n", MyApplication.getController().getTimestamp());
        if (address == null) {
            r += String.format("RPT2 : Failed to Connect Network.\n");
            r += String.format("RPT1 : Failed to Connect Network.\n");
        } else {
            r += String.format("RPT2 : %c%c%c%c%c%c%c%c\n", rpt2[0], rpt2[1], rpt2[2], rpt2[3], rpt2[4], rpt2[5], rpt2[6], rpt2[7]);
            r += String.format("RPT1 : %c%c%c%c%c%c%c%c\n", rpt1[0], rpt1[1], rpt1[2], rpt1[3], rpt1[4], rpt1[5], rpt1[6], rpt1[7]);
        }
        r += String.format("UR   : %c%c%c%c%c%c%c%c\n", ur[0], ur[1], ur[2], ur[3], ur[4], ur[5], ur[6], ur[7]);
        // The last line has no trailing newline, and MY and its suffix are joined by '/'.
        r += String.format("MY   : %c%c%c%c%c%c%c%c/%c%c%c%c", my[0], my[1], my[2], my[3], my[4], my[5], my[6], my[7], mySuffix[0], mySuffix[1], mySuffix[2], mySuffix[3]);

        return r;
    }

    /**
     * data must hold at least offset+8 bytes or arraycopy throws. Cleaning matches the
     * constructor, but the sanitized flag is left unchanged.
     */
    public void setRpt1(byte[] data, int offset) {
        System.arraycopy(data, offset, rpt1, 0, 8);
        for (int i = 0; i < 8; i++) {
            if ((rpt1[i] < 32) || (rpt1[i] > 126))
                rpt1[i] = 32;
        }
    }
}
