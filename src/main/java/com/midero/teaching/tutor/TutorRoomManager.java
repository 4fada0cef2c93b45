/*
 * Connects a tutoring call's audio through an AVRoom once the signalling inherited from
 * TutorRtcSession has exchanged offer and answer: the answering side joins in answerInternal, the
 * offering side when an "answer" message arrives. Room callbacks drive isConnected, which looks
 * for toAccount among the room's users and turns each change into onConnected or a 30-second
 * delayed disconnect check. When recording to file is on, recorder callbacks stream audio buffers
 * into Mp3RecordManager, which leaveRoom stops. The leaving and connected flags are shared by
 * these callbacks, the join/leave methods and the delayed task.
 */
package com.midero.teaching.tutor;

import android.annotation.SuppressLint;

import com.midero.teaching.activity.AppContext;
import com.midero.uplus.manager.UserDirHelper;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ThreadUtils;
import com.zego.AVRoom;
import com.zego.AVRoomCallback;
import com.zego.RoomUser;

import java.io.File;

import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Zego 音视频房间连接管理类
 */
public class TutorRoomManager extends TutorRtcSession {
	/**
	 * Created lazily under the class lock; release clears it so the next getInstance builds a
	 * fresh manager.
	 */
	private static TutorRoomManager instance;
	/**
	 * Set by leaveRoom and cleared by joinRoom; the delayed disconnect task reads it to tell a
	 * deliberate leave from a lost peer.
	 */
	private boolean leaving = false;
	/**
	 * Last result of isConnected; events fire only when a new result differs from it.
	 */
	private boolean connected = false;
	// Zego 应用签名
	private static final byte[] APP_KEY = new byte[32];
	/**
	 * Non-null between joinRoom and leaveRoom; each joinRoom replaces it with a new instance.
	 */
	private AVRoom avRoom = null;

	public synchronized static TutorRoomManager getInstance() {
		if (instance == null) {
			instance = new TutorRoomManager();
		}
		return instance;
	}

	@Override
	public void release() {
		super.release();
		instance = null;
	}

	/**
	 * Installed on the room in joinRoom and detached in leaveRoom before LeaveRoom is called.
	 */
	private final AVRoomCallback roomCallback = new AVRoomCallback() {
		// Counts recorder callbacks only to throttle the debug log.
		private int callCount = 0;
		@Override
		public void OnGetInResult(int nResult, int roomkey) {
			AppLogger.info(instanceTag, "OnGetInResult roomkey:" + roomkey+",nResult:"+nResult);
			// On a successful entry, audio stays paused until the peer is present; if the peer is
			// already there, isConnected fires onConnected, which resumes it.
			if (nResult == 0) {
				if(!isConnected()){
					pauseAudio();
				}
			} else {
				AppLogger.warn(instanceTag, "OnGetInResult error");
				onConnectFailed();
			}
		}

		@Override
		public void OnDisconnected(int nErrorCode) {
			AppLogger.warn(instanceTag, "OnDisconnected nErrorCode:" + nErrorCode);
			onDisconnected();
		}

		@Override
		public void OnRoomUsersUpdate(RoomUser[] arrNewUsers,
				RoomUser[] arrLeftUsers) {
			AppLogger.info(instanceTag, "OnRoomUsersUpdate arrNewUsers:"
					+ describeUsers(arrNewUsers) + ",arrLeftUsers:"
					+ describeUsers(arrLeftUsers));
			// The return value is ignored; the call refreshes the connected state and raises any
			// change event.
			isConnected();
		}

		@Override
		public void OnRoomUserUpdateAll(RoomUser[] arrUsers) {
			AppLogger.info(instanceTag, "OnRoomUserUpdateAll arrUsers:"
					+ describeUsers(arrUsers));
			isConnected();
		}

		@Override
		public void OnRecorderCallback(byte[] buffer, int bufLength,
				int sampleRate, int nChannelNum, int nBitDepth) {

			// Logs the 1st, 2001st, 4001st callback and so on, as callCount runs 0, 2000, 4000.
			if (callCount++ % 2000 == 0) {
				AppLogger
						.debug(instanceTag, "OnRecorderCallback buffer.length:"
								+ buffer.length + ",bufLength:" + bufLength
								+ ",sampleRate:" + sampleRate + ",channels:"
								+ nChannelNum + ",bitDepth:" + nBitDepth);
			}

			if (WebRtcAudioUtils.isRecordToFile()) {
				// The MP3 recorder is started on the first buffer, with that buffer's sample rate
				// and length.
				if (!Mp3RecordManager.getInstance().isRecording()) {
					Mp3RecordManager.getInstance().init(sampleRate,
							buffer.length, WebRtcAudioUtils.getRecordFile());
				}
				if (bufLength > 0) {
					Mp3RecordManager.getInstance().write(buffer, bufLength);
				}
			}
		}
	};

