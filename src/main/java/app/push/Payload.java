package app.push;

/** What a push packet carries besides its type. */
public class Payload {
}
