package app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Locale;

import app.util.ExecutorUtils;
import jp.co.brisarix.rs_ms3a.app.MyApplication;

/**
 * The settings, kept in the SharedPreferences file "rsma3a.setting" under the keys and defaults
 * of the gateway's first version. One shared object answers the gateway's questions about them.
 */
public final class AllowList {
    public static final ServerAddress ManagementServerAddress = new ServerAddress();
    public static final Item<String> GatewayCallSign = new Item<>("CS", "");
    public static final Item<Integer> GatewayType = new Item<>("GW", 1);
    public static final Item<Boolean> EnableHolePunching = new Item<>("HOLE_PUNCHING", false);
    public static final Item<Boolean> CheckAllowCallSign = new Item<>("ALLOWCALLSIGN", false);
    public static final Item<Boolean> PowerSave = new Item<>("PS", true);
    public static final CallSignList AllowCallSignList = new CallSignList();

    public static final AllowList instance = new AllowList();

    static SharedPreferences preferences() {
        return MyApplication.getInstance().getSharedPreferences("rsma3a.setting", Context.MODE_PRIVATE);
    }

    /** One setting: its key and the value it has until one is saved. */
    public static class Item<T> {
        public final String key;
        public final T defaultValue;

        Item(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        @SuppressWarnings("unchecked")
        public T getValue() {
            Object value = preferences().getAll().get(key);
            return value != null ? (T) value : defaultValue;
        }

        public void setValue(T value) {
            SharedPreferences.Editor editor = preferences().edit();
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, (String) value);
            }
            editor.apply();
        }

        public String stringValue() {
            return String.valueOf(getValue());
        }

        public boolean booleanValue() {
            return Boolean.TRUE.equals(getValue());
        }
    }

    /** The management server: the Japan preset is the default, the global one is empty. */
    public static final class ServerAddress extends Item<String> {
        public final String jpAddress = "trust.d-star.info";
        public final String globalAddress = "";

        ServerAddress() {
            super("MS", "trust.d-star.info");
        }
    }

    /** The 30 allowed-callsign slots, ALLOWCALLSIGN00 to ALLOWCALLSIGN29. */
    public static final class CallSignList {
        static String key(int index) {
            return "ALLOWCALLSIGN" + String.format(Locale.US, "%02d", index);
        }

        public void setCallSign(String callSign, int index) {
            preferences().edit().putString(key(index), callSign).apply();
        }
    }

    public static String getManagementServerAddress() {
        return ManagementServerAddress.getValue();
    }

    public static int getGwType() {
        return GatewayType.getValue();
    }

    public static boolean getEnableHolePunching() {
        return EnableHolePunching.getValue();
    }

    public String getServerAddress() {
        return getManagementServerAddress();
    }

    /** The GW type: 1 Japan, 2 global. */
    public int getMode() {
        return getGwType();
    }

    /** The gateway callsign as the 8 bytes that packets carry. */
    public byte[] getCallSign() {
        return ExecutorUtils.toBytes(GatewayCallSign.getValue());
    }

    /** Hole punching allowed: the flag that packets carry in bit 0 of byte 5. */
    public boolean isHolePunchingEnabled() {
        return getEnableHolePunching();
    }

    /** The filled slots, in slot order. */
    public ArrayList<String> getCallSigns() {
        ArrayList<String> callSigns = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            String callSign = preferences().getString(CallSignList.key(i), "");
            if (!callSign.isEmpty()) {
                callSigns.add(callSign);
            }
        }
        return callSigns;
    }
}
