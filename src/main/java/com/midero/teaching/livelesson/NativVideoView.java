/*
 * Plays one video path through an ijkplayer instance drawn on this SurfaceView, behind
 * MediaController's control interface. openVideo builds a fresh player and routes its callbacks
 * through private listeners that update currentState before forwarding to the caller's listeners.
 * currentState follows the player while targetState records what the caller asked for; start,
 * pause and seekTo reach the player only once it is prepared and otherwise just record the
 * request. The surface callback attaches and detaches the display as the surface comes and goes,
 * and onMeasure sizes the view from the video size and scaling mode.
 */
package com.midero.teaching.livelesson;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.midero.uplus.util.AppLogger;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view over an ijkplayer IMediaPlayer, used for replays. setVideoPath opens the source at
 * once, so the listeners must be set before it. Calls made before the player is prepared are
 * remembered (the target state and a pending seek) and applied when it is. The buffer prompt is
 * shown while the source is being prepared.
 */
public class NativVideoView extends SurfaceView implements MediaController.MediaPlayerControl {
	/**
	 * getClass gives the runtime class, so a subclass such as LessonVideoView logs under its own
	 * name.
	 */
	protected final String tag = getClass().getSimpleName();

	/**
	 * currentState takes these values; isInPlaybackState treats ERROR, IDLE and PREPARING as not
	 * ready for player calls.
	 */
	protected static final int STATE_ERROR = -1;
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_PREPARING = 1;
	protected static final int STATE_PREPARED = 2;
	protected static final int STATE_PLAYING = 3;
	protected static final int STATE_PAUSED = 4;
	protected static final int STATE_PLAYBACK_COMPLETED = 5;

	/** Scaling modes of setVideoScalingMode: the video's own size, fit inside, stretch, fill and crop. */
	public static final int VIDEO_SCALING_MODE_NONE = 0;
	public static final int VIDEO_SCALING_MODE_FIT = 1;
	/**
	 * FILL has no case in onMeasure, so the default branch keeps the whole measured box and the
	 * view is not fitted to the video's aspect ratio.
	 */
	public static final int VIDEO_SCALING_MODE_FILL = 2;
	public static final int VIDEO_SCALING_MODE_FULL = 3;

	protected String videoPath;
	protected IMediaPlayer mediaPlayer;
	/**
	 * Volatile because openVideo may run on a different thread from the player callbacks and
	 * controls that also use these.
	 */
	protected volatile int currentState = STATE_IDLE;
	protected volatile int targetState = STATE_IDLE;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SurfaceHolder surfaceHolder;
	private View bufferPrompt;
	/**
	 * Zero means no pending seek, so a seek to 0 requested before preparation is not replayed;
	 * seekTo(5000) while preparing stores 5000, and preparedListener passes it on.
	 */
	private int seekWhenPrepared;
	private int bufferPercentage;
	/**
	 * Stay 0 until a player is prepared; onMeasure then keeps the size its parent offers.
	 */
	private int videoWidth;
	private int videoHeight;
	private int scalingMode = VIDEO_SCALING_MODE_FIT;
	/** Set while the user has paused; a recreated surface then does not resume playback. */
	private boolean manualPause;

	private IMediaPlayer.OnPreparedListener onPreparedListener;
	private IMediaPlayer.OnErrorListener onErrorListener;
	private IMediaPlayer.OnCompletionListener onCompletionListener;
	private IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener;

	public NativVideoView(Context context) {
		super(context);
		init();
	}

