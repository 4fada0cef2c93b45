// Part of the stand-in for Smack 3.4's XEP-0184 receipts (Smack 3.2.1 lacks them): moves a parser to the end tag of the element it is on.
package org.jivesoftware.smackx.receipts;

import org.xmlpull.v1.XmlPullParser;

final class ElementSkipper {

    private ElementSkipper() {
    }

    /** Leaves the parser on the end tag of the element named name that it currently starts. */
    static void skipToEnd(XmlPullParser parser, String name) throws Exception {
        int depth = parser.getDepth();
        while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth
                && name.equals(parser.getName()))) {
            parser.next();
        }
    }
}
