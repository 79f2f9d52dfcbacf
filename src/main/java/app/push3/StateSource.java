package app.push3;

public interface StateSource {
    String getState();
}
