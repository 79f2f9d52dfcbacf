// Stand-in for Agoo's BaseNotifyClickActivity: only its registry of vendor parsers. A parser turns a vendor's
// notification intent into the message JSON that com.umeng.message.UmengNotifyClick reads, or answers null for
// an intent that is not its vendor's.
package com.taobao.agoo;

import android.app.Activity;
import android.content.Intent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseNotifyClickActivity extends Activity {
    private static final List<INotifyListener> listeners = new CopyOnWriteArrayList<>();

    public static void addNotifyListener(INotifyListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    /** The first message a registered parser reads from the intent, or null. */
    public static String parseNotifyIntent(Intent intent) {
        for (INotifyListener listener : listeners) {
            String msg = listener.parseMsgFromIntent(intent);
            if (msg != null) return msg;
        }
        return null;
    }

    public interface INotifyListener {
        String parseMsgFromIntent(Intent intent);
    }
}
