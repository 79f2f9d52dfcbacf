/*
 * Keeps only the application context reached from the given one; passing null throws.
 */
package app.push;

import android.content.Context;

/** Holds the application context of what it serves. */
public class ContextHelper {
    public final Context context;

    public ContextHelper(Context context) {
        this.context = context.getApplicationContext();
    }
}
