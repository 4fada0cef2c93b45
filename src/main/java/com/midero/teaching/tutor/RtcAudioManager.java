/*
 * Routes call audio to the speaker, the earpiece or a wired headset. start saves the current mode,
 * speakerphone and mute state, requests focus, switches to call mode, builds the device set from
 * the headset state and registers a headset-plug receiver; stop undoes these and restores the
 * saved values. The set holds either the headset alone or the speaker plus, with telephony, the
 * earpiece. Every selection goes through setAudioDevice, which toggles speakerphone, starts or
 * stops the proximity sensor and then runs the change listener.
 */
package com.midero.teaching.tutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * android平台上的音频管理工具。
 */
public class RtcAudioManager {

	// android平台支持的音频设备类型
	public static enum AudioDevice {
		/** 扬声器设备 */
		SPEAKER_PHONE,
		/** 带线耳机 */
		WIRED_HEADSET,
		/** 听筒设备 */
		EARPIECE;
	}

	private final Context context;
	private AudioManager audioManager;
	/**
	 * Lets stop restore and unregister only after start has run.
	 */
	private boolean started = false;

	// 临时保存关于音频设置的状态变量，便于最终在stop()方法里恢复。
	private int savedAudioMode = AudioManager.MODE_INVALID;
	private boolean savedSpeakerphoneOn = false;
	private boolean savedMicrophoneMute = false;
	/**
	 * Its callback runs defaultToSpeaker; once stop sets it to null, each later use is skipped by
	 * the null checks.
	 */
	private ProximitySensor detector = null;
	private final AudioDevice defaultDevice = AudioDevice.SPEAKER_PHONE;
	// 用于管理可用的设备。
	private final Set<AudioDevice> availableDevices = new HashSet<AudioDevice>();
	// 所选择的设备。
	private AudioDevice selectedDevice;
	// 耳机事件的接收器
	private BroadcastReceiver headsetReceiver;
	// 音频设备发生变更后的回调函数。
	private final Runnable audioChangeListener;

	// 封装了RtcAudioManager的构造函数
	public static RtcAudioManager create(Context context, Runnable audioChangeListener) {
		return new RtcAudioManager(context, audioChangeListener);
	}

	// 初始化方法
	private RtcAudioManager(Context context, Runnable audioChangeListener) {
		this.context = context;
		this.audioChangeListener = audioChangeListener;
		this.audioManager = ((AudioManager) context.getSystemService("audio"));
		this.detector = ProximitySensor.create(context, new Runnable() {
			public void run() {
				RtcAudioManager.this.defaultToSpeaker();
			}
		});
		RtcUtils.logDeviceInfo("RtcAudioManager");
	}

	// 开启音频选择。
	public void start() {
		// These reads must come before any change below, since stop restores exactly these three
		// values.
		this.savedAudioMode = this.audioManager.getMode();
		this.savedSpeakerphoneOn = this.audioManager.isSpeakerphoneOn();
		this.savedMicrophoneMute = this.audioManager.isMicrophoneMute();
		this.audioManager.requestAudioFocus(null, 0, 2);
		// 设置为通话模式。
		this.audioManager.setMode(3);
		// 取消麦克风静音。
		setMicrophoneMute(false);
		// The set is built before the receiver is registered, so a plug event always finds a
		// populated set.
		boolean bool = isWiredHeadsetOn();
		updateAudioDevices(bool);
		registerHeadsetReceiver();
		this.started = true;
	}

	// 停止音频管理器。
	public void stop() {
		Log.d("RtcAudioManager", "close");
		if (!this.started) {
			return;
		}
		unregisterHeadsetReceiver();
		// Restores speakerphone and mute, then the mode, and gives up focus last.
		setSpeakerphoneOn(this.savedSpeakerphoneOn);
		setMicrophoneMute(this.savedMicrophoneMute);
		this.audioManager.setMode(this.savedAudioMode);
		this.audioManager.abandonAudioFocus(null);
		if (this.detector != null) {
			this.detector.stop();
			this.detector = null;
		}
		this.started = false;
	}

	/**
	 * Calls into AudioManager only when the state actually differs; setMicrophoneMute works the
	 * same way.
	 */
	private void setSpeakerphoneOn(boolean paramBoolean) {
		boolean bool = this.audioManager.isSpeakerphoneOn();
		if (bool == paramBoolean) {
			return;
		}
		this.audioManager.setSpeakerphoneOn(paramBoolean);
	}

	private void setMicrophoneMute(boolean paramBoolean) {
		boolean bool = this.audioManager.isMicrophoneMute();
		if (bool == paramBoolean) {
			return;
		}
		this.audioManager.setMicrophoneMute(paramBoolean);
	}

	@Deprecated
	private boolean isWiredHeadsetOn() {
		return this.audioManager.isWiredHeadsetOn();
	}

	private boolean hasTelephony() {
		return this.context.getPackageManager().hasSystemFeature("android.hardware.telephony");
	}

