package com.welnotec.utils;

import com.welnotec.models.XMPPMeta;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;

/**
 * Parses {@code <meta xmlns="welnotec:meta">} with the child elements type, url and mime into an
 * XMPPMeta (the form XMPPMeta.toXML writes). Unknown children are skipped; an unknown type leaves
 * type null.
 */
public class MetaXMPPExtensionProvider implements PacketExtensionProvider {

    public MetaXMPPExtensionProvider() {
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        final XMPPMeta meta = new XMPPMeta();
        final int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                String name = parser.getName();
                if ("type".equals(name)) {
                    meta.type = parseType(parser.nextText());
                } else if ("url".equals(name)) {
                    meta.url = parser.nextText();
                } else if ("mime".equals(name)) {
                    meta.mime = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return meta;
    }

    private static XMPPMeta.Type parseType(String text) {
        try {
            return XMPPMeta.Type.valueOf(text.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
