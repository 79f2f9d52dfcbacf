/*
 * Callback receiving the MCS app's result code for a package auth query.
 */
package aidl;

import android.os.IInterface;

/** "...download.result.IPackageAuthCallback": the MCS app's answer to a package auth query. */
public interface PackageAuthResultListener extends IInterface {
    void onAuthResult(int resultCode);
}
