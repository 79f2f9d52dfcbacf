/*
 * A plain data holder for the parts of a stanza error.
 */
package app.push;

import java.util.List;

public class StanzaError {
    public int code;
    public String type;
    public String reason;
    public String condition;
    public String message;
    public List extensions;
}
