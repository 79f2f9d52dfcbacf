/*
 * Payload subclass that adds only a command name.
 */
package app.push;

public class CommandPayload extends Payload {
    public String command;
}
