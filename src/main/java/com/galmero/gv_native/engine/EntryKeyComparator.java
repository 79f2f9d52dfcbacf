/*
 * One comparator whose kind field picks the ordering. Kind 0 orders kotlin Pairs by their Long
 * first element, kind 1 orders EaseKey objects by time, and every other kind orders Map.Entry
 * objects by their String key. Each branch defers to Kotlin's compareValues, which ranks null
 * before any non-null value.
 */
package com.galmero.gv_native.engine;

import kotlin.Pair;

public final class EntryKeyComparator implements java.util.Comparator {
    /**
     * Fixed at construction; the objects passed to compare must match it, or the casts throw
     * ClassCastException.
     */
    public final int kind;

    public EntryKeyComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return kotlin.comparisons.ComparisonsKt.compareValues((Long) ((Pair) obj).getFirst(), (Long) ((Pair) obj2).getFirst());
            case 1:
                return kotlin.comparisons.ComparisonsKt.compareValues(((EaseKey) obj).time, ((EaseKey) obj2).time);
            case 2:
                return kotlin.comparisons.ComparisonsKt.compareValues((String) ((java.util.Map.Entry) obj).getKey(), (String) ((java.util.Map.Entry) obj2).getKey());
            case 3:
                return kotlin.comparisons.ComparisonsKt.compareValues((String) ((java.util.Map.Entry) obj).getKey(), (String) ((java.util.Map.Entry) obj2).getKey());
            default:
                return kotlin.comparisons.ComparisonsKt.compareValues((String) ((java.util.Map.Entry) obj).getKey(), (String) ((java.util.Map.Entry) obj2).getKey());
        }
    }
}