	@SuppressLint({ "HandlerLeak", "NewApi" })
	public synchronized void joinRoom() {
		AppLogger.info(instanceTag, "joinRoom");
		// Cleared so that delayed disconnect checks scheduled after this join are not suppressed.
		leaving = false;
		avRoom = new AVRoom();
		avRoom.SetCallback(roomCallback);
		File zegoLogDir = UserDirHelper.getZegoLogDir();
		String log = zegoLogDir != null ? zegoLogDir.getAbsolutePath() : null;

		avRoom.SetLogLevel(AppContext.getInstance(), 3, log);
		// Init returns 0 on success; 1 and 2 are only logged separately as a parameter error and a
		// failed signature check.
		int nResult = avRoom.Init(0 /* Zego app id */, APP_KEY,
				AppContext.getInstance());

		AppLogger.info(instanceTag, "avRoom.Init result:" + nResult);
		if (nResult == 0) {
			int nRoomKey = params.getZegoId();
			RoomUser user = new RoomUser();
			user.strID = fromAccount;
			// isSupported picks the name this user shows under in the room.
			if(isSupported){
				user.strName = "student";
			}else{
				user.strName = "teacher";
			}
			// The outcome arrives later through OnGetInResult.
			avRoom.GetInRoom(nRoomKey, user);
		} else {
			AppLogger.warn(instanceTag, "avRoom.Init error");
			if (nResult == 1) {
				AppLogger.warn(instanceTag, "init参数错误");
			} else if (nResult == 2) {
				AppLogger.warn(instanceTag, "init签名验证不通过");
			}
			onConnectFailed();
		}

	}

	public synchronized void leaveRoom() {
		AppLogger.info(instanceTag, "leaveRoom");
		leaving = true;
		if (avRoom != null) {
			// The callback is detached first so that room events after leaving are no longer
			// handled here.
			avRoom.SetCallback(null);
			avRoom.LeaveRoom();
			avRoom = null;
			if(WebRtcAudioUtils.isRecordToFile()){
				if (Mp3RecordManager.getInstance().isRecording()) {
					Mp3RecordManager.getInstance().stopAsync();
					Mp3RecordManager.getInstance().release();
				}
			}
		}
	}

	@Override
	protected boolean dispatchRtcMessage(RtcIq rtcIq) {
		boolean suc = super.dispatchRtcMessage(rtcIq);
		// Only an accepted SDP answer starts the join, which is how the offering side enters the
		// room.
		if (suc) {
			String type = rtcIq.getSdpType();
			if ("answer".equalsIgnoreCase(type)) {
				joinRoom();
			}
		}
		return suc;
	}

	private boolean isConnected() {

		boolean isConnected = false;
		// With no room or no peer account the result is false, which schedules a disconnect if the
		// peer was present before.
		if (avRoom != null && toAccount != null) {
			RoomUser[] arrUsers = avRoom.GetRoomUsers();
			AppLogger.info(instanceTag, "isConnected arrUsers:"
					+ describeUsers(arrUsers));
			for (RoomUser roomUser : arrUsers) {
				if (roomUser.strID.equals(toAccount)) {
					isConnected = true;
					break;
				}
			}
		}
		// Only changes of state raise events. Losing the peer schedules onDisconnected() for 30 s
		// later instead of firing at once.
		if (connected != isConnected) {
			connected = isConnected;
			if (isConnected) {
				onConnected();
			} else {
				scheduleDisconnect();
			}
		}
		AppLogger.info(instanceTag, "isConnected :" + isConnected);
		return isConnected;
	}

	private String describeUsers(RoomUser[] arrUsers) {
		StringBuilder sb = new StringBuilder();
		for (RoomUser roomUser : arrUsers) {
			sb.append("[" + roomUser.strID + ":" + roomUser.strName + "]");
		}
		return sb.toString();
	}

	@Override
	protected void offerInternal() {
		super.offerInternal();
		// The offer carries no SDP; media goes through the AVRoom joined after the answer.
		sendOffer((String)null);
	}

	@Override
	protected void answerInternal() {
		super.answerInternal();
		sendAnswer((String)null);
		joinRoom();
	}

	@Override
	protected boolean disconnectInternal(int state) {
		boolean suc = super.disconnectInternal(state);
		if (suc) {
			// The room is left only when the base class accepted the disconnect.
			leaveRoom();
		}
		return suc;
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		// Undoes the pause made in OnGetInResult while the peer was absent.
		resumeAudio();
		AppLogger.info(instanceTag, "EnableRecorder avRoom:"+avRoom);
		if (WebRtcAudioUtils.isRecordToFile()) {
			if (avRoom!=null) {
				avRoom.EnableRecorder(true);
			}
		}
	}

	private void resumeAudio() {
		AppLogger.info(instanceTag, "resumeAudio avRoom:"+avRoom);
		if (avRoom != null) {
			avRoom.ResumeAudio();
		}
	}

	private void pauseAudio() {
		AppLogger.info(instanceTag, "pauseAudio avRoom:"+avRoom);
		if (avRoom != null) {
			avRoom.PauseAudio();
		}
	}

	private void scheduleDisconnect() {
		// Runs 30 000 ms later through ThreadUtils, whatever happened in between, so the guard
		// inside rechecks the current flags.
		ThreadUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppLogger.info(instanceTag, "onDisconnected stop:"+leaving);
				// Skipped after a deliberate leave or when the peer is back in the room.
				if (!leaving && !connected) {
					onDisconnected();
				}
			}
		}, 30 * 1000);
	}
}
