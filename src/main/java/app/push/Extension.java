/*
 * Plain holder for an uninterpreted stanza element's fields; all are public and null until set.
 */
package app.push;

/** An element inside a stanza that the connection does not interpret: its name, namespace and text. */
public class Extension {
    public String parent;
    public String name;
    public String namespace;
    public String prefix;
    public String extra;
    public String value;
}
