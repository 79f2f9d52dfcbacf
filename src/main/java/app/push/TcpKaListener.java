/*
 * A single callback that receives each keep-alive result as a string.
 */
package app.push;

/** Hears the modem's TCP keep-alive results. */
public interface TcpKaListener {
    void onTcpKaInd(String result);
}
