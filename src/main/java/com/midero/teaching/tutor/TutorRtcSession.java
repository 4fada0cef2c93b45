/*
 * Carries the signalling for one tutoring session over XMPP. It builds RtcIq packets stamped with
 * the session's rtc id, accounts and reserve lesson id, and interprets incoming ones. The public
 * entry points init, offer, answer, disconnect, handleRtcMessage and sendTeachingFlag wrap their
 * work in runnables posted to this instance's RtcExecutor. init has to have run before any signal
 * is sent, because sendSignal and sendOffer read the fields that initParams sets. Incoming packets
 * whose id equals the current rtc id become XmppMessageEvent posts on the EventBus. offerInternal
 * and answerInternal are hooks for subclasses, and the send and on* helpers support them.
 */
package com.midero.teaching.tutor;

import android.text.TextUtils;

import com.midero.manager.XmppManager;
import com.midero.statistics.Statistics;
import com.midero.teaching.tutor.canvas.CanvasClientInfo;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.UplusUtils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.webrtc.SessionDescription;

public class TutorRtcSession
{
    
    protected static String TAG = TutorRtcSession.class.getSimpleName();
    
    /**
     * Shared by all instances and incremented in each constructor, so the second session built
     * gets an instance tag such as its class name followed by 2.
     */
    private static int instanceCount = 0;
    
    protected final String logTag = getClass().getSimpleName();
    
    protected String instanceTag = logTag;
    
    protected final RtcExecutor executor;
    
    /**
     * Decides the direction flag in sendConnected and sendDisconnect ("1" for a student, "0"
     * otherwise); it is re-read in initParams.
     */
    protected boolean isSupported = UplusUtils.isCurrentUserStudent();
    
    protected UserInfo localUser;

    protected UserInfo remoteUser;

    protected TutorParams params;
    
    private String sessionId;
    
    /**
     * Holds the reserve lesson id from the params; sendSignal attaches it to every outgoing
     * packet.
     */
    private String sessionExtra;

    protected String rtcId;

    protected String fromAccount;

    protected String toAccount;
    
    /**
     * Keyed by message type; filled by updateMessageMap and handed out live by getMessages, so
     * readers see later changes.
     */
    private Map<Integer, String> pendingMessages = Collections.synchronizedMap(new HashMap<Integer, String>());
    
    private CanvasClientInfo clientInfo;

    /**
     * The executor is prepared here, before any work can be posted to it.
     */
    protected TutorRtcSession()
    {
        instanceCount++;
        this.instanceTag = this.logTag + instanceCount;
        
        AppLogger.info(instanceTag, "new Instance");
        executor = new RtcExecutor();
        executor.prepare();
    }
    
    public void release()
    {
        
        AppLogger.info(instanceTag, "destroy");
        executor.release();
    }
    
