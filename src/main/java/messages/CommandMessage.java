/*
 * Plain mutable holder; ints default to 0 and strings to null until MessageHandler fills them.
 */
package messages;

/** A result the MCS app sends back: the command it answers, its result code and payload. */
public final class CommandMessage {
    public int command;
    public int responseCode;
    public String content;
    public String packageName;
    public String miniPackageName;
}
