/*
 * Keeps one process-wide XMPP session over Smack: it opens a TLS connection, logs in with the
 * fixed resource "Mobile", and then turns incoming stanzas into EventBus events, tutoring signals
 * and unread counters. login runs the steps in order: openConnection, then
 * configureServiceDiscovery, then the Smack login, then registerListeners. Every send method here
 * goes through sendPacket or a joined MultiUserChat, so nothing is sent before authentication. The
 * shared connection field is replaced by openConnection and set to null by logout and
 * closeConnection. One ConnectionListener handles drops (a conflict dialog or a notification) and
 * automatic reconnection (it sends presence again). Chat bodies are Base64-encoded on the way out
 * and decoded before they are parsed.
 */
package com.midero.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;

import com.midero.message.MessageEntity;
import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.teaching.activity.AppContext;
import com.midero.teaching.login.LoginManager;
import com.midero.teaching.messagecenter.MessageChatEvent;
import com.midero.teaching.messagecenter.MessageContactListFragment;
import com.midero.teaching.messagecenter.MessageItemBean;
import com.midero.teaching.messagecenter.activity.MessageChatDetailActivity;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.teaching.reservelesson.ReserveLessonStub;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.teaching.tutor.RtcIQProvider;
import com.midero.teaching.tutor.RtcIq;
import com.midero.teaching.tutor.TutorManager;
import com.midero.teaching.tutor.TutorParams;
import com.midero.uplus.event.KnowledgeShareNewMsgEvent;
import com.midero.uplus.event.PresenceChangedEvent;
import com.midero.uplus.event.RefreshEvent;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.push.NotificationFactory;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppActivityManager;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.Base64Coder;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.ButtonDialog;
import com.midero.uplus.widget.DialogListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONObject;

public class XmppManager {

	/**
	 * Lazily created singleton, cleared by release; the next getInstance then builds a fresh
	 * manager.
	 */
	private static XmppManager instance;
	/**
	 * Read once, when the manager is constructed. It serves both as the host to connect to and as
	 * the domain in the addresses that sendPresence builds.
	 */
	private final String serverAddress = AppConfig.xmppHost;
	/**
	 * Replaced on every openConnection and set to null by logout and closeConnection, so every
	 * reader checks it for null first.
	 */
	private Connection connection;
	/**
	 * Kept after a successful connect so that logout can switch off Smack's automatic
	 * reconnection.
	 */
	private ConnectionConfiguration connectionConfig;
	/**
	 * Held so that registerMessageListener can remove the previous listener before it adds a new
	 * one.
	 */
	private PacketListener messageListener;
	private Context context;
	/**
	 * Set only after a successful login, already stripped of its mail domain. sendPresence uses it
	 * as the local part of the from-address.
	 */
	private String userName;

	static {
		// Providers are registered once, when the class loads and before any connection parses
		// stanzas, so rtc IQs and the delay, carbon and receipt elements arrive as typed objects.
		registerProviders();
	}

	private XmppManager() {
		// The only use of this context is sendLogoutBroadcast.
		context = AppContext.sharedContext;
	}

	public synchronized static XmppManager getInstance() {
		if (instance == null) {
			instance = new XmppManager();
			// Registration at creation lets EventBus deliver RefreshEvent to onEventMainThread.
			// release must unregister this same object.
			EventBus.getDefault().register(instance);
		}
		return instance;
	}
	
	/**
	 * Does not close the connection. Callers that want a clean teardown call logout first, as
	 * reconnect does.
	 */
	public synchronized void release(){
		if(instance != null){
			EventBus.getDefault().unregister(instance);
		}
		instance = null;
	}

	/**
	 * Must run after openConnection, because each of these managers is bound to the current
	 * connection. Auto receipts make Smack answer any incoming message that requests a delivery
	 * receipt. Pings are limited to one every 10 s (10 * 1000 ms).
	 */
	private void configureServiceDiscovery() {
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
		sdm.addFeature("http://jabber.org/protocol/disco#info");
		sdm.setIdentityName("Mobile");
		sdm.setIdentityType("1");

		PingManager pingManager = PingManager.getInstanceFor(connection);
		pingManager.setPingMinimumInterval(10 * 1000);

		DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(connection);

		dm.enableAutoReceipts(); // 自动回复
	}