    /**
     * Only packets whose id equals the current rtcId are handled; any other packet is logged and
     * the method returns false. A disconnect flag is checked before the sdp type.
     */
    protected boolean dispatchRtcMessage(RtcIq message)
    {
        boolean retValue = true;
        AppLogger.info(instanceTag, "receive rtc message: " + message.toXML());
        if (!TextUtils.isEmpty(message.getId()) && message.getId().equals(rtcId))
        {
            if ("true".equalsIgnoreCase(message.getDisconnected()))
            {
                String reason = message.getReason();
                int reasonType = 0;
                if (!TextUtils.isEmpty(reason))
                {
                    // The reason strings are parsed with Integer.parseInt, so a non-numeric value
                    // throws NumberFormatException; an empty value stays 0.
                    reasonType = Integer.parseInt(reason);
                }
                
                String disconnectedReasonType = message.getDisconnectedReasonType();
                int remoteReasonType = 0;
                if (!TextUtils.isEmpty(disconnectedReasonType))
                {
                    remoteReasonType = Integer.parseInt(disconnectedReasonType);
                }
                AppLogger.info(instanceTag, "断开连接消息 reasonType:" + reasonType
                        + ",remoteReasonType:" + remoteReasonType);
                // disconnect posts a task that sends this side's disconnect and clears rtcId. The
                // TutorManager calls run only when it reports ready, but the ID_TUTOR_DISCONNECTED
                // event below is posted either way.
                if (TutorManager.getInstance().isReady())
                {
                    disconnect(reasonType);
                    TutorManager.getInstance().destroyIfReady();
                }
                
                XmppMessageEvent event = new XmppMessageEvent("ID_TUTOR_DISCONNECTED");
                event.putContentValue("DATA_DISCONNECTED_REASON_TYPE",
                        reasonType);

                event.putContentValue("DATA_DISCONNECTED_REMOTE_REASON_TYPE",
                        remoteReasonType);

                event.putContentValue("DATA_DISCONNECTED_SUB_REASON_TYPE",
                        message.getSubReason());

                event.putContentValue("DATA_DISCONNECTED_INITIATIVE", false);
                postEvent(event);
            }
            else if (SessionDescription.Type.OFFER.name().equalsIgnoreCase(
                    message.getSdpType()))
            {
                // Acknowledges the offer with received_offer and keeps the peer's parsed client
                // info, which onConnected later attaches to its event.
                AppLogger.info(instanceTag, "老师端收到OFFER");
                sendReceivedOffer();
                String clientInfoStr = message.getClientInfo();
                CanvasClientInfo clientInfo = JsonUtils.fromJsonSafe(clientInfoStr, CanvasClientInfo.class);
                AppLogger.info(instanceTag, "clientInfo:" + clientInfo);
                this.clientInfo = clientInfo;
            }
            else if (SessionDescription.Type.ANSWER.name().equalsIgnoreCase(
                    message.getSdpType()))
            {
                // Besides acknowledging and storing client info, this posts ID_AGREE_TUTOR
                // carrying the message id, which equals the current rtcId at this point.
                AppLogger.info(instanceTag, "学生端收到ANSWER");
                sendReceivedAnswer();
                String clientInfoStr = message.getClientInfo();
                CanvasClientInfo clientInfo = JsonUtils.fromJsonSafe(clientInfoStr, CanvasClientInfo.class);
                AppLogger.info(instanceTag, "clientInfo:" + clientInfo);
                this.clientInfo = clientInfo;
                XmppMessageEvent event = new XmppMessageEvent("ID_AGREE_TUTOR");
                String sessionId = message.getId();
                event.putContentValue("DATA_SESSION_ID", sessionId);
                postEvent(event);
            }
            else if ("received_offer".equalsIgnoreCase(message.getSdpType()))
            {
                AppLogger.info(instanceTag, "老师端确认收到OFFER");
            }
            else if ("received_answer".equalsIgnoreCase(message.getSdpType()))
            {
                AppLogger.info(instanceTag, "学生端确认收到ANSWER");
                
            }
            else if ("msg".equalsIgnoreCase(message.getSdpType()))
            {
                // The event carries no payload; subscribers read the stored texts through
                // getMessages.
                AppLogger.info(instanceTag, "收到消息MSG");
                updateMessageMap(message);
                XmppMessageEvent event = new XmppMessageEvent("ID_MSG");
                postEvent(event);
            }
        }
        else
        {
            AppLogger.info(instanceTag,
                    "invalid rtc message rtcId=" + message.getId() + ",curRtcId=" + rtcId
                            + ",sdpType=" + message.getSdpType());
            retValue = false;
        }
        return retValue;
    }
    
