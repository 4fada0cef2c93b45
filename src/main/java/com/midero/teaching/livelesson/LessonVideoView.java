package com.midero.teaching.livelesson;

import android.content.Context;
import android.view.View;

/**
 * Live-lesson player view. Unlike NativVideoView, setVideoPath only stores the path: the caller
 * opens the stream with openVideo, which may run off the main thread, and a live stream starts
 * playing as soon as it is prepared.
 */
public class LessonVideoView extends NativVideoView {
	/** Buffer strategy 0: lowest delay, a paused live stream resumes at the live edge. */
	public static final int BUFFER_STRATEGY_LOW_DELAY = 0;

	private int bufferStrategy = BUFFER_STRATEGY_LOW_DELAY;
	private VideoSourceType mediaType = VideoSourceType.LIVE_STREAM_VIDEO;
	private boolean pauseInBackground = true;
	private PlayerMediaController mediaController;

	public LessonVideoView(Context context) {
		super(context);
	}

	public void setBufferStrategy(int bufferStrategy) {
		this.bufferStrategy = bufferStrategy;
	}

	public void setMediaType(VideoSourceType mediaType) {
		this.mediaType = mediaType;
	}

	public void setPauseInBackground(boolean pauseInBackground) {
		this.pauseInBackground = pauseInBackground;
	}

	public void setMediaController(PlayerMediaController controller) {
		mediaController = controller;
		if (mediaController != null) {
			mediaController.setMediaPlayer(this);
			mediaController.setEnabled(isInPlaybackState());
		}
	}

	@Override
	public void setVideoPath(String path) {
		videoPath = path;
	}

	@Override
	public synchronized void openVideo() {
		if (isLiveStream()) {
			targetState = STATE_PLAYING;
		}
		super.openVideo();
	}

	/**
	 * With the low-delay strategy a paused live stream is opened again, so it resumes at the live
	 * edge instead of replaying what was buffered while paused.
	 */
	@Override
	public void start() {
		if (isLiveStream() && bufferStrategy == BUFFER_STRATEGY_LOW_DELAY && currentState == STATE_PAUSED) {
			openVideo();
			return;
		}
		super.start();
	}

	@Override
	public void release() {
		super.release();
		if (mediaController != null) {
			mediaController.setEnabled(false);
		}
	}

	@Override
	protected void onVideoPrepared() {
		super.onVideoPrepared();
		if (mediaController != null) {
			mediaController.setEnabled(true);
		}
	}

	@Override
	public boolean canSeekBackward() {
		return !isLiveStream();
	}

	@Override
	public boolean canSeekForward() {
		return !isLiveStream();
	}

	/**
	 * When the view's window is hidden (the app goes to the background), playback pauses if the
	 * view is set to pause in the background.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (pauseInBackground && visibility != View.VISIBLE && isPlaying()) {
			pause();
		}
	}

	private boolean isLiveStream() {
		return mediaType == VideoSourceType.LIVE_STREAM_VIDEO;
	}
}
