package app.push3;

public final class KaStateHolder {
    public static final KaState instance = new KaState();

    private KaStateHolder() {
    }
}
