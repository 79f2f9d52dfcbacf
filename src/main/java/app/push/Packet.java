/*
 * Holds a stanza's addressing, identity, type, app id and error fields.
 */
package app.push;

/** A stanza the push connection received. */
public class Packet {
    public String channelId;
    public String from;
    public String to;
    public String id;
    public String type;
    public String appId;
    public StanzaError error;
}
