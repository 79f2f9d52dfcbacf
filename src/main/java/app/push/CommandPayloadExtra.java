/*
 * Payload subclass that carries just one command string.
 */
package app.push;

public class CommandPayloadExtra extends Payload {
    public String command;
}
