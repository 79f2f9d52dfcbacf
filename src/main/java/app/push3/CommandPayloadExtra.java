package app.push3;

public class CommandPayloadExtra extends Payload {
    public String command;
}
