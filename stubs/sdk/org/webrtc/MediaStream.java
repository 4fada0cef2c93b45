// Stand-in for WebRTC's org.webrtc.MediaStream: a labelled list of audio tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
	public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
	final String label;

	MediaStream(String label) {
		this.label = label;
	}

	public boolean addTrack(AudioTrack track) {
		PeerConnectionFactory.record("MediaStream.addTrack " + track.id);
		return audioTracks.add(track);
	}

	@Override
	public String toString() {
		// Unlike WebRTC's toString, there is no ":V=" video track count.
		return "[" + label + ":A=" + audioTracks.size() + "]";
	}
}
