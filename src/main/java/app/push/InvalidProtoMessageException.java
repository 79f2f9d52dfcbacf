/*
 * IOException subtype that carries only a message string.
 */
package app.push;

import java.io.IOException;

public class InvalidProtoMessageException extends IOException {
    public InvalidProtoMessageException(String message) {
        super(message);
    }
}
