/*
 * Carries WebRTC call signalling as a Smack IQ packet: session descriptions, ICE candidates, ICE
 * server lists, connection state and text messages. Callers fill the fields through the setters,
 * or by adding to the lists returned by getCandidates and getIceServers. toXML then writes an iq
 * element whose body comes from getChildElementXML. That method emits an rtc element in a fixed
 * order and adds a child only for fields that hold a value, so unset fields are left out of the
 * packet.
 */
package com.midero.teaching.tutor;

import android.text.TextUtils;

import com.midero.uplus.util.Base64Coder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.webrtc.PeerConnection;

public class RtcIq extends IQ {

	/**
	 * One ICE candidate; getChildElementXML reads its three fields directly and writes each one as
	 * text.
	 */
	public static class Candidate {
		private Integer sdpMLineIndex;

		private String sdpMid;

		private String content;

		public Integer getSdpMLineIndex() {
			return sdpMLineIndex;
		}

		public void setSdpMLineIndex(Integer sdpMLineIndex) {
			this.sdpMLineIndex = sdpMLineIndex;
		}

		public String getSdpMid() {
			return sdpMid;
		}

		public void setSdpMid(String sdpMid) {
			this.sdpMid = sdpMid;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		@Override
		public String toString() {
			return "Candidate [sdp_m_line_index=" + sdpMLineIndex + ", sdp_mid=" + sdpMid + ", content=" + content + "]";
		}
	}

	private String id;

	/**
	 * Defaults to RESULT, so a packet that never gets setType is sent as a result.
	 */
	private Type type = Type.RESULT;

	/**
	 * Not serialized; it appears only in toString.
	 */
	private String fromJid;

	private String from;

	private String to;

	private String sdpType;

	private String sdpDesc;

	private String direction;

	private String exchange;

	private String connected;

	private String disconnected;

	private String reason;

	private String disconnectedReasonType;

	private String rtcError;

	private String rtcErrorDesc;

	/**
	 * Not written to XML; only toString shows it.
	 */
	private int subReason;

	private String presenceType;

	private LinkedList<Candidate> candidates = new LinkedList<RtcIq.Candidate>();

	private List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();

	/**
	 * Boxed so that null can mean unset; only a non-null value is written as force_relay.
	 */
	private Boolean forceRelay;

	private String userInfo;

	private String clientInfo;
	
	/**
	 * Written only when greater than zero, so 0 or a negative value means no message type; zegoId
	 * follows the same rule.
	 */
	private int msgType;
	
	private String msgText;
    
    private String reserveLessonId;
    
    private int zegoId;
    
    /**
     * -1 marks unset; any other value, including 0, is written as voice_type.
     */
    private int voiceType = -1;

	// Getters/Setters
	@Override
	public Type getType() {
		return type;
	}

	@Override
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * from and to live in this class's own fields, and toXML never writes them as iq attributes;
	 * they travel only as child elements of rtc.
	 */
	@Override
	public String getFrom() {
		return from;
	}

	@Override
	public void setFrom(String from) {
		this.from = from;
	}

	@Override
	public String getTo() {
		return to;
	}

	@Override
	public void setTo(String to) {
		this.to = to;
	}

	public String getSdpType() {
		return sdpType;
	}

	public void setSdpType(String sdpType) {
		this.sdpType = sdpType;
	}

	public String getSdpDesc() {
		return sdpDesc;
	}

