/*
 * Keeps a list of 8-byte keys, each stamped with its insertion time, behind the single keysLock
 * that every method takes. addKey rejects other lengths, containsKey compares contents, and
 * removeExpired drops keys 60000 ms old or more.
 */
package app.net.relay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyCache {
    public final List<KeyEntry> keys = new ArrayList();
    public final Object keysLock = new Object();

    public boolean containsKey(byte[] key) {
        synchronized (keysLock) {
            for (int i = 0; i < keys.size(); i++) {
                if (Arrays.equals(key, keys.get(i).key)) {
                    return true;
                }
            }
            return false;
        }
    }

    public void removeExpired() {
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (keysLock) {
            int i = 0;
            while (i < keys.size()) {
                // Age is measured from insertion. The index advances only when nothing was
                // removed, because a removal shifts the next entry into position i.
                if (currentTimeMillis - keys.get(i).timestamp >= 60000) {
                    keys.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    public void clear() {
        synchronized (keysLock) {
            keys.clear();
        }
    }

    public boolean addKey(byte[] key) {
        if (key.length != 8) {
            return false;
        }
        KeyEntry keyEntry = new KeyEntry(key);
        synchronized (keysLock) {
            keys.add(keyEntry);
        }
        return true;
    }
}
