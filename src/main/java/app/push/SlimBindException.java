/*
 * A checked exception for push connection failures. The two-argument form also keeps the cause in
 * a public field.
 */
package app.push;

/** A push connection or bind failure; throwable is the underlying cause when there is one. */
public class SlimBindException extends Exception {
    public Throwable throwable;

    /**
     * throwable stays null here.
     */
    public SlimBindException(String message) {
        super(message);
    }

    public SlimBindException(String message, Throwable throwable) {
        super(message, throwable);
        this.throwable = throwable;
    }
}
