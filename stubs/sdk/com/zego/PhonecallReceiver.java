// Stand-in for the Zego AVRoom SDK: PhonecallReceiver, turns phone-state broadcasts into call started/ended/missed events.
package com.zego;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Maps phone-state broadcasts to RINGING, OFFHOOK or IDLE and acts only on a change from the state
 * this instance last kept: RINGING starts an incoming call, OFFHOOK not after RINGING starts an
 * outgoing one, and IDLE right after RINGING reports a missed call.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

	private int lastState = TelephonyManager.CALL_STATE_IDLE;
	private boolean incoming;
	private Date callStart;
	private String number;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// Comes before the OFFHOOK state change; only the number is noted here.
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			return;
		}
		String stateName = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (stateName == null) {
			return;
		}
		int state;
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateName)) {
			state = TelephonyManager.CALL_STATE_RINGING;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateName)) {
			state = TelephonyManager.CALL_STATE_OFFHOOK;
		} else {
			state = TelephonyManager.CALL_STATE_IDLE;
		}
		String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		onCallStateChanged(context, state, incomingNumber);
	}

	private void onCallStateChanged(Context context, int state, String incomingNumber) {
		if (state == lastState) {
			return;
		}
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			incoming = true;
			callStart = new Date();
			number = incomingNumber;
			onIncomingCallStarted(context, number, callStart);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// Off the hook without ringing first: this phone is calling out. After ringing it is
			// an answered incoming call, which was already reported as started.
			if (lastState != TelephonyManager.CALL_STATE_RINGING) {
				incoming = false;
				callStart = new Date();
				onOutgoingCallStarted(context, number, callStart);
			}
			break;
		default:
			if (lastState == TelephonyManager.CALL_STATE_RINGING) {
				onMissedCall(context, number, callStart);
			} else if (incoming) {
				onIncomingCallEnded(context, number, callStart, new Date());
			} else {
				onOutgoingCallEnded(context, number, callStart, new Date());
			}
			break;
		}
		lastState = state;
	}

	protected void onIncomingCallStarted(Context ctx, String number, Date start) {
	}

	protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
	}

	protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
	}

	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
	}

	protected void onMissedCall(Context ctx, String number, Date start) {
	}
}
