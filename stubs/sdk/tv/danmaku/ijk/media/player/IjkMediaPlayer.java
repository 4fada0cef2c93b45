// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer: no native library and no media. It keeps
// the player's state; prepareAsync delivers onPrepared (and a full buffer), seekTo delivers onSeekComplete, all on
// the looper of the creating thread (the main looper when that thread has none), as the real player does.
// A recorded video (a path given its length by lengthOf, as the server's file would tell it) reports that
// length once prepared; any other source is a live stream of unknown length. With no media to read a frame size
// from, a prepared source reports a plain 640x360 video.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IjkMediaPlayer implements IMediaPlayer {

	private static final int STATE_IDLE = 0;
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_PREPARING = 2;
	private static final int STATE_PREPARED = 3;
	private static final int STATE_STARTED = 4;
	private static final int STATE_PAUSED = 5;
	private static final int STATE_STOPPED = 6;
	private static final int STATE_RELEASED = 7;

	private static final Map<String, Long> LENGTHS = new ConcurrentHashMap<String, Long>();

	private final Handler eventHandler;
	private int state = STATE_IDLE;
	private String dataSource;
	private long position;
	private SurfaceHolder display;

	private OnPreparedListener onPreparedListener;
	private OnCompletionListener onCompletionListener;
	private OnBufferingUpdateListener onBufferingUpdateListener;
	private OnSeekCompleteListener onSeekCompleteListener;
	private OnErrorListener onErrorListener;

	/** The video at {@code path} lasts {@code millis}. */
	public static void lengthOf(String path, long millis) {
		LENGTHS.put(path, millis);
	}

	public IjkMediaPlayer() {
		Looper looper = Looper.myLooper();
		eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		display = sh;
	}

	@Override
	public synchronized void setDataSource(String path) throws IOException, IllegalArgumentException,
			SecurityException, IllegalStateException {
		if (state != STATE_IDLE) {
			throw new IllegalStateException("setDataSource in state " + state);
		}
		if (path == null) {
			throw new IllegalArgumentException("path is null");
		}
		dataSource = path;
		state = STATE_INITIALIZED;
	}

	@Override
	public synchronized void prepareAsync() throws IllegalStateException {
		if (state != STATE_INITIALIZED && state != STATE_STOPPED) {
			throw new IllegalStateException("prepareAsync in state " + state);
		}
		state = STATE_PREPARING;
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (IjkMediaPlayer.this) {
					if (state != STATE_PREPARING) {
						return;
					}
					state = STATE_PREPARED;
				}
				if (onBufferingUpdateListener != null) {
					onBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, 100);
				}
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(IjkMediaPlayer.this);
				}
			}
		});
	}

	@Override
	public synchronized void start() throws IllegalStateException {
		if (state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED) {
			state = STATE_STARTED;
		} else if (state == STATE_RELEASED || state == STATE_IDLE) {
			throw new IllegalStateException("start in state " + state);
		}
	}

	@Override
	public synchronized void stop() throws IllegalStateException {
		if (state != STATE_RELEASED && state != STATE_IDLE) {
			state = STATE_STOPPED;
		}
	}

	@Override
	public synchronized void pause() throws IllegalStateException {
		if (state == STATE_STARTED) {
			state = STATE_PAUSED;
		}
	}

	@Override
	public synchronized int getVideoWidth() {
		return hasVideo() ? 640 : 0;
	}

	@Override
	public synchronized int getVideoHeight() {
		return hasVideo() ? 360 : 0;
	}

	private boolean hasVideo() {
		return state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED;
	}

	@Override
	public synchronized boolean isPlaying() {
		return state == STATE_STARTED;
	}

	@Override
	public synchronized void seekTo(long msec) throws IllegalStateException {
		if (state != STATE_PREPARED && state != STATE_STARTED && state != STATE_PAUSED) {
			throw new IllegalStateException("seekTo in state " + state);
		}
		position = Math.max(0, msec);
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				if (onSeekCompleteListener != null) {
					onSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
				}
			}
		});
	}

	@Override
	public synchronized long getCurrentPosition() {
		return position;
	}

	/** A recorded video's length once prepared; else unknown: 0, as the real player reports for a live stream. */
	@Override
	public synchronized long getDuration() {
		Long length = dataSource == null ? null : LENGTHS.get(dataSource);
		return length != null && hasVideo() ? length : 0;
	}

	@Override
	public synchronized void release() {
		state = STATE_RELEASED;
		eventHandler.removeCallbacksAndMessages(null);
		display = null;
		onPreparedListener = null;
		onCompletionListener = null;
		onBufferingUpdateListener = null;
		onSeekCompleteListener = null;
		onErrorListener = null;
	}

	@Override
	public synchronized void reset() {
		if (state == STATE_RELEASED) {
			return;
		}
		eventHandler.removeCallbacksAndMessages(null);
		state = STATE_IDLE;
		dataSource = null;
		position = 0;
	}

	@Override
	public void setAudioStreamType(int streamtype) {
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		onBufferingUpdateListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		onSeekCompleteListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}
}
