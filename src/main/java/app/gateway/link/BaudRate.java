/*
 * Enumerates four baud rates, each pairing an index from 0 to 3, which getValue returns, with its
 * numeric rate.
 */
package app.gateway.link;

import java.util.HashMap;
import java.util.Map;

import app.lookup.IntValued;

/**
 * ボーレートを示す列挙型
 */
public enum BaudRate implements IntValued {

    b4800(0, 4800),    // インデックス値とボーレートの列挙子を定義
    b9600(1, 9600),
    b19200(2, 19200),
    b38400(3, 38400);

    /**
     * This is the index, not the rate, so b9600.getValue() is 1 rather than 9600.
     */
    public final int value;
    public final int rate;

    @Override
    public int getValue() {
        return value;
    }

    BaudRate(int index, int rate) {
        this.value = index;
        this.rate = rate;
    }

    static {
        Map<Integer, IntValued> rates = new HashMap<>();
        for (IntValued item : values()) {
            rates.put(item.getValue(), item);
        }
    }
}
