/*
 * Holds the push server mode in one static field, 0 by default.
 */
package app.push;

public final class Environment {
    /** Which push servers: 2 sandbox, 3 the fallback host, anything else production. */
    public static int mode;

    private Environment() {
    }
}
