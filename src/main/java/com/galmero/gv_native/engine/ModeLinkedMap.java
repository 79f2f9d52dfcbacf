/*
 * LinkedHashMap whose final mode picks a key/value typing and a size cap. Mode 0 is String to
 * CacheEntry with at most 6 entries, mode 1 is String to VideoProbe with at most 64, and any other
 * mode is untyped with at most 100. Lookups and removals with a key or value of the wrong type
 * answer false, null or the given default without querying the map. Eviction runs through
 * removeEldestEntry, so the accessOrder flag decides whether the oldest insertion or the least
 * recent access goes first.
 */
package com.galmero.gv_native.engine;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModeLinkedMap extends LinkedHashMap {
    public final int mode;

    /**
     * Mode 2 falls to the untyped default branch with the 100-entry cap, and the superclass
     * defaults keep insertion order.
     */
    public ModeLinkedMap() {
        super();
        this.mode = 2;
    }

    @Override
    public boolean containsKey(Object obj) {
        switch (this.mode) {
            case 0:
                if (obj instanceof String) {
                    return super.containsKey((String) obj);
                }
                return false;
            case 1:
                if (obj instanceof String) {
                    return super.containsKey((String) obj);
                }
                return false;
            default:
                return super.containsKey(obj);
        }
    }

    @Override
    public boolean containsValue(Object oValue) {
        switch (this.mode) {
            case 0:
                if (oValue instanceof CacheEntry) {
                    return super.containsValue((CacheEntry) oValue);
                }
                return false;
            case 1:
                if (oValue instanceof VideoProbe) {
                    return super.containsValue((VideoProbe) oValue);
                }
                return false;
            default:
                return super.containsValue(oValue);
        }
    }

    @Override
    public Object get(Object obj) {
        switch (this.mode) {
            case 0:
                if (obj instanceof String) {
                    return (CacheEntry) super.get((String) obj);
                }
                return null;
            case 1:
                if (obj instanceof String) {
                    return (VideoProbe) super.get((String) obj);
                }
                return null;
            default:
                return super.get(obj);
        }
    }

    @Override
    public Object getOrDefault(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // In modes 0 and 1 the default is cast to the mode's value type, so a default of
                // any other non-null type throws ClassCastException. A non-String key returns the
                // default unchanged.
                return obj instanceof String ? (CacheEntry) super.getOrDefault((String) obj, (CacheEntry) obj2) : obj2;
            case 1:
                return obj instanceof String ? (VideoProbe) super.getOrDefault((String) obj, (VideoProbe) obj2) : obj2;
            default:
                return super.getOrDefault(obj, obj2);
        }
    }

    @Override
    public Object remove(Object obj) {
        switch (this.mode) {
            case 0:
                if (obj instanceof String) {
                    return (CacheEntry) super.remove((String) obj);
                }
                return null;
            case 1:
                if (obj instanceof String) {
                    return (VideoProbe) super.remove((String) obj);
                }
                return null;
            default:
                return super.remove(obj);
        }
    }

    @Override // java.util.LinkedHashMap
    public final boolean removeEldestEntry(Map.Entry eldest) {
        switch (this.mode) {
            case 0:
                return super.size() > 6;
            case 1:
                return super.size() > 64;
            default:
                return size() > 100;
        }
    }

    /**
     * The argument order is loadFactor, capacity, mode, accessOrder, while the superclass takes
     * capacity, loadFactor, accessOrder. With accessOrder true, each get moves its entry to the
     * end, so eviction removes the least recently used entry.
     */
    public ModeLinkedMap(float loadFactor, int capacity, int mode, boolean accessOrder) {
        super(capacity, loadFactor, accessOrder);
        this.mode = mode;
    }

    @Override // java.util.LinkedHashMap, java.util.HashMap, java.util.AbstractMap, java.util.Map
    public boolean remove(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                if ((obj instanceof String) && (obj2 instanceof CacheEntry)) {
                    return super.remove((String) obj, (CacheEntry) obj2);
                }
                return false;
            case 1:
                if ((obj instanceof String) && (obj2 instanceof VideoProbe)) {
                    return super.remove((String) obj, (VideoProbe) obj2);
                }
                return false;
            default:
                return super.remove(obj, obj2);
        }
    }
}
