/*
 * Receives an operation's outcome; ChannelResultSink and BufferedResult both implement it.
 */
package flutter.channel;

import java.io.Serializable;
import java.util.HashMap;

public interface ResultSink {
    void error(String errorMessage, HashMap errorDetails);

    void success(Serializable result);
}
