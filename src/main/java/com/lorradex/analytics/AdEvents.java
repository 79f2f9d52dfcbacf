/*
 * Ad event reporter that packs each event into a SparseArray and hands it to one Function, using
 * Handlers.FALLBACK when null is passed. Positional arguments go under keys 0 upward in parameter
 * order, next to two fixed marker keys, and the handler's return value is discarded. Each array's
 * initial capacity equals its entry count.
 */
package com.lorradex.analytics;

import android.util.SparseArray;

import com.lorradex.handler.Handlers;
import com.lorradex.meta.TypeTag;

import java.util.function.Function;

/** 广告事件管理类 */
@TypeTag(value = { 0, 1, 2010, 83 })
public class AdEvents {
    
    public final Function<SparseArray<Object>, Object> handler;
    
    public AdEvents(Function<SparseArray<Object>, Object> handler) {
        this.handler = handler != null ? handler : Handlers.FALLBACK;
    }
    
    /** 报告广告加载事件 */
    public void reportAdLoad() {
        SparseArray<Object> args = new SparseArray<>(2);
        // Load carries no arguments, only the two fixed keys, hence capacity 2.
        args.put(-99999987, 221101);
        args.put(-99999985, Void.class);
        handler.apply(args);
    }
    
    /** 报告广告展示事件 */
    public void reportAdShow(long index,long adCode, String adType, String adPosition) {
        SparseArray<Object> args = new SparseArray<>(6);
        args.put(0, index);
        args.put(1, adCode);
        args.put(2, adType);
        args.put(3, adPosition);
        // Event code under -99999987 and Void.class under -99999985, the same two keys every
        // event sets.
        args.put(-99999987, 221103);
        args.put(-99999985, Void.class);
        handler.apply(args);
    }
    
    /** 报告广告关闭事件 */
    public void reportAdClose(long adId, long index,String adType, String adPosition) {
        SparseArray<Object> args = new SparseArray<>(6);
        // Here key 0 is adId and key 1 is index, unlike show and click where key 0 is index and
        // key 1 is adCode.
        args.put(0, adId);
        args.put(1, index);
        args.put(2, adType);
        args.put(3, adPosition);
        args.put(-99999987, 221104);
        args.put(-99999985, Void.class);
        handler.apply(args);
    }
    
    /** 报告广告点击事件 */
    public void reportAdClick(long index, long adCode,String adType, String adPosition) {
        SparseArray<Object> args = new SparseArray<>(6);
        args.put(0, index);
        args.put(1, adCode);
        args.put(2, adType);
        args.put(3, adPosition);
        args.put(-99999987, 221102);
        args.put(-99999985, Void.class);
        handler.apply(args);
    }
    
    /** 报告广告错误事件 */
    public void reportAdError(long adCode, String adType, String adPosition) {
        SparseArray<Object> args = new SparseArray<>(5);
        // Error events have no index, so adCode takes key 0 and type and position shift to keys 1
        // and 2.
        args.put(0, adCode);
        args.put(1, adType);
        args.put(2, adPosition);
        args.put(-99999987, 221105);
        args.put(-99999985, Void.class);
        handler.apply(args);
    }
    
    /** 报告广告奖励事件 */
    public void reportAdReward(String adType, String adPosition) {
        SparseArray<Object> args = new SparseArray<>(4);
        // Reward has only type and position, at keys 0 and 1.
        args.put(0, adType);
        args.put(1, adPosition);
        args.put(-99999987, 221106);
        args.put(-99999985, Void.class);
        handler.apply(args);
    }
}
