package app.push2;

import java.util.concurrent.CopyOnWriteArraySet;

import app.push3.TcpKaListener;

/** Who hears the modem keep-alive callback. */
public final class ModemKeepAliveHolder {
    public final CopyOnWriteArraySet<TcpKaListener> listeners = new CopyOnWriteArraySet<>();
}
