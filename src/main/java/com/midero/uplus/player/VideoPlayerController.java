/*
 * Plays a URL through an IjkMediaPlayer drawing on a SurfaceView, keeps a SeekBar and play button
 * in step with it, and reports loading, stalls, errors and control visibility to a
 * ControlListener. The constructor creates the player, joins the surface callbacks and starts a
 * one-second progress timer. surfaceCreated registers the prepared, error and buffering callbacks,
 * so openVideo's prepareAsync reaches onPrepared only after that has run. onPrepared starts
 * playback and a second timer that hides idle controls. Both timers only post to Handlers, and
 * release tears down under the same lock the progress tick takes.
 */
package com.midero.uplus.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.AppLogger;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Controls the video play status.
 */
public class VideoPlayerController implements
		SurfaceHolder.Callback, IMediaPlayer.OnBufferingUpdateListener,
		IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener,
		IMediaPlayer.OnPreparedListener {

	private static final String TAG = VideoPlayerController.class
			.getSimpleName();

	private Context context;
	public IMediaPlayer mediaPlayer;
	private SeekBar progressBar;
	private SurfaceView surfaceView;
	private ImageView playButton;
	private SurfaceHolder surfaceHolder;

	/**
	 * Position read on the previous progress tick; an unchanged value while playing counts as a
	 * stall, and it is also the resume point after an error and the position saved when the
	 * surface goes away.
	 */
	private int lastPosition;
	/**
	 * When false, a stall pauses the video and reports a network lag instead of waiting for the
	 * buffer.
	 */
	private boolean autoPlay = true;
	private boolean released = false;

	/**
	 * Set by the first onPrepared with a non-zero frame size; gates the progress Handler and keeps
	 * secondTask from being scheduled twice, which Timer would reject.
	 */
	private boolean progressStarted = false;
	/**
	 * One-shot flag: the next surfaceChanged reattaches the display, starts playback and clears
	 * it.
	 */
	private boolean resumeOnSurface = false;

	private String currentUrl;
	private int videoWidth;
	private int videoHeight;
	private ControlListener listener;

	private int duration;
	/**
	 * Idle seconds since the last user action; play, pause, taps and stalls reset it to zero.
	 */
	private int secondCounter = 0;
	private Timer progressTimer = new Timer();
	private Timer timeTimer = new Timer();

	/**
	 * Milliseconds to seek to once the next preparation finishes; 0 means no seek.
	 */
	private int seekPosition;
	/**
	 * While lagging stays true, lagHandler reports a network lag once 30000 ms have passed since
	 * bufferStartTime.
	 */
	private boolean lagging = false;
	private long bufferStartTime;
	/**
	 * Set by onError and cleared by onPrepared; while set, pressing play reopens the URL instead
	 * of resuming.
	 */
	private boolean needsReload;

	/**
	 * Fires every second from the constructor on the Timer thread. It only posts to the Handlers,
	 * which do the view work. The lock keeps release(), running on another thread, from nulling
	 * the player during a tick.
	 */
	TimerTask progressTask = new TimerTask() {
		@Override
		public void run() {
			synchronized (VideoPlayerController.this) {
				if (mediaPlayer != null && !released) {

					lagHandler.sendEmptyMessage(0);
					if (!released) {
						if (mediaPlayer.isPlaying()
								&& !progressBar.isPressed()) {
							progressHandler.sendEmptyMessage(0);
						}
					}
				}
			}
		}
	};

	/**
	 * Scheduled by onPrepared: after four quiet ticks the counter reaches 4, is reset to 0 and the
	 * controls are hidden, so any reset elsewhere restarts the countdown.
	 */
	TimerTask secondTask = new TimerTask() {
		@Override
		public void run() {
			AppLogger.debug(TAG,
					"timeListener running and pre staticSecond: "
							+ secondCounter);
			secondCounter++;
			// hide the controls after a few idle seconds
			if (secondCounter > 3) {
				secondCounter = 0;
				controlHandler.sendEmptyMessage(0x00ff0202);
			}
		}
	};

	/**
	 * Runs for each tick while playing and the bar is not held. It checks for stalls, then scales
	 * the position onto the bar: with max 100, position 30000 ms and duration 120000 ms, progress
	 * is 100*30000/120000 = 25.
	 */
	Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			synchronized (VideoPlayerController.this) {
			if (mediaPlayer != null && progressStarted) {
				final int current_position = (int) mediaPlayer
						.getCurrentPosition();
				if (duration > 0) {
					AppLogger.debug(TAG, "current_position: "
							+ current_position + " duration: "
							+ duration + " max: "
							+ progressBar.getMax());
					updateProgress();
					final long pos = progressBar.getMax()
							* current_position / (duration);
					progressBar.setProgress((int) pos);
				}
			}
			}
		}
	};

	Handler controlHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x00ff0201:
				listener.toggleControls();
				break;

			case 0x00ff0202:
				AppLogger.debug(TAG,
						"handler get the seek gone command");
				listener.hideControls();
				break;
			}
		}
	};

	/**
	 * Overriding dispatchMessage handles every message whatever its what value. Posted on each
	 * progress tick, it keeps reporting a lag on every tick past the 30000 ms mark until something
	 * clears lagging.
	 */
	Handler lagHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (lagging) {
				if (System.currentTimeMillis()
						- bufferStartTime >= 30000) {
					AppLogger.debug(TAG,
							"Network error cuz laging!");
					listener.onNetworkLag();
				}
			}
		}
	};

	private View.OnClickListener playClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			togglePlayPause();
			listener.toggleControls();
		}

	};

	public VideoPlayerController(Context context, ControlListener listener,
			SurfaceView surfaceView, SeekBar progressBar, ImageView playButton) {
		this.context = context;
		this.progressBar = progressBar;
		this.surfaceView = surfaceView;
		this.playButton = playButton;
		this.surfaceHolder = this.surfaceView.getHolder();
		this.surfaceHolder.addCallback(this);
		// deprecated; not needed on Honeycomb and later
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.mediaPlayer = new IjkMediaPlayer();

		this.listener = listener;
		// First tick at once, then every 1000 ms until release cancels the timer.
		progressTimer.schedule(progressTask, 0, 1000);
	}

	public void play() {
		if (mediaPlayer != null) {
			secondCounter = 0;
			mediaPlayer.start();
			controlHandler.sendEmptyMessage(0x00ff0201);
		}
	}

	/**
	 * Arms the lag watchdog before preparing so a slow preparation counts as lag; onPrepared does
	 * the start and the seek. Setup exceptions are only printed, leaving the player reset and
	 * unprepared. With no player only the seek position is stored.
	 */
	public void openVideo(String url, int seek) {
		seekPosition = seek;
		try {
			if (mediaPlayer != null) {
				bufferStartTime = System.currentTimeMillis();
				lagging = true;
				mediaPlayer.reset();
				currentUrl = url;
				mediaPlayer.setDataSource(url);
				listener.onLoadingStart();
				mediaPlayer.prepareAsync();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void requestResumeOnSurface() {
		resumeOnSurface = true;
	}

	public void pause() {
		if (mediaPlayer != null) {
			secondCounter = 0;
			if (mediaPlayer.isPlaying()) {
				// A paused video is not lagging; the watchdog that openVideo arms for the
				// preparation stays on.
				lagging = false;
				mediaPlayer.pause();
			}
			AppLogger.debug(TAG, " mediaplayer pause");
			controlHandler.sendEmptyMessage(0x00ff0201);
		}
	}

	/**
	 * Runs off the calling thread. Taking the lock and setting released first stops a progress
	 * tick from reaching the stopped player; the timers are cancelled afterwards so no further
	 * ticks fire.
	 */
	public void release() {
		BackgroundExecutor.executeAsync(new Runnable() {

			@Override
			public void run() {
				synchronized (VideoPlayerController.this) {
					released = true;
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}
				progressTimer.cancel();
				timeTimer.cancel();
				System.gc();
				System.gc();
				System.gc();
			}
		});

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		AppLogger.debug(TAG, "surface changed");

		// Resumes only when requestResumeOnSurface was called; otherwise a size change does
		// nothing.
		if (resumeOnSurface) {

			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(surfaceHolder);
				AppLogger.debug(TAG, "mediaPlayer reload width: "
						+ mediaPlayer.getVideoWidth() + " height: "
						+ mediaPlayer.getVideoHeight());
				mediaPlayer.start();
			}
			resumeOnSurface = false;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// A player already nulled by release throws here and is only logged.
		try {
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
		} catch (Exception e) {
			AppLogger.error(TAG, "error:" + e);
		}
		AppLogger.debug(TAG, "surface created");

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppLogger.debug(TAG, "surface destroyed");

		// The position is saved only when NetworkUtils reports a network type other than -1.
		if (listener != null && NetworkUtils.getNetworkType(context) != -1)
			listener.onSavePosition(lastPosition);
	}

	public int getDuration() {
		return duration;
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {

		needsReload = false;
		if (mediaPlayer != null) {
			videoWidth = mediaPlayer.getVideoWidth();
			videoHeight = mediaPlayer.getVideoHeight();
			duration = (int) mediaPlayer.getDuration();
		}
		// With a zero width or height the player stays prepared but is not started and no click
		// handlers are installed.
		if (videoHeight != 0
				&& videoWidth != 0) {

			listener.onPlayerReady();
			mediaPlayer.setDisplay(surfaceHolder);

			mp.start();
			surfaceView.invalidate();
			// Seeking after start and then clearing seekPosition keeps a later preparation from
			// jumping back to this point.
			if (seekPosition > 0) {
				mp.seekTo(seekPosition);
				seekPosition = 0;
			}
			playButton.setImageResource(R.drawable.seek_bar_pause_btn);
			mp.setOnCompletionListener(this);

			if (!progressStarted) {
				timeTimer.schedule(secondTask, 0, 1000);
			}
			progressStarted = true;

			surfaceView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// A false return from toggleControls hides the controls; a true one restarts
					// the idle countdown.
					if (!listener.toggleControls())
						listener.hideControls();
					else
						secondCounter = 0;
				}
			});

			playButton.setOnClickListener(playClickListener);
		}

		AppLogger.debug(TAG, "onPrepared");
	}

	private void togglePlayPause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				playButton.setImageResource(R.drawable.seek_bar_play_btn);
				pause();
			} else {
				// Resumes only if the position moved since the last tick or autoPlay is on; with
				// autoPlay off and the position unchanged, the press does nothing.
				if (lastPosition != mediaPlayer
						.getCurrentPosition()
						|| autoPlay) {
					playButton
							.setImageResource(R.drawable.seek_bar_pause_btn);
					// After an error, reopen at seekPosition, which onError set from lastPosition.
					if (needsReload) {
						openVideo(currentUrl, seekPosition);
					} else {
						play();
					}
				}

			}
		}
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		AppLogger.debug(TAG, "onCompletion");
		if (mediaPlayer != null) {
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(0);
			// Example: a duration of 125000 ms gives 125 seconds, shown as the total with the
			// current time at 00:00; totals of 0 or of 5940 seconds and above leave the labels as
			// they were.
			final int seconds = duration / 1000;
			if (seconds > 0 && seconds < 5940) {
				listener.updateTimeLabels(
						"00:00",
						"/"
								+ TimeFormatter.getInstance()
										.formatMinutesSeconds(seconds));
			}
			lastPosition = 0;
			playButton.setImageResource(R.drawable.seek_bar_play_btn);
		}
	}

	private void handleLag() {

		AppLogger.debug(TAG, "laging...");
		// The stall clock starts only at the first stalled tick, so the 30000 ms watchdog measures
		// the whole stall rather than the latest tick.
		if (!lagging)
			bufferStartTime = System.currentTimeMillis();
		lagging = true;
        if (autoPlay)
		  listener.onLoadingStart();

		secondCounter = 0;
		controlHandler.sendEmptyMessage(0x00ff0201);
		playButton.setImageResource(R.drawable.seek_bar_play_btn);
	}

	private void updateTimeText() {
		final int currentSec = (int) (mediaPlayer
				.getCurrentPosition() / 1000);
		final int totalSec = duration / 1000;
		AppLogger.debug(TAG, "currentSec: " + currentSec
				+ " totalSec: " + totalSec + "currentTime: "
				+ TimeFormatter.getInstance().formatMinutesSeconds(currentSec)
				+ " totalTime: "
				+ TimeFormatter.getInstance().formatMinutesSeconds(totalSec));
		// Both values must lie between 1 and 5939 seconds; during the first second of playback,
		// for example, the labels are not updated.
		if (currentSec > 0 && currentSec < 5940) {
			if (totalSec > 0 && totalSec < 5940) {
				listener.updateTimeLabels(
						TimeFormatter.getInstance()
								.formatMinutesSeconds(currentSec),
						"/"
								+ TimeFormatter.getInstance()
										.formatMinutesSeconds(totalSec));
			}
		}
	}

	/**
	 * Called from each progress tick: compares the position with the previous tick's to tell a
	 * stall from normal playback, sets the controls and button, then stores the position for the
	 * next comparison and refreshes the time labels.
	 */
	private void updateProgress() {
		// position unchanged while playing means playback is stalled
		if (lastPosition == mediaPlayer.getCurrentPosition()
				&& mediaPlayer.isPlaying()) {
			// With autoPlay off a stall pauses at once and reports a lag; with it on, handleLag
			// shows loading and waits for the buffer.
			if (!autoPlay) {

				AppLogger.debug(TAG, "the net disconnect");
				listener.onNetworkLag();
				playButton.setImageResource(R.drawable.seek_bar_play_btn);
				pause();
			} else {
				handleLag();
			}

		} else {
			// Any movement, or a paused player, clears the lag state and tells the listener
			// playback is fine.
			listener.onPlayerReady();
			listener.resetControls();
			lagging = false;
			if (!mediaPlayer.isPlaying()) {
				secondCounter = 0;
				playButton
						.setImageResource(R.drawable.seek_bar_play_btn);
			} else {
				playButton
						.setImageResource(R.drawable.seek_bar_pause_btn);
			}
		}
		AppLogger.info(TAG, "prePostion is : " + lastPosition
				+ " currentPosition: "
				+ mediaPlayer.getCurrentPosition());
		try {
			lastPosition = (int) mediaPlayer.getCurrentPosition();
		} catch (IllegalStateException e) {
			AppLogger.warn(TAG, "Error occur when getCurrentPosition : " + e);
		}
		updateTimeText();
	}

	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		if (mediaPlayer != null) {
			// The buffered percent goes straight into secondary progress, so it lines up with the
			// bar only when its max is 100.
			progressBar.setSecondaryProgress(percent);
			if (lastPosition == mediaPlayer.getCurrentPosition()
					&& autoPlay == false)
				pause();
		}
	}

	public void setAutoPlay(boolean auto) {
		autoPlay = auto;
	}

	@Override
	public boolean onError(IMediaPlayer player, int errorCode, int extra) {
		AppLogger.error(TAG, "on mediaPlayeControl Error what: " + errorCode
				+ " extra: " + extra);
		// The next reopen resumes at the last observed position.
		seekPosition = lastPosition;
		needsReload = true;

		// reload the source on I/O errors
		if (errorCode == 1 && extra == -1004 || errorCode == 261) {
			// Reset returns the player to idle, the only state that accepts a new data source;
			// after preparation onPrepared clears needsReload and seeks to seekPosition.
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(currentUrl);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaPlayer.prepareAsync();
		}
		listener.onPlayerError(player, errorCode, extra);

		return false;
	}

	/**
	 * Receives the events the controller raises; onSavePosition gets a position in milliseconds
	 * and updateTimeLabels gets preformatted strings, the total prefixed with a slash.
	 */
	public interface ControlListener {
		public boolean toggleControls();

		public boolean hideControls();

		public void onSavePosition(int lastPosition);

		public void onLoadingStart();

		public void updateTimeLabels(String currentTime, String totalTime);

		public void resetControls();

		public void onNetworkLag();

		public void onPlayerReady();

		public void onPlayerError(IMediaPlayer player, int what, int extra);
	}

}
