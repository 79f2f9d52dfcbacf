/*
 * Holds keep-alive listeners in a copy-on-write set, so duplicates are dropped and iteration
 * tolerates concurrent changes.
 */
package app.push;

import java.util.concurrent.CopyOnWriteArraySet;

/** Who hears the modem keep-alive callback. */
public final class ModemKeepAliveHolder {
    public final CopyOnWriteArraySet<TcpKaListener> listeners = new CopyOnWriteArraySet<>();
}
