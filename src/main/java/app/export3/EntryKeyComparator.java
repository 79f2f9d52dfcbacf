package app.export3;

import core.Pair;

/**
 * kind selects the element type. Elements of any other type throw ClassCastException.
 */
public final class EntryKeyComparator implements java.util.Comparator {
    public final int kind;

    public EntryKeyComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Kind 0 compares Pair first values as Long, kind 1 compares EaseKey times, and any other
        // kind compares String entry keys.
        switch (this.kind) {
            case 0:
                return com.bumptech.glide.c_2.g((Long) ((Pair) obj).first, (Long) ((Pair) obj2).first);
            case 1:
                return com.bumptech.glide.c_2.g(((EaseKey) obj).time, ((EaseKey) obj2).time);
            case 2:
                return com.bumptech.glide.c_2.g((String) ((java.util.Map.Entry) obj).getKey(), (String) ((java.util.Map.Entry) obj2).getKey());
            case 3:
                return com.bumptech.glide.c_2.g((String) ((java.util.Map.Entry) obj).getKey(), (String) ((java.util.Map.Entry) obj2).getKey());
            default:
                return com.bumptech.glide.c_2.g((String) ((java.util.Map.Entry) obj).getKey(), (String) ((java.util.Map.Entry) obj2).getKey());
        }
    }
}
