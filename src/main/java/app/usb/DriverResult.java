/*
 * Result codes a serial driver reports from open, each constant carrying a fixed byte code from 0
 * for SUCCESS through 9 for the generic FAILURE.
 */
package app.usb;

public enum DriverResult {
    SUCCESS((byte) 0),
    FAILURE_DRIVER_INIT((byte) 1),
    FAILURE_NO_DEVICE((byte) 2),
    FAILURE_OPEN_ALL_DEVICES((byte) 3),
    FAILURE_BIT_MODE_01((byte) 4),
    FAILURE_BIT_MODE_02((byte) 5),
    FAILURE_BAUD_RATE((byte) 6),
    FAILURE_DATA_CHARACTERISTICS((byte) 7),
    FAILURE_FLOW_CONTROL((byte) 8),
    FAILURE((byte) 9);
    
    public final byte code;

    private DriverResult(byte code) {
        this.code = code;
    }
}
