/*
 * Holds one reusable 17-byte output frame for a numbered slot and fills it either from a received
 * 27-byte frame through parse or from preset byte patterns through build. Both paths write the
 * same two leading bytes, the slot number at index 3 and a final -1 at index 16, while setSequence
 * supplies index 2. headerReady records that parse filled the buffer, and getBuffer clears it as
 * the buffer is handed out, so a parsed frame counts as ready until it is read once.
 */
package app.link.send;

public class ControlFrame {
    public final byte[] buffer;
    public final byte[] prefixBytes;
    public final byte[] callsignPadA;
    public final byte[] callsignPadB;
    public final byte[] pollSuffix;
    public final byte[] idleFill;
    public final byte[] endFill;
    public boolean headerReady;
    public boolean flagged;
    /**
     * Written into byte 3 of every frame; SendController creates slots 0 to 20, which stay below
     * the 64 bit that parse may add.
     */
    public final int slot;

    public ControlFrame(int idx) {
        this.buffer = new byte[17];
        this.prefixBytes = new byte[]{-98, -115, 50, -120, 38, 26, 63, 97, -24};
        this.callsignPadA = new byte[]{85, 45, 22};
        this.callsignPadB = new byte[]{-105, -53, -27};
        this.pollSuffix = new byte[]{22, 41, -11};
        this.idleFill = new byte[]{85, 85, 85};
        this.endFill = new byte[]{85, -56, 122, 85, 85, 85, 85, 85, 85, 85, 85, 85};
        this.headerReady = false;
        this.flagged = false;
        this.slot = idx;
    }

    /**
     * Returns 0 on success, 1 when the four leading bytes differ from the expected signature, 2
     * when the top three bits of byte 8 are not 001, and 3 when those of byte 14 are neither 000
     * nor 010. src needs at least 27 bytes; a rejected frame leaves the buffer as it was.
     */
    public int parse(byte[] src) {
        this.flagged = false;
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
        if ((src[8] & 224) != 32) {
            return 2;
        }
        int kind = src[14] & 224;
        if (kind != 0 && kind != 64) {
            return 3;
        }
        this.buffer[0] = 16;
        this.buffer[1] = 34;
        // Kind 64 marks the closing frame: flagged is set and bit 6 goes into byte 3, so slot 5
        // gives 69.
        if (kind == 64) {
            this.flagged = true;
            this.buffer[3] = (byte) (this.slot | 64);
        } else {
            this.buffer[3] = (byte) this.slot;
        }
        System.arraycopy(src, 15, this.buffer, 4, 12);
        this.buffer[16] = -1;
        this.headerReady = true;
        return 0;
    }

    public void setSequence(byte seq) {
        this.buffer[2] = seq;
    }

    /**
     * Codes 17, 33, 34 and 49 each choose preset content for bytes 4..15; any other code leaves
     * those bytes as they were, and headerReady is not changed.
     */
    public void build(int code) {
        this.flagged = false;
        this.buffer[0] = 16;
        this.buffer[1] = 34;
        this.buffer[3] = (byte) this.slot;
        if (code == 17) {
            System.arraycopy(this.prefixBytes, 0, this.buffer, 4, 9);
            if (this.slot == 0) {
                System.arraycopy(this.callsignPadA, 0, this.buffer, 13, 3);
            } else {
                System.arraycopy(this.callsignPadB, 0, this.buffer, 13, 3);
            }
        } else if (code == 33) {
            System.arraycopy(this.prefixBytes, 0, this.buffer, 4, 9);
            System.arraycopy(this.idleFill, 0, this.buffer, 13, 3);
        } else if (code == 34) {
            System.arraycopy(this.endFill, 0, this.buffer, 4, 12);
        } else if (code == 49) {
            System.arraycopy(this.prefixBytes, 0, this.buffer, 4, 9);
            System.arraycopy(this.pollSuffix, 0, this.buffer, 13, 3);
        }
        this.buffer[16] = -1;
    }

    public byte[] getBuffer() {
        this.headerReady = false;
        return this.buffer;
    }
}
