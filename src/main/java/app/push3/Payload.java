package app.push3;

/** What a push packet carries besides its type. */
public class Payload {
}
