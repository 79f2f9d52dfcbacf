/*
 * Dispatches batched query results that arrive over Binder to the requests registered under each
 * result's key in a shared concurrent map. The constructor tags the Binder with its interface
 * descriptor, and onTransact handles transaction code 1 by reading a typed list of ResultItem.
 * Each item removes its request from the map and passes the key and result code to that request's
 * callback. The map is the caller's own instance, so a request must be in it before its result
 * arrives, or the result is ignored.
 */
package app.mcs.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import liquid.ResultItem;
import liquid.SeedingRequest;
import log.McsLog;

/**
 * 批量查询结果回调 Stub（Binder 实现）。
 */
public final class BatchCallbackStub extends Binder implements IInterface {

    /** 液态服务连接 */
    public final LiquidServiceConnection connection;

    /** 待查询映射表 */
    public final ConcurrentHashMap pendingMap;

    /**
     * attachInterface binds the descriptor to this object, so queryLocalInterface with that
     * descriptor in the same process returns this stub directly.
     */
    public BatchCallbackStub(LiquidServiceConnection connection, ConcurrentHashMap pendingMap) {
        this.connection = connection;
        this.pendingMap = pendingMap;
        this.attachInterface(this, "com.heytap.mcs.liquid.service.download.result.ILiquidBatchCallback");
    }

    /**
     * code 1 接收批量结果：每个结果交给按 key 等待的请求；
     * INTERFACE_TRANSACTION 返回接口描述符。
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case 1: {
                // enforceInterface throws a SecurityException if the caller wrote a different
                // descriptor, so a mismatched sender never reaches the dispatch loop.
                data.enforceInterface("com.heytap.mcs.liquid.service.download.result.ILiquidBatchCallback");
                // createTypedArrayList returns null when the parcel holds a -1 length; a null or
                // empty list dispatches nothing but still gets a success reply.
                List items = data.createTypedArrayList(ResultItem.CREATOR);
                McsLog.info("i", "onFailedCallback - recv batch results .");
                if (items != null && !items.isEmpty()) {
                    Iterator iterator = items.iterator();
                    // Each result goes to the request waiting under its key, once; other keys are
                    // left waiting.
                    while (iterator.hasNext()) {
                        ResultItem item = (ResultItem) iterator.next();
                        // ConcurrentHashMap.remove is atomic, so if two batches race on one key
                        // only one of them receives the request.
                        SeedingRequest request = (SeedingRequest) pendingMap.remove(item.key);
                        if (request != null && request.callback != null) {
                            request.callback.onResult(item.key, item.code);
                        }
                    }
                }
                // The proxy reads an exception header first, so this reply marker is needed even
                // though no data follows.
                reply.writeNoException();
                return true;
            }
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString("com.heytap.mcs.liquid.service.download.result.ILiquidBatchCallback");
                return true;
            }
            default: {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
