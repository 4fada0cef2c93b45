// Stand-in for WebRTC's org.webrtc.AudioSource: holds the constraints it was made with; it captures no audio.
package org.webrtc;

public class AudioSource {
	final MediaConstraints constraints;

	AudioSource(MediaConstraints constraints) {
		this.constraints = constraints;
	}
}
