// Stand-in for WebRTC's org.webrtc.DataChannel: the app only names the type; the stand-in never opens one.
package org.webrtc;

public class DataChannel {
}
