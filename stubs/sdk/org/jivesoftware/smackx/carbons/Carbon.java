// Stand-in for Smack 3.4's org.jivesoftware.smackx.carbons.Carbon (XEP-0280 Message Carbons), which Smack 3.2.1 lacks: the <sent/> and <received/> extensions and their provider.
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.forward.Forwarded;
import org.xmlpull.v1.XmlPullParser;

public class Carbon implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:carbons:2";

    /** Whether the copied message was sent or received by another resource of this account. */
    public enum Direction {
        received,
        sent
    }

    private final Direction direction;
    private final Forwarded forwarded;

    public Carbon(Direction direction, Forwarded forwarded) {
        this.direction = direction;
        this.forwarded = forwarded;
    }

    public Direction getDirection() {
        return direction;
    }

    public Forwarded getForwarded() {
        return forwarded;
    }

    public String getElementName() {
        return direction.toString();
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(NAMESPACE).append("\">");
        if (forwarded != null) {
            buf.append(forwarded.toXML());
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {

        /** The element name gives the direction; its forwarded child holds the copy. */
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            Direction direction = Direction.valueOf(parser.getName());
            Forwarded forwarded = null;
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && Forwarded.ELEMENT.equals(parser.getName())) {
                    forwarded = (Forwarded) new Forwarded.Provider().parseExtension(parser);
                } else if (eventType == XmlPullParser.END_TAG && direction.toString().equals(parser.getName())) {
                    done = true;
                }
            }
            return new Carbon(direction, forwarded);
        }
    }
}
