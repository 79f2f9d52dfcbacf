/*
 * Marks push payload types, which must be Java-serializable.
 */
package app.push;

import java.io.Serializable;

public interface PushPayload extends Serializable {

}
