/*
 * Runs an Alipay payment off the main thread through a lazily created singleton. payAsync builds a
 * PayTask for the given activity on a background executor and passes the SDK's result string back
 * to the caller's handler.
 */
package com.midero.teaching.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.midero.uplus.util.BackgroundExecutor;

/**
 * 支付宝支付
 */
public class AlipayManager {

	private AlipayManager() {
	}

	private static AlipayManager instance = null;

	public static synchronized AlipayManager getInstance() {
		if (instance == null) {
			instance = new AlipayManager();
		}
		return instance;
	}
	
	public void payAsync(final Activity activity, final String orderInfo,final Handler handler){
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造支付宝 SDK 对象
				PayTask alipay = new PayTask(activity);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				// Handlers should check what == 200; obj carries the raw result string from pay,
				// unparsed.
				msg.what = 200;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		BackgroundExecutor.executeAsync(payRunnable);
	}
	
}