	/**
	 * openConnection either returns true or throws, so each call disconnects any old session and
	 * builds a new one. An XMPPException from connect or login reaches the caller. The result is
	 * the authentication state of the new connection.
	 */
	public boolean login(String userName, String password) throws XMPPException {
		boolean isLoginAfterSuccess = false;
		if (openConnection()) {
			AppLogger.info("XmppManager", "before isAuthenticated " + connection.isAuthenticated());
			AppLogger.info("XmppManager", "login userName = " + userName);
			configureServiceDiscovery();
			// The stripped local part is both the login name and the value stored in
			// this.userName.
			userName = UserInfoManager.stripMailDomain(userName);
			this.connection.login(userName, password, "Mobile");
			// Listeners are attached only after login, because registerListeners checks
			// isConnected, which requires authentication.
			registerListeners();
		}
		isLoginAfterSuccess = connection.isAuthenticated();
		AppLogger.info("XmppManager", "isAuthenticated " + isLoginAfterSuccess);
		if (isLoginAfterSuccess) {
			// Stored only on success, so sendPresence always uses the account that actually
			// authenticated.
			this.userName = userName;
		}
		return isLoginAfterSuccess;
	}

	/**
	 * Connect blocks on the network, so callers run it off the main thread, as reconnect does.
	 * Port 5222 is used with TLS enabled, compression off and automatic reconnection on.
	 */
	public boolean openConnection() throws XMPPException {
		AppLogger.info("XmppManager", "openConnection mServerAdd = " + this.serverAddress);
		// Only one connection is held at a time; the old one is disconnected before the field is
		// overwritten.
		this.closeConnection();
		ConnectionConfiguration config = new ConnectionConfiguration(serverAddress, 5222);
		
		// No presence is sent at login. A teacher's availability is sent instead as an rtc IQ
		// through syncPresence.
		config.setSendPresence(false);
		config.setCompressionEnabled(false);
		config.setDebuggerEnabled(false);
		config.setReconnectionAllowed(true);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

		config.setSASLAuthenticationEnabled(false);

		// From API 14 the platform exposes its CA store as the keystore type AndroidCAStore, which
		// needs no path and no password.
		if (Build.VERSION.SDK_INT >= 14) { // 4.0系统版本号
			config.setTruststoreType("AndroidCAStore");
			config.setTruststorePath(null);
			config.setTruststorePassword(null);
			AppLogger.info("XmppManager", "Build Icecream");
		} else {
			// Older releases read a BKS file. The path comes from javax.net.ssl.trustStore or, if
			// that is not set, from a fallback under java.home.
			config.setTruststoreType("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security"
						+ File.separator + "cacerts.bks";
			config.setTruststorePath(path);
			config.setTruststorePassword("changeit");
			AppLogger.info("XmppManager", "Build less than Icecream ");
		}
		connection = new XMPPConnection(config);
		// These are static Smack settings and apply to all later requests. joinMultiUserChat
		// reuses the 15 s reply timeout.
		SmackConfiguration.setPacketReplyTimeout(15000);
		SmackConfiguration.setDefaultPingInterval(3);

		connection.connect();
		// 正常登录时, 实时(登录中)监听
		connection.addConnectionListener(connectionListener);
		
		// A failed ping is only logged; recovery is left to Smack's reconnection.
		PingManager pingManager = PingManager.getInstanceFor(connection);
		pingManager.registerPingFailedListener(new PingFailedListener() {
			
			@Override
			public void pingFailed() {
				AppLogger.info("XmppManager", "pingFailed");
			}
		});
		
		// Stored only after connect succeeds, because an exception from connect skips this line.
		this.connectionConfig = config;
		return true;
	}

	/**
	 * One shared instance, so that logout can remove the exact listener that openConnection added.
	 */
	private ConnectionListener connectionListener = new ConnectionListener() {

		@Override
		public void connectionClosedOnError(Exception e) {
			AppLogger.info("XmppManager", "connectionClosedOnError " + e.getMessage());
			boolean isConflict = false;

			if (e instanceof XMPPException) {
				XMPPException xe = (XMPPException) e;
				StreamError streamError = xe.getStreamError();
				if (streamError != null) {
					AppLogger.info("XmppManager", "connectionClosedOnError : " + streamError);
					if ("conflict".equals(streamError.getCode())) {
						isConflict = true;
						AppLogger.info("XmppManager", "connectionClosedOnError 账号在其他地方登录");
					}
				}
			}
			handleConnectionClosed(isConflict);

			// Subscribers to ID_XMPP_DISCONNECTED read disconnected_is_conflict to tell a kick
			// from a drop.
			Map<String, Object> content = new HashMap<String, Object>();
			content.put("disconnected_is_conflict", isConflict);
			XmppMessageEvent event1 = new XmppMessageEvent("ID_XMPP_DISCONNECTED", content);
			postEvent(event1);

			XmppMessageEvent event2 = new XmppMessageEvent("ID_TUTOR_DISCONNECTED");
			event2.putContentValue("DATA_DISCONNECTED_REASON_TYPE", 1000);
			postEvent(event2);
			// A tutoring session loses its signalling channel here, so TutorManager is asked to
			// destroy it.
			TutorManager.getInstance().destroyIfReady();
		}

		@Override
		public void connectionClosed() {
			AppLogger.info("XmppManager", "connectionClosed");
		}

		@Override
		public void reconnectingIn(int seconds) {
			// Only the final countdown step, when the attempt starts, is logged.
			if (seconds == 0) {
				AppLogger.info("XmppManager", "reconnectingIn seconds = " + seconds);
			}
		}

		@Override
		public void reconnectionFailed(Exception e) {
			AppLogger.info("XmppManager", "reconnectionFailed " + e.getMessage());
		}

		@Override
		public void reconnectionSuccessful() {
			AppLogger.info("XmppManager", "reconnectionSuccessful");
			// Presence is sent again for non-students because it travels as an IQ set, not as
			// automatic XMPP presence, and the server does not restore it.
			if (!UplusUtils.isCurrentUserStudent()) {
				syncPresence();
			}
			
			postTutorEvent("ID_XMPP_RECONNECTION_SUCESSFUL", "");
			// The notification from sendDisconnectNotification is cancelled on the main thread.
			// The toast appears only when the app is in the foreground.
			ThreadUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					cancelDisconnectNotification();
					if (UplusUtils.isAppInForeground()) {
						UplusUtils.showCenterToast(ResourceCache.getString(R.string.reconnected_server));
					}
				}
			});
		}
	};

	/**
	 * Runs on the main thread because it shows a dialog or a toast. A drop that is not a conflict
	 * notifies the user only while someone is logged in.
	 */
	private void handleConnectionClosed(final boolean isConflict) {
		ThreadUtils.runOnMainThread(new Runnable() {
			public void run() {
				if (isConflict) {
					showKickingDialog();
				} else {
					if (LoginManager.getInstance().isLoggedIn()) {
						sendDisconnectNotification();
						if (UplusUtils.isAppInForeground()) {
							UplusUtils.showCenterToast(ResourceCache.getString(R.string.disconnected_server));
						}
					}
				}
			}
		});
	}

	/**
	 * Needs a live, unfinished activity to host the dialog. Without one, the app exits.
	 */
	private void showKickingDialog(){
		final Activity activity = AppActivityManager.getInstance().getTopUnfinishedActivity();
		if (activity != null) {
			AppLogger.info("XmppManager", "showKickingDialog:" + activity.getClass().getName());
			AppLogger.info("XmppManager", "showKickingDialog activity.isFinishing()=" + activity.isFinishing());
		} else {
			AppLogger.info("XmppManager", "showKickingDialog activity == null");
		}
		
		if (activity != null && !activity.isFinishing()) {
			final ButtonDialog dialog = new ButtonDialog(activity, UplusUtils.createLeftTextView(ResourceCache.getString(R.string.kicking_tip_title), activity),
					new String[]{ResourceCache.getString(R.string.i_know), ResourceCache.getString(R.string.i_know)},1);
			
			// The dialog cannot be closed by an outside touch or by a key, so its button is the
			// only way out.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {	
				@Override
				public boolean onKey(DialogInterface dlg, int arg1, KeyEvent arg2) {
					// Returning true consumes every key event, Back included.
					return true;
				}
			});
			
    		dialog.setListener(new DialogListener() {
				@Override
				public void onDismiss(Object item) {
				}
				@Override
				public void onConfirm(Object item) {
				}
				// The logout sequence runs here: dismiss the dialog, broadcast the logout, clear
				// the app session, then open the login screen. onConfirm and onDismiss do nothing.
				@Override
				public void onCancel(Object item) {
					dialog.dismiss();
					sendLogoutBroadcast();
					((AppContext) activity.getApplication()).logout();
					ActivityNavigator.openLoginActivity(activity, false);
				}
    		});
			AppLogger.info("XmppManager", "kickingCloseDialog");
			dialog.show();
			
		}else{
			AppLogger.info("XmppManager", "showKickingDialog exitApp");
			if (AppContext.sharedContext != null) {
				((AppContext) AppContext.sharedContext).exitApp();
			}
		}
	}
	
	private void sendLogoutBroadcast() {
		Intent intent = new Intent("com.midero.teaching.logout");
		context.sendBroadcast(intent);
	}
	
	/**
	 * The body is sent unchanged with the custom message type. The message listener Base64-decodes
	 * bodies of this type, so structured payloads should go through sendEncodedMessage. When not
	 * authenticated, the message is dropped without any error.
	 */
	public void sendMessage(String jid, String message) {
		Message msg = new Message(jid, Message.Type.midero);  
        msg.setBody(message);  
       sendPacket(msg);
	}
	
	public void sendEncodedMessage(String jid, String originMsg){
		// This encoding is undone by the Base64Coder.decode call in the message listener.
		String msg = Base64Coder.encode(originMsg);
		sendMessage(jid, msg);
	}

	/**
	 * Availability is sent as an rtc IQ set from user@host to admin@host, with "1" for online and
	 * "0" for offline. Example: if isAcceptProblem is true, presenceType becomes "1". The IQ
	 * leaves only while authenticated, and by then login has set userName.
	 */
	private void sendPresence(boolean prefsence) {
		AppLogger.info("XmppManager", "setPrefsence online:" + prefsence);
		RtcIq iq = new RtcIq();
		iq.setType(IQ.Type.SET);
		iq.setFrom(userName + "@" + serverAddress);
		iq.setTo("admin@" + serverAddress);
		iq.setPresenceType(prefsence ? "1" : "0");
		sendPacket(iq);
	}

	/**
	 * 将tutor的状态设置为xmpp服务器
	 */
	public void syncPresence() {
		boolean status = TeacherManager.getInstance().isAcceptProblem();
		sendPresence(status);
	}
	
	private void postPresenceChanged(RtcIq rtc) {
		// Values outside 0 to 3 are dropped. Example: "2" is posted as type 2; "5" is ignored.
		int presenceType = UplusUtils.safeParseInt(rtc.getPresenceType());
		if (presenceType < 0 || presenceType > 3) {
			// 非法在线状态
			return;
		}
		PresenceChangedEvent event = new PresenceChangedEvent();
		event.setJid(rtc.getFrom());
		event.setPresenceType(presenceType);
		EventBus.getDefault().post(event);
	}

	/**
	 * The listener is removed first so that this deliberate close triggers none of its handling.
	 * Reconnection is disabled so that Smack does not reopen the session. The field is cleared at
	 * once, so sendPacket and isConnected see no connection while the disconnect runs in the
	 * background.
	 */
	public void logout() {
		AppLogger.info("XmppManager", "logout()");
		if (connection != null) {
			connection.removeConnectionListener(connectionListener);
		}
		if (connectionConfig != null) {
			connectionConfig.setReconnectionAllowed(false);
		}
		// A local copy makes the background task close this connection even if a new login
		// replaces the field in the meantime.
		final Connection closing = connection;
		connection = null;
		BackgroundExecutor.executeAsync(new Runnable() {
			@Override
			public void run() {
				if (closing != null) {
					closing.disconnect();
					AppLogger.info("XmppManager", "mConnection disconnect");
				}
			}
		});
	}

	/**
	 * Drops the current connection and, when a user is logged in, logs that user in again on a
	 * new manager, which reads AppConfig.xmppHost afresh (DebugSettingsAct calls this after
	 * changing it).
	 */
	public void reconnect() {
		final UserInfo user = UserInfoManager.getInstance().getUserInfo();
		logout();
		// After release, the getInstance call below builds a new manager and a new connection.
		release();
		if (!LoginManager.getInstance().isLoggedIn() || user == null || TextUtils.isEmpty(user.getAccountId())
				|| TextUtils.isEmpty(user.getPwd())) {
			AppLogger.info("XmppManager", "reconnect: no user to log in");
			return;
		}
		BackgroundExecutor.executeAsync(new Runnable() {
			@Override
			public void run() {
				try {
					XmppManager manager = XmppManager.getInstance();
					// The && short-circuits, so syncPresence runs only after a successful login,
					// and only for non-students.
					if (manager.login(user.getAccountId(), user.getPwd()) && !user.isStudent()) {
						manager.syncPresence();
					}
				} catch (XMPPException e) {
					AppLogger.warn("XmppManager", "reconnect failed:" + e.getMessage());
				}
			}
		});
	}

	/**
	 * A teacher's reserved-lesson time has ended: the accept-calls status is sent to the server
	 * again.
	 */
	public void onReserveLessonTimeEnd() {
		// Same role rule as in reconnectionSuccessful: students send no presence.
		if (!UplusUtils.isCurrentUserStudent()) {
			syncPresence();
		}
	}

	/**
	 * Disconnects synchronously, unlike logout, and leaves the connection listener and the
	 * reconnection setting alone. openConnection uses it before building a new connection.
	 */
	private void closeConnection() {
		if (connection != null) {
			connection.disconnect();
			AppLogger.info("XmppManager", "mConnection disconnect");
		}
		connection = null;
	}

	/**
	 * 仅在已认证时发送
	 */
	public void sendPacket(org.jivesoftware.smack.packet.Packet packet) {
		// The caller gets no sign that the packet was dropped.
		if (connection != null && connection.isAuthenticated()) {
			connection.sendPacket(packet);
		}
	}

	/**
	 * Each parser is keyed by element name and namespace. "received" appears twice, for carbons
	 * and for receipts, and the namespace tells the two apart.
	 */
	static void registerProviders() {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("rtc", "ztmomo:iq:rtc", new RtcIQProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());

		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInfoProvider());

		pm.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new Forwarded.Provider());
		pm.addExtensionProvider("sent", "urn:xmpp:carbons:2", new Carbon.Provider());
		pm.addExtensionProvider("received", "urn:xmpp:carbons:2", new Carbon.Provider());

		// Delivery Receipts
		pm.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
		pm.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());

		pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
	}

	private void registerListeners() {
		// Requires a connected and authenticated session; otherwise no listener is added.
		if (isConnected()) {
			registerMessageListener();
			registerRtcListener();
		}
	}

	/**
	 * The filter passes only RtcIq packets, so the cast in the listener never fails.
	 */
	private void registerRtcListener() {
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				final RtcIq rtc = (RtcIq) packet;
				if (rtc != null) {
					AppLogger.info("XmppManager", "processPacket rtc : " + rtc.toXML());
					AppLogger.info("XmppManager", "rtc Id: " + rtc.getId());
					AppLogger.info("XmppManager", "rtc getSdpType: " + rtc.getSdpType());
					AppLogger.info("XmppManager", "rtc getRtcError: " + rtc.getRtcError());
					// A "prepared" reply carries TutorParams only when it has an id and no error.
					// Example: id "abc" with no error gives both DATA_TUTOR_PARMAS and DATA_RTC;
					// an id with an error gives only DATA_RTC. Rtc packets that are neither
					// prepared replies nor presence replies are ignored.
					if ("prepared".equalsIgnoreCase(rtc.getSdpType())) {
						XmppMessageEvent event = new XmppMessageEvent("ID_TUTOR_RESPONSE");
						if (!TextUtils.isEmpty(rtc.getId()) && TextUtils.isEmpty(rtc.getRtcError())) {
							TutorParams tutorParam = new TutorParams();
							tutorParam.setSessionId(rtc.getId());
							tutorParam.setVoiceType(rtc.getVoiceType());
							tutorParam.setIceServers(rtc.getIceServers());
							tutorParam.setForceRelay(rtc.getForceRelay());
							tutorParam.setZegoId(rtc.getZegoId());
							tutorParam.setLocalUserInfo(UserInfoManager.getInstance().getUserInfo());
							event.putContentValue("DATA_TUTOR_PARMAS", tutorParam);
							AppLogger.info("XmppManager", "rtc tutorParams:" + tutorParam );
						}
						event.putContentValue("DATA_RTC", rtc);
						postEvent(event);
					} else if(rtc.getPresenceType() != null){
						XmppMessageEvent event = new XmppMessageEvent("set_presence_response");
						event.putContentValue("DATA_RTC", rtc);
						postEvent(event);
					}
				}
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof RtcIq;
			}
		});
	}

	private void registerMessageListener() {
		// do not register multiple packet listeners
		if (messageListener != null) {
			connection.removePacketListener(messageListener);
		}

		PacketTypeFilter filter = new PacketTypeFilter(Message.class);
		messageListener = new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				// Any failure while handling one packet is logged and that packet is skipped. This
				// covers bad Base64, JSON lookups such as getString, number parsing, casts of body
				// values and null user info.
				try {
					AppLogger.debug("XmppManager", "有Xmpp来了" + packet.toXML());
					if (packet instanceof Message) {
						Message message = (Message) packet;
						// An invisible body is Base64-encoded rtc XML. A server_ping triggers a
						// ping, a presence type is posted as PresenceChangedEvent, and anything
						// else goes to TutorManager as a signal.
						if (Message.Type.invisible == message.getType()) {
							byte[] raws = message.getBody().getBytes("UTF-8");
							raws = Base64.decode(raws, Base64.DEFAULT);
							String realMsg = new String(raws);
							RtcIq rtc = new RtcIQProvider().parseRtc(realMsg);
							if ("server_ping".equalsIgnoreCase(rtc.getSdpType())) {
								AppLogger.info("XmppManager", "==========lockcheck server ping========");
								pingServer();
							} else if (rtc.getPresenceType() != null) {
								postPresenceChanged(rtc);
							} else {
								TutorManager.handleSignal(rtc);
							}
						} else if(Message.Type.midero == message.getType()) {
							String encodedBody = message.getBody();
							if(!TextUtils.isEmpty(encodedBody)){
								String jsonBody = Base64Coder.decode(encodedBody);
								if(!TextUtils.isEmpty(jsonBody)){
									MessageEntity entity = MessageEntity.fromJson(jsonBody);
									if (entity != null) {
										// Canvas data is accepted only from the current tutoring
										// peer, compared without case or resource. Example: from
										// "alice/Mobile" strips to "alice", which matches a remote
										// id of "Alice".
										if("canvas_data".equals(entity.getHeaderId())){
											String accountId = TutorManager.getInstance().getRemoteAccountId();
											String fromId = stripResource(message.getFrom());
											if (!TextUtils.isEmpty(accountId) && accountId.equalsIgnoreCase(fromId)) {
												JSONObject jsonObj = entity.toJsonObject();
												if(jsonObj != null){
													String canvasData = jsonObj.getString("canvas_data");
													postTutorEvent("canvas_data", canvasData);
												}
											}else{
												AppLogger.debug("XmppManager", "remoteId:"+accountId +",fromId:"+fromId+",not equal");
											}
										}else if("new_message_count".equals(entity.getHeaderId())){
											JSONObject jsonObj = entity.toJsonObject();
											if(jsonObj != null){
												// optInt gives 0 when the field is missing, which
												// resets the counter.
												UnreadManager.getInstance().setNewFocusUserMessageCount(jsonObj.optInt("message_count"));
												postTutorEvent("new_message_count", "");
												
											}
											
										}else if("fans_count".equals(entity.getHeaderId())){
											JSONObject jsonObj = entity.toJsonObject();
											if(jsonObj != null){
												UnreadManager.getInstance().setMyNewFansCount(jsonObj.optInt("new_count"));
												UnreadManager.getInstance().setFansCount(jsonObj.optInt("fans_count"));
												postTutorEvent("fans_count", "");
												
											}
											
										}else if("new_comment".equals(entity.getHeaderId())){
											JSONObject jsonObj = entity.toJsonObject();
											if(jsonObj != null){
												UnreadManager.getInstance().setNewCommentCount(jsonObj.optInt("count"));
												// A sticky post lets a subscriber that registers
												// later still receive the latest count.
												EventBus.getDefault().postSticky(new KnowledgeShareNewMsgEvent(jsonObj.optInt("count")));
												postTutorEvent("new_comment", "");
											}
											
										}else if("live_course_tip".equals(entity.getHeaderId())){
											JSONObject jsonObj = entity.toJsonObject();
											if(jsonObj != null){
												String lessonId = jsonObj.getString("id");
												int lessonStatus = Integer.parseInt(jsonObj.getString("status"));
												AppLogger.info("XmppManager", "live_course_tip: id:"+lessonId+" status:"+lessonStatus);
												Map<String, Object> content = new HashMap<String, Object>();
												content.put("lesson_id", lessonId);
												content.put("lesson_status", lessonStatus);
												// Only status 6 sets the live-course tip flag. Every
												// status still posts the event.
												switch(lessonStatus){
												case 6:
													UnreadManager.getInstance().setLiveCourseTip(true);
													break;
												}
												XmppMessageEvent event = new XmppMessageEvent("live_course_tip", content);
												EventBus.getDefault().post(event);
											}
										}else if("reserve_tutor_status".equals(entity.getHeaderId())){
											JSONObject jsonObj = entity.toJsonObject();
											if(jsonObj != null){
												String lessonId = jsonObj.getString("id");
												int lessonStatus = Integer.parseInt(jsonObj.getString("status"));
												AppLogger.info("XmppManager", "reserve_tutor_status: id:"+lessonId+" status:"+lessonStatus);
												
												// The lesson state is updated before the event is
												// posted, so subscribers read the new state.
												ReserveLessonManager.getInstance().updateLessonState(lessonId, lessonStatus);
												
												Map<String, Object> content = new HashMap<String, Object>();
												content.put("lesson_id", lessonId);
												content.put("lesson_status", lessonStatus);
												boolean isStudent = UserInfoManager.getInstance().getUserInfo().isStudent();
												// Statuses 2 and 11 set a tip flag; the user's role
												// decides whether it is the student flag or the
												// teacher flag.
												switch(lessonStatus){
												case 2:
												case 11:
													if(isStudent){
														UnreadManager.getInstance().setReserveCourseTip(true);
													}else{
														UnreadManager.getInstance().setTeacherReserveTip(true);
													}
													break;
												}
												XmppMessageEvent event = new XmppMessageEvent("reserve_course_tip", content);
												EventBus.getDefault().post(event);
											}
										}else if("reserved_tutor_contacts".equals(entity.getHeaderId())) {
											String contactId = (String) entity.getBodyValue("id");
											int lessonStatus = (Integer) entity.getBodyValue("status");
											String textJson = entity.getBodyValue("text").toString();
											MessageChatEvent event = new MessageChatEvent();
											event.setContactId(contactId);
											event.setStatus(lessonStatus);
											MessageItemBean messageItem = JsonUtils.fromJsonSafe(textJson, MessageItemBean.class);
											event.setMessage(messageItem);
											// Both message screens are flagged and the
											// message-center unread count goes up by one before
											// the event is posted.
											TeachingHelper.getInstance().setFlag(MessageChatDetailActivity.class.getName(), true);
											TeachingHelper.getInstance().setFlag(MessageContactListFragment.class.getName(), true);
											UnreadManager.getInstance().setMessageCenterUnreadCount(UnreadManager.getInstance().getMessageCenterUnreadCount()+1);
											EventBus.getDefault().post(event);
										}else if("my_coupon".equals(entity.getHeaderId())) {
											int status = (Integer) entity.getBodyValue("status");
											// The coupon count changes, and the event is posted,
											// only when status is positive.
											if (status > 0) {
												UnreadManager.getInstance().setNewCouponCount(status);
												XmppMessageEvent event = new XmppMessageEvent("my_coupon");
												EventBus.getDefault().post(event);
											}
										}else if("is_tutor_privilege_user".equals(entity.getHeaderId())) {
											AppLogger.debug("XmppManager", "IS_TUTOR_PRIVILEGE_USER MessageChatEvent content:"+entity.toJsonObject());
											String lessonId = (String) entity.getBodyValue("id");
											boolean isNewReserveUser = (Boolean) entity.getBodyValue("is_tutor_privilege_user");
											// The current user's flag is updated before
											// ReserveLessonStub is posted.
											UserInfoManager.getInstance().getUserInfo().setNewReserveUser(isNewReserveUser);
											EventBus.getDefault().post(new ReserveLessonStub());
										}
									}
								}
								
							}
							
							
							
						}
					}
				} catch (Exception e) {
					AppLogger.warn("XmppManager", "failed to process packet:"+e.getMessage());
					e.printStackTrace();
				}
			}

		};
		connection.addPacketListener(messageListener, filter);
	}

	/**
	 * Example: "a@b/Mobile" becomes "a@b". A null or empty jid, or one without a slash, is
	 * returned unchanged.
	 */
	private String stripResource(String jid) {
		if (!TextUtils.isEmpty(jid)) {
			int index = jid.indexOf("/");
			if (index >= 0) {
				jid = jid.substring(0, index);
			}
		}
		return jid;
	}

	public boolean isConnected() {
		// Both conditions are needed: a connected socket that has not logged in counts as not
		// connected.
		return (connection != null && connection.isConnected() && connection.isAuthenticated());
	}
	
	public void postTutorEvent(String eventId, String data){
		TutorManager.getInstance().postEvent(eventId, data);
	}
	
	public void postEvent(Object event){
		EventBus.getDefault().post(event);
	}

	/**
	 * A serial executor queues pings one at a time, off the caller's thread. The state is checked
	 * inside the task, so a logout in between skips the ping.
	 */
	public void pingServer() {
		BackgroundExecutor.executeSerial(new Runnable() {
			@Override
			public void run() {
				if (isConnected()) {
					PingManager.getInstanceFor(connection).pingMyServer();
				}
			}
		});
	}
	
	
	/**
	 * EventBus calls this on the main thread for every RefreshEvent. A ping probes whether the
	 * session is still alive.
	 */
	public void onEventMainThread(RefreshEvent event) {
		AppLogger.info("XmppManager", "onEventMainThread AppForegroundEvent:"+event);
		pingServer();
	}
	
	private void sendDisconnectNotification(){
		// Students and other users use different notification ids. cancelDisconnectNotification
		// must make the same choice.
		if (UplusUtils.isCurrentUserStudent()) {
			NotificationFactory.sendNotification(1006);
		} else {
			NotificationFactory.sendNotification(1001);
		}
	}
	
	private void cancelDisconnectNotification(){
		if (UplusUtils.isCurrentUserStudent()) {
			NotificationFactory.cancelNotification(1006);
		} else {
			NotificationFactory.cancelNotification(1001);
		}
	}
	
	public MultiUserChat joinMultiUserChat(String roomId, String password){
		MultiUserChat muc = null;
		if (connection != null && connection.isAuthenticated() && !TextUtils.isEmpty(roomId)) {
			try {
				muc = new MultiUserChat(connection, roomId + "@muc." + connection.getServiceName());
				DiscussionHistory history = new DiscussionHistory();
				history.setMaxStanzas(100);

				AppLogger.debug("XmppManager", "mConnection.getUser():"+connection.getUser());
				AppLogger.debug("XmppManager", "muc.getRoom():"+muc.getRoom());
				// Only the presence of a password is logged, never its value.
				AppLogger.debug("XmppManager", "joinMultiUserChat password:"+(TextUtils.isEmpty(password) ? "" : "***"));
				String accountId = UserInfoManager.getInstance().getAccountIdString();
				String user = TextUtils.isEmpty(accountId)?connection.getUser():accountId;	
				muc.join(user, password, history, SmackConfiguration.getPacketReplyTimeout());
				AppLogger.info("XmppManager", "joinMultiUserChat ["+roomId+"] success");
			} catch (XMPPException e) {
				e.printStackTrace();
				AppLogger.warn("XmppManager", "joinMultiUserChat XMPPException:"+e.getMessage());
				muc = null;
			}
		}
		return muc;
	}
	
	/**
	 * Returns false, without sending, when the room is null, not joined, or the session is down.
	 * Any exception while sending also yields false.
	 */
	private boolean sendChatMessage(MultiUserChat muc, String message){
		boolean isSuccess = false;
		if(muc == null || !muc.isJoined() || !isConnected()){
			return isSuccess;
		}
		Message msg = muc.createMessage(); 
        msg.setBody(message);
        try {
        	muc.sendMessage(msg);
        	isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.warn("XmppManager", "sendMultiChatMsg XMPPException:"+e.getMessage());
		}
        return isSuccess;
	}
	
	/**
	 * Empty or null text returns false without sending. The body is Base64-encoded like a
	 * one-to-one message.
	 */
	public boolean sendGroupMessage(MultiUserChat muc, String originMsg){
		boolean isSuccess = false;
		if(!TextUtils.isEmpty(originMsg)){
			isSuccess = sendChatMessage(muc, Base64Coder.encode(originMsg));
		}
		return isSuccess;
	}

}
