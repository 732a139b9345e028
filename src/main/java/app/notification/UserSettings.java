/*
 * Holds six user settings, builds them with per-field defaults chosen by a bit mask, and writes
 * them to AllowList entries in save. equals, hashCode and toString cover all six fields, so two
 * instances with equal values behave as the same key. The fields are public and mutable, so a
 * value assigned after construction skips the constructor's null checks.
 */
package app.notification;

import kotlin.jvm.internal.Intrinsics;

public final class UserSettings {
    public String managementServerAddress;
    public String myCallSign;
    public int gwType;
    public boolean enableHolePunching;
    public boolean checkCallSign;
    public boolean powerSave;

    // Bits of mask select the default value of the matching parameter
    public UserSettings(String managementServerAddress, String myCallSign, int gwType, boolean enableHolePunching, boolean checkCallSign, boolean powerSave, int mask ) {
        if ((mask & 1) != 0) {
            managementServerAddress = "";
        }

        if ((mask & 2) != 0) {
            myCallSign = "";
        }

        if ((mask & 4) != 0) {
            gwType = 0;
        }

        if ((mask & 8) != 0) {
            enableHolePunching = false;
        }

        if ((mask & 16) != 0) {
            checkCallSign = false;
        }

        if ((mask & 32) != 0) {
            powerSave = false;
        }

        // With bit 1 unset, a null address reaches this check and the constructor throws, so the
        // constructor never stores a null.
        if (managementServerAddress == null) {
            Intrinsics.checkParameterIsNotNull(managementServerAddress, "managementServerAddress");
            throw null;
        }

        if (myCallSign == null) {
            Intrinsics.checkParameterIsNotNull(myCallSign, "myCallSign");
            throw null;
        }

        this.managementServerAddress = managementServerAddress;
        this.myCallSign = myCallSign;
        this.gwType = gwType;
        this.enableHolePunching = enableHolePunching;
        this.checkCallSign = checkCallSign;
        this.powerSave = powerSave;
    }

    public UserSettings() {
        // 63 sets all six bits, so the fields become "", "", 0, false, false and false, and the
        // null arguments are replaced before the null checks.
        this(null, null, 0, false, false, false, 63);
    }

    /**
     * Writes the fields in order. An exception from any setter is caught and dropped, so entries
     * before the failing one stay written and the rest are skipped.
     */
    public final void save() {
        try {
            AllowList.ManagementServerAddress.setValue(this.managementServerAddress);
            AllowList.GatewayCallSign.setValue(this.myCallSign);
            AllowList.GatewayType.setValue(this.gwType);
            AllowList.EnableHolePunching.setValue(this.enableHolePunching);
            AllowList.CheckAllowCallSign.setValue(this.checkCallSign);
            AllowList.PowerSave.setValue(this.powerSave);
        } catch (Exception e) {
            e.getMessage();
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof UserSettings) {
                UserSettings other = (UserSettings)o;
                // Intrinsics.areEqual compares the strings null-safely, so two null addresses
                // count as equal.
                return Intrinsics.areEqual(this.managementServerAddress, other.managementServerAddress) && Intrinsics.areEqual(this.myCallSign, other.myCallSign) && this.gwType == other.gwType && this.enableHolePunching == other.enableHolePunching && this.checkCallSign == other.checkCallSign && this.powerSave == other.powerSave;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier scheme over the same fields equals compares, with null strings
        // counting as 0 and booleans as 1 or 0, so equal objects hash alike. The all-default
        // instance hashes to 0.
        int result = (this.managementServerAddress != null ? this.managementServerAddress.hashCode() : 0) * 31;
        result = ((result + (this.myCallSign != null ? this.myCallSign.hashCode() : 0)) * 31 + this.gwType) * 31;
        result = (result + (this.enableHolePunching ? 1 : 0)) * 31;
        result = (result + (this.checkCallSign ? 1 : 0)) * 31;
        return result + (this.powerSave ? 1 : 0);
    }

    @Override
    public String toString() {
        // For the default instance this prints UserSettings(managementServerAddress=, myCallSign=,
        // gwType=0, enableHolePunching=false, checkCallSign=false, powerSave=false).
        StringBuilder sba = new StringBuilder();
        sba.append("UserSettings(managementServerAddress=");
        sba.append(this.managementServerAddress);
        sba.append(", myCallSign=");
        sba.append(this.myCallSign);
        sba.append(", gwType=");
        sba.append(this.gwType);
        sba.append(", enableHolePunching=");
        sba.append(this.enableHolePunching);
        sba.append(", checkCallSign=");
        sba.append(this.checkCallSign);
        sba.append(", powerSave=");
        sba.append(this.powerSave);
        sba.append(")");
        return sba.toString();
    }
}
