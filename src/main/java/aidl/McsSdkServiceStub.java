/*
 * Holds the transaction code McsSdkServiceProxy uses when it sends handleBind.
 */
package aidl;

public final class McsSdkServiceStub {
    /** Transaction code of handleBind. */
    public static final int code = 1;

    private McsSdkServiceStub() {
    }
}
