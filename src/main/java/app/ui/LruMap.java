/*
 * LinkedHashMap that drops its eldest entry once a put pushes the size past maxSize and reports
 * that entry to onEntryEvicted. For example, with maxSize 3, a fourth distinct key drops the
 * first. With maxSize 0 it defers to LinkedHashMap and drops nothing.
 */
package app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K, V> extends LinkedHashMap<K, V> {
    public int maxSize;

    /**
     * The base version throws, so any map with a nonzero maxSize needs a subclass that overrides
     * this.
     */
    public void onEntryEvicted(Map.Entry entry) {
        throw null;
    }

    public LruMap(int maxSize) {
        super(maxSize);
        this.maxSize = maxSize;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        boolean discard;
        if (maxSize == 0) {
            discard = super.removeEldestEntry(eldest);
        } else {
            discard = size() > maxSize;
            if (discard) {
                new StringBuilder("サイズの制限 -  最大値 = ").append(maxSize).append(" を超えるため、キー = ").append(eldest.getKey()).append("に対応するエントリーを削除します").toString();
                onEntryEvicted(eldest);
            }
        }
        return discard;
    }
}
