/*
 * Supplies a current state as a string on request.
 */
package app.push;

public interface StateSource {
    String getState();
}
