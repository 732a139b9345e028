/*
 * Stand-in for the FTDI D2XX-style library's vendor and product id pair (see UsbHostManager.java).
 */
package usbhost;

public final class VidPid {
    public final int vendorId;
    public final int productId;

    public VidPid(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VidPid && ((VidPid) other).vendorId == vendorId && ((VidPid) other).productId == productId;
    }

    @Override
    public int hashCode() {
        return vendorId * 65536 + productId;
    }
}
