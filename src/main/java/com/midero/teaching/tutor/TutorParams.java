/*
 * Holds the parameters of one call and is passed as a Serializable Intent extra to the call
 * screens. ICE servers are written by hand after the default fields: a count, then one uri,
 * username and password triple per server, or -1 for a null list. readObject must read them in
 * exactly that order.
 */
package com.midero.teaching.tutor;

import android.text.TextUtils;

import com.midero.uplus.model.UserInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

public class TutorParams implements Serializable {
	protected UserInfo localUserInfo;
	protected UserInfo remoteUserInfo;
	private String sessionId;
	private String reserveLessonId;
	/**
	 * -1 means unset; TutorManager.applyEngineType rewrites it to 0 before use.
	 */
	private int voiceType = -1;

	/**
	 * Null means the signal gave no value.
	 */
	private Boolean forceRelay = null;
	/**
	 * IceServer is not Serializable; written by writeObject and rebuilt by readObject.
	 */
	private transient List<PeerConnection.IceServer> iceServers;
    /**
     * TutorManager.init requires it to be > 0 when voiceType is 1.
     */
    private int zegoId;

	public UserInfo getLocalUserInfo() {
		return localUserInfo;
	}

	public void setLocalUserInfo(UserInfo localUserInfo) {
		this.localUserInfo = localUserInfo;
	}

	public UserInfo getRemoteUserInfo() {
		return remoteUserInfo;
	}

	public void setRemoteUserInfo(UserInfo remoteUserInfo) {
		this.remoteUserInfo = remoteUserInfo;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getReserveLessonId() {
		return reserveLessonId;
	}

	public void setReserveLessonId(String reserveLessonId) {
		this.reserveLessonId = reserveLessonId;
	}

	public int getVoiceType() {
		return voiceType;
	}

	public void setVoiceType(int voiceType) {
		this.voiceType = voiceType;
	}

	public Boolean getForceRelay() {
		return forceRelay;
	}

	public void setForceRelay(Boolean forceRelay) {
		this.forceRelay = forceRelay;
	}

	public List<PeerConnection.IceServer> getIceServers() {
		return iceServers;
	}

	public void setIceServers(List<PeerConnection.IceServer> iceServers) {
		this.iceServers = iceServers;
	}

    public int getZegoId() {
        return zegoId;
    }

    public void setZegoId(int zegoId) {
        this.zegoId = zegoId;
    }

	// 没有预约课程 id 即为即时课程
	public boolean isInstant() {
		return TextUtils.isEmpty(reserveLessonId);
	}

	/**
	 * Example: two servers are written as the int 2 followed by six strings.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (iceServers == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(iceServers.size());
		for (PeerConnection.IceServer server : iceServers) {
			out.writeObject(server.uri);
			out.writeObject(server.username);
			out.writeObject(server.password);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int size = in.readInt();
		// A count of -1 leaves iceServers null rather than an empty list, matching a null list on
		// the writing side.
		if (size < 0) {
			return;
		}
		iceServers = new ArrayList<PeerConnection.IceServer>(size);
		for (int i = 0; i < size; i++) {
			String uri = (String) in.readObject();
			String username = (String) in.readObject();
			String password = (String) in.readObject();
			iceServers.add(new PeerConnection.IceServer(uri, username, password));
		}
	}

	@Override
	public String toString() {
		return "TutorParams [localUserInfo=" + localUserInfo + ", remoteUserInfo=" + remoteUserInfo + ", sessionId=" + sessionId
				+ ", reserveLessonId=" + reserveLessonId + ", voiceType=" + voiceType + ", forceRelay=" + forceRelay + ", iceServers="
                + iceServers + ", zegoId=" + zegoId + "]";
	}

}
