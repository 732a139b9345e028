/*
 * Caches a name and an int account value for each trimmed callsign, valid for three minutes after
 * storing. An insertion-ordered LruMap capped at maxSize holds the values, and timeMap holds the
 * store times. The eviction callback and remove keep the two maps in step. A lookup must match
 * both callsign and name, and expired entries are deleted when read. Re-storing an existing
 * callsign moves it to the young end, so it is evicted last.
 */
package app.ui;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * コールサイン・名前と値のセットを保持するキャッシュの実装<br>
 */
@SuppressWarnings("CanBeFinal")
public class CallsignCache {

	/**
	 * 有効期限（3分 ＝ 3 * 60 * 1000）
	 */
	public static final Long EXPIRY_MS = 180000L;

	/**
	 * コールサインと対応する名前・値のMap
	 */
	public final Map<String, android.util.Pair<String, Integer>> entries;

	/**
	 * コールサインに対応する時刻のMap
	 */
	public final ConcurrentHashMap<String, Long> timeMap;


	/** コンストラクタ */
	public CallsignCache(@SuppressWarnings("SameParameterValue") final int maxSize) {
		super();
		// Wrapped with Collections.synchronizedMap so each single call is synchronized; the
		// eviction callback runs inside put while that lock is held.
		entries = Collections.synchronizedMap(new LruMap<String, android.util.Pair<String, Integer>>(maxSize) {
			@Override
			public void onEntryEvicted(Map.Entry eldest) {
				new StringBuilder("サイズの制限（サブ） -  最大値 = ").append(maxSize).append(" を超えるため、キー = ").append(eldest.getKey()).append("に関連する情報を削除します").toString();
				// timeMapをmapと連動させる（キーを一致させる）

				if (timeMap != null) {
					final String key = (String)eldest.getKey();
					// For example, with maxSize 2, storing A, B and then C evicts A from the value
					// map, and this line drops A's time, so both maps hold B and C.
					timeMap.remove(key);
					String timeMapLog = "Key(timeMap) : " + ((AbstractMap<String, Long>) timeMap).keySet();
				}
			}
		});
		timeMap = new ConcurrentHashMap<>();
	}

	/**
	 * 指定のコールサイン・名前に対応する値を返す。保持している情報がない場合及び期限切れの場合はnullを返す
     *
     * @return Integer
	 */
	public Integer get(String callsign, String name) {
		Integer result = null;
		// A null callsign or name gives null without touching either map.
		if (callsign != null && name != null) {
			callsign = callsign.trim();
			name = name.trim();

			// コールサインに一致するキーが存在しなければnullを返す
			boolean contains = entries.containsKey(callsign) && timeMap.containsKey(callsign);

			if (contains) {
				final Long now = System.currentTimeMillis();
				// コールサインに対して格納された時刻
				final Long timestamp = timeMap.get(callsign);
				// 格納時刻（コールサインに対する）と現在時刻の差が有効期限に入っている場合
				if (timestamp != null && now - timestamp < EXPIRY_MS) {
					new StringBuilder("取得 - 時間比較 : ").append(now - timestamp).append("ms < ").append(EXPIRY_MS).append("ms = true").toString();
					final android.util.Pair<String, Integer> nameCallsign = entries.get(callsign);
					// A differing name gives null but keeps the entry, and a successful read
					// refreshes neither the time nor the order.
					if (nameCallsign != null && name.equals(nameCallsign.first)) {
						result = nameCallsign.second;
						String matchLog = "取得(一致する項目あり) : " + callsign + " / " + name + " = " + result;
					}

				} else {
					// 有効期限を超えた場合、コールサインに対応する元の情報をMapから削除します。
					new StringBuilder("取得 - 時間比較 : ").append(timestamp != null ? (Object) (now - timestamp) : "null").append(" < ").append(EXPIRY_MS).append(" = false").toString();
					remove(callsign);
				}
			}
		}
		return result;
	}

	/**
	 * コールサインと名前のセットを格納する
	 */

