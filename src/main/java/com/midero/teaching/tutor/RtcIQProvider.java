/*
 * Turns rtc signaling XML into RtcIq packets, either as the Smack provider through parseIQ or from
 * a raw string through parseRtc; both run the same pull loop in parseRtcPacket. Plain elements are
 * copied into the packet as text, with some decoded from Base64 or parsed as numbers. Candidates
 * and ICE servers span several elements, so the loop keeps their partial fields in locals and adds
 * the finished object to the packet at its end tag.
 */
package com.midero.teaching.tutor;

import android.text.TextUtils;
import android.util.Xml;

import com.midero.teaching.tutor.RtcIq.Candidate;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.webrtc.PeerConnection;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 自定义Rtc IQ包解析器
 */
public class RtcIQProvider implements IQProvider {

	/**
	 * Returns the packet filled by parseRtcPacket and logs its XML form; any exception from
	 * parsing propagates to the caller.
	 */
	@Override
	public IQ parseIQ(XmlPullParser paramXmlPullParser) throws Exception {
		RtcIq iq = parseRtcPacket(paramXmlPullParser);
		AppLogger.debug("RtcIQProvider", "parseIQ:" + iq.toXML());
		return iq;
	}

	/**
	 * Reads pull events until the closing "rtc" tag and fills one RtcIq. Element names match
	 * case-insensitively, and unknown elements are passed over. Nested content is expected inside
	 * an "rtc" element; the loop stops at its end tag, or at the end of the document.
	 */
	private RtcIq parseRtcPacket(XmlPullParser paramXmlPullParser) throws XmlPullParserException, IOException {
		// Candidate under construction; the sdp_m_line_index, sdp_mid and content elements are
		// expected inside a candidate element, whose start tag creates it first.
		Candidate temp = null;
		RtcIq rtcIq = new RtcIq();
		boolean done = false;
		// Fields of the current ice_server, reset at each ice_server start tag so that values from
		// one server do not carry into the next.
		String url = null;
		String username = null;
		String password = null;
		while (!done) {
			// nextText reads an element's text and leaves the parser on its end tag, so the next
			// call moves past it and simple fields never reach the END_TAG branch.
			switch (paramXmlPullParser.next()) {
			case XmlPullParser.START_TAG:
				AppLogger.debug("RtcIQProvider", paramXmlPullParser.getName());
				// The rtc start tag carries no value; matching it here only keeps it out of the
				// later branches.
				if ("rtc".equalsIgnoreCase(paramXmlPullParser.getName())) {

				} else if ("from".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setFrom(paramXmlPullParser.nextText());
					rtcIq.setFromJid(rtcIq.getFrom());
				} else if ("to".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setTo(paramXmlPullParser.nextText());
				} else if ("sdp_type".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setSdpType(paramXmlPullParser.nextText());
				} else if ("sdp".equalsIgnoreCase(paramXmlPullParser.getName()))
					rtcIq.setSdpDesc(Base64Coder.decode(paramXmlPullParser.nextText()));
				else if ("id".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setId(paramXmlPullParser.nextText());
				} else if ("connected".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setConnected(paramXmlPullParser.nextText());
				} else if ("direction".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setDirection(paramXmlPullParser.nextText());
				} else if ("disconnected".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setDisconnected(paramXmlPullParser.nextText());
				} else if ("reason".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setReason(paramXmlPullParser.nextText());
				} else if ("sub_reason".equalsIgnoreCase(paramXmlPullParser.getName())) {
					// Numeric fields go through Integer parsing, so non-numeric text throws
					// NumberFormatException and ends the parse.
					rtcIq.setSubReason(Integer.parseInt(paramXmlPullParser.nextText()));
					AppLogger.debug("RtcIQProvider", "sub_reason:" + rtcIq.getSubReason());
				} else if ("disconnected_reason_type".equalsIgnoreCase(paramXmlPullParser
						.getName())) {
					rtcIq.setDisconnectedReasonType(paramXmlPullParser.nextText());
				} else if ("error".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setRtcError(paramXmlPullParser.nextText());
				} else if ("presence_type".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setPresenceType(paramXmlPullParser.nextText());
				} else if ("exchange".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setExchange(paramXmlPullParser.nextText());
				} else if ("userInfo".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setUserInfo(paramXmlPullParser.nextText());
				} else if ("clientInfo".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setClientInfo(paramXmlPullParser.nextText());
				} else if ("candidate".equalsIgnoreCase(paramXmlPullParser.getName())) {
					temp = new RtcIq.Candidate();
				} else if ("sdp_m_line_index".equalsIgnoreCase(paramXmlPullParser
						.getName())) {
					temp.setSdpMLineIndex(Integer.valueOf(paramXmlPullParser.nextText()));
				} else if ("sdp_mid".equalsIgnoreCase(paramXmlPullParser.getName())) {
					temp.setSdpMid(paramXmlPullParser.nextText());
				} else if ("content".equalsIgnoreCase(paramXmlPullParser.getName())) {
					temp.setContent(paramXmlPullParser.nextText());
				} else if ("ice_server".equalsIgnoreCase(paramXmlPullParser.getName())) {
					username = null;
					password = null;
					url = null;
				} else if ("url".equalsIgnoreCase(paramXmlPullParser.getName())) {
					url = paramXmlPullParser.nextText();
				} else if ("username".equalsIgnoreCase(paramXmlPullParser
						.getName())) {
					username = paramXmlPullParser.nextText();
				} else if ("password".equalsIgnoreCase(paramXmlPullParser
						.getName())) {
					password = paramXmlPullParser.nextText();
				} else if ("force_relay".equalsIgnoreCase(paramXmlPullParser.getName())) {
					// Boolean.valueOf yields true only for "true" in any letter case; any other
					// text gives false.
					rtcIq.setForceRelay(Boolean.valueOf(paramXmlPullParser.nextText()));
				} else if ("msg_type".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setMsgType(Integer.parseInt(paramXmlPullParser.nextText()));
				} else if ("msg_text".equalsIgnoreCase(paramXmlPullParser.getName())) {
					// Both msg_text and sdp arrive Base64-encoded and are decoded before being
					// stored.
					rtcIq.setMsgText(Base64Coder.decode(paramXmlPullParser.nextText()));
				} else if ("reserved_tutor_id".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setReserveLessonId(paramXmlPullParser.nextText());
				} else if ("zego_id".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setZegoId(Integer.parseInt(paramXmlPullParser.nextText()));
				} else if ("voice_type".equalsIgnoreCase(paramXmlPullParser.getName())) {
					rtcIq.setVoiceType(Integer.parseInt(paramXmlPullParser.nextText()));
				}
				break;
			case XmlPullParser.END_TAG:
				if ("candidate".equalsIgnoreCase(paramXmlPullParser.getName())) {
					// The finished candidate is appended to the packet at its end tag.
					rtcIq.getCandidates().add(temp);
				} else if ("ice_server".equalsIgnoreCase(paramXmlPullParser.getName())) {
					// A server is added only when a url was read; username and password may stay
					// null.
					if (!TextUtils.isEmpty(url)) {
						PeerConnection.IceServer iceServer = new PeerConnection.IceServer(url, username, password);
						rtcIq.getIceServers().add(iceServer);
					}
				} else if ("rtc".equalsIgnoreCase(paramXmlPullParser.getName())) {
					// The end of the rtc element stops the loop, so content after it is left
					// unread.
					AppLogger.debug("RtcIQProvider", "解析完成");
					done = true;
				}
				break;
			case XmlPullParser.END_DOCUMENT:
				// The end of the document also stops the loop, so input without a closing rtc tag
				// returns whatever was parsed so far.
				done = true;
				break;
			default:
				break;
			}
		}
		return rtcIq;
	}

	/**
	 * Parses a complete packet string with a fresh Android pull parser; the loop starts at the
	 * document start, so the rtc start tag is the first element seen.
	 */
	public RtcIq parseRtc(String rtcPacketString) throws IOException, XmlPullParserException {
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(new ByteArrayInputStream(rtcPacketString.getBytes()), "UTF-8");
		AppLogger.debug("RtcIQProvider", "parseRtc:" + rtcPacketString);
		return parseRtcPacket(pullParser);
	}

}
