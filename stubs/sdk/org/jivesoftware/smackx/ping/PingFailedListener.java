// Stand-in for Smack 3.4's org.jivesoftware.smackx.ping.PingFailedListener (XEP-0199), which Smack 3.2.1 lacks.
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {

    /** The server did not answer a ping in time. */
    void pingFailed();
}
