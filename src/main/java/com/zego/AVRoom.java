/*
 * Wraps a native voice-room engine: Init stores the app credentials and Context, applies any log
 * level from a config file on external storage, and starts the engine, then GetInRoom joins a room
 * and most other public methods forward straight to native calls. The On* methods pass engine
 * events to the registered AVRoomCallback, and OnGetInRoomResult registers phone-call and headset
 * receivers after a successful join. These receivers pause and resume audio around calls and move
 * output between Bluetooth, wired headset and speaker, and LeaveRoom unregisters them.
 * mbNeedInitBeforeGetin is set by leaving or being kicked out, so that the next GetInRoom runs
 * InitN again first.
 */
package com.zego;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class AVRoom {
	// Log Level Avilibale Value
	
	public static final int AVROOM_LOG_LEVEL_GRIEVOUS = 0;
	public static final int AVROOM_LOG_LEVEL_ERROR = 1;
	public static final int AVROOM_LOG_LEVEL_WARNING = 2;
	public static final int AVROOM_LOG_LEVEL_GENERIC = 3;
	public static final int AVROOM_LOG_LEVEL_DEBUG = 4;

    /**
     * Network class sent to the engine on join; only nCode crosses into native code, through
     * GetInRoom.
     */
    public enum NetType {
        /** wired /cable, etc...*/
        NETTYPE_LINE (1),
        /** WiFi */
        NETTYPE_WIFI (2),
        /** 2G */
        NETTYPE_2G (3),
        /** 3G */
        NETTYPE_3G (4),
        /** 4G */
        NETTYPE_4G (5),
        /** Unknown */
        NETTYPE_UNKNOWN (0x20);
        
        NetType(int nCode)
        {
			this.nCode = nCode;
		}
        
        /**
         * Numeric code passed to GetInRoomN; NETTYPE_LINE is never produced by GetNetType, so
         * wired connections reach the engine as NETTYPE_UNKNOWN.
         */
        int nCode = 0;
    }
	
    static {
        // Runs once at class initialisation, so every native method below is bound before any
        // instance can call it.
        System.loadLibrary("ae35");
        System.loadLibrary("zegosdk");
        System.loadLibrary("zegoapp");
    }
    
    protected native int InitN(int nAppId, byte[] szAppSignature, Context context);

	protected native boolean GetInRoomN(int nRoomId, String userID, String strName, int nNetType);
	protected native void LeaveRoomN();
	
	/**
	 * Set only by Init; GetNetType, the receivers, ResumeAudio and OnGetInRoomResult dereference
	 * it, so Init must succeed before they run.
	 */
	Context mContext = null;
	
	int mNAppId	= 0;
	byte[] mSzAppSignature = null;
	
	private AVRoomCallback mAVRoomCallback = null;
	
	/**
	 * 100 means no level came from config.txt; any other value replaces the level given to
	 * SetLogLevel.
	 */
	int mNLogLevelFromConfig = 100;
	
	private final String s_strLogLevelKey = "LOGLEVEL";
	
	// Size limit of a single log file, 3 MB
	final long lLogFileMax = 3145728L;
	
    /**
     * Returns the text after the first "KEY=" in <external storage>/avroom/config.txt, e.g. the
     * line "LOGLEVEL=4" gives "4". Returns "" if storage is not mounted, the directory or file is
     * missing, no line matches, or reading throws IOException. The match can be anywhere in a
     * line, so for key LOGLEVEL a line "XLOGLEVEL=2" also matches, and only the first matching
     * line is used.
     */
    private String GetConfig(Context ctx, String key)
	{
		String str = "";
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			File zegodir = new File(Environment.getExternalStorageDirectory(), "avroom");
			
			if(zegodir.exists())
			{
				File configFile = new File(zegodir, "config.txt");				
				if(configFile.exists())
				{
					try
					{
						FileInputStream fin = new FileInputStream(configFile);
					
						if(fin != null)
						{
							InputStreamReader inputreader = new InputStreamReader(fin);
							BufferedReader buffreader = new BufferedReader(inputreader);
							String line = "";
							
							String keyIndex = key+"=";
							
							while ((line = buffreader.readLine()) != null)
							{
								int nIndex = line.indexOf(keyIndex);
								if(nIndex != -1)
								{
									str = line.substring(nIndex+keyIndex.length());
									break;
								}
							}
							
							buffreader.close();
							inputreader.close();
							fin.close();
						}
						
					} catch (IOException e){
						e.printStackTrace();
					}
				}
			}
		}

		return str;
	}
    
	/**
	 * Set by LeaveRoom and OnKickOut; GetInRoom runs InitN again while it is true, and Init clears
	 * it.
	 */
	boolean 	mbNeedInitBeforeGetin = false;
	/**
	 * Guards against registering or unregistering mPhonecallReceiver twice; set in
	 * OnGetInRoomResult, cleared in LeaveRoom.
	 */
	boolean	mbPhoneCallHasReg = false;

	@SuppressLint("NewApi")
	private boolean IsConnectBluetoothHeadset()
	{
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		
		// profile 1 is the headset profile, state 2 means connected
		return ba != null && ba.isEnabled() && ba.getProfileConnectionState(1) == 2;
	}
	
	private boolean mbHeadsetHasReg = false;
	
    /**
     * Chooses audio output on each headset or Bluetooth broadcast: Bluetooth headset first, then
     * wired headset with speaker off, otherwise speaker on. Bluetooth routing is switched off in
     * both non-Bluetooth cases.
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			
			if (IsConnectBluetoothHeadset())
			{
			   SetBluetoothOnN(true);
			}
			else 
			{
				if (am.isWiredHeadsetOn())
				{
					EnableSpeaker(false);
					SetBluetoothOnN(false);
			    }
			    else
			    {
			    	EnableSpeaker(true);
			    	SetBluetoothOnN(false);
			    }
			}
		}
    };
    
	/**
	 * Records that this receiver paused the audio, so call-end events resume only audio it paused
	 * itself and leave audio paused elsewhere untouched.
	 */
	boolean mbPhoneComingPause = false;
	
    PhonecallReceiver mPhonecallReceiver = new PhonecallReceiver()
    {
    	
		@Override
		protected void onIncomingCallStarted(Context ctx, String nnumber, Date start) 
		{
			super.onIncomingCallStarted(ctx, nnumber, start);

			// Pauses only while the engine reports audio state 1; any other state leaves audio and
			// the flag unchanged.
			if(GetAudioState() == 1)
			{
				PauseAudio();
				mbPhoneComingPause = true;
			}
		}

		@Override
		protected void onOutgoingCallStarted(Context ctx, String number, Date start)
		{
			super.onOutgoingCallStarted(ctx, number, start);
			
			if(GetAudioState() == 1)
			{
				PauseAudio();
				mbPhoneComingPause = true;
			}
		}

		@Override
		protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
		{
            super.onIncomingCallEnded(ctx, number, start, end);
			
			// Resumes only when the engine reports state 2 and this receiver did the pausing.
			if(GetAudioState() == 2 && mbPhoneComingPause)
			{
				ResumeAudio();
				mbPhoneComingPause = false;
			}
		}

		@Override
		protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
		{
            super.onOutgoingCallEnded(ctx, number, start, end);
			
			if(GetAudioState() == 2 && mbPhoneComingPause)
			{
				ResumeAudio();
				mbPhoneComingPause = false;
			}
		}

		@Override
		protected void onMissedCall(Context ctx, String number, Date start)
		{
			if(GetAudioState() == 2 && mbPhoneComingPause)//TODO:mbPhoneComingPause还需要判定来电的起始与结束状态才可以
			{
				ResumeAudio();
				mbPhoneComingPause = false;
			}
		}
    };
    
	/**
	 * Returns NETTYPE_UNKNOWN when there is no active network, when it is neither connected nor
	 * connecting, for any type other than Wi-Fi or mobile, and for mobile subtypes not listed
	 * below.
	 */
	private NetType GetNetType()
	{
		
		NetType ntNetType = NetType.NETTYPE_UNKNOWN;
		
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.isConnectedOrConnecting() )
        {
            switch (ni.getType()) 
            {
                case ConnectivityManager.TYPE_WIFI:
                	ntNetType = NetType.NETTYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                	
                	// Mobile subtype decides the generation, e.g. HSPAP gives NETTYPE_3G and LTE
                	// gives NETTYPE_4G.
                	switch (ni.getSubtype()) 
                	{
                    	case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
                    	case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
                    	case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
                    	case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
                    	case TelephonyManager.NETWORK_TYPE_IDEN:
                        	{
                            ntNetType = NetType.NETTYPE_2G;
                            break;
                            }
                    	case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
                    	case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
                    	case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                    	case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
                    	case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                    	case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
                    	case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
            				{
                            ntNetType = NetType.NETTYPE_3G;
                            break;
                            }
                    	case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
                    	{
                    		ntNetType = NetType.NETTYPE_4G;
                    		break;
                    	}
                    	default:
                    		ntNetType = NetType.NETTYPE_UNKNOWN;
                    		break;
                	}
                	// Required, or a mobile result would fall through into the outer default and
                	// be overwritten with NETTYPE_UNKNOWN.
                	break;
              default:
            	  ntNetType = NetType.NETTYPE_UNKNOWN;
            	  break;
          }
        }
		return ntNetType;
	}
	
	@SuppressLint("NewApi")
	public void SetLogLevel(Context ctx, int nloglevel, String realpath)
	{
		String packageName = ctx.getPackageName();
		if(packageName == null || packageName.isEmpty())
			packageName = "zegosdk";
		
		if(mNLogLevelFromConfig != 100)
			nloglevel = mNLogLevelFromConfig;
		
		File zegodir = null;
		
		// mkdirs failure is not reported here; the exists check afterwards skips native setup when
		// the directory is missing.
		if(realpath != null && !realpath.isEmpty())
		{
			zegodir = new File(realpath, packageName);

			if(!zegodir.exists())
			{
			    zegodir.mkdirs();
			}
		}
		else
		{
			zegodir = new File(Environment.getExternalStorageDirectory(), packageName);

			if (!zegodir.exists()) 
			{
				zegodir.mkdirs();
			}
		}
		
		if(zegodir.exists())
		{
			String fullname = "";
			
			// Rotate among three log files, each limited to lLogFileMax bytes
			File logfile0 = new File(zegodir, "zegolog1.txt");
			
			if(!logfile0.exists())
			{
				try {
					logfile0.createNewFile();
				} catch (Exception e) {}
				
				if(logfile0.exists())
				{
					fullname = logfile0.toString();
				}
			}
			else
			{
				if(logfile0.length()<lLogFileMax)
				{
					fullname = logfile0.toString();
				}
				else
				{
					File logfile1 = new File(zegodir, "zegolog2.txt");
					
					if(!logfile1.exists())
					{
						try {
							logfile1.createNewFile();
						} catch (Exception e) {}
						
						if(logfile1.exists())
						{
							fullname = logfile1.toString();
						}
						
						File logfile2 = new File(zegodir, "zegolog3.txt");
						if(logfile2.exists())
						{
							logfile2.delete();
						}
					}
					else
					{
						if(logfile1.length()<lLogFileMax)
						{
							fullname = logfile1.toString();
							
							File logfile2 = new File(zegodir, "zegolog3.txt");
							if(logfile2.exists())
							{
								logfile2.delete();
							}
						}
						else
						{
							File logfile2 = new File(zegodir, "zegolog3.txt");
							
							if(!logfile2.exists())
							{
								try {
									logfile2.createNewFile();
								} catch (Exception e) {}
								
								if(logfile2.exists())
								{
									fullname = logfile2.toString();
								}
							}
							else
							{
								if(logfile2.length()<lLogFileMax)
								{
									fullname = logfile2.toString();
								}
								else
								{
									
									logfile0.delete();
									logfile1.delete();
									
									try {
										logfile0.createNewFile();
									} catch (Exception e) {}
									
									if(logfile0.exists())
									{
										fullname = logfile0.toString();
									}
								}
							}
						}
					}
				}
			}

			// Empty when file creation failed (exceptions are swallowed), in which case the native
			// log level is left unchanged.
			if(!fullname.isEmpty())
			{
				SetLogLevelN(nloglevel, fullname);
			}
		}
		
	}
	
	protected native void SetLogLevelN(int nloglevel, String fullname);
    
	@SuppressLint({ "HandlerLeak", "NewApi" })
	public int Init(int nAppId, byte[] szAppSignature, Context context) 
	{
		if(context == null)
			return 1;
		
		mNAppId	= nAppId;
		mSzAppSignature = szAppSignature;
		mContext = context;
		
		String strConfigLogLevel = GetConfig(context, s_strLogLevelKey);
		if(!strConfigLogLevel.isEmpty())
		{
			// Surrounding whitespace is trimmed; a value that is still not a plain integer is
			// ignored and no config level is applied.
			try {
				// On success the config level is applied at once to a log file under external
				// storage, and later SetLogLevel calls keep using it.
				mNLogLevelFromConfig = Integer.parseInt(strConfigLogLevel.trim());
				
				SetLogLevel(context, mNLogLevelFromConfig, "");
			} catch (NumberFormatException e) {}
		}
		

		if(GetRoomKeyN() != 0)
		{
			LeaveRoom();	// 已经 开启了房间后，没有 退出房间，这里再次 初始化 会导致 本地内存数据错乱。
		}
		
		// Cleared because InitN runs just below, so GetInRoom needs no extra initialisation.
		mbNeedInitBeforeGetin = false;
		
		return InitN(nAppId, mSzAppSignature, mContext);
	}

	
	@SuppressLint("NewApi")
	public boolean GetInRoom(int nRoomID, RoomUser ru)
	{
		if(mContext == null)
		{
			return false;
		}
		
		if(GetRoomKeyN() != 0)
		{
			LeaveRoom();	// 已经 开启了房间后，没有 退出房间，这里再次 进入 会导致 本地内存数据错乱。
		}
			
		// True after LeaveRoom, including the LeaveRoom just above, or after a kick-out, so
		// rejoining always starts from a freshly initialised engine.
		if (mbNeedInitBeforeGetin) 
		{
			InitN(mNAppId, mSzAppSignature, mContext);
		}
		
        if(ru.strID == null) ru.strID = "";
        if(ru.strName == null) ru.strName = "";
		
    	return GetInRoomN(nRoomID, ru.strID, ru.strName, GetNetType().nCode);
	}
    
    protected native RoomUser[] GetRoomUsersN();
    
    /**
     * Does nothing when no room key is held. Otherwise it marks the engine for re-init,
     * unregisters whichever receivers are registered and leaves natively.
     */
    public void LeaveRoom()
    {
    	if(GetRoomKeyN() != 0)
    	{
            mbNeedInitBeforeGetin = true;
    		
    		if (mPhonecallReceiver != null && mContext != null && mbPhoneCallHasReg)
    		{
    			try
    			{
    				// unregisterReceiver throws IllegalArgumentException for a receiver that is
    				// not registered; it is ignored and the flag is still cleared so the next
    				// successful join registers again.
    				mContext.unregisterReceiver(mPhonecallReceiver);
    			}catch (java.lang.IllegalArgumentException e) {}
    			
    			mbPhoneCallHasReg = false;
    		}
    		if (headsetPlugReceiver != null && mContext != null && mbHeadsetHasReg)
    		{
    			try
    			{
    				mContext.unregisterReceiver(headsetPlugReceiver);
    			}catch (java.lang.IllegalArgumentException e) {}
    			
    			mbHeadsetHasReg = false;
    		}
    		
    		LeaveRoomN();
    	}
    }
    
	public RoomUser[] GetRoomUsers()
	{
		return GetRoomUsersN();
	}
	
    protected native int GetRoomKeyN();

	public int GetRoomKey()
	{
		return GetRoomKeyN();
	}
	
    protected native void EnableSpeakerN(boolean bEnable);

	public void EnableSpeaker(boolean enable)
	{
		EnableSpeakerN(enable);
	}

    protected native void EnableMuteN(boolean bEnable);

	public void EnableMute(boolean enable)
	{
		EnableMuteN(enable);
	}
	
    protected native void SetBluetoothOnN(boolean on);
	public void SetBluetoothOn(boolean on)
	{
		SetBluetoothOnN(on);
	}
	
    protected native boolean GetSpeakerStateN();
    
	public boolean GetSpeakerState()
    {
    	return GetSpeakerStateN();
    }
    
    protected native void EnableMicN(boolean bTalking);

    public void EnableMic(boolean enable)
    {
		EnableMicN(enable);
    }
    
    protected native boolean GetMicStateN();

	public boolean GetMicState()
	{
		return GetMicStateN();
	}
	
    protected native int GetAudioStateN();

	public int GetAudioState() 
	{
		return GetAudioStateN();
	}

    protected native long SendBroadcastTextMsgN(String szMsg);

	public long SendBroadcastTextMsg(String msg) 
	{
		return SendBroadcastTextMsgN(msg);
	}
	
	public void SetCallback(AVRoomCallback callback) 
	{
		mAVRoomCallback = callback;
	}
	
	protected native void ReGetInRoomN();

	public void ReGetInRoom()
	{
		ReGetInRoomN();
	}
	
	protected native void PauseAudioN();

	public void PauseAudio()
	{
		PauseAudioN();
	}
	
	protected native void ResumeAudioN(Context ctx);

	/**
	 * Passes the Context stored by Init, which is null if Init has not run.
	 */
	public void ResumeAudio()
	{
		ResumeAudioN(mContext);
	}
	
    protected native void SetTestServerN(String serverIP, int port, boolean bUdp);

	public void SetTestServer(String serverIP, int port, boolean bUdp)
	{
		SetTestServerN(serverIP, port, bUdp);
	}
	
    protected native void EnableAuxN(boolean enable);

	public void EnableAux(boolean enable)
	{
		EnableAuxN(enable);
	}
	
    protected native void EnableRecorderN(boolean enable);

	public void EnableRecorder(boolean enable)
	{
		EnableRecorderN(enable);
	}
	
    protected native void SetAuxVolumeN(int vol);

	public void SetAuxVolume(int vol)
	{
		SetAuxVolumeN(vol);
	}
	
	/**
	 * Receivers are registered only when nErrorCode is 0, and the flags stop a second registration
	 * on repeated success. Audio routing and the callback run for every result, including
	 * failures.
	 */
	public void OnGetInRoomResult(int nErrorCode, int nRoomKey)
	{
		if(nErrorCode == 0)
		{
			if(!mbPhoneCallHasReg)
			{
				IntentFilter phonefilter = new IntentFilter();
				phonefilter.addAction("android.intent.action.PHONE_STATE");
				phonefilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
				mContext.registerReceiver(mPhonecallReceiver, phonefilter);
				mbPhoneCallHasReg = true;
			}
			
			if(!mbHeadsetHasReg)
			{
		    	IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_HEADSET_PLUG);
				filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
				mContext.registerReceiver(headsetPlugReceiver, filter);
				mbHeadsetHasReg = true;
			}
		}
		
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		// Only turns the speaker off for a wired headset; it is never turned on here, unlike in
		// headsetPlugReceiver.
		if (am.isWiredHeadsetOn())
			EnableSpeaker(false);
		
		if (IsConnectBluetoothHeadset())
		{
		   SetBluetoothOnN(true);
		}
		else
		{
		   SetBluetoothOnN(false);
		}
		
		if (mAVRoomCallback != null)
		{
			mAVRoomCallback.OnGetInResult(nErrorCode, nRoomKey);
		}
	}
	
	public void OnSendBroadcastTextMsgResult(int nErrorCode, String szMsg, long llMsgID)
	{
		if (mAVRoomCallback != null)
		{
			mAVRoomCallback.OnSendBroadcastTextMsgResult(nErrorCode, szMsg, llMsgID); 
		}
	}
	
	public void OnRoomUsersUpdate(RoomUser[] arrRoomUser,  RoomUser[] arrRoomUserDelta)
	{
		if (mAVRoomCallback != null)
		{
			mAVRoomCallback.OnRoomUsersUpdate(arrRoomUser, arrRoomUserDelta);
		}
	}
	
	public void OnRoomUserUpdateAll(RoomUser[] arrRoomUser)
	{
		if (mAVRoomCallback != null)
		{
			mAVRoomCallback.OnRoomUserUpdateAll(arrRoomUser);
		}
	}
	
	public void OnReceiveBroadcastTextMsg(String strID, String strName, String strMsg, int nTime)
	{
		TextMsg tm = new TextMsg();
		
		tm.SendUser.strID = strID;
		tm.SendUser.strName = strName;
		tm.Msg = strMsg;
		// nTime is in seconds; multiplying by 1000L keeps the product in long, so 3,000,000 s
		// becomes 3,000,000,000 ms without passing int range.
		tm.SendTime.set(nTime*1000L);
		
		if (mAVRoomCallback != null)
			mAVRoomCallback.OnReceiveBroadcastTextMsg(tm);
	}
	
	public void OnDisconnected(int nRoomKey)
	{
		if (mAVRoomCallback != null)
			mAVRoomCallback.OnDisconnected(nRoomKey);
	}
	
	public void OnError(int error_code, String error_msg)
	{
		
	}
	
	public void OnSelfBeginTalking()
	{
		if (mAVRoomCallback != null)
			mAVRoomCallback.OnSelfBeginTalking();
	}
	
	public void OnSelfKeepTalking()
	{
		if (mAVRoomCallback != null)
			mAVRoomCallback.OnSelfKeepTalking();
	}
	
	public void OnSelfEndTalking()
	{
		if (mAVRoomCallback != null)
			mAVRoomCallback.OnSelfEndTalking();
	}
	
	public void OnOthersBeginTalking(String strID, String strName)
	{
		RoomUser ru = new RoomUser();
		ru.strID = strID;
		ru.strName = strName;
		
		if (mAVRoomCallback != null)
			mAVRoomCallback.OnOthersBeginTalking(ru);
	}
	
	public void OnOthersKeepTalking(String strID, String strName)
	{
		RoomUser ru = new RoomUser();
		ru.strID = strID;
		ru.strName = strName;
		
		if (mAVRoomCallback != null)
			mAVRoomCallback.OnOthersKeepTalking(ru);
	}
	
	public void OnOthersEndTalking(String strID, String strName)
	{
		RoomUser ru = new RoomUser();
		ru.strID = strID;
		ru.strName = strName;
		
		if (mAVRoomCallback != null)
			mAVRoomCallback.OnOthersEndTalking(ru);
	}
	
	public void OnKickOut(int reason, String roomid)
	{
		// The next GetInRoom runs InitN before joining.
		mbNeedInitBeforeGetin = true;
		
		if (mAVRoomCallback != null)
		{
			mAVRoomCallback.OnKickOut(reason, roomid); 
		}
	}
	
	/**
	 * Returns the callback's AuxData, or null when no callback is set.
	 */
	public AuxData OnAuxCallback(int msg_id)
	{
		if (mAVRoomCallback != null)
		{
			return mAVRoomCallback.OnAuxCallback(msg_id); 
		}
		
		return null;
	}
	
	public void OnRecorderCallback(byte[] szBuf, int len, int sample_rate, int numChannel, int sampleRate)
	{
		if (mAVRoomCallback != null)
		{
			mAVRoomCallback.OnRecorderCallback(szBuf, len, sample_rate, numChannel, sampleRate);
		}
	}

}
