/*
 * Records a PCM stream into an MP3 file. Callers push raw 16-bit little-endian reads through
 * write, which fills a ByteBuffer and, on every tenth read, queues the buffer and posts a drain
 * task to the FileWriterHandler thread. That task encodes the queued buffers with SimpleLame,
 * appends the output to the file and returns the buffers to an idle pool for reuse. init must run
 * before write, and stopAsync posts the final flush and close behind any drain tasks already
 * waiting on the same handler.
 */
package com.midero.teaching.tutor;

import android.os.Handler;

import com.midero.lame.SimpleLame;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.FileWriterHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Mp3RecordManager {
	
	private static Mp3RecordManager instance;
	private Handler handler;
	private boolean recording = false;
	
	/**
	 * Encoded and cleared buffers wait here for obtainBuffer; the list is synchronized because
	 * write and the posted drain task both touch the pools.
	 */
	private List<ByteBuffer> idleBuffers = Collections.synchronizedList( new ArrayList<ByteBuffer>());
	/**
	 * Full buffers handed off by write, taken out oldest first by drainPendingBuffers.
	 */
	private List<ByteBuffer> pendingBuffers = Collections.synchronizedList( new ArrayList<ByteBuffer>());
	private short[] pcmShorts;
	private int bufferSize;
	private ByteBuffer pcmBuffer;
	/**
	 * Counts reads, not bytes, since the last hand-off.
	 */
	private int pendingFrameCount = 0;
	
	private byte[] mp3Buffer;
	private File outputFile;
	private FileOutputStream outputStream;

	private Mp3RecordManager(){
		
	}
	
	public synchronized static Mp3RecordManager getInstance(){
		if(instance == null){
			instance = new Mp3RecordManager();
		}
		return instance;
	}
	
	/**
	 * Drops only the shared reference and does not close the encoder or the stream; the next
	 * getInstance builds a fresh manager.
	 */
	public synchronized void release(){
		instance = null;
	}
	
	public void init(int sampleRate, int readBufferSize, File inputFile){
		AppLogger.info("Mp3RecordManager", "init sampleRate:"+sampleRate+",bufferSize:"+readBufferSize);
		recording = true;
		outputStream = null;
		// each PCM buffer collects ten reads before it is encoded
		bufferSize = readBufferSize * 10;
		outputFile = inputFile;
		// Example: readBufferSize 2048 gives bufferSize 20480 bytes, 10240 shorts here, and an MP3
		// buffer of 7200 + 20480 * 2 * 1.25 = 58400 bytes.
		pcmShorts = new short[bufferSize / 2];
		pcmBuffer = ByteBuffer.allocate(bufferSize);
		// worst-case MP3 output size for the given PCM input
		mp3Buffer = new byte[(int) (7200 + (bufferSize * 2 * 1.25))];		
		SimpleLame.initDefault(sampleRate, 1, sampleRate, 32);
		try {
			// If the file can't be opened, outputStream stays null, and encoding still runs but
			// the null checks drop its output.
			outputStream = new FileOutputStream(outputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		this.handler = FileWriterHandler.getHandler();
	}
	
	public boolean isRecording(){
		return recording;
	}
	
	/**
	 * Each readSize must be at most readBufferSize, or ten reads overflow the buffer. Reads of
	 * zero or less don't count toward the ten.
	 */
	public int write(byte[] buffer, int readSize){
		if(readSize > 0){
			pendingFrameCount ++;
			pcmBuffer.put(buffer, 0, readSize);
			if(pendingFrameCount == 10){
				pendingFrameCount = 0;
				pendingBuffers.add(pcmBuffer);
				pcmBuffer = obtainBuffer();
				handler.post(new Runnable() {					
					@Override
					public void run() {
						drainPendingBuffers();		
					}
				});
			}
		}
		return 0;
	}
	
	private ByteBuffer obtainBuffer(){
		ByteBuffer buffer ;
		if(!idleBuffers.isEmpty()){
			buffer = idleBuffers.remove(0);
		}else{
			AppLogger.info("Mp3RecordManager","getReadByteBuffer new");
			buffer  = ByteBuffer.allocate(bufferSize);
		}
		return buffer;
	}
	
	private int drainPendingBuffers(){
		while (!pendingBuffers.isEmpty()) {
			ByteBuffer buffer = pendingBuffers.remove(0);
			encodeBuffer(buffer);
			idleBuffers.add(buffer);
		}
		return 0;
	}
	
	/**
	 * Turns size bytes into size/2 samples, so an odd trailing byte is dropped; clear lets the
	 * buffer be refilled from the start.
	 */
	private int encodeBuffer(ByteBuffer buffer) {
		// flip() sets the limit to the bytes written, so size covers only this buffer's data.
		buffer.flip();
		int size = buffer.limit();
		buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmShorts, 0, size / 2);
		buffer.clear();
		
		int encodedSize = SimpleLame.encode(pcmShorts, pcmShorts, size / 2, mp3Buffer);
		if (encodedSize > 0) {
			try {
				if (outputStream != null) {
					outputStream.write(mp3Buffer, 0, encodedSize);
				}
			} catch (IOException e) {
				AppLogger.error("Mp3RecordManager", "Unable to write to file");
			}
		}else {
			AppLogger.error("Mp3RecordManager", "Lame encoded size: " + encodedSize);
		}		
		return size;
	}
	
	
	public void stopAsync(){
		handler.post(new Runnable() {	
			@Override
			public void run() {
				flushAndClose();				
			}
		});
	}
	
	/**
	 * Must follow the last write: it encodes the partly filled current buffer, writes the
	 * encoder's final output, and then closes both in finally even if writing fails.
	 */
	public void flushAndClose(){
		encodeBuffer(pcmBuffer);
        int flushResult = SimpleLame.flush(mp3Buffer);
			try {
				if(flushResult > 0 && outputStream != null){
					outputStream.write(mp3Buffer, 0, flushResult);
				}
			} catch (IOException e1) {
				AppLogger.error("Mp3RecordManager", "Lame flush error");				
			} finally {
				SimpleLame.close();
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e2) { 
					e2.printStackTrace();
				}
			}
	}
}
