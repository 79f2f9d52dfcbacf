/*
 * Session reporter whose single event sends no arguments, only its code and the Void.class marker.
 */
package com.lorradex.analytics;

import android.util.SparseArray;

import com.lorradex.handler.Handlers;
import com.lorradex.meta.TypeTag;

import java.util.function.Function;

/** 会话事件管理类 */
@TypeTag(value = { 0, 1, 2010, 27 })
public class SessionEvents {
    
    public final Function<SparseArray<Object>, Object> handler;
    
    public SessionEvents(Object handler) {
        // A non-null argument that is not a Function fails here with ClassCastException.
        this.handler = handler != null ? (Function) handler : Handlers.FALLBACK;
    }

    /** 报告会话开始事件 */
    public void reportSessionStart() {
        SparseArray<Object> args = new SparseArray<>(2);
        args.put(-99999987, 223101);
        args.put(-99999985, Void.class);
        handler.apply(args);
    }

}
