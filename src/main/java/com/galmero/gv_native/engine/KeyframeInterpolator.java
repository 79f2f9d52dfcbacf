/*
 * Samples named animation tracks at a given time, where each track is a list of EaseKey keys.
 * sampleTrack clamps to the first or last key outside their range; otherwise it finds the
 * surrounding pair and blends their values with the starting key's easing. Tracks absent from the
 * map fall back to defaultValues, which gives values for alpha, dx, dy, scale, rot and reveal.
 */
package com.galmero.gv_native.engine;

import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import kotlin.ranges.RangesKt;


public abstract class KeyframeInterpolator {
    public static final Object defaultValues;

    static {
        Pair[] entries = new Pair[6];
        Double one = 1.0d;
        entries[0] = new Pair("alpha", one);
        Double zero = 0.0d;
        entries[1] = new Pair("dx", zero);
        entries[2] = new Pair("dy", zero);
        entries[3] = new Pair("scale", one);
        entries[4] = new Pair("rot", zero);
        entries[5] = new Pair("reveal", one);
        defaultValues = MapsKt.mapOf(entries);
    }

    /**
     * The keys must be in ascending time order, since the clamping and the forward scan below
     * assume it.
     */
    public static double sampleTrack(Map tracks, String track, double time) {
        double progress;
        double eased;
        List list = (List) tracks.get(track);
        if (list != null) {
            // An empty track yields 0.0, not the track's default.
            if (list.isEmpty()) {
                return 0.0d;
            }
            if (time <= ((EaseKey) list.get(0)).time) {
                return ((EaseKey) list.get(0)).value;
            }
            EaseKey last = (EaseKey) list.get(list.size() - 1);
            if (time >= last.time) {
                return last.value;
            }
            // Capping i at size - 2 keeps i + 1 a valid index.
            int size = list.size() - 2;
            int i = 0;
            // i advances while the next key is not after time, leaving from.time <= time <
            // to.time; keys at 0, 1 and 3 with time 2 stop at i = 1.
            while (i < size && time >= ((EaseKey) list.get(i + 1)).time) {
                i++;
            }
            EaseKey from = (EaseKey) list.get(i);
            EaseKey to = (EaseKey) list.get(i + 1);
            double span = to.time - from.time;
            // A zero or negative span, from keys sharing a time, jumps straight to the end value.
            if (span <= 0.0d) {
                progress = 1.0d;
            } else {
                progress = RangesKt.coerceIn((time - from.time) / span, 0.0d, 1.0d);
            }
            double delta = to.value - from.value;
            String ease = from.ease;
            // The hash switch followed by equals picks the curve, and unknown names fall back to
            // linear. Example: keys (time 0, value 0) and (time 2, value 10) at time 0.5 give
            // progress 0.25, so linear returns 2.5 and inCubic returns 0.15625.
            switch (ease.hashCode()) {
                case -1810886122:
                    if (ease.equals("inOutSine")) {
                        eased = (1 - Math.cos(progress * Math.PI)) / 2;
                        return delta * eased + from.value;
                    }
                    eased = progress;
                    break;
                case -1184742062:
                    if (ease.equals("inSine")) {
                        eased = 1 - Math.cos((progress * Math.PI) / 2);
                        return delta * eased + from.value;
                    }
                    eased = progress;
                    break;
                case -1107504811:
                    if (ease.equals("outBack")) {
                        double shifted = progress - 1;
                        // Back easing 1 + 2.70158 * s^3 + 1.70158 * s^2 with s = progress - 1
                        // rises past 1 before settling; progress 0.8 gives about 1.046.
                        eased = 1.70158d * shifted * shifted + (2.70158d * shifted * shifted * shifted + 1);
                        return delta * eased + from.value;
                    }
                    eased = progress;
                    break;
                case -1106990341:
                    if (ease.equals("outSine")) {
                        eased = Math.sin((progress * Math.PI) / 2);
                        return delta * eased + from.value;
                    }
                    eased = progress;
                    break;
                case -1102672091:
                    ease.equals("linear");
                    eased = progress;
                    break;
                case -317325087:
                    if (ease.equals("inOutCubic")) {
                        if (progress < 0.5d) {
                            eased = 4 * progress * progress * progress;
                        } else {
                            // The second half mirrors the first: at progress 0.75, shifted is 0.5
                            // and eased is 1 - 0.125 / 2 = 0.9375.
                            double shifted = -2 * progress + 2;
                            eased = 1 - shifted * shifted * shifted / 2;
                        }
                        return delta * eased + from.value;
                    }
                    eased = progress;
                    break;
                case 3208383:
                    // "hold" keeps the start value until the next key
                    if (ease.equals("hold")) {
                        eased = 0.0d;
                    } else {
                        eased = progress;
                    }
                    break;
                case 28607644:
                    if (ease.equals("outCubic")) {
                        double remaining = 1 - progress;
                        eased = 1 - (remaining * remaining * remaining);
                        return delta * eased + from.value;
                    }
                    eased = progress;
                    break;
                case 1913271589:
                    if (ease.equals("inCubic")) {
                        eased = progress * progress * progress;
                        return delta * eased + from.value;
                    }
                    eased = progress;
                    break;
                default:
                    eased = progress;
                    break;
            }
            return delta * eased + from.value;
        }
        // MapsKt.getValue throws NoSuchElementException for a name not in defaultValues.
        return ((Number) MapsKt.getValue((Map) defaultValues, track)).doubleValue();
    }
}
