// Stand-in for WebRTC's org.webrtc.AudioTrack: a named track over an AudioSource; it carries no audio.
package org.webrtc;

public class AudioTrack {
	final String id;
	final AudioSource source;

	AudioTrack(String id, AudioSource source) {
		this.id = id;
		this.source = source;
	}
}
