/*
 * Page-view reporter: reportPageView puts pageId under key 0 and the data map under key 1, adds
 * the event code and Void.class marker keys, then calls the handler, which falls back to
 * Handlers.FALLBACK when null.
 */
package com.lorradex.analytics;

import android.util.SparseArray;

import com.lorradex.handler.Handlers;
import com.lorradex.meta.TypeTag;

import java.util.Map;
import java.util.function.Function;

/** 页面浏览事件管理类 */
@TypeTag(value = { 0, 1, 2010, 19 })
public class PageViewEvents {
    
    public final Function<SparseArray<Object>, Object> handler;
    
    public PageViewEvents(Function<SparseArray<Object>, Object>  handler) {
        this.handler = handler != null ? handler : Handlers.FALLBACK;
    }
    
    /** 报告页面浏览事件 */
    public void reportPageView(int pageId, Map data) {
        SparseArray<Object> args = new SparseArray<>(4);
        args.put(0, pageId);
        args.put(1, data);
        args.put(-99999987, 100101);
        args.put(-99999985, Void.class);
        handler.apply(args);
    }
}
