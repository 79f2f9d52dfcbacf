/*
 * Message stanza model: Packet addressing plus sequence values, text content, two flags and a list
 * of extension elements.
 */
package app.push;

import java.util.ArrayList;
import java.util.List;

/** A message stanza with its attributes, body and extension elements. */
public class Message extends Packet {
    public String seq;
    public String mseq;
    public String fseq;
    public String status;
    public String language;
    public String subject;
    public String body;
    public String encode;
    public String thread;
    public boolean encrypted;
    public boolean isTransient;
    /**
     * Starts empty and is final, so entries are added to it and the list itself is never replaced.
     */
    public final List<Extension> extensions = new ArrayList<>();
}
