/*
 * Concrete ContextHelper that only passes the given Android Context to its superclass.
 */
package app.push;

import android.content.Context;

public final class DeviceContextHelper extends ContextHelper {
    public DeviceContextHelper(Context context) {
        super(context);
    }
}
