package com.galmero.gv_native.engine;

import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;

/**
 * Orders segment indices by their distance to a fixed frame, as computed by the owning
 * renderer. Elements must be Numbers.
 */
public final class SegmentDistanceComparator implements Comparator {
    public final GlSegmentRenderer renderer;
    public final int frame;

    public SegmentDistanceComparator(GlSegmentRenderer renderer, int frame) {
        this.renderer = renderer;
        this.frame = frame;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(this.renderer.distanceToSegment(((Number) obj).intValue(), this.frame), this.renderer.distanceToSegment(((Number) obj2).intValue(), this.frame));
    }
}
