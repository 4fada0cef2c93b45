// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory: it makes stand-in connections, streams and
// tracks, runs their callbacks on one signalling thread, and records every call (recordedCalls) for tests.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {

	private static final List<String> CALLS = new ArrayList<String>();
	private static volatile boolean globalsInitialized = false;

	private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "webrtc-signaling");
			thread.setDaemon(true);
			return thread;
		}
	});

	static void record(String call) {
		synchronized (CALLS) {
			CALLS.add(call);
		}
	}

	/** The calls made on the stand-ins so far, oldest first. */
	public static List<String> recordedCalls() {
		synchronized (CALLS) {
			return new ArrayList<String>(CALLS);
		}
	}

	public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
			boolean videoCodecHwAcceleration, Object renderEGLContext) {
		record("PeerConnectionFactory.initializeAndroidGlobals audio=" + initializeAudio + " video=" + initializeVideo);
		globalsInitialized = context != null;
		return globalsInitialized;
	}

	public PeerConnectionFactory() {
		record("PeerConnectionFactory.<init>");
	}

	public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
			PeerConnection.Observer observer) {
		record("PeerConnectionFactory.createPeerConnection " + iceServers);
		return new PeerConnection(this, iceServers, observer);
	}

	public MediaStream createLocalMediaStream(String label) {
		record("PeerConnectionFactory.createLocalMediaStream " + label);
		return new MediaStream(label);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		record("PeerConnectionFactory.createAudioSource");
		return new AudioSource(constraints);
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		record("PeerConnectionFactory.createAudioTrack " + id);
		// The patched voice engine records the call to the file it was given; no sound is captured
		// here, so the file is made and left empty.
		java.io.File file = org.webrtc.voiceengine.WebRtcAudioUtils.getRecordFile();
		if (org.webrtc.voiceengine.WebRtcAudioUtils.isRecordToFile() && file != null) {
			try {
				file.getParentFile().mkdirs();
				file.createNewFile();
			} catch (java.io.IOException e) {
				record("PeerConnectionFactory.createAudioTrack record file " + e);
			}
		}
		return new AudioTrack(id, source);
	}

	public void dispose() {
		record("PeerConnectionFactory.dispose");
		signalingThread.shutdown();
	}

	void post(Runnable task) {
		try {
			signalingThread.execute(task);
		} catch (RejectedExecutionException e) {
			// The factory was disposed; like the real library, nothing is delivered any more.
		}
	}
}
