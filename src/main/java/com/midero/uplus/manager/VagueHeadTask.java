/*
 * Blurs a bitmap with BlurFilter on whatever thread runs the task and sends the result to the
 * given Handler as a Message's obj, so the Handler's thread receives it. Any Throwable is logged
 * instead, and in that case no message is delivered.
 */
package com.midero.uplus.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.midero.uplus.util.AppLogger;
import com.midero.uplus.effect.BlurFilter;

/**
 * 模糊化处理
 */
public class VagueHeadTask implements Runnable
{
	private Bitmap sourceBitmap;
	private Handler handler;

	public VagueHeadTask(Bitmap sourceBitmap, Handler handler)
	{
		this.sourceBitmap = sourceBitmap;
		this.handler = handler;
	}

	@Override
	public void run()
	{

		try
		{
			Bitmap bitMap = new BlurFilter().apply(sourceBitmap);
			// The message carries only obj; its what field keeps its default of 0.
			Message message = new Message();
			message.obj = bitMap;
			handler.sendMessage(message);
		} catch (Throwable e)
		{
			e.printStackTrace();
			AppLogger.warn("VagueHeadOperation", "vagueBitmap Exception:" + e.getMessage());
		}
	}

}
