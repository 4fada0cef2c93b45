// Stand-in for WebRTC's org.webrtc.PeerConnection: it keeps the offer/answer state and delivers the
// observer callbacks on the factory's signalling thread, as the real library does. It moves no media:
// once both descriptions are set and a remote candidate has been added, ICE reports CONNECTED.
package org.webrtc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PeerConnection {

	public enum IceGatheringState {
		NEW, GATHERING, COMPLETE
	}

	public enum IceConnectionState {
		NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
	}

	public enum SignalingState {
		STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();
	}

	/**
	 * Serializable here (unlike the real class) because the app passes the list inside a
	 * Serializable intent extra.
	 */
	public static class IceServer implements Serializable {
		private static final long serialVersionUID = 1L;
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}

		@Override
		public String toString() {
			return uri + "[" + username + ":" + password + "]";
		}
	}

	private static final Random RANDOM = new Random();

	private final PeerConnectionFactory factory;
	private final List<IceServer> iceServers;
	private final Observer observer;
	private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
	private SessionDescription localDescription;
	private SessionDescription remoteDescription;
	private int remoteCandidates = 0;
	private IceConnectionState iceState = IceConnectionState.NEW;
	private boolean disposed = false;

	PeerConnection(PeerConnectionFactory factory, List<IceServer> iceServers, Observer observer) {
		this.factory = factory;
		this.iceServers = iceServers == null ? new ArrayList<IceServer>() : new ArrayList<IceServer>(iceServers);
		this.observer = observer;
	}

	public synchronized SessionDescription getLocalDescription() {
		return localDescription;
	}

	public synchronized SessionDescription getRemoteDescription() {
		return remoteDescription;
	}

	public boolean addStream(MediaStream stream) {
		PeerConnectionFactory.record("PeerConnection.addStream " + stream.label);
		synchronized (this) {
			localStreams.add(stream);
		}
		// This always returns true, whereas WebRTC returns false when the native connection
		// rejects the stream.
		return true;
	}

	/**
	 * Here createOffer and createAnswer both ignore the constraints, which WebRTC applies
	 * (OfferToReceiveAudio, for instance) when it builds the description.
	 */
	public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
		PeerConnectionFactory.record("PeerConnection.createOffer");
		post(new Runnable() {
			@Override
			public void run() {
				sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
			}
		});
	}

	public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
		PeerConnectionFactory.record("PeerConnection.createAnswer");
		post(new Runnable() {
			@Override
			public void run() {
				SessionDescription remote = getRemoteDescription();
				if (remote == null || remote.type != SessionDescription.Type.OFFER) {
					sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
				} else {
					sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
				}
			}
		});
	}

	public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
		PeerConnectionFactory.record("PeerConnection.setLocalDescription " + sdp.type.canonicalForm());
		post(new Runnable() {
			@Override
			public void run() {
				if (sdp.description == null || sdp.description.length() == 0) {
					sdpObserver.onSetFailure("SessionDescription is empty.");
					return;
				}
				synchronized (PeerConnection.this) {
					localDescription = sdp;
				}
				sdpObserver.onSetSuccess();
				observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
						: SignalingState.STABLE);
				gatherCandidates();
				checkConnected();
			}
		});
	}

	public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
		PeerConnectionFactory.record("PeerConnection.setRemoteDescription " + sdp.type.canonicalForm());
		post(new Runnable() {
			@Override
			public void run() {
				if (sdp.description == null || sdp.description.length() == 0) {
					sdpObserver.onSetFailure("SessionDescription is empty.");
					return;
				}
				synchronized (PeerConnection.this) {
					remoteDescription = sdp;
				}
				sdpObserver.onSetSuccess();
				observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
						: SignalingState.STABLE);
				// Unlike WebRTC, no onAddStream follows for the streams that the remote
				// description declares.
				checkConnected();
			}
		});
	}

	public boolean addIceCandidate(IceCandidate candidate) {
		PeerConnectionFactory.record("PeerConnection.addIceCandidate " + candidate.sdp);
		synchronized (this) {
			if (disposed || remoteDescription == null) {
				return false;
			}
			remoteCandidates++;
		}
		post(new Runnable() {
			@Override
			public void run() {
				checkConnected();
			}
		});
		return true;
	}

	public void dispose() {
		PeerConnectionFactory.record("PeerConnection.dispose");
		synchronized (this) {
			disposed = true;
			iceState = IceConnectionState.CLOSED;
			localStreams.clear();
		}
	}

	private void post(final Runnable task) {
		factory.post(new Runnable() {
			@Override
			public void run() {
				synchronized (PeerConnection.this) {
					if (disposed) {
						return;
					}
				}
				task.run();
			}
		});
	}

	/**
	 * Gathering starts with the local description: one host candidate on the loopback address, and
	 * one relay candidate for each TURN server configured.
	 */
	private void gatherCandidates() {
		observer.onIceGatheringChange(IceGatheringState.GATHERING);
		int port = 50000 + RANDOM.nextInt(10000);
		observer.onIceCandidate(new IceCandidate("audio", 0,
				"candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
		int index = 2;
		for (IceServer server : iceServers) {
			if (server.uri != null && server.uri.startsWith("turn:")) {
				String host = server.uri.substring("turn:".length());
				int end = host.indexOf('?');
				if (end >= 0) {
					host = host.substring(0, end);
				}
				int colon = host.lastIndexOf(':');
				if (colon >= 0) {
					host = host.substring(0, colon);
				}
				// Unlike WebRTC, relay candidates are made up from the TURN URIs without
				// contacting any server. For a first URI of turn:h:3478?transport=udp, the line
				// reads candidate:2 with host h and port port+3, because index++ yields 2 and
				// leaves index at 3 before port + index is added.
				observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:" + index++ + " 1 udp 41885439 " + host + " "
						+ (port + index) + " typ relay raddr 127.0.0.1 rport " + port + " generation 0"));
			}
		}
		observer.onIceGatheringChange(IceGatheringState.COMPLETE);
	}

	private void checkConnected() {
		synchronized (this) {
			if (iceState != IceConnectionState.NEW || localDescription == null || remoteDescription == null
					|| remoteCandidates == 0) {
				return;
			}
			iceState = IceConnectionState.CONNECTED;
		}
		observer.onIceConnectionChange(IceConnectionState.CHECKING);
		observer.onIceConnectionChange(IceConnectionState.CONNECTED);
	}

	/**
	 * WebRTC's SDP carries ice-ufrag, ice-pwd, fingerprint and ssrc lines; this one has none of
	 * them and always lists the same five audio codecs.
	 */
	private String buildSdp() {
		StringBuilder sdp = new StringBuilder();
		sdp.append("v=0\r\n");
		sdp.append("o=- ").append(Math.abs(RANDOM.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n");
		sdp.append("s=-\r\n");
		sdp.append("t=0 0\r\n");
		sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9 0 8\r\n");
		sdp.append("c=IN IP4 0.0.0.0\r\n");
		sdp.append("a=mid:audio\r\n");
		sdp.append("a=sendrecv\r\n");
		sdp.append("a=rtpmap:111 opus/48000/2\r\n");
		sdp.append("a=rtpmap:103 ISAC/16000\r\n");
		sdp.append("a=rtpmap:9 G722/8000\r\n");
		sdp.append("a=rtpmap:0 PCMU/8000\r\n");
		sdp.append("a=rtpmap:8 PCMA/8000\r\n");
		return sdp.toString();
	}
}
