/*
 * A checked exception carrying only a message and no cause.
 */
package app.push;

public class ReadException extends Exception {
    public ReadException(String message) {
        super(message);
    }
}