	public void setSdpDesc(String sdpDesc) {
		this.sdpDesc = sdpDesc;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public void setConnected(String connected) {
		this.connected = connected;
	}

	/**
	 * Returns the list itself, so candidates the caller adds end up in the packet; if
	 * setCandidates is given null, serialization treats that as no candidates.
	 */
	public LinkedList<Candidate> getCandidates() {
		return candidates;
	}

	public void setCandidates(LinkedList<Candidate> candidates) {
		this.candidates = candidates;
	}

	public String getDisconnected() {
		return disconnected;
	}

	public void setDisconnected(String disconnected) {
		this.disconnected = disconnected;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getRtcError() {
		return rtcError;
	}

	public void setRtcError(String rtcError) {
		this.rtcError = rtcError;
	}

	public int getSubReason() {
		return subReason;
	}

	public void setSubReason(int subReason) {
		this.subReason = subReason;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

	public String getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(String clientInfo) {
		this.clientInfo = clientInfo;
	}

	public String getPresenceType() {
		return presenceType;
	}

	public void setPresenceType(String presenceType) {
		this.presenceType = presenceType;
	}

	/**
	 * Has no setter; callers add servers to the returned list, and each server is written with its
	 * uri, username and password.
	 */
	public List<PeerConnection.IceServer> getIceServers() {
		return iceServers;
	}

	public void setFromJid(String fromJid) {
		this.fromJid = fromJid;
	}

	public String getDisconnectedReasonType() {
		return disconnectedReasonType;
	}

	public void setDisconnectedReasonType(String disconnectedReasonType) {
		this.disconnectedReasonType = disconnectedReasonType;
	}

	public Boolean getForceRelay() {
		return forceRelay;
	}

	public void setForceRelay(Boolean forceRelay) {
		this.forceRelay = forceRelay;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	
	public String getMsgText() {
		return msgText;
	}

	
	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}
	
	
	public String getReserveLessonId() {
        return reserveLessonId;
    }

    
    public void setReserveLessonId(String reserveLessonId) {
        this.reserveLessonId = reserveLessonId;
    }

    
    public int getZegoId() {
        return zegoId;
    }

    
    public void setZegoId(int zegoId) {
        this.zegoId = zegoId;
    }
    
    
    public int getVoiceType() {
		return voiceType;
	}

	public void setVoiceType(int voiceType) {
		this.voiceType = voiceType;
	}

	/**
	 * Builds the iq wrapper by hand: the packet id only when it is set, then the type, the rtc
	 * body and any error element. A null type still gives type="null", because string
	 * concatenation prints null as text.
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<iq ");
		if (getPacketID() != null) {
			buf.append("id=\"" + getPacketID() + "\" ");
		}
		if (getType() == null) {
			buf.append("type=\"" + getType() + "\">");
		} else {
			buf.append("type=\"").append(getType()).append("\">");
		}
		// Add the payload section if there is one.
		String payload = getChildElementXML();
		if (payload != null) {
			buf.append(payload);
		}

		// Add the error sub-packet, if there is one.
		XMPPError error = getError();
		if (error != null) {
			buf.append(error.toXML());
		}

		buf.append("</iq>");
		return buf.toString();
	}

	/**
	 * Most fields are appended without escaping and must already be XML-safe text. Only userInfo
	 * and clientInfo go through escapeForXML, while sdpDesc and msgText are encoded with
	 * Base64Coder.
	 */
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<rtc xmlns=\"ztmomo:iq:rtc\">");
		if (from != null) {
			buf.append("<from>");
			buf.append(from);
			buf.append("</from>");
		}
		if (to != null) {
			buf.append("<to>");
			buf.append(to);
			buf.append("</to>");
		}
		if (sdpType != null) {
			buf.append("<sdp_type>");
			buf.append(sdpType);
			buf.append("</sdp_type>");
		}
		if (sdpDesc != null) {
			buf.append("<sdp>");
			buf.append(Base64Coder.encode(sdpDesc));
			buf.append("</sdp>");
		}
		if (id != null) {
			buf.append("<id>");
			buf.append(id);
			buf.append("</id>");
		}
		if (connected != null) {
			buf.append("<connected>");
			buf.append(connected);
			buf.append("</connected>");
		}
		if (disconnected != null) {
			buf.append("<disconnected>");
			buf.append(disconnected);
			buf.append("</disconnected>");
		}
		if (reason != null) {
			buf.append("<reason>");
			buf.append(reason);
			buf.append("</reason>");
		}
		if (disconnectedReasonType != null) {
			buf.append("<disconnected_reason_type>");
			buf.append(disconnectedReasonType);
			buf.append("</disconnected_reason_type>");
		}
		if (direction != null) {
			buf.append("<direction>");
			buf.append(direction);
			buf.append("</direction>");
		}
		if (exchange != null) {
			buf.append("<exchange>");
			buf.append(exchange);
			buf.append("</exchange>");
		}
		if (rtcError != null) {
			buf.append("<error>");
			buf.append(rtcError);
			buf.append("</error>");
		}
		if (presenceType != null) {
			buf.append("<presence_type>");
			buf.append(presenceType);
			buf.append("</presence_type>");
		}
		// Null and empty lists are both skipped. A candidate field that is null is written as the
		// text null, since StringBuilder.append prints null that way.
		if (candidates != null && candidates.size() > 0) {
			buf.append("<candidates>");
			for (Candidate c : candidates) {
				buf.append("<candidate>");
				buf.append("<sdp_m_line_index>");
				buf.append(c.sdpMLineIndex);
				buf.append("</sdp_m_line_index>");
				buf.append("<sdp_mid>");
				buf.append(c.sdpMid);
				buf.append("</sdp_mid>");
				buf.append("<content>");
				buf.append(c.content);
				buf.append("</content>");
				buf.append("</candidate>");
			}
			buf.append("</candidates>");
		}
		// Same null-or-empty rule as for candidates; a null username or password also comes out as
		// the text null.
		if (iceServers != null && iceServers.size() > 0) {
			buf.append("<ice_servers>");
			for (PeerConnection.IceServer s : iceServers) {
				buf.append("<ice_server>");
				buf.append("<url>");
				buf.append(s.uri);
				buf.append("</url>");
				buf.append("<username>");
				buf.append(s.username);
				buf.append("</username>");
				buf.append("<password>");
				buf.append(s.password);
				buf.append("</password>");
				buf.append("</ice_server>");
			}
			buf.append("</ice_servers>");
		}
		if (userInfo != null) {
			buf.append("<userInfo>");
			buf.append(StringUtils.escapeForXML(userInfo));
			buf.append("</userInfo>");
		}
		if (clientInfo != null) {
			buf.append("<clientInfo>");
			buf.append(StringUtils.escapeForXML(clientInfo));
			buf.append("</clientInfo>");
		}
		if (forceRelay != null) {
			buf.append("<force_relay>");
			buf.append(forceRelay);
			buf.append("</force_relay>");
		}
		if (msgType > 0) {
			buf.append("<msg_type>");
			buf.append(msgType);
			buf.append("</msg_type>");
		}
		// TextUtils.isEmpty treats null and the empty string alike, so an empty message is left
		// out.
		if(!TextUtils.isEmpty(msgText)){
			buf.append("<msg_text>");
			buf.append(Base64Coder.encode(msgText));
			buf.append("</msg_text>");
		}
		// The reserveLessonId value goes out under the reserved_tutor_id tag, so a receiver reads
		// it by that name.
		if(!TextUtils.isEmpty(reserveLessonId)){
			buf.append("<reserved_tutor_id>");
			buf.append(reserveLessonId);
			buf.append("</reserved_tutor_id>");
		}
		if(zegoId > 0){
			buf.append("<zego_id>");
			buf.append(zegoId);
			buf.append("</zego_id>");
		}
		if(voiceType != -1){
			buf.append("<voice_type>");
			buf.append(voiceType);
			buf.append("</voice_type>");
		}
		buf.append("</rtc>");

		return buf.toString();
	}

	@Override
	public String toString() {
		return "Rtc [id=" + id + ", type=" + type + ", fromJid=" + fromJid + ", from=" + from + ", to=" + to + ", sdpType=" + sdpType + ", sdpDesc=" + sdpDesc + ", direction="
				+ direction + ", exchange=" + exchange + ", connected=" + connected + ", disconnected=" + disconnected + ", reason=" + reason + ", disconnectedReasonType="
				+ disconnectedReasonType + ", rtcError=" + rtcError + ", rtcErrorDesc=" + rtcErrorDesc + ", subReason=" + subReason + ", presenceType=" + presenceType
				+ ", candidates=" + candidates + ", iceServers=" + iceServers + ", forceRelay=" + forceRelay + ", userInfo=" + userInfo + ", msgType=" + msgType + ", msgText=" + msgText 
				+ ", reserveLessonId=" + reserveLessonId + ", zegoId=" + zegoId + ", voiceType=" + voiceType + ", clientInfo=" + clientInfo + "]";
	}

}
