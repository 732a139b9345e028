/*
 * Validates a 56-byte header and decodes it into the two session-id bytes, the broadcast bit and a
 * 42-byte text form that describe, getMyCallsign and matchesId read back. parse must have returned
 * 0 for those readers to give meaningful values. In the text form, bytes 5..40 hold four 8-byte
 * callsign fields and a 4-byte suffix taken from src[18..53].
 */
package app.link.send;

import java.net.InetAddress;

import jp.co.brisarix.rs_ms3a.app.MyApplication;

public class HeaderPacket {
    public final byte[] raw = new byte[56];
    public final byte[] text = new byte[42];
    public boolean isBroadcast;
    public byte sessionIdA;
    public byte sessionIdB;
    public InetAddress remoteAddress;
    public int remotePort;
    public long timestamp;

    public HeaderPacket() {
        this.sessionIdA = (byte) 0;
        this.sessionIdB = (byte) 0;
        this.remoteAddress = null;
        this.remotePort = 40000;
        this.timestamp = 0L;
    }

    /**
     * Return codes follow ControlFrame.parse, except that the top three bits of byte 14 must be
     * 100 or 101 (128 or 160). raw is copied and isBroadcast set before the later checks, so a
     * header rejected with 2 or 3 still changes both; src needs at least 56 bytes.
     */
    public int parse(byte[] src) {
        System.arraycopy(src, 0, this.raw, 0, 56);
        if (src[0] != 68) {
            return 1;
        }
        if (src[1] != 83) {
            return 1;
        }
        if (src[2] != 86) {
            return 1;
        }
        if (src[3] != 84) {
            return 1;
        }
        byte senderType = src[4];
        this.isBroadcast = (src[5] & 1) == 1;
        if ((src[8] & 224) != 32) {
            return 2;
        }
        int kind = src[14] & 224;
        if (kind != 128 && kind != 160) {
            return 3;
        }
        // The session id is what matchesId compares later frames against.
        this.sessionIdA = src[12];
        this.sessionIdB = src[13];
        this.text[0] = 41;
        this.text[1] = 32;
        // src[15..53] lands in text[2..40], so text[5] is src[18]; text[2..4] keep their raw
        // values because the cleanup loop starts at index 5.
        System.arraycopy(src, 15, this.text, 2, 39);
        // replace non-printable characters of the callsign fields with spaces
        for (int i = 0; i < 36; i++) {
            if (this.text[i + 5] < 32 || this.text[i + 5] > 126) {
                this.text[i + 5] = 32;
            }
        }
        this.text[41] = -1;
        return 0;
    }

    public String describe() {
        return String.format("Network -> Transceiver\n(%s)\nRPT2 : %c%c%c%c%c%c%c%c\nRPT1 : %c%c%c%c%c%c%c%c\nUR   : %c%c%c%c%c%c%c%c\nMY   : %c%c%c%c%c%c%c%c/%c%c%c%c", MyApplication.getController().getTimestamp(), Byte.valueOf(this.text[5]), Byte.valueOf(this.text[6]), Byte.valueOf(this.text[7]), Byte.valueOf(this.text[8]), Byte.valueOf(this.text[9]), Byte.valueOf(this.text[10]), Byte.valueOf(this.text[11]), Byte.valueOf(this.text[12]), Byte.valueOf(this.text[13]), Byte.valueOf(this.text[14]), Byte.valueOf(this.text[15]), Byte.valueOf(this.text[16]), Byte.valueOf(this.text[17]), Byte.valueOf(this.text[18]), Byte.valueOf(this.text[19]), Byte.valueOf(this.text[20]), Byte.valueOf(this.text[21]), Byte.valueOf(this.text[22]), Byte.valueOf(this.text[23]), Byte.valueOf(this.text[24]), Byte.valueOf(this.text[25]), Byte.valueOf(this.text[26]), Byte.valueOf(this.text[27]), Byte.valueOf(this.text[28]), Byte.valueOf(this.text[29]), Byte.valueOf(this.text[30]), Byte.valueOf(this.text[31]), Byte.valueOf(this.text[32]), Byte.valueOf(this.text[33]), Byte.valueOf(this.text[34]), Byte.valueOf(this.text[35]), Byte.valueOf(this.text[36]), Byte.valueOf(this.text[37]), Byte.valueOf(this.text[38]), Byte.valueOf(this.text[39]), Byte.valueOf(this.text[40]));
    }

    public boolean matchesId(byte idA, byte idB) {
        if (this.sessionIdA == idA && this.sessionIdB == idB) {
            return true;
        }
        return false;
    }

    /**
     * The MY field, text[29..36], which is src[42..49]; each call returns a new 8-byte array.
     */
    public byte[] getMyCallsign() {
        byte[] call = new byte[8];
        System.arraycopy(this.text, 29, call, 0, 8);
        return call;
    }
}
