/*
 * Wraps one Runnable in a final field fixed at construction.
 */
package flutter.channel;

public final class RunnableHolder {
    public final Runnable runnable;

    public RunnableHolder(Runnable runnable) {
        this.runnable = runnable;
    }
}
