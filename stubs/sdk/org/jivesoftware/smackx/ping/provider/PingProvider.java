// Stand-in for Smack 3.4's org.jivesoftware.smackx.ping.provider.PingProvider (XEP-0199), which Smack 3.2.1 lacks: parses <ping xmlns="urn:xmpp:ping"/>.
package org.jivesoftware.smackx.ping.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

    /** The ping element is empty; the parser is left on its end tag. */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        while (!(parser.getEventType() == XmlPullParser.END_TAG && Ping.ELEMENT.equals(parser.getName()))) {
            parser.next();
        }
        return new Ping();
    }
}
