package app.push3;

public class ReadException extends Exception {
    public ReadException(String message) {
        super(message);
    }
}
