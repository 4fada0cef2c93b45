// Stand-in for the Zego AVRoom SDK: AVRoomCallback, the room events; each does nothing unless a subclass overrides it.
package com.zego;

public abstract class AVRoomCallback {

	public void OnGetInResult(int nResult, int nRoomKey) {
	}

	public void OnSendBroadcastTextMsgResult(int nErrorCode, String szMsg, long llMsgID) {
	}

	public void OnRoomUsersUpdate(RoomUser[] arrNewUsers, RoomUser[] arrLeftUsers) {
	}

	public void OnRoomUserUpdateAll(RoomUser[] arrUsers) {
	}

	public void OnReceiveBroadcastTextMsg(TextMsg msg) {
	}

	public void OnDisconnected(int nErrorCode) {
	}

	public void OnSelfBeginTalking() {
	}

	public void OnSelfKeepTalking() {
	}

	public void OnSelfEndTalking() {
	}

	public void OnOthersBeginTalking(RoomUser user) {
	}

	public void OnOthersKeepTalking(RoomUser user) {
	}

	public void OnOthersEndTalking(RoomUser user) {
	}

	public void OnKickOut(int reason, String roomId) {
	}

	/** The extra audio to mix in for msgId; none by default. */
	public AuxData OnAuxCallback(int msgId) {
		return null;
	}

	public void OnRecorderCallback(byte[] buffer, int bufLength, int sampleRate, int nChannelNum, int nBitDepth) {
	}
}
