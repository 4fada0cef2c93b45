/*
 * Lazily starts one looper thread, FileWriterThread, and returns a Handler on it, so posted file
 * writes run one at a time, in order.
 */
package com.midero.uplus.util;

import android.os.Handler;
import android.os.HandlerThread;

/** 文件写入操作固定到一个HandlerThread中 */
public class FileWriterHandler {

	private static Handler handler;
	private static HandlerThread handlerThread;
	
	public static Handler getHandler() {
		if (handler == null) {
			synchronized (FileWriterHandler.class) {
				if (handler == null) {
					handlerThread = new HandlerThread("FileWriterThread");
					handlerThread.start();
					handler = new Handler(handlerThread.getLooper());
				}
			}
		}
		return handler;
	}
	
}
