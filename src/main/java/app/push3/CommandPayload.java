package app.push3;

public class CommandPayload extends Payload {
    public String command;
}