	// 根据传入的音频设备类型进行设置。
	public void setAudioDevice(AudioDevice paramAudioDevice) {
		Log.d("RtcAudioManager", "setAudioDevice(device=" + paramAudioDevice + ")");
		RtcUtils.assertIsTrue(this.availableDevices.contains(paramAudioDevice));

		switch (paramAudioDevice) {
			case SPEAKER_PHONE:
				setSpeakerphoneOn(true);
				this.selectedDevice = AudioDevice.SPEAKER_PHONE;
				break;
			case EARPIECE:
				setSpeakerphoneOn(false);
				this.selectedDevice = AudioDevice.EARPIECE;
				break;
			case WIRED_HEADSET:
				setSpeakerphoneOn(false);
				this.selectedDevice = AudioDevice.WIRED_HEADSET;
				break;
			default:
				Log.e("RtcAudioManager", "Invalid audio device selection");
				break;
		}

		updateAudioDeviceState();
	}

	private void updateAudioDeviceState() {
		Log.d("RtcAudioManager", "onAudioManagerChangedState: devices=" + this.availableDevices + ", selected=" + this.selectedDevice);

		// Two devices can only be speaker plus earpiece, and only then does the sensor run; with
		// one device it is stopped. The listener runs in every branch.
		if (this.availableDevices.size() == 2) {
			int i = 1;
			if ((!(this.availableDevices.contains(AudioDevice.EARPIECE))) || (!(this.availableDevices.contains(AudioDevice.SPEAKER_PHONE)))) {
				i = 0;
			}
			RtcUtils.assertIsTrue(i != 0);
			if (this.detector != null)
				this.detector.start();
		} else if (this.availableDevices.size() == 1) {
			if (this.detector != null)
				this.detector.stop();
		} else {
			Log.e("RtcAudioManager", "Invalid device list");
		}

		if (this.audioChangeListener != null)
			this.audioChangeListener.run();
	}

	/**
	 * Example: an unplug on a phone with telephony yields SPEAKER_PHONE and EARPIECE, selects the
	 * speaker default and starts the sensor; a plug yields only WIRED_HEADSET.
	 */
	private void updateAudioDevices(boolean paramBoolean) {
		this.availableDevices.clear();
		if (paramBoolean) {
			this.availableDevices.add(AudioDevice.WIRED_HEADSET);
		} else {
			this.availableDevices.add(AudioDevice.SPEAKER_PHONE);
			if (hasTelephony()) {
				this.availableDevices.add(AudioDevice.EARPIECE);
			}
		}

		Log.d("RtcAudioManager", "audioDevices: " + this.availableDevices);
		if (paramBoolean)
			setAudioDevice(AudioDevice.WIRED_HEADSET);
		else
			setAudioDevice(this.defaultDevice);
	}

	/**
	 * Acts only while both speaker and earpiece are available, the case in which the sensor runs.
	 */
	private void defaultToSpeaker() {
		if ((this.availableDevices.size() == 2) && (this.availableDevices.contains(AudioDevice.EARPIECE)) && (this.availableDevices.contains(AudioDevice.SPEAKER_PHONE))) {
			if ((this.detector != null) && (this.detector.isNear()))
				setAudioDevice(AudioDevice.SPEAKER_PHONE);
			else
				setAudioDevice(AudioDevice.SPEAKER_PHONE);
		}
	}

	private void registerHeadsetReceiver() {
		IntentFilter localIntentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context paramContext, Intent paramIntent) {
				int state = paramIntent.getIntExtra("state", 0);
				int microphone = paramIntent.getIntExtra("microphone", 0);
				String name = paramIntent.getStringExtra("name");
				Log.d("RtcAudioManager", "BroadcastReceiver.onReceive" + RtcUtils.getThreadInfo() + ": " + "a=" + paramIntent.getAction() + ", s=" + (state == 0 ? "unplugged" : "plugged") + ", m="
						+ (microphone == 1 ? "mic" : "no mic") + ", n=" + name + ", sb=" + isInitialStickyBroadcast());
				boolean bool = false;
				// A missing state extra defaults to 0 and counts as an unplug, which always
				// rebuilds; a plug is skipped when the headset is already selected.
				switch (state) {
					case 1:
						bool = true;
						if (RtcAudioManager.this.selectedDevice == AudioDevice.WIRED_HEADSET)
							break;
						RtcAudioManager.this.updateAudioDevices(bool);
						break;
					case 0:
						bool = false;
						RtcAudioManager.this.updateAudioDevices(bool);
						break;
					default:
						Log.e("RtcAudioManager", "Invalid state");
						break;
				}
			}
		};
		this.headsetReceiver = receiver;
		this.context.registerReceiver(this.headsetReceiver, localIntentFilter);
	}

	/**
	 * Reached only from stop after its started check, so it removes the receiver that start
	 * registered.
	 */
	private void unregisterHeadsetReceiver() {
		this.context.unregisterReceiver(this.headsetReceiver);
		this.headsetReceiver = null;
	}
}
