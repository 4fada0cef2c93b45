// Stand-in for Smack 3.4's org.jivesoftware.smackx.receipts.DeliveryReceipt (XEP-0184 Message Delivery Receipts), which Smack 3.2.1 lacks: the <received/> extension and its provider.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceipt implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "received";

    /** Id of the message whose delivery this confirms. */
    private final String id;

    public DeliveryReceipt(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"" + (id != null ? " id=\"" + id + "\"" : "") + "/>";
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            DeliveryReceipt receipt = new DeliveryReceipt(parser.getAttributeValue("", "id"));
            ElementSkipper.skipToEnd(parser, ELEMENT);
            return receipt;
        }
    }
}
