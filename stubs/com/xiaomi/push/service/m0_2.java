// Stand-in for the Xiaomi push SDK's bound channel record (not served by any registry): the channel,
// the account it is bound to, and its security key (i).
package com.xiaomi.push.service;

public class m0_2 {
    public final String chid;
    public final String jid;
    public final String i;

    public m0_2(String chid, String jid, String security) {
        this.chid = chid;
        this.jid = jid;
        this.i = security;
    }
}
