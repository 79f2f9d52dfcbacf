/*
 * Orders integer indices by the long values they select in a shared array, so sorting indices
 * ranks them without reordering the array.
 */
package com.galmero.gv_native.engine;

import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

public final class LongIndexComparator implements Comparator {
    public final long[] values;

    public LongIndexComparator(long[] values) {
        this.values = values;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Both objects must be Numbers within the array bounds.
        return ComparisonsKt.compareValues(values[((Number) obj).intValue()], values[((Number) obj2).intValue()]);
    }
}
