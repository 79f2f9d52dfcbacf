package androidx.window.embedding;

/** Hash steps the data classes' hashCode methods share. */
public final class h_2 {
    private h_2() {}

    /** (acc + hash(v)) * m. */
    public static int a(int acc, double v, int m) {
        return (acc + Double.hashCode(v)) * m;
    }

    /** sb.append(v).toString(). */
    public static String p(StringBuilder sb, Object v) {
        sb.append(v);
        return sb.toString();
    }

    /** new StringBuilder(s). */
    public static StringBuilder q(String s) {
        return new StringBuilder(s);
    }

    /** The event code under codeKey and v under valueKey. */
    public static void t(int code, android.util.SparseArray<Object> args, int codeKey, int valueKey, Object v) {
        args.put(codeKey, code);
        args.put(valueKey, v);
    }
}
