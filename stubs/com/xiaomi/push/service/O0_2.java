// Stand-in for the Xiaomi push SDK's generic stanza extension provider (not served by any registry):
// it reads the element the parser stands on into an Extension (name, namespace, prefix, text).
package com.xiaomi.push.service;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import app.push.Extension;

public class O0_2 {
    public static Extension a(XmlPullParser parser) throws IOException, XmlPullParserException {
        Extension extension = new Extension();
        extension.name = parser.getName();
        extension.namespace = parser.getNamespace();
        extension.prefix = parser.getPrefix();
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        extension.value = text.toString();
        return extension;
    }
}
