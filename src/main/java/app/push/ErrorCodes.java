/*
 * Derives a connection failure's cause code from the exception's message and from its cause's
 * type.
 */
package app.push;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/** The cause code of a connection failure: 105, 109, 110, 199, 499 (BOSH), or 0 for anything else. */
public final class ErrorCodes {
    private ErrorCodes() {
    }

    public static int getCode(Exception exception) {
        // The direct cause is tested when there is one, otherwise the exception itself. For
        // example, an IOException wrapping a SocketTimeoutException gives 105.
        Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
        String message = String.valueOf(exception.getMessage());
        // The message check comes first and uses the outer exception, so it wins over any socket
        // cause. A null message becomes "null" and never matches.
        if (message.startsWith("Terminal binding condition encountered")) {
            return 499;
        }
        if (cause instanceof SocketTimeoutException) {
            return 105;
        }
        if (cause instanceof SocketException) {
            // The socket message is matched case-insensitively. A SocketException that matches
            // neither phrase gives 199.
            String text = String.valueOf(cause.getMessage()).toLowerCase();
            if (text.contains("connection reset")) {
                return 109;
            }
            if (text.contains("broken pipe")) {
                return 110;
            }
            return 199;
        }
        return cause instanceof IOException ? 199 : 0;
    }
}
