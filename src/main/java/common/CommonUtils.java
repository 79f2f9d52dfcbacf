/*
 * Builds the key a perf record is grouped by: String.valueOf of the detail field only, so a null
 * detail yields "null".
 */
package common;

import stats.PerfRecord;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** Perf records with the same key and detail are summed. */
    public static String keyOf(PerfRecord record) {
        return String.valueOf(record.detail);
    }
}
