// Stand-in for the app's patched WebRTC voice engine settings (org.webrtc.voiceengine.WebRtcAudioUtils):
// it keeps the record-to-file flag, the record file (made empty by the stand-in PeerConnectionFactory when a call's audio track is made) and the audio source; no audio is captured or written.
package org.webrtc.voiceengine;

import java.io.File;

public final class WebRtcAudioUtils {
	private static volatile boolean recordToFile = false;
	private static volatile File recordFile;
	private static volatile int audioSource = 7; // MediaRecorder.AudioSource.VOICE_COMMUNICATION

	private WebRtcAudioUtils() {
	}

	public static void setRecordToFile(boolean enabled) {
		recordToFile = enabled;
	}

	public static boolean isRecordToFile() {
		return recordToFile;
	}

	public static void setRecordFile(File file) {
		recordFile = file;
	}

	public static File getRecordFile() {
		return recordFile;
	}

	public static void setAudioSource(int source) {
		audioSource = source;
	}
}