    /**
     * Dispatch runs on the executor rather than the caller's thread, and its boolean result is
     * discarded.
     */
    public final void handleRtcMessage(final RtcIq message)
    {
        postToExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                dispatchRtcMessage(message);
            }
        });
    }
    
    public void postEvent(java.lang.Object event)
    {
        EventBus.getDefault().post(event);
    }
    
    private synchronized void setRtcId(String rtcId)
    {
        this.rtcId = rtcId;
    }
    
    public void postToExecutor(Runnable r)
    {
        executor.execute(r);
    }
    
    protected void runOnUiThread(Runnable runnable)
    {
        ThreadUtils.runOnUiThread(runnable);
    }
    
    /**
     * Static, so it needs no session instance; it records statistics event 11, and createMessage
     * sends the "prepared" packet with a null id.
     */
    public static void sendPrepared(String fromAccount, String toAccount, String reserveLessonId)
    {
        Statistics.getInstance().trackEvent(11);
        RtcIq rtcIQ = createMessage(null,
                fromAccount, toAccount, "prepared", reserveLessonId);
        AppLogger.info(TAG, "发送准备辅导请求PREPARED: " + rtcIQ.toXML());
    }
    
    /**
     * Does nothing until a session rtc id is set. It sends 1001 when teaching and 1002 otherwise,
     * which the peer's updateMessageMap stores or clears.
     */
    public void sendTeachingFlag(final boolean teaching)
    {
        postToExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                if (!TextUtils.isEmpty(rtcId))
                {
                    RtcIq message = new RtcIq();
                    message.setSdpType("msg");
                    if (teaching)
                    {
                        message.setMsgType(1001);
                    }
                    else
                    {
                        message.setMsgType(1002);
                    }
                    sendSignal(message);
                }
            }
        });
    }
    
    /**
     * Sends the packet immediately and returns the packet that was sent.
     */
    public static RtcIq createMessage(String id, String from, String to, String sdpType, String reserveLessonId)
    {
        RtcIq rtcMsg = new RtcIq();
        rtcMsg.setId(id);
        rtcMsg.setType(IQ.Type.SET);
        rtcMsg.setFrom(from);
        rtcMsg.setTo(to);
        rtcMsg.setSdpType(sdpType);
        rtcMsg.setReserveLessonId(reserveLessonId);
        XmppManager.getInstance().sendPacket(rtcMsg);
        return rtcMsg;
    }
    
    public Map<Integer, String> getMessages()
    {
        return pendingMessages;
    }
    
    // types 1, 2 and 1001 are stored; 1002 clears the stored 1001
    private void updateMessageMap(RtcIq message)
    {
        switch (message.getMsgType())
        {
            case 1:
            case 2:
            case 1001:
                pendingMessages.put(message.getMsgType(), message.getMsgText());
                break;
            case 1002:
                pendingMessages.remove(1001);
                break;
        }
    }
    
    /**
     * Overwrites the id, type, addresses and reserve lesson id, so callers set only the payload
     * fields; after a disconnect the id is the null rtcId.
     */
    protected final RtcIq sendSignal(RtcIq rtcIQ)
    {
        rtcIQ.setId(rtcId);
        rtcIQ.setType(IQ.Type.SET);
        rtcIQ.setFrom(fromAccount);
        rtcIQ.setTo(toAccount);
        rtcIQ.setReserveLessonId(sessionExtra);
        XmppManager.getInstance().sendPacket(rtcIQ);
        return rtcIQ;
    }
    
    public final void init(final TutorParams params)
    {
        postToExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                initParams(params);
            }
        });
    }
    
    /**
     * The session id becomes the rtc id that incoming packets must match. Both user infos must be
     * present, because their account ids are read directly.
     */
    protected void initParams(TutorParams params)
    {
        AppLogger.info(instanceTag, "init tutorParams:" + params);
        this.params = params;
        this.isSupported = UplusUtils.isCurrentUserStudent();
        
        this.localUser = params.getLocalUserInfo();
        this.remoteUser = params.getRemoteUserInfo();
        sessionId = params.getSessionId();
        sessionExtra = params.getReserveLessonId();
        
        setRtcId(sessionId);
        fromAccount = localUser.getAccountId();
        toAccount = remoteUser.getAccountId();
    }
    
    public final void offer()
    {
        AppLogger.info(instanceTag, "offer()");
        postToExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                offerInternal();
            }
        });
    }
    
    /**
     * Hook for subclasses; the base version only logs.
     */
    protected void offerInternal()
    {
        AppLogger.info(instanceTag, "offerInternal()");
    }
    
    public final void answer()
    {
        AppLogger.info(instanceTag, "answer()");
        postToExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                answerInternal();
            }
        });
    }
    
    /**
     * Hook for subclasses; the base version only logs.
     */
    protected void answerInternal()
    {
        AppLogger.info(instanceTag, "answerInternal()");
    }
    
    /**
     * Carries this device's client info, the sdp, the current user's info and the voice type and
     * zego id from params. params must already be set by init.
     */
    @SuppressWarnings("deprecation")
    protected void sendOffer(String sdpDescription)
    {
        AppLogger.info(instanceTag, "sendOffer()");
        RtcIq rtcIq = new RtcIq();
        CanvasClientInfo info = new CanvasClientInfo();
        info.fillDeviceInfo();
        rtcIq.setClientInfo(JsonUtils.toJsonSafe(info));
        rtcIq.setSdpType(SessionDescription.Type.OFFER.name());
        rtcIq.setSdpDesc(sdpDescription);
        rtcIq.setUserInfo(JsonUtils.toJsonSafe(UserInfoManager.getInstance().getUserInfo()));
        rtcIq.setVoiceType(params.getVoiceType());
        rtcIq.setZegoId(params.getZegoId());
        AppLogger.info(instanceTag, "学生端发送OFFER");
        sendSignal(rtcIq);
    }
    
    protected void sendAnswer(String description)
    {
        AppLogger.info(instanceTag, "sendAnswer()");
        RtcIq rtcIq = new RtcIq();
        CanvasClientInfo info = new CanvasClientInfo();
        info.fillDeviceInfo();
        rtcIq.setClientInfo(JsonUtils.toJsonSafe(info));
        rtcIq.setSdpType(SessionDescription.Type.ANSWER.name());
        rtcIq.setSdpDesc(description);
        
        AppLogger.info(instanceTag, "老师端发送ANSWER");
        sendSignal(rtcIq);
    }
    
    public final void disconnect(final int reasonType)
    {
        AppLogger.info(instanceTag, "disconnect()");
        postToExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                disconnectInternal(reasonType);
            }
        });
    }
    
    /**
     * With no rtc id it returns false and sends nothing. Otherwise it sends the disconnect and
     * clears the id, so a repeated disconnect also returns false.
     */
    protected boolean disconnectInternal(int reasonType)
    {
        boolean retValue = true;
        AppLogger.info(instanceTag, "disconnectInternal rtcId:" + rtcId + ",from:" + fromAccount + ",to:"
                + toAccount + ",reasonType:" + reasonType);
        if (TextUtils.isEmpty(rtcId))
        {
            retValue = false;
            AppLogger.warn(instanceTag, "disconnectInternal rtcId = null");
        }
        else
        {
            sendDisconnect(reasonType);
            setRtcId(null);
        }
        return retValue;
    }
    
    protected void sendConnected()
    {
        RtcIq msg = new RtcIq();
        msg.setConnected("true");
        if (isSupported)
        {
            msg.setDirection("1");
        }
        else
        {
            msg.setDirection("0");
        }
        sendSignal(msg);
        AppLogger.info(instanceTag, "发送连接成功: " + msg.toXML());
    }
    
    protected void sendDisconnect(int reasonType)
    {
        RtcIq msg = new RtcIq();
        msg.setDisconnected("true");
        if (isSupported)
        {
            msg.setDirection("1");
        }
        else
        {
            msg.setDirection("0");
        }
        // Sent as a decimal string, which the receiving side parses into its remoteReasonType.
        msg.setDisconnectedReasonType(reasonType + "");
        sendSignal(msg);
        AppLogger.info(instanceTag, "发送断开连接: " + msg.toXML());
    }
    
    protected void sendReceivedOffer()
    {
        RtcIq msg = new RtcIq();
        msg.setSdpType("received_offer");
        sendSignal(msg);
        AppLogger.info(instanceTag, "通知对方和后台收到OFFER: " + msg.toXML());
    }
    
    protected void sendReceivedAnswer()
    {
        RtcIq msg = new RtcIq();
        msg.setSdpType("received_answer");
        sendSignal(msg);
        AppLogger.info(instanceTag, "通知对方和后台收到ANSWER: " + msg.toXML());
    }
    
    /**
     * Announces the connection to the peer first, then posts the event with the client info from
     * the last OFFER or ANSWER; that info is null if none arrived.
     */
    protected void onConnected()
    {
        AppLogger.info(instanceTag, "onConnected()");
        sendConnected();
        XmppMessageEvent event = new XmppMessageEvent("ID_TUTOR_CONNECTED");
        event.putContentValue("DATA_CLIENT_INFO", clientInfo);
        postEvent(event);
    }
    
    /**
     * A local disconnect is reported with the fixed reason type 1004.
     */
    protected void onDisconnected()
    {
        AppLogger.info(instanceTag, "onDisconnected()");
        XmppMessageEvent event = new XmppMessageEvent("ID_TUTOR_DISCONNECTED");
        event.putContentValue("DATA_DISCONNECTED_REASON_TYPE",
                1004);
        postEvent(event);
    }
    
    /**
     * A connection failure is reported with the fixed reason type 1006.
     */
    protected void onConnectFailed()
    {
        AppLogger.warn(instanceTag, "onConnectFailed()");
        XmppMessageEvent event = new XmppMessageEvent("ID_TUTOR_DISCONNECTED");
        event.putContentValue("DATA_DISCONNECTED_REASON_TYPE",
                1006);
        postEvent(event);
    }
    
}
