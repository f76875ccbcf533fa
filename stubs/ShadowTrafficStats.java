// Stand-in for the device's per-app traffic counters: Robolectric's TrafficStats answers -1 for
// every uid. Tests name it in @Config(shadows = ...) and raise a uid's counters with add.
package stubs;

import android.net.TrafficStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Counts only what add supplies, so a uid never added reads 0, unlike Android, which reports the
 * kernel's per-uid totals.
 */
@Implements(TrafficStats.class)
public class ShadowTrafficStats {
    private static final Map<Integer, long[]> BYTES = new ConcurrentHashMap<>();

    public static void add(int uid, long rx, long tx) {
        long[] bytes = BYTES.computeIfAbsent(uid, u -> new long[2]);
        bytes[0] += rx;
        bytes[1] += tx;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return BYTES.getOrDefault(uid, new long[2])[0];
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return BYTES.getOrDefault(uid, new long[2])[1];
    }
}
