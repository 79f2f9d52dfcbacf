package com.galmero.gv_native.engine;

import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

/**
 * Orders segment indices by their distance to a fixed position, as computed by the owning
 * renderer. Elements must be Numbers.
 */
public final class SegmentDistanceComparator implements Comparator {
    public final GlSegmentRenderer owner;
    public final int position;

    public SegmentDistanceComparator(GlSegmentRenderer owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        GlSegmentRenderer glSegmentRenderer = this.owner;
        int position = this.position;
        return ComparisonsKt.compareValues(glSegmentRenderer.distanceToSegment(((Number) obj).intValue(), position), glSegmentRenderer.distanceToSegment(((Number) obj2).intValue(), position));
    }
}
