/*
 * A binder interface that receives a log upload's progress status and, at the end, the compressed
 * log's URI and result code.
 */
package app.push;

import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;

/** The Market app's log upload callback ("com.xiaomi.market.IUploadThirdLogServiceCallback"). */
public interface UploadLogCallback extends IInterface {
    void reportStatus(int status) throws RemoteException;

    /** The compressed log's URI (null on failure) and the result code (0 done). */
    void onLogUri(Uri uri, int code) throws RemoteException;
}
