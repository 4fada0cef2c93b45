/*
 * Plays one video whose URL and title come from the fragment arguments. The UI has a tap-toggled
 * top bar, a play/pause button, a seek bar and time labels. Network state gates playback: Wi-Fi
 * starts loading at once, while a mobile network needs StudentManager's getFlagTwo() to be true,
 * and otherwise a dialog asks the user and stores the answer in that flag. Shared fields carry the
 * state between calls: onPrepared sets loaded, which startPlayback needs before it starts the
 * player, and currentPosition, isPaused and isCompletion decide where and whether playback
 * continues. All UI work is posted to one Handler, which also runs a one-second progress loop and
 * a 5000 ms auto-hide of the controls. Position, load state, duration and pause state are kept
 * across recreation through the saved instance state.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.teaching.livelesson.NativVideoView;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.event.NetStateEvent;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.Throttler;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoPlayerFragment extends BaseFragment {
	private RelativeLayout topBar;


	// 当前播放位置
	private int currentPosition;

	/**
	 * Video length in milliseconds, read from videoView.getDuration(). While it is 0, the seek-bar
	 * scaling is skipped and the total time shows 00:00:00.
	 */
	private long duration;


	/**
	 * True from reloadVideo until onPrepared clears it. While true, the (1, Integer.MIN_VALUE)
	 * error falls through to the general error branch instead of restarting again.
	 */
	private boolean reloading;
	/**
	 * Set in onPrepared and saved under "ifloade". startPlayback only starts the player when this
	 * is true; when it is false, startPlayback sets the player up instead.
	 */
	private boolean loaded;
	/**
	 * Set at the end of every onError and cleared by resumeProgressTimer. While it is set, a
	 * play-button click cancels the auto-hide so the controls stay visible.
	 */
	private boolean errorOccurred;
	private String videoPathUrl, videoTitleName;

	/**
	 * Set by the recoverable-error branch after stopPlayback. The play button then calls
	 * reloadVideo instead of resumePlayback, and the progress code keeps currentPosition instead
	 * of reading it from the stopped player.
	 */
	private boolean needsReload;

	private RelativeLayout contentView;
	private ImageView playPauseView;
	private ProgressBar seekBar;

	private TextView currTime;

	private TextView totalTime;

	/**
	 * Sorts errors by their (what, extra) pair. The three listed pairs stop playback and rewind to
	 * 0 for a later reload. (1, Integer.MIN_VALUE) restarts the source unless a reload is already
	 * running. Any other pair, including that one during a reload, pauses and shows the error tip.
	 * Every path then stops the progress loop, shows the toolbar and returns true, so the error
	 * counts as handled.
	 */
	IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			AppLogger.warn(tag, "err_code：(" + what + "," + extra + ")");

			if ((what == 1 && extra == -1008) || (what == -38 && extra == 0)
					|| (what == 1 && extra == -1007)) {
				// 可恢复的错误：停止播放，下次播放时重新加载
				videoView.stopPlayback();
				needsReload = true;
				currentPosition = 0;
				isPlaying = false;
			} else if (what == 1 && extra == Integer.MIN_VALUE && !reloading) {
				reloadVideo();
			} else {
				showToast(getString(R.string.play_err));
				pausePlayer();
				errTip.setVisibility(View.VISIBLE);
				bufferingPrompt.setVisibility(View.GONE);
				isPlaying = false;
			}
			cancelProgressTimer();
			updatePlayPauseIcon();
			errorOccurred = true;
			showToolBar();
			return true;
		}
	};
	/**
	 * True when the fragment started on a mobile network. onResume then auto-plays only if
	 * getFlagTwo() is true. A NetStateEvent with state 1 clears it.
	 */
	private boolean ifonline;
	/**
	 * onCreate reads both keys back from getArguments() without a null check.
	 */
	public static VideoPlayerFragment newInstance(String url, String title) {
		VideoPlayerFragment fragment = new VideoPlayerFragment();
		Bundle args = new Bundle();
		args.putString("video_path_url", url);
		args.putString("video_title_name", title);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Seek-bar progress on the 0 to 1000 scale, captured on release and used only in the branch
	 * where seekable is false.
	 */
	private int seekProgress;

	/**
	 * Whether the top bar (promotion style) or the play button (other style) is currently shown;
	 * scheduleToolBarCheck toggles based on it.
	 */
	private boolean mShowing;

	/**
	 * onProgressChanged seeks during a drag either way. When this is false, onStopTrackingTouch
	 * also seeks once more to the released progress.
	 */
	private boolean seekable = true;

	/**
	 * True selects whole-top-bar show/hide and the promotion icons; false toggles only the play
	 * button and uses the plain icons.
	 */
	private boolean promotion = true;

	/**
	 * Shared by the posted play, pause and setup runnables, the progress loop and the auto-hide,
	 * so removeCallbacks on it cancels any of them.
	 */
	private Handler mHandler = new Handler();

	private View bufferingPrompt;
	private View errTip;

	/**
	 * True while mobile-network playback is refused. It keeps the toolbar from auto-hiding so the
	 * controls stay reachable.
	 */
	private boolean notAllow;

	/**
	 * Created on first use and reused; its colour and callback are set again on every show.
	 */
	private CommonDialog notWifiDialog;

	public NativVideoView videoView;

	private ImageView operationView;
	/**
	 * Fragment-side play state. Only startPlayback's posted runnable sets it; postPause and the
	 * error branches clear it. It drives the icon, the auto-hide and the progress loop.
	 */
	private boolean isPlaying = false;

	private AppPreferences playerHelper;

	/**
	 * Shows the bar and re-arms the 5000 ms hide only while playing and allowed. It refreshes the
	 * progress once now, and restarts the one-second loop only when playing.
	 */
	private void showToolBar() {
		mShowing = true;
		topBar.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(mHideToolBarRunnable);
		if (isPlaying && !notAllow) {
			mHandler.postDelayed(mHideToolBarRunnable, 5000);
		}
		refreshProgress();
		if (isPlaying) {
			startProgressTimer();
		}

	}

	private void hideToolBar() {
		mShowing = false;
		topBar.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved values override the field defaults only on recreation; the keys match
		// onSaveInstanceState.
		Bundle args = getArguments();
		videoPathUrl = args.getString("video_path_url");
		videoTitleName = args.getString("video_title_name");
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("currPos");
			loaded = savedInstanceState.getBoolean("ifloade");
			duration = savedInstanceState.getLong("duration");
			isPaused = savedInstanceState.getBoolean("pause");
		}
		playerHelper = new AppPreferences(getActivity());
		// Lets onEventMainThread receive NetStateEvent until onDestroy unregisters it.
		EventBus.getDefault().register(this);

		AppLogger.info(
				tag,
				"onCreate currPos:" + formatTime(currentPosition)
						+ ",mDuration:" + formatTime(duration) + ",mPause:"
						+ isPaused + ",mIfLoad:" + loaded);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.promotion_card_player_fragment,
				null);
		initViews(view);
		initEmpty();
		return view;
	}

	private void initViews(View view) {
		topBar = (RelativeLayout) view.findViewById(R.id.top_titil_rl);
		operationView = (ImageView) view.findViewById(R.id.opration_iv);
		operationView.setVisibility(View.VISIBLE);

		bufferingPrompt = view.findViewById(R.id.buffering_prompt);
		errTip = view.findViewById(R.id.err_tip);

		videoView = (NativVideoView) view.findViewById(R.id.video_view);
		contentView = (RelativeLayout) view.findViewById(R.id.content_rl);
		contentView.setOnClickListener(clickListener);

		playPauseView = (ImageView) view.findViewById(R.id.play_or_pause_iv);

		seekBar = (SeekBar) view.findViewById(R.id.mediacontroller_seekbar);


		currTime = (TextView) view
				.findViewById(R.id.mediacontroller_time_current);
		totalTime = (TextView) view.findViewById(R.id.mediacontroller_time_total);

		playPauseView.setOnClickListener(clickListener);

		currTime.setVisibility(View.GONE);
		totalTime.setVisibility(View.GONE);


		// duration is still 0 or the saved value here; onPrepared updates the label again.
		updateTotalTime();
		// A positive type other than 1 counts as mobile and loads only if getFlagTwo() is true.
		// Otherwise it sets notAllow and shows the bar without creating the player. A type of 0 or
		// below shows the bar and a no-network toast.
		int currentNetType = NetworkUtils
				.getNetworkType(getActivity());
		// 网络类型 1 为 wifi
		if (currentNetType > 0 && currentNetType != 1) {
			// 在手机网络下
			ifonline = true;
			if (!StudentManager.getInstance().getFlagTwo()) {
				notAllow = true;
				// mShowing and visibility are set directly instead of calling showToolBar, so no
				// auto-hide gets scheduled.
				mShowing = true;
				topBar.setVisibility(View.VISIBLE);
			} else {
				bufferingPrompt.setVisibility(View.VISIBLE);
				setupPlayer();
				initSeekBar();
			}

		} else if (currentNetType == 1) {
			bufferingPrompt.setVisibility(View.VISIBLE);
			setupPlayer();
			initSeekBar();
		} else {
			showToolBar();
			showToast(getString(R.string.reserve_net_err));
		}
	}

	protected void showPopChart() {

	}

	/**
	 * isPlaying false shows a play drawable and true shows a pause drawable; promotion picks which
	 * of the two drawable sets is used.
	 */
	protected void updatePlayPauseIcon() {
		if (!isPlaying) {
			if (promotion) {
				playPauseView
						.setImageResource(R.drawable.to_play_in_promotion_player_selector);
			} else {
				playPauseView
						.setImageResource(R.drawable.media_player_play_selector);
			}
		} else {
			if (promotion) {
				playPauseView
						.setImageResource(R.drawable.to_pause_in_promotion_player_selector);
			} else {
				playPauseView.setImageResource(R.drawable.pause_selector);
			}
		}

	}

	private void initEmpty() {

	}

	/**
	 * Dispatches on view id; initViews attaches it to contentView and playPauseView.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.relod_tv:
				reloadVideo();
				break;

			case R.id.back_iv:
				getActivity().onBackPressed();
				break;
			case R.id.play_or_pause_iv:
				// The direction of the toggle is taken from the player itself, not from isPlaying.
				if (videoView.isPlaying()) {
					pausePlayer();
					mHandler.removeCallbacks(mHideToolBarRunnable);
				} else {
					// Resuming needs a network and then either Wi-Fi or getFlagTwo(); otherwise
					// the dialog decides. A pending needsReload restarts the source instead of
					// resuming it.
					if (!NetworkUtils
							.isNetworkAvailable()) {
						showToast(getString(R.string.net_disconnected_cant_play));

					} else {
						if (NetworkUtils
								.isWifiConnected()
								|| StudentManager
										.getInstance().getFlagTwo()) {
							if (needsReload) {
								reloadVideo();
							} else{
								resumePlayback();
							}
							// Posted without removing any earlier copy; running the hide twice
							// only hides again.
							mHandler.postDelayed(mHideToolBarRunnable, 5000);
						} else { // 不在wifi下
							showWifiDialog();
						}
					}
				}
				if (notAllow || errorOccurred) {
					mHandler.removeCallbacks(mHideToolBarRunnable);
				}
				// isPlaying only changes inside posted runnables, so this may still show the old
				// state; those runnables refresh the icon again.
				updatePlayPauseIcon();
				break;
			case R.id.pop_chart_iv:
				showPopChart();
				break;
			case R.id.content_rl:
				AppLogger.debug(tag, "点击了播放器");

				// The toggle is deferred by 200 ms rather than applied at once.
				scheduleToolBarCheck();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * After 200 ms, hidden controls are always shown, but shown controls are hidden only while
	 * isPlaying. A paused or stopped player therefore keeps its controls visible.
	 */
	private void scheduleToolBarCheck() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				AppLogger.debug(
						tag,
						"showOrHideToolBar : mShowing " + mShowing
								+ " mIsOnPlaying " + isPlaying);
				if (!mShowing) {
					if (promotion) {
						showToolBar();
					} else {
						showControls();
					}
				} else {
					if (isPlaying) {
						if (promotion) {
							hideToolBar();
						} else {
							hideControls();
						}
					}
				}

			}
		}, 200);
	}

	/**
	 * The plain-style counterpart of showToolBar: it shows only the play button and schedules the
	 * 5000 ms hide even when paused.
	 */
	private void showControls() {
		mShowing = true;
		playPauseView.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(mHideToolBarRunnable);
		mHandler.postDelayed(mHideToolBarRunnable, 5000);
	}

	private void hideControls() {
		mShowing = false;
		playPauseView.setVisibility(View.GONE);
	}

	private Runnable mHideToolBarRunnable = new Runnable() {
		public void run() {
			if (promotion) {
				hideToolBar();
			} else {
				hideControls();
			}
		}
	};

	/**
	 * Returns the shown position, or 0 while dragging or when there is no videoView. With
	 * needsReload set, the stopped player is not read and the kept currentPosition is used
	 * instead.
	 */
	private long refreshProgress() {
		if (videoView != null && !mDragging) {
			if (needsReload == false) {
				currentPosition = videoView.getCurrentPosition();
			}

			return syncProgress(currentPosition);
		}
		return 0;
	}

	/**
	 * Shows a given position without reading it from the player, so a seek target appears before
	 * the player reaches it.
	 */
	private long syncProgress(int position) {
		if (videoView != null && !mDragging) {
			updateProgressUi(position);

			return position;
		}

		return 0;
	}

	/**
	 * The seek bar runs from 0 to 1000. For example, position 30000 of duration 120000 gives
	 * 1000*30000/120000 = 250. The buffer percentage times 10 uses the same scale, so 45% gives
	 * 450. A position at or past a known duration runs the same steps as the completion listener.
	 */
	private void updateProgressUi(int position) {
		if (needsReload == false) {
			currentPosition = videoView.getCurrentPosition();
		}
		duration = videoView.getDuration();

		if (seekBar != null) {
			if (duration > 0) {
				// 1000L makes the product a long, so large millisecond positions cannot overflow
				// an int before the division.
				long pos = 1000L * position / duration;
				seekBar.setProgress((int) pos);
			}

			int percent = videoView.getBufferPercentage();
			seekBar.setSecondaryProgress(percent * 10);
		}

		if (currTime != null) {
			currTime.setText(formatTime(position));
		}

		if (duration > 0 && position >= duration) {
			AppLogger.info(tag, "updateProgress check is completion");
			isCompletion = true;
			pausePlayer();
			videoView.setManualPause(true);
			isPaused = true;
			scheduleToolBarCheck();
			updatePlayPauseIcon();
		}
		AppLogger.debug(
				tag,
				"updateProgress position:" + formatTime(position)
						+ ",mDuration:" + formatTime(duration));
	}

	private void updateTotalTime() {
		if (totalTime != null) {
			totalTime.setText(formatTime(duration));
		}
	}

	private static String formatTime(long durationMs) {
		// 四舍五入到的秒数。
		int totalSeconds = (int) (durationMs / 1000.0 + 0.5);

		// For example, 90500 ms rounds to 91 s, which prints 00:01:31. Hours do not wrap, so 100
		// hours prints as 100.
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes,
				seconds).toString();
	}

	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch. Progress refreshes are skipped
	 * meanwhile so they don't move the thumb under the finger.
	 */
	private boolean mDragging;

	@Override
	public void onStart() {
		super.onStart();
		AppLogger.info(tag, "onStart");
	}

	@Override
	public void onResume() {
		AppLogger.debug(tag, "onResume");

		// Only an already loaded video is restarted, and on mobile only with getFlagTwo() true.
		// playAuto still honours isPaused, so a user pause survives.
		if (loaded
				&& (!ifonline || StudentManager.getInstance().getFlagTwo())) {
			playAuto();
		}
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The actual pause runs later on the handler, while setManualPause(true) is set right
		// away. isPaused is left alone, so onResume plays again unless the user had paused.
		postPause();
		videoView.setManualPause(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreate.
		outState.putInt("currPos", currentPosition);
		outState.putBoolean("ifloade", loaded);
		outState.putLong("duration", duration);
		outState.putBoolean("pause", isPaused);
	}

	/**
	 * Called from initViews, or from startPlayback when nothing is loaded yet. The listeners are
	 * attached before setVideoPath.
	 */
	private void setupPlayer() {
		videoView.setBufferPrompt(bufferingPrompt);
		videoView.setVideoScalingMode(3);
		videoView.setOnErrorListener(mErrorListener);

		// Clears the reload and error UI, then seeks to the kept position (saved or captured on
		// pause) and calls playAuto. playAuto starts or stays paused according to isPaused.
		videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			public void onPrepared(IMediaPlayer mp) {
				AppLogger.debug(tag, "onPrepared");

				loaded = true;
				needsReload = false;
				reloading = false;
				operationView.setVisibility(View.GONE);
				errTip.setVisibility(View.GONE);
				bufferingPrompt.setVisibility(View.GONE);
				duration = videoView.getDuration();
				AppLogger.debug(tag, "mDuration:" + duration
						+ ",currPos:" + currentPosition);
				AppLogger.info(
						tag,
						"onPrepared currPos:" + formatTime(currentPosition)
								+ ",mDuration:" + formatTime(duration));
				updateTotalTime();
				scheduleToolBarCheck();
				if (currentPosition > 0) {
					videoView.seekTo(currentPosition);
				}
				playAuto();
			}
		});

		videoView
				.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
					public void onCompletion(IMediaPlayer mp) {
						AppLogger.info(tag, "onCompletion");
						// Leaves isCompletion set so that the next startPlayback rewinds to 0.
						isCompletion = true;
						pausePlayer();
						videoView.setManualPause(true);
						isPaused = true;
						scheduleToolBarCheck();
						updatePlayPauseIcon();
					}
				});

		videoView
				.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
					public void onSeekComplete(IMediaPlayer mp) {
						AppLogger.info(
								tag,
								"onSeekComplete"
										+ formatTime(mp.getCurrentPosition()));
					}
				});

		videoView.setVideoPath(videoPathUrl);
		videoView.requestFocus();

	}

	/**
	 * Clearing isPaused means playAuto in a later onPrepared starts playing. reloading holds off a
	 * second restart from the MIN_VALUE error path until onPrepared clears it.
	 */
	private void reloadVideo() {
		AppLogger.info(tag, "reload");
		reloading = true;
		isPaused = false;

		videoView.restart();
		errTip.setVisibility(View.GONE);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the player and unregisters from EventBus.
		videoView.release();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The 0 to 1000 range matches the per-mille math in updateProgressUi and mSeekListener. The
	 * change listener is attached only when the view really is a SeekBar.
	 */
	private void initSeekBar() {

		seekBar.setVisibility(View.VISIBLE);
		if (seekBar != null) {
			if (seekBar instanceof SeekBar) {
				SeekBar seeker = (SeekBar) seekBar;
				seeker.setOnSeekBarChangeListener(mSeekListener);
				seeker.setThumbOffset(1);
			}
			seekBar.setMax(1000);
		}
	}

	/**
	 * Handler order means this runs after any start already posted, so a pause issued right after
	 * a start wins. It does not touch isPaused; callers that mean a user pause set it themselves.
	 */
	private void postPause() {
		mHandler.post(new Runnable() {
			public void run() {
				if (videoView != null) {
					AppLogger.info(tag,
							"pause:" + currentPosition);
					bufferingPrompt.setVisibility(View.GONE);
					videoView.pause();
					isPlaying = false;
					cancelProgressTimer();
					updatePlayPauseIcon();
				}
			}
		});

	}

	private boolean isCompletion;
	private boolean isPaused;

	/**
	 * Used after prepare and on resume: isPaused chooses between starting and applying the pause
	 * again.
	 */
	private void playAuto() {
		AppLogger.info(tag, "playAuto mPause:" + isPaused);
		if (!isPaused) {
			startPlayback();
		} else {
			postPause();
		}

	}

	private void resumePlayback() {
		videoView.setManualPause(false);
		isPaused = false;
		startPlayback();
	}

	/**
	 * Captures the position now so a later resume or reload can seek back; the player itself is
	 * paused in the posted runnable.
	 */
	private void pausePlayer() {
		videoView.setManualPause(true);
		isPaused = true;
		if (videoView != null) {
			currentPosition = videoView.getCurrentPosition();
		}
		postPause();
	}

	/**
	 * Without a loaded video this sets the player up instead, and onPrepared later calls playAuto.
	 * When loaded, it starts the player and seeks: to 0 after completion, otherwise to the kept
	 * position if it is positive.
	 */
	private void startPlayback() {
		errTip.setVisibility(View.GONE);
		if (loaded) {
			mHandler.post(new Runnable() {
				public void run() {
					if (videoView != null) {
						videoView.start();

						AppLogger.info(tag, "play currPos:"
								+ currentPosition);
						if (isCompletion) {
							isCompletion = false;
							currentPosition = 0;
							videoView.seekTo(currentPosition);
						} else if (currentPosition > 0) {
							videoView.seekTo(currentPosition);
						}
						// The buffering prompt is hidden one handler turn after start.
						mHandler.post(new Runnable() {
							public void run() {

								bufferingPrompt.setVisibility(View.GONE);

							}

						});
						isPlaying = true;
						// This also clears errorOccurred before restarting the progress loop.
						resumeProgressTimer();
						updatePlayPauseIcon();
					}
					AppLogger.info(
							tag,
							"play currPos:" + formatTime(currentPosition)
									+ ",mDuration:" + formatTime(duration));
				}
			});
		} else {

			mHandler.post(new Runnable() {
				public void run() {
					setupPlayer();
					initSeekBar();
				}
			});

		}

	}

	/**
	 * Drag progress p maps to duration*p/1000 ms; with 120000 ms, p = 250 gives 30000 ms. Each
	 * user change updates the UI at once, while the player seek is submitted to seekThrottler.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar seekBar) {
			mHandler.removeCallbacks(mHideToolBarRunnable);
			mDragging = true;
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromuser) {
			if (fromuser) {
				int newposition = (int) (duration * progress / 1000L);
				seekToPosition(newposition);
			}
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			if (!seekable) {
				seekProgress = seekBar.getProgress();
				currentPosition = videoView.getCurrentPosition();
				videoView
						.seekTo((int) (duration * seekProgress / 1000L));
			}

			mDragging = false;
			// Re-arms the auto-hide that onStartTrackingTouch removed.
			mHandler.postDelayed(mHideToolBarRunnable, 5000);
			AppLogger.info(
					tag,
					"onStopTrackingTouch currPos:" + formatTime(currentPosition)
							+ ",mDuration:" + formatTime(duration));
		}
	};

	/**
	 * A mobile state without getFlagTwo() pauses playback and asks through the dialog. State 1
	 * lifts the mobile restriction flags but does not restart playback.
	 */
	public void onEventMainThread(NetStateEvent event) {
		int event_type = event.getState();
		if (event_type > 0 && event_type != 1
				&& !StudentManager.getInstance().getFlagTwo()) {

			postPause();
			showWifiDialog();
		}
		if (event_type == 1) {
			ifonline = false;
			notAllow = false;

		}
	}

	/**
	 * Reposts itself every 1000 ms until cancelProgressTimer removes it.
	 */
	private Runnable mProgressRunnable = new Runnable() {
		public void run() {
			if (!mDragging) {
				refreshProgress();
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	private void resumeProgressTimer() {
		errorOccurred = false;
		startProgressTimer();
	}

	private void cancelProgressTimer() {
		removeProgressCallbacks();
	}

	private void startProgressTimer() {

		// Removing any pending copy first keeps exactly one loop running.
		mHandler.removeCallbacks(mProgressRunnable);
		mHandler.post(mProgressRunnable);
	}

	private void removeProgressCallbacks() {
		mHandler.removeCallbacks(mProgressRunnable);
	}

	private void seekToPosition(int position) {
		// The target is stored first, so a refresh or pause keeps it even before the submitted
		// seek runs.
		currentPosition = position;
		syncProgress(position);
		seekPlayer(position);
	}

	/**
	 * Every drag seek is submitted here; the UI has already been updated separately before
	 * submission.
	 */
	private Throttler seekThrottler = new Throttler(300);

	private void seekPlayer(final int position) {
		seekThrottler.submit(new Runnable() {
			public void run() {
				// The seek and UI sync are wrapped in ThreadUtils.runOnMainThread, so they do not
				// depend on which thread the Throttler runs the task on.
				ThreadUtils.runOnMainThread(new Runnable() {
					public void run() {
						videoView.seekTo(position);
						syncProgress(position);
						AppLogger.info(
								tag,
								"seekPlayerActual newposition:"
										+ formatTime(position));
						AppLogger
								.debug(tag,
										"seekPlayerActual mPlayer.getCurrentPosition():"
												+ formatTime(videoView
														.getCurrentPosition()));
					}
				});
			}
		});
	}

	/**
	 * Confirm clears notAllow, resumes and stores setFlagTwo(true), so later checks skip the
	 * dialog. Cancel sets notAllow, pauses and stores false. Touches outside the dialog do not
	 * close it.
	 */
	private void showWifiDialog() {
		if (notWifiDialog == null) {
			notWifiDialog = new CommonDialog(getActivity(),
					UplusUtils.createCenterTextView(
							(getActivity().getString(R.string.not_wifi_text)), getActivity()),
					new String[] { getActivity().getString(R.string.btn_text_stop_play),
							getActivity().getString(R.string.btn_text_gono) }, 1);
		}
		notWifiDialog.setCancelOnTouchOutside(false);
		notWifiDialog.setRightTextColor(getActivity().getResources().getColor(R.color.app_green));
		notWifiDialog.setCallback(new DialogListener() {

			@Override
			public void onDismiss(Object result) {

			}

			@Override
			public void onConfirm(Object result) {
				notAllow = false;
				resumePlayback();
				StudentManager.getInstance().setFlagTwo(true);
				notWifiDialog.dismiss();

			}

			@Override
			public void onCancel(Object result) {

				notAllow = true;
				if (videoView != null) {
					bufferingPrompt.setVisibility(View.GONE);
					postPause();
				}
				StudentManager.getInstance().setFlagTwo(false);
				notWifiDialog.dismiss();

			}

		});
		notWifiDialog.show();
	}

}
