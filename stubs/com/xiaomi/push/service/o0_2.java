// Stand-in for two Xiaomi push SDK classes that share this name (not served by any registry): a
// connection error record (a: stage, d: whether it is final, b: its error type, c: its description)
// and, through b(), the registry of bound channels.
package com.xiaomi.push.service;

import java.util.concurrent.ConcurrentHashMap;

public class o0_2 {
    private static final o0_2 CHANNELS = new o0_2(0, false);

    public final int a;
    public final boolean d;
    public Object b;
    public String c;
    private final ConcurrentHashMap<String, m0_2> bound = new ConcurrentHashMap<>();

    public o0_2(int stage, boolean isFinal) {
        this.a = stage;
        this.d = isFinal;
    }

    public static o0_2 b() {
        return CHANNELS;
    }

    public void put(m0_2 channel) {
        bound.put(channel.chid + "/" + channel.jid, channel);
    }

    /** The channel chid bound to jid, or null. */
    public m0_2 a(String chid, String jid) {
        return jid == null ? null : bound.get(chid + "/" + jid);
    }
}
