/*
 * Loads the native mp3lame library when the class is first initialised and exposes its MP3 encoder
 * as static calls that set it up, take 16-bit PCM samples, flush and close; initDefault fixes
 * quality at 7.
 */
package com.midero.lame;

public class SimpleLame {

	static {
		System.loadLibrary("mp3lame");
	}
	
	public static void initDefault(int inSampleRate, int outSampleRate, int outBitrate, int outChannel) {
		init(inSampleRate, outSampleRate, outBitrate, outChannel, 7);
	}
	
	public static native void init(int inSampleRate, int outSampleRate, int outBitrate, int outChannel, int quality);
	
	public static native int encode(short[] buffer_Left, short[] buffer_Right, int samples, byte[] mp3buf);
	
	public static native int flush(byte[] mp3buf);
	
	public static native void close();
}
