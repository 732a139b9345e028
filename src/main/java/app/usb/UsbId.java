/*
 * Holds one USB vendor and product id pair; constructor takes vendor first.
 */
package app.usb;

public class UsbId {
    public final int productId;
    public final int vendorId;

    public UsbId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }
}
