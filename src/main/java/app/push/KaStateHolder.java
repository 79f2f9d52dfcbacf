/*
 * Keeps one shared KaState, created once when this class first initializes.
 */
package app.push;

public final class KaStateHolder {
    public static final KaState instance = new KaState();

    private KaStateHolder() {
    }
}