	public void store(String callsign, String name, int accountId) {
		// callsign and name must be non-null because both are trimmed.
		callsign = callsign.trim();
		name = name.trim();

		// コールサインが既に存在する場合
		if (entries.containsKey(callsign)) {
			// An existing callsign goes through putAndEvict, which refreshes its time and moves it
			// to the young end.
			putAndEvict(callsign, name, accountId);
		} else {
			// A new key can push the map past maxSize; the eviction callback then removes the
			// eldest key's time.
			entries.put(callsign, new android.util.Pair<>(name, accountId));
			timeMap.put(callsign, System.currentTimeMillis());
			String entryLog = "Entry(Callsign) : " + entries.keySet() + " (Entry数 : map=" + entries.size() + "/timeMap=" + timeMap.size() + ")";
			dump();
		}
	}

	public final synchronized void putAndEvict(String callsign, String name, int accountId) {
		callsign = callsign.trim();
		name = name.trim();

		// Does nothing when the callsign is absent.
		boolean valueMatch = entries.containsKey(callsign);
		if (valueMatch) {
			String entryLog = "Entry(Callsign) : " + entries.keySet() + " (Entry数 : map=" + entries.size() + "/timeMap=" + timeMap.size() + ")";

			{
				// Walks the whole entry set to find the tail, which is the youngest entry in
				// insertion order.
				Map.Entry<String, android.util.Pair<String, Integer>> last = null;
				Set<Map.Entry<String, android.util.Pair<String, Integer>>> entrySet = entries.entrySet();
				for (Map.Entry<String, android.util.Pair<String, Integer>> entry: entrySet) {
					last = entry;
				}

				// 最後の行(last)とコールサインが違う場合
				if (last != null && !(last.getKey().equals(callsign))) {
					// 当該のコールサインに対応する情報を削除
					entries.remove(callsign);
					// A put on a key already present keeps its place, so removing it first makes
					// the put below move it to the tail. When the key is already last, the put
					// simply replaces the value.
					timeMap.remove(callsign);
				}
			}

			// コールサインと最新の名前を格納・更新（エントリリスト末端）
			entries.put(callsign, new android.util.Pair<>(name, accountId));
			// Refreshing the time restarts the three-minute window.
			timeMap.put(callsign, System.currentTimeMillis());
			String updatedEntryLog = "Entry(Callsign) : " + entries.keySet() + " (Entry数 : map=" + entries.size() + "/timeMap=" + timeMap.size() + ")";
			dump();
		}
	}

	/**
	 * Builds a text view of every entry as key=>name/value plus its stored time as an offset from
	 * the start of the current UTC day; entries without a time get no offset.
	 */
	public final String dump() {
		StringBuilder sb = new StringBuilder();
		final Calendar FROM_CAL = Calendar.getInstance(TimeZone.getTimeZone("UTC"));// 時・分・秒を0にリセット
		FROM_CAL.set(Calendar.HOUR_OF_DAY, 0);
		FROM_CAL.set(Calendar.MINUTE, 0);
		FROM_CAL.set(Calendar.SECOND, 0);

		final Long FROM_MS = FROM_CAL.getTimeInMillis();

		sb.append("{");
		for (String key : entries.keySet()) {
			sb.append(key).append("=>");

			android.util.Pair<String, Integer> nameCallsign = entries.get(key);
			if (nameCallsign != null) {
				sb.append(nameCallsign.first).append("/").append(nameCallsign.second);
			} else {
				sb.append("null");
			}

			Long timestamp = timeMap.get(key);
			if (timestamp != null) {
				sb.append("/").append(timestamp - FROM_MS).append("ms").append(", ");
			}
		}
		sb.append("}");

		return sb.toString();
	}

	public boolean remove(String callsign) {
		// callsign must not be null. Both maps drop the key, but the result is true only when the
		// value map held it.
		callsign = callsign.trim();

		// コールサインに対応するエントリを削除
		Object info = entries.remove(callsign);
		timeMap.remove(callsign);

		if (info != null) {
			String entryLog = "Entry(Callsign) : " + entries.keySet() + " (Entry数 : map=" + entries.size() + "/timeMap=" + timeMap.size() + ")";
			dump();
			return true;
		}
		return false;
	}

}
