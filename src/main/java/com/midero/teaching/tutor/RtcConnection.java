/*
 * Runs one audio-only WebRTC call as a process-wide singleton, building its peer connection lazily
 * and exchanging SDP and ICE candidates through the signaling of the TutorRtcSession base class.
 * The inherited isSupported flag selects the role. When it is true, offerInternal creates an
 * offer, which is sent once it has been set locally. When it is false, dispatchRtcMessage keeps
 * the incoming offer and createAnswer applies it before answering. Local candidates wait in
 * pendingCandidates until a remote description has arrived, and remote candidates wait in
 * remoteCandidates until onSetSuccess marks sdpExchanged; disconnectInternal disposes the
 * connection and factory so the next offer or answer rebuilds them.
 */
package com.midero.teaching.tutor;

import android.content.Context;
import android.text.TextUtils;

import com.midero.teaching.activity.AppContext;
import com.midero.teaching.tutor.RtcIq.Candidate;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class RtcConnection extends TutorRtcSession {
	/**
	 * Cancelled in disconnectInternal when the call is torn down.
	 */
	private final Timer timer = new Timer();
	private PeerConnectionFactory peerConnectionFactory;
	private PeerConnection peerConnection;
	private SessionDescription localDescription = null;
	private MediaStream localStream;
	private MediaConstraints sdpConstraints;
	private MediaConstraints audioConstraints;
	private final PeerObserverImpl peerObserver = new PeerObserverImpl();
	private final SdpObserverImpl sdpObserver = new SdpObserverImpl();
	private boolean closing;
	/**
	 * Candidates received from the peer, held until both descriptions are set; drainCandidates
	 * adds them to the connection and empties the list.
	 */
	private LinkedList<Candidate> remoteCandidates = new LinkedList<>();
	/**
	 * Locally gathered candidates that could not be sent yet; sendPendingCandidates ships them in
	 * one packet and then replaces the list with a new empty one.
	 */
	private LinkedList<Candidate> pendingCandidates = new LinkedList<>();
	/**
	 * These three counters track candidates gathered, sent and applied, and are only written to
	 * the log.
	 */
	private int localCandidatesCount = 0;
	private int sendCandidatesCount = 0;
	private int remoteCandidatesCount = 0;
	private Context context = AppContext.sharedContext;
	private RtcAudioManager audioController;
	/**
	 * Static, so it outlives release() and is shared by every instance; initRtc reads it only when
	 * the peer connection is built, so later changes take effect only after a disconnect forces a
	 * rebuild.
	 */
	private static List<PeerConnection.IceServer> iceServers;
	/**
	 * Set when an offer or answer arrives; until then local candidates are queued instead of sent.
	 */
	private boolean remoteSdpReceived = false;
	/**
	 * Set in onSetSuccess once the second description is in place; drainCandidates does nothing
	 * while it is false.
	 */
	private boolean sdpExchanged = false;
	private boolean preferAudioCodec = true;
	/**
	 * Null or false sends every local candidate; true keeps only relay candidates.
	 */
	private Boolean forceRelay = null;
	/**
	 * Latest offer packet from the peer, applied as the remote description in createAnswer.
	 */
	private RtcIq pendingOffer;
	private boolean rtcInitialized = false;
	private static RtcConnection instance;
	/**
	 * Codec name that preferAudioCodec moves to the front of the m=audio payload list; static, and
	 * changed through setRtcId.
	 */
	private static String audioCode = "ISAC";

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized RtcConnection getInstance() {
		if (instance == null) {
			instance = new RtcConnection();
		}
		return instance;
	}

	@Override
	public void release() {
		// Clearing the reference makes the next getInstance build a fresh object, while the static
		// iceServers and audioCode keep their values.
		super.release();
		instance = null;
	}

	/**
	 * Runs before every offer or answer. The audio manager is created on the UI thread on each
	 * call, but the factory, peer connection and local audio stream are built only while
	 * peerConnectionFactory is null, which holds on first use and again after disconnectInternal.
	 */
	private void initRtc() {
		AppLogger.info(instanceTag, "init initRtc:" + rtcInitialized);
		rtcInitialized = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				audioController = RtcAudioManager.create(context, new Runnable() {
					@Override
					public void run() {
					}
				});
				audioController.start();
			}
		});
		if (peerConnectionFactory == null) {
			// A failed global initialisation is only logged; the factory is still constructed.
			if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, false, false, null)) {
				AppLogger.warn(instanceTag, "Failed to initializeAndroidGlobals");
			}
			peerConnectionFactory = new PeerConnectionFactory();
			// 建立sdp约束
			sdpConstraints = new MediaConstraints();
			// Only audio is requested from the remote side, and the echo-cancellation and gain
			// options go in as optional entries.
			sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
			addAudioOptions(sdpConstraints);
			// 设置iceServer 等关键参数
			if (UplusUtils.isCollectionEmpty(iceServers)) {
				AppLogger.warn(instanceTag, instanceTag + "iceServers is null");
				initIceServers();
			}
			AppLogger.debug(instanceTag, "iceServers:" + iceServers);

			MediaConstraints pcConstraints = new MediaConstraints();
			// Enables DTLS-SRTP key agreement for the media.
			pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
			peerConnection = peerConnectionFactory.createPeerConnection(iceServers, pcConstraints, peerObserver);

			localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");

			// 配置audio约束
			audioConstraints = new MediaConstraints();
			audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
			audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
			audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
			audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
			audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));

			localStream.addTrack(peerConnectionFactory.createAudioTrack("ARDAMSa0",
					peerConnectionFactory.createAudioSource(audioConstraints)));
			// The stream is attached before any offer or answer is created, so the generated SDP
			// carries the m=audio section that preferAudioCodec rewrites.
			peerConnection.addStream(localStream);

		}
	}

	private void addAudioOptions(MediaConstraints mediaConstraints) {
		mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
		mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
	}

	@Override
	protected void initParams(TutorParams params) {
		super.initParams(params);
		// Runs before the connection is built, so these servers and this relay flag are the ones
		// initRtc and onIceCandidate use.
		setIceServers(params.getIceServers());
		setForceRelay(params.getForceRelay());
	}

	@Override
	protected void offerInternal() {
		super.offerInternal();
		createOffer();
	}

	@Override
	protected void answerInternal() {
		super.answerInternal();
		createAnswer();
	}

	/**
	 * 生成offer
	 */
	public void createOffer() {
		AppLogger.info(instanceTag, "createOffer");
		initRtc();
		if (peerConnection != null) {
			peerConnection.createOffer(sdpObserver, sdpConstraints);
		}
	}

	public void createAnswer() {
		AppLogger.info(instanceTag, "createAnswer");
		initRtc();
		// Answerer path: the offer kept by dispatchRtcMessage must be the remote description
		// before createAnswer is called; with isSupported true, or no offer received, the answer
		// is requested directly.
		if (!isSupported && pendingOffer != null) {
			RtcIq offer = pendingOffer;
			SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(offer
					.getSdpType()), offer.getSdpDesc());
			peerConnection.setRemoteDescription(sdpObserver, sdp);
		}
		if (peerConnection != null) {
			peerConnection.createAnswer(sdpObserver, sdpConstraints);
		}
	}

	/**
	 * 将缓存的远程端的candidates添加
	 */
	private void drainCandidates() {
		// Adds buffered remote candidates only after sdpExchanged is set and a connection exists;
		// otherwise they stay queued for a later call. For example, three candidates received
		// before the answer wait here, then onSetSuccess adds all three, raising
		// remoteCandidatesCount by three and emptying the list.
		AppLogger.info(instanceTag, "drainCandidates isSetOfferAndAnswer:" + sdpExchanged);
		if (sdpExchanged && !UplusUtils.isCollectionEmpty(remoteCandidates) && peerConnection != null) {
			int i = 0;

			for (Candidate candidate : remoteCandidates) {
				IceCandidate iceCandidate = new IceCandidate(candidate.getSdpMid(), candidate.getSdpMLineIndex(),
						candidate.getContent());
				peerConnection.addIceCandidate(iceCandidate);
				remoteCandidatesCount++;
				i++;
			}
			AppLogger.info(instanceTag, "Add " + i + " remote candidates ; remoteCandidatesCount = "
					+ remoteCandidatesCount);
			remoteCandidates.clear();
		}
	}

	/**
	 * The role flag decides whether the local description goes out as an offer or as an answer;
	 * only the SDP text is sent.
	 */
	private void onLocalDescription(SessionDescription localSdp) {
		AppLogger.info(instanceTag, "onLocalDescription");
		if (isSupported) {
			sendOffer(localSdp.description);
		} else {
			sendAnswer(localSdp.description);
		}
	}

	/**
	 * Acts only on packets the base class accepts. An offer is kept rather than applied, because
	 * the answerer applies it in createAnswer, while an answer is applied at once. Candidates in
	 * the packet are buffered and drained if possible, and the local queue is flushed once a
	 * remote description has arrived and rtcId is non-empty.
	 */
	@Override
	protected boolean dispatchRtcMessage(RtcIq packet) {
		boolean accept = super.dispatchRtcMessage(packet);
		if (accept) {
			if ("offer".equalsIgnoreCase(packet.getSdpType())) {
				remoteSdpReceived = true;
				pendingOffer = packet;
			} else if ("answer".equalsIgnoreCase(packet.getSdpType())) {
				remoteSdpReceived = true;
				// 收到answer后即可setRemoteDesc
				SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(packet
						.getSdpType()), packet.getSdpDesc());
				if (peerConnection != null) {
					peerConnection.setRemoteDescription(sdpObserver, sdp);
				}
			}
			if (!UplusUtils.isCollectionEmpty(packet.getCandidates())) {
				for (Candidate ice : packet.getCandidates()) {
					remoteCandidates.add(ice);
				}
				// 如果本地和远端描述已设置且peerConnection存在，则添加并清空远端的candidates缓存
				drainCandidates();
			}
			if (remoteSdpReceived && !TextUtils.isEmpty(rtcId) && !UplusUtils.isCollectionEmpty(pendingCandidates)) {
				sendPendingCandidates();
			}
		}
		return accept;
	}

	/**
	 * All queued candidates go out in a single packet flagged exchange "true"; for example, four
	 * queued candidates produce one signal and raise sendCandidatesCount by four.
	 */
	private void sendPendingCandidates() {
		if (!UplusUtils.isCollectionEmpty(pendingCandidates)) {
			RtcIq pack = new RtcIq();
			pack.setExchange("true");
			pack.setCandidates(pendingCandidates);
			sendSignal(pack);
			sendCandidatesCount += pendingCandidates.size();
			AppLogger.info(instanceTag, "发送 iceCandidate: " + pendingCandidates);
			AppLogger.info(instanceTag, "sendCandidatesCount = " + sendCandidatesCount);
			pendingCandidates = new LinkedList<>();
		}
	}

	/**
	 * Teardown happens only when the base class accepts the disconnect. The connection is disposed
	 * before the factory that created it, and nulling the factory lets initRtc build a new one
	 * later; the audio manager is stopped on the UI thread, where initRtc created it.
	 */
	@Override
	protected boolean disconnectInternal(int reason) {
		boolean accept = super.disconnectInternal(reason);
		if (accept) {
			AppLogger.info(instanceTag, "Closing peer connection.");
			timer.cancel();
			if (peerConnection != null) {
				peerConnection.dispose();
				peerConnection = null;
			}
			AppLogger.info(instanceTag, "Closing peer connection factory.");
			if (peerConnectionFactory != null) {
				peerConnectionFactory.dispose();
				peerConnectionFactory = null;
			}
			AppLogger.info(instanceTag, "Closing peer connection done.");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppLogger.info(instanceTag, "Stop mediaRecorder done.");
					if (audioController != null) {
						audioController.stop();
						audioController = null;
					}
					AppLogger.info(instanceTag, "Closing audioManager done.");
				}
			});
		}
		return accept;
	}

	/**
	 * Fallback list of one TURN entry over UDP and one STUN entry, stored in the static field so
	 * later instances reuse it.
	 */
	private void initIceServers() {
		List<PeerConnection.IceServer> servers = new ArrayList<>();
		servers
				.add(new PeerConnection.IceServer("turn:turn.example:3478?transport=udp", "YOUR_TURN_USERNAME", "YOUR_TURN_PASSWORD"));
		servers
				.add(new PeerConnection.IceServer("stun:turn.example:3478?transport=tcp", "YOUR_TURN_USERNAME", "YOUR_TURN_PASSWORD"));
		RtcConnection.iceServers = servers;
		AppLogger.debug(instanceTag, "initIceServer : " + servers);
	}

	/**
	 * Copies the given servers into a new list; empty input leaves the current list in place and
	 * is only logged.
	 */
	public void setIceServers(List<PeerConnection.IceServer> iceServers) {
		AppLogger.debug(instanceTag, "setIceServers : " + iceServers);
		if (!UplusUtils.isCollectionEmpty(iceServers)) {
			List<PeerConnection.IceServer> servers = new ArrayList<>();
			for (PeerConnection.IceServer iceServer : iceServers) {
				servers.add(iceServer);
			}
			RtcConnection.iceServers = servers;
		} else
			AppLogger.warn(instanceTag, "setIceServers isEmpty");
	}

	/**
	 * Null is stored as is, and onIceCandidate treats it like false.
	 */
	public void setForceRelay(Boolean forceRelay) {
		this.forceRelay = forceRelay;
		AppLogger.info(instanceTag, "setForceRelay forceRelay:" + forceRelay);
	}

	private class SdpObserverImpl implements SdpObserver {
		/**
		 * The created SDP is rewritten by preferAudioCodec, kept in localDescription and set as
		 * the local description on the executor. onLocalDescription later sends that same kept
		 * copy, so the peer sees the codec order that was set locally.
		 */
		@Override
		public void onCreateSuccess(final SessionDescription origSdp) {
			String sdpDescription = null;
			// 从origSdp中获取description情况修改，产生SessionDescription
			if (preferAudioCodec) {
				AppLogger.info(instanceTag, "onCreateSuccess audioCode: " + audioCode);
				sdpDescription = preferAudioCodec(origSdp.description, audioCode);
			}
			final SessionDescription localSdp = new SessionDescription(origSdp.type, sdpDescription);
			AppLogger.info(instanceTag, "onCreateSuccess type: " + localSdp.type);
			localDescription = localSdp;
			postToExecutor(new Runnable() {
				@Override
				public void run() {
					if (peerConnection != null) {
						peerConnection.setLocalDescription(sdpObserver, localSdp);
					}
				}
			});
		}

		/**
		 * Fires after either a local or a remote set, so it tells them apart by which descriptions
		 * exist. Offerer: no remote yet means the offer was just set and is sent; a remote one
		 * means the answer was applied, so the exchange is complete and candidates drain.
		 * Answerer: a local description means the answer was set, so it is sent and candidates
		 * drain; otherwise only the remote offer has been set.
		 */
		@Override
		public void onSetSuccess() {
			AppLogger.info(instanceTag, "onSetSuccess");
			postToExecutor(new Runnable() {
				@Override
				public void run() {
					if (peerConnection != null && !closing) {
						if (isSupported) {
							if (peerConnection.getRemoteDescription() == null) {
								AppLogger.info(instanceTag, "Local SDP set succesfully");
								onLocalDescription(localDescription);
							} else {
								AppLogger.info(instanceTag, "Remote SDP set succesfully");
								sdpExchanged = true;
								drainCandidates();
							}
						} else if (peerConnection.getLocalDescription() != null) {
							AppLogger.info(instanceTag, "Local SDP set succesfully");
							sdpExchanged = true;
							onLocalDescription(localDescription);
							drainCandidates();
						} else {
							AppLogger.info(instanceTag, "Remote SDP set succesfully");
						}
					}
				}
			});
		}

		/**
		 * Create and set failures are only logged; no retry or state change follows.
		 */
		@Override
		public void onCreateFailure(String paramString) {
			AppLogger.warn(instanceTag, "onCreateFailure: " + paramString);
		}

		@Override
		public void onSetFailure(String paramString) {
			AppLogger.warn(instanceTag, "onSetFailure: " + paramString);
		}
	}

	private class PeerObserverImpl implements PeerConnection.Observer {
		@Override
		public void onSignalingChange(PeerConnection.SignalingState paramSignalingState) {
			AppLogger.info(instanceTag, "SignalingState: " + paramSignalingState);
		}

		/**
		 * Connected, disconnected and failed states map to the base-class callbacks; every other
		 * state is only logged.
		 */
		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState paramIceConnectionState) {
			AppLogger.info(instanceTag, "IceConnectionState: " + paramIceConnectionState);
			if (paramIceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
				onConnected();
			} else if (paramIceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
				onDisconnected();
			} else if (paramIceConnectionState != PeerConnection.IceConnectionState.CLOSED
					&& paramIceConnectionState == PeerConnection.IceConnectionState.FAILED) {
				AppLogger.error(instanceTag, "ICE connection failed.");
				onConnectFailed();
			}
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState paramIceGatheringState) {
			AppLogger.info(instanceTag, "IceGatheringState: " + paramIceGatheringState);
		}

		/**
		 * Each gathered candidate is counted and converted to the signaling form. With forceRelay
		 * true, only candidates whose SDP contains "typ relay" past the first character are kept;
		 * for example, a line ending "typ host" is dropped and only logged.
		 */
		@Override
		public void onIceCandidate(IceCandidate paramIceCandidate) {
			localCandidatesCount++;
			AppLogger.info(instanceTag, "onIceCandidate localCandidatesCount = " + localCandidatesCount);
			final RtcIq.Candidate candidate = new Candidate();
			candidate.setSdpMLineIndex(paramIceCandidate.sdpMLineIndex);
			candidate.setSdpMid(paramIceCandidate.sdpMid);
			candidate.setContent(paramIceCandidate.sdp);
			if (forceRelay != null && forceRelay) {
				if (paramIceCandidate.sdp.indexOf("typ relay") > 0) {
					sendOrQueueCandidate(candidate);
				} else {
					AppLogger.info(instanceTag, "onIceCandidate throw iceCandidate:" + paramIceCandidate);
				}
			} else {
				sendOrQueueCandidate(candidate);
			}
		}

		/**
		 * 将iceCandidate发送或者排队
		 */
		private void sendOrQueueCandidate(final RtcIq.Candidate candidate) {
			// Sends at once, one candidate per packet, when a remote description has arrived and
			// rtcId is non-null; otherwise queues it for sendPendingCandidates, which
			// dispatchRtcMessage calls.
			if (remoteSdpReceived && rtcId != null) {
				RtcIq pack = new RtcIq();
				pack.setExchange("true");
				pack.getCandidates().add(candidate);
				sendSignal(pack);
				AppLogger.info(instanceTag, "发送 iceCandidate: " + candidate);
				sendCandidatesCount++;
				AppLogger.info(instanceTag, "sendCandidatesCount = " + sendCandidatesCount);
			} else {
				pendingCandidates.add(candidate);
				AppLogger.info(instanceTag, "新增 iceCandidate 到本地队列: " + candidate);
			}
		}

		@Override
		public void onAddStream(MediaStream paramMediaStream) {
			AppLogger.info(instanceTag, "onAddStream");
		}

		@Override
		public void onRemoveStream(MediaStream paramMediaStream) {
			AppLogger.info(instanceTag, "onRemoveStream");
		}

		@Override
		public void onDataChannel(DataChannel paramDataChannel) {
			AppLogger.info(instanceTag, "onDataChannel");
		}

		@Override
		public void onRenegotiationNeeded() {
			AppLogger.info(instanceTag, "onRenegotiationNeeded");
		}
	}

	/**
	 * 修改sdp描述，将指定音频编码排在m=audio行的首位
	 */
	private String preferAudioCodec(String sdpDescription, String codec) {
		String[] lines = sdpDescription.split("\r\n");
		int mLineIndex = -1;
		String codecRtpMap = null;
		// Matches an rtpmap line for the codec and captures its payload number; for example,
		// "a=rtpmap:103 ISAC/16000" yields "103".
		Pattern regex = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
		String mediaDescription = "m=audio ";
		// Scanning stops as soon as both the m=audio line and the payload number are known.
		for (int i = 0; (i < lines.length) && ((mLineIndex == -1) || (codecRtpMap == null)); i++) {
			if (lines[i].startsWith(mediaDescription)) {
				mLineIndex = i;
				continue;
			}
			Matcher codecMatcher = regex.matcher(lines[i]);
			if (codecMatcher.matches()) {
				codecRtpMap = codecMatcher.group(1);
			}
		}
		// If either is missing, the SDP is returned unchanged.
		if (mLineIndex == -1) {
			AppLogger.warn(instanceTag, "No " + mediaDescription + " line, so can't prefer " + codec);
		} else if (codecRtpMap == null) {
			AppLogger.warn(instanceTag, "No rtpmap for " + codec);
		} else {
			AppLogger.info(instanceTag, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);
			// The first three tokens (media, port, protocol) are kept and the payload number is
			// moved in front of the rest, so "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 104" becomes
			// "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 104".
			String[] origLineParts = lines[mLineIndex].split(" ");
			// At least one payload must follow the three fixed tokens.
			if (origLineParts.length > 3) {
				StringBuilder newMLine = new StringBuilder();
				int origPartIndex = 0;

				newMLine.append(origLineParts[(origPartIndex++)]).append(" ");
				newMLine.append(origLineParts[(origPartIndex++)]).append(" ");
				newMLine.append(origLineParts[(origPartIndex++)]).append(" ");
				newMLine.append(codecRtpMap);
				for (; origPartIndex < origLineParts.length; origPartIndex++) {
					if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
						newMLine.append(" ").append(origLineParts[origPartIndex]);
					}
				}
				lines[mLineIndex] = newMLine.toString();
				AppLogger.info(instanceTag, "Change media description: " + lines[mLineIndex]);
			} else {
				AppLogger.error(instanceTag, "Wrong SDP media description format: " + lines[mLineIndex]);
			}
			// Reassembly ends every line with CRLF, the last line included.
			StringBuilder newSdpDescription = new StringBuilder();
			for (String line : lines) {
				newSdpDescription.append(line).append("\r\n");
			}
			sdpDescription = newSdpDescription.toString();
		}
		return sdpDescription;
	}

	/**
	 * Stores the preferred codec name used at the next SDP creation; empty input is ignored and
	 * the previous name, ISAC at start, stays.
	 */
	public static void setRtcId(String preferedAudioCodec) {
		AppLogger.info(TAG, "setAudioCode : " + preferedAudioCodec);
		if (!TextUtils.isEmpty(preferedAudioCodec)) {
			audioCode = preferedAudioCodec;
		}
	}
}
