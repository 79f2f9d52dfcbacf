package androidx.window.embedding;

/** Hash steps the data classes' hashCode methods share. */
public final class h_2 {
    private h_2() {}

    /** (acc + hash(v)) * m. */
    public static int a(int acc, double v, int m) {
        return (acc + Double.hashCode(v)) * m;
    }
}