	public NativVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NativVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		getHolder().addCallback(surfaceCallback);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setVideoPath(String path) {
		videoPath = path;
		seekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Releases any current player and prepares a new one for the video path. It may run off the
	 * main thread: the player reports on the main thread, and the prompt is updated there.
	 */
	public synchronized void openVideo() {
		// Without a path nothing is opened and any current player is left as it is.
		if (videoPath == null) {
			return;
		}
		// false keeps targetState, so a start made before a reopen still plays once the new player
		// is prepared.
		releasePlayer(false);
		IMediaPlayer player = new IjkMediaPlayer();
		// Stored before preparing so preparedListener can tell this player from one that has since
		// been replaced.
		mediaPlayer = player;
		bufferPercentage = 0;
		player.setOnPreparedListener(preparedListener);
		player.setOnErrorListener(errorListener);
		player.setOnCompletionListener(completionListener);
		player.setOnSeekCompleteListener(seekCompleteListener);
		player.setOnBufferingUpdateListener(bufferingUpdateListener);
		try {
			player.setDataSource(videoPath);
			// If the surface does not exist yet, surfaceCreated attaches it later.
			if (surfaceHolder != null) {
				player.setDisplay(surfaceHolder);
			}
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepareAsync();
			currentState = STATE_PREPARING;
			showBufferPrompt(true);
		} catch (IOException e) {
			AppLogger.warn(tag, "Unable to open content: " + videoPath + " " + e);
			failOpen(player);
		} catch (IllegalArgumentException e) {
			AppLogger.warn(tag, "Unable to open content: " + videoPath + " " + e);
			failOpen(player);
		}
	}

	/**
	 * Sets both states to error so nothing resumes, then reports through errorListener with codes
	 * 1 and 0, posted to the main thread.
	 */
	private void failOpen(final IMediaPlayer player) {
		currentState = STATE_ERROR;
		targetState = STATE_ERROR;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				errorListener.onError(player, 1, 0);
			}
		});
	}

	/**
	 * Prepares the same video again from the start; the target state is kept, so a view that was
	 * meant to play starts once prepared.
	 */
	public void restart() {
		seekWhenPrepared = 0;
		openVideo();
	}

	public void setManualPause(boolean manualPause) {
		this.manualPause = manualPause;
	}

	public void setBufferPrompt(View bufferPrompt) {
		this.bufferPrompt = bufferPrompt;
	}

	public void setVideoScalingMode(int mode) {
		scalingMode = mode;
		requestLayout();
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
		onErrorListener = l;
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
		onCompletionListener = l;
	}

	public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
		onSeekCompleteListener = l;
	}

	@Override
	public void start() {
		// Before preparation only targetState changes; for example start while PREPARING leaves
		// the player alone and preparedListener starts it.
		if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = STATE_PLAYING;
		}
		targetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		// isPlaying is checked so pausing a prepared but not started player keeps its state
		// instead of marking it PAUSED.
		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			currentState = STATE_PAUSED;
		}
		targetState = STATE_PAUSED;
	}

	/**
	 * Stops and releases the player; the view stays idle until the video is opened again.
	 */
	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		releasePlayer(true);
		showBufferPrompt(false);
	}

	public void release() {
		releasePlayer(true);
	}

	private synchronized void releasePlayer(boolean clearTargetState) {
		if (mediaPlayer != null) {
			// reset comes before release; currentState returns to IDLE only when a player existed,
			// and targetState is cleared only on request so openVideo can keep it.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
		}
		if (clearTargetState) {
			targetState = STATE_IDLE;
		}
	}

	@Override
	public int getDuration() {
		if (isInPlaybackState()) {
			// The player's long milliseconds are cast to int; -1 means the duration is not known
			// yet.
			return (int) mediaPlayer.getDuration();
		}
		return -1;
	}

	@Override
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return (int) mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			// A seek reaching the player clears the pending one; otherwise the latest request
			// overwrites an earlier one.
			mediaPlayer.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			seekWhenPrepared = msec;
		}
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return mediaPlayer != null ? bufferPercentage : 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	protected boolean isInPlaybackState() {
		return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
				&& currentState != STATE_PREPARING;
	}

	/**
	 * Called on the main thread once the player is prepared, before the listener.
	 */
	protected void onVideoPrepared() {
		showBufferPrompt(false);
	}

	private void showBufferPrompt(final boolean show) {
		if (bufferPrompt == null) {
			return;
		}
		Runnable update = new Runnable() {
			@Override
			public void run() {
				// The null check is repeated because the prompt can be replaced through
				// setBufferPrompt before a posted update runs.
				if (bufferPrompt != null) {
					bufferPrompt.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			update.run();
		} else {
			mainHandler.post(update);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no video size yet, getDefaultSize returns the spec size for EXACTLY and AT_MOST, so
		// the view fills the box offered.
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
			switch (scalingMode) {
				case VIDEO_SCALING_MODE_NONE:
					// Each side is capped at the video's own size separately, so the aspect ratio
					// is not adjusted.
					width = Math.min(width, videoWidth);
					height = Math.min(height, videoHeight);
					break;
				case VIDEO_SCALING_MODE_FIT:
					// Keeps the aspect ratio inside the given box.
					if (videoWidth * height > width * videoHeight) {
						// Example: a 1280x720 video in a 1080x1920 box is wider, so height becomes
						// 1080*720/1280 = 607 and width stays 1080.
						height = width * videoHeight / videoWidth;
					} else {
						width = height * videoWidth / videoHeight;
					}
					break;
				case VIDEO_SCALING_MODE_FULL:
					// Keeps the aspect ratio and covers the box; the parent clips the rest.
					if (videoWidth * height > width * videoHeight) {
						// Same example: the box's height 1920 is kept and width becomes
						// 1920*1280/720 = 3413.
						width = height * videoWidth / videoHeight;
					} else {
						height = width * videoHeight / videoWidth;
					}
					break;
				default:
					break;
			}
		}
		setMeasuredDimension(width, height);
	}

	private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(IMediaPlayer mp) {
			// Callbacks from a player that openVideo has already replaced are ignored.
			if (mp != mediaPlayer) {
				return;
			}
			currentState = STATE_PREPARED;
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			// Without a video size the layout is left alone.
			if (videoWidth > 0 && videoHeight > 0) {
				requestLayout();
			}
			onVideoPrepared();
			if (onPreparedListener != null) {
				onPreparedListener.onPrepared(mp);
			}
			if (mp != mediaPlayer) {
				// The listener released or reopened the player.
				return;
			}
			// The pending seek is applied before starting, so playback begins at the requested
			// position.
			if (seekWhenPrepared != 0) {
				seekTo(seekWhenPrepared);
			}
			if (targetState == STATE_PLAYING) {
				start();
			}
		}
	};

	private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			AppLogger.warn(tag, "Error: " + what + "," + extra);
			// Both states become ERROR so controls stop reaching the player and a new surface does
			// not resume it until openVideo; without a caller listener the error counts as handled
			// by returning true.
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			showBufferPrompt(false);
			if (onErrorListener != null) {
				return onErrorListener.onError(mp, what, extra);
			}
			return true;
		}
	};

	private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(IMediaPlayer mp) {
			// COMPLETED still counts as a playback state, so start plays again and seekTo reaches
			// the player.
			currentState = STATE_PLAYBACK_COMPLETED;
			targetState = STATE_PLAYBACK_COMPLETED;
			if (onCompletionListener != null) {
				onCompletionListener.onCompletion(mp);
			}
		}
	};

	private final IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(IMediaPlayer mp) {
			if (onSeekCompleteListener != null) {
				onSeekCompleteListener.onSeekComplete(mp);
			}
		}
	};

	private final IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(IMediaPlayer mp, int percent) {
			bufferPercentage = percent;
		}
	};

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceHolder = holder;
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(holder);
				// A new surface resumes playback that was meant to go on, unless the user paused.
				if (isInPlaybackState() && targetState == STATE_PLAYING && !manualPause) {
					start();
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceHolder = null;
			// The player is detached from the dying surface; surfaceCreated reattaches it to the
			// next one.
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(null);
			}
		}
	};
}
