/*
 * Plays a training video full-screen through VideoPlayerController, which calls back here to drive
 * the spinner, error text, time labels and seek controls. The first onResume opens the video after
 * 200 ms. onStop pauses playback and sets resumeNeeded, and the next onResume either resumes on
 * the surface or, if onSavePosition was called, rebuilds the controller and reopens the video from
 * the saved position. NetStateEvent messages arrive through EventBus between onCreate and
 * onDestroy; they switch the controller's auto-play and can run an open that was deferred while
 * offline.
 */
package com.midero.teaching.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.uplus.event.NetStateEvent;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.player.VideoPlayerController;
import com.midero.uplus.util.AppLogger;

import de.greenrobot.event.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放
 */
public class TeachingRecordsViewerActivity extends BaseActivity implements
		VideoPlayerController.ControlListener {

	private SeekBar seekBar;
	private LinearLayout seekLayout;
	private SurfaceView surfaceView;
	private ImageView loadingView;
	private TextView netErrorText, seekTimeText, seekTimeText2;
	private SurfaceHolder surfaceHolder;
	private VideoPlayerController player;
	/**
	 * Connected means any network type other than -1 in the last NetStateEvent.
	 */
	private boolean netConnected = false;
	/**
	 * True until the first startPlayback, so only the first onResume opens the video on its own.
	 */
	private boolean autoPlay = true;
	/**
	 * Set on back or close so that onStop neither pauses nor flags a resume for a player that is
	 * being released.
	 */
	private boolean exitRequested = false;
	/**
	 * resumeNeeded is set by onStop, reloadRequired by onSavePosition, and pendingNetPlay by
	 * resumePlayback when a reload is needed while offline.
	 */
	private boolean resumeNeeded = false, reloadRequired = false,
			pendingNetPlay = false;
	private LinearLayout seekAboveLayout;
	private ImageView handleBtn;
	private ImageView seekBarCloseBtn;
	/**
	 * Start position handed to the next openVideo, then reset to 0, so a saved position applies to
	 * one open only.
	 */
	private int seekPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.teaching_records_viewer_act);
		// Registered here and unregistered in onDestroy, so onEventMainThread only receives events
		// while the activity exists.
		EventBus.getDefault().register(this);
		initViews();
	}

	private void initViews() {
		seekBar = (SeekBar) findViewById(R.id.m_seek_bar);
		seekLayout = (LinearLayout) findViewById(R.id.seek_layout);
		loadingView = (ImageView) findViewById(R.id.wait_progress);
		netErrorText = (TextView) findViewById(R.id.playing_neterror);
		seekTimeText = (TextView) findViewById(R.id.seek_time);
		seekTimeText2 = (TextView) findViewById(R.id.seek_time2);
		seekBar.setOnSeekBarChangeListener(new SeekProgressListener());
		surfaceView = (SurfaceView) findViewById(R.id.media_surface);
		handleBtn = (ImageView) findViewById(R.id.handle_btn);
		seekBarCloseBtn = (ImageView) findViewById(R.id.seek_bar_close_btn);
		seekAboveLayout = (LinearLayout) findViewById(R.id.seek_above_layout);
		seekAboveLayout.setOnClickListener(this);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		player = new VideoPlayerController(this, this, surfaceView, seekBar,
				handleBtn);
		seekBarCloseBtn.setOnClickListener(this);
	}

	private void startPlayback() {
		// The URL is read when the delayed task runs, not when it is scheduled.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AppLogger.debug(TAG, "browsing video : "
						+ UrlHelper.getTrainingVideoUrl());
				String url = UrlHelper.getTrainingVideoUrl();
				player.openVideo(url, seekPosition);
				seekPosition = 0;
			}
		}, 200);
		// Cleared at once rather than when the open runs, so another onResume within the 200 ms
		// delay does not schedule a second open.
		autoPlay = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (autoPlay)
			startPlayback();
		// Error text and spinner are hidden first; resumePlayback may show the error again through
		// onNetworkLag.
		resetControls();
		resumePlayback();
	}

	private void resumePlayback() {
		if (resumeNeeded) {
			resumeNeeded = false;
			// When the controller has no media player, nothing resumes; resumeNeeded is already
			// cleared, but reloadRequired stays set.
			if (player.mediaPlayer == null)
				return;
			if (reloadRequired) {
				reloadRequired = false;
				// The old controller is released before a new one is bound to the same surface,
				// seek bar and handle button.
				player.release();
				player = null;
				player = new VideoPlayerController(this, this, surfaceView,
						seekBar, handleBtn);

				// Network type -1 means offline; the open is then deferred to the next connected
				// NetStateEvent, and the error text is shown.
				if (NetworkUtils.getNetworkType(this) != -1)
					startPlayback();
				else {
					pendingNetPlay = true;
					onNetworkLag();
				}
			} else
				player.requestResumeOnSurface();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Only a player that is playing is paused; any exception is printed so that onPause
			// still finishes.
			if (player.mediaPlayer != null) {
				if (player.mediaPlayer.isPlaying()) {
					player.pause();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		if (player.mediaPlayer != null && !exitRequested) {
			player.pause();
			resumeNeeded = true;
		}
		super.onStop();
		AppLogger.debug(TAG, "Record Stop!!!!");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onLoadingStart() {
		loadingView.setVisibility(View.VISIBLE);
		// Stopping and then starting the animation, posted to the view, restarts it from its first
		// frame once the view is shown.
		loadingView.post(new Runnable() {
			@Override
			public void run() {
				((AnimationDrawable) loadingView.getDrawable()).stop();
				((AnimationDrawable) loadingView.getDrawable()).start();
			}
		});
		netErrorText.setVisibility(View.GONE);
	}

	@Override
	public void onPlayerReady() {
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void updateTimeLabels(String timeMessage, String progressMessage) {
		seekTimeText.setText(timeMessage);
		seekTimeText2.setText(progressMessage);
	}

	@Override
	public void onPlayerError(IMediaPlayer mp, int what, int extra) {

	}

	@Override
	public void onNetworkLag() {
		netErrorText.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void resetControls() {
		netErrorText.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}

	public void onEventMainThread(NetStateEvent event) {
		if (event.getNetworkType() != -1) {
			netConnected = true;
		} else {
			netConnected = false;
		}
		AppLogger.debug(TAG, "receive the net change: " + netConnected);
		// Auto-play follows the connection state, and a connection hides the error text.
		if (player != null) {
			player.setAutoPlay(netConnected);
			if (netConnected)
				netErrorText.setVisibility(View.GONE);
		}
		// Set only by resumePlayback while offline; the deferred open happens once, on the next
		// network event that reports a connection.
		if (pendingNetPlay && netConnected) {
			startPlayback();
			pendingNetPlay = false;
		}
	}

	class SeekProgressListener implements SeekBar.OnSeekBarChangeListener {
		int seekTarget;

		/**
		 * Only computes values; the seek itself waits until the thumb is released.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress events that arrive while the activity is not resumed are ignored.
			if (!isActivityResumed())
				return;
			if (player.mediaPlayer != null) {
				// The target is proportional to the bar: a duration of 120000 with progress 25 of
				// max 100 gives 30000, using integer arithmetic.
				seekTarget = player.getDuration() * progress / seekBar.getMax();
				// seekPosition records the current playback position, not the seek target.
				seekPosition = (int) player.mediaPlayer.getCurrentPosition();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (player != null) {
				if (player.mediaPlayer != null) {
					// Seeks once, to the last target computed in onProgressChanged.
					player.mediaPlayer.seekTo(seekTarget);
				}
			}
		}
	}

	@Override
	public boolean toggleControls() {
		// Only shows the controls: returns true if they were hidden and are now shown, and false
		// if they were already visible.
		if (seekLayout.getVisibility() == View.GONE) {
			seekLayout.setVisibility(View.VISIBLE);
			seekAboveLayout.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	@Override
	public boolean hideControls() {
		// Only hides: returns true if the controls were visible and are now hidden.
		if (seekLayout.getVisibility() == View.VISIBLE) {
			seekLayout.setVisibility(View.GONE);
			seekAboveLayout.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	@Override
	public void onSavePosition(int pos) {
		// The next resume must rebuild the controller and reopen the video from pos instead of
		// resuming on the surface.
		reloadRequired = true;
		this.seekPosition = pos;
	}

	@Override
	public void onBackPressed() {
		// Set before finishing so that the later onStop skips its pause.
		exitRequested = true;
		super.onBackPressed();
		if (this.player != null) {
			this.player.release();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.seek_bar_close_btn:
			// As with back, set first so that onStop does not flag a resume for the released
			// player.
			exitRequested = true;
			if (this.player != null) {
				this.player.release();
			}
			this.finish();
			break;
		default:
			break;
		}
	}
}
