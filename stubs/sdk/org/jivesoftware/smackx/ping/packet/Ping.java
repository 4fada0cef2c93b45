// Stand-in for Smack 3.4's org.jivesoftware.smackx.ping.packet.Ping (XEP-0199), which Smack 3.2.1 lacks: the ping IQ.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {

    public static final String ELEMENT = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";

    public Ping() {
    }

    /** A ping get addressed to to (a server or full JID). */
    public Ping(String to) {
        setTo(to);
        setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"/>";
    }
}
