// Stand-in for WebRTC's org.webrtc.MediaConstraints: mandatory and optional key/value constraints.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {

	/**
	 * Unlike WebRTC's KeyValuePair, this one has no getKey or getValue accessors.
	 */
	public static class KeyValuePair {
		private final String key;
		private final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public String toString() {
			return key + ": " + value;
		}
	}

	public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
	public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

	@Override
	public String toString() {
		return "mandatory: " + mandatory + ", optional: " + optional;
	}
}
