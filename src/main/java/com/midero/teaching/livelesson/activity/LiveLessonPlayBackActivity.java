/*
 * Plays a recorded lesson video full screen, with overlay controls, a seek bar and current and
 * total time labels. onCreate reads the lesson from the intent. Only in landscape does it take the
 * first video path and wire up the player listeners and the seek bar. Position, duration, the
 * paused flag and the loaded flag survive recreation through the saved-instance bundle, so
 * onPrepared or onStart can seek back and resume. The auto-hide of controls, the one-second
 * progress loop and the start and pause requests are all posted on one Handler, and onDestroy
 * clears it before releasing the video view.
 */
package com.midero.teaching.livelesson.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.livelesson.LessonItemBean;
import com.midero.teaching.livelesson.NativVideoView;
import com.midero.uplus.push.NotificationFactory;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.Throttler;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.UplusUtils;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LiveLessonPlayBackActivity extends BaseActivity {
    /**
     * 是否可以seek，或是拖动
     */
    private boolean seekable = true;

    /**
     * 进度缩放参数
     */
    private int scale = 1;
    public NativVideoView videoView;
    protected final String tag = getClass().getSimpleName();

    /**
     * Chooses the control style. When true, the top and bottom bars are shown and hidden together
     * with the progress loop. When false, only the back and play buttons are toggled.
     */
    private boolean autoHide = true;
    private ImageView backIv;
    private ImageView operationIv;
    private RelativeLayout contentLayout;
    private RelativeLayout topBar;
    private RelativeLayout bottomBar;

    private ProgressBar seekBar;

    private ImageView playOrPauseIv;
    private TextView totalTimeTv;
    private TextView currentTimeTv;
    /**
     * Tracks whether controls are shown, so toggleControls knows whether to show or hide them.
     */
    private boolean controlsVisible;
    /**
     * Set while the user drags the seek bar. Position polling and progress UI updates are skipped
     * while it is set, so they do not fight the thumb.
     */
    private boolean seeking;
    /**
     * The user's intended pause state, kept across recreation. playAuto starts playback only when
     * it is false.
     */
    private boolean paused;
    /**
     * Becomes true once the player has prepared. onStart resumes playback only after that; before
     * it, onPrepared starts playback itself.
     */
    private boolean ifload;

    private LessonItemBean lesson;
    private String videoPath;
    /**
     * Length of the video in milliseconds. It stays 0 until the player prepares, unless it was
     * restored from the bundle.
     */
    private long duration;
    /**
     * Last known playback position in milliseconds. It is the position that start and prepare seek
     * back to.
     */
    private int currentPosition;
    private int seekProgress;
    private View errTip;
    private View bufferingPrompt;
    private int orientation;
    private TextView reloadTv;

    private TextView titleTv;
    private boolean completed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lesson must be supplied under this key, because its name and video list are read
        // below.
        lesson = (LessonItemBean) getIntent().getSerializableExtra(
                "curr_lesson");
        // Restores the values written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("currPos");
            ifload = savedInstanceState.getBoolean("ifloade");
            duration = savedInstanceState.getLong("duration");
            paused = savedInstanceState.getBoolean("pause");
        }
        AppLogger.info(tag, "onCreate currPos:" + formatTime(currentPosition)
                + ",mDuration:" + formatTime(duration) + ",mPause:" + paused
                + ",mIfLoad:" + ifload);
        setContentView(R.layout.full_screen_ne_player_playback_activity);
        titleTv = (TextView) findViewById(R.id.titile_tv);
        titleTv.setText(lesson.getLessonName());
        topBar = (RelativeLayout) findViewById(R.id.top_titil_rl);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom_contr_progress_rl);
        operationIv = (ImageView) findViewById(R.id.opration_iv);
        operationIv.setVisibility(View.VISIBLE);
        bufferingPrompt = findViewById(R.id.buffering_prompt);
        errTip = findViewById(R.id.err_tip);
        reloadTv = (TextView) findViewById(R.id.relod_tv);
        reloadTv.setOnClickListener(clickListener);
        videoView = (NativVideoView) findViewById(R.id.video_view);
        contentLayout = (RelativeLayout) findViewById(R.id.content_rl);
        contentLayout.setOnClickListener(clickListener);
        backIv = (ImageView) findViewById(R.id.back_iv);
        playOrPauseIv = (ImageView) findViewById(R.id.play_or_pause_iv);
        totalTimeTv = (TextView) findViewById(R.id.mediacontroller_time_total);
        // Before preparation this shows 00:00:00, or the restored duration after recreation.
        updateTotalTimeLabel();
        orientation = getResources().getConfiguration().orientation;
        // The player and seek bar are only set up in landscape. In any other orientation no path
        // is set and no listeners are attached.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && videoView != null) {
            if (!UplusUtils.isCollectionEmpty(lesson.getVideos())) {
                // Only the first video of the lesson is played.
                videoPath = (String) lesson.getVideos().get(0);
            }
            AppLogger.info(tag, "mVideoPath:" + videoPath);
            setupPlayer();
            setupSeekBar();
        }

        // The same notification id is cancelled in onDestroy.
        NotificationFactory.sendNotification(1102);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.info(tag, "onStart");
        // The buffering prompt is shown on every start. It is hidden again by onPrepared,
        // startPlayback, pausePlayback or the error path.
        bufferingPrompt.setVisibility(View.VISIBLE);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && ifload) {
            playAuto();
        }
    }

    @Override
    public void onResume() {
        AppLogger.debug(tag, "NEVideoPlayerActivity onResume");
        if (autoHide) {
            showControls();
        } else
            showControlsAuto();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
        // Runs right after the pause is posted, so the view is already flagged as manually paused
        // before the posted runnable executes.
        videoView.setManualPause(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currPos", currentPosition);
        outState.putBoolean("ifloade", ifload);
        outState.putLong("duration", duration);
        outState.putBoolean("pause", paused);
    }

    private void setupPlayer() {
        videoView.setBufferPrompt(bufferingPrompt);
        videoView.setOnErrorListener(errorListener);
        // Once the source is ready, this clears the reload flags, hides the overlays, reads the
        // real duration, seeks back to any saved position and then lets playAuto decide between
        // playing and staying paused.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mediaPlayer) {
                ifload = true;
                // Resetting both flags lets a later error start another reload.
                needsReload = false;
                reloading = false;
                operationIv.setVisibility(View.GONE);
                errTip.setVisibility(View.GONE);
                bufferingPrompt.setVisibility(View.GONE);
                duration = videoView.getDuration();
                AppLogger.debug(tag, "mDuration:" + duration + ",currPos:"
                        + currentPosition);
                AppLogger.info(tag,
                        "onPrepared currPos:" + formatTime(currentPosition)
                                + ",mDuration:" + formatTime(duration));
                updateTotalTimeLabel();
                if (autoHide) {
                    showControls();
                } else
                    showControlsAuto();
                // For example, after a rotation at 65000 ms the restored currentPosition makes
                // playback resume at 00:01:05.
                if (currentPosition > 0) {
                    videoView.seekTo(currentPosition);
                }
                playAuto();
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                AppLogger.info(tag, "onCompletion");
                // Marks the end of the video, so the next startPlayback rewinds to 0 instead of
                // seeking to the saved end position.
                completed = true;
                pauseAndSavePosition();
                videoView.setManualPause(true);
                paused = true;
                updatePlayButton();

            }
        });
        videoView
                .setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(IMediaPlayer mp) {
                        AppLogger.info(
                                tag,
                                "onSeekComplete"
                                        + formatTime(mp.getCurrentPosition()));
                    }
                });

        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        backIv.setOnClickListener(clickListener);
        playOrPauseIv.setOnClickListener(clickListener);
    }

    /**
     * 播放器Error处理
     */
    IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            AppLogger.warn(tag, "err_code：(" + what + "," + extra + ")");
            // These three (what, extra) pairs stop playback, reset the position to 0 and set
            // needsReload. The next play tap then calls reload instead of resumePlayback.
            if (what == 1 && extra == -1008
                    || what == -38 && extra == 0
                    || what == 1 && extra == -1007) {
                videoView.stopPlayback();
                needsReload = true;
                currentPosition = 0;
                playing = false;
            } else if (what == 1 && extra == Integer.MIN_VALUE
                    && !reloading) {
                reload();
            } else {
                // Any other error saves the position and shows the error tip, whose reload text
                // calls reload.
                showToast(getString(R.string.play_err));
                pauseAndSavePosition();
                errTip.setVisibility(View.VISIBLE);
                bufferingPrompt.setVisibility(View.GONE);
                playing = false;
            }
            stopProgressUpdates();// 停止seekbar
            updatePlayButton();
            // Returning true reports the error as handled to the player.
            return true;
        }
    };

    /**
     * While true, position reads skip the player and keep currentPosition at the value the error
     * branch set.
     */
    private boolean needsReload;
    private boolean reloading;
    /**
     * Drives the play/pause icon and whether showControls restarts the progress loop.
     */
    private boolean playing = false;

    private void reload() {
        AppLogger.info(tag, "reload");
        // Clearing paused makes the following onPrepared call playAuto, which starts playback
        // instead of pausing.
        reloading = true;
        paused = false;
        videoView.restart();
        errTip.setVisibility(View.GONE);
    }

    /**
     * 显示底部控制条
     */
    private void showControls() {
        controlsVisible = true;
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        playerHandler.removeCallbacks(hideControlsRunnable);
        // Each show cancels any pending hide and schedules a new one, so the controls disappear 5
        // seconds after the last show.
        playerHandler.postDelayed(hideControlsRunnable, 5000);
        // Refreshes the bar and time label at once, instead of waiting for the next loop tick.
        getCurrentPositionMs();
        if (playing) {
            startProgressLoop();
        }
    }

    /**
     * 隐藏底部控制条
     */
    private void hideControls() {
        controlsVisible = false;
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        // The progress loop only runs while the bars are visible.
        stopProgressLoop();
    }

    /**
     * Empty hook called when pop_chart_iv is clicked.
     */
    protected void onPopChartClick() {
    }

    protected void updatePlayButton() {
        // The icon follows the playing flag, not the player's own state. Both styles use the same
        // pause icon.
        if (!playing) {
            if (autoHide)
                playOrPauseIv.setImageResource(R.drawable.play_selector);
            else
                playOrPauseIv
                        .setImageResource(R.drawable.media_player_play_selector);
        } else {
            if (autoHide)
                playOrPauseIv.setImageResource(R.drawable.pause_selector);
            else
                playOrPauseIv.setImageResource(R.drawable.pause_selector);
        }
    }

    /* 点击事件 */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.content_rl:
                    AppLogger.debug(tag, "点击了播放器");
                    toggleControls();
                    break;
                case R.id.relod_tv:
                    reload();
                    break;
                case R.id.back_iv:
                    onBackPressed();
                    break;
                case R.id.play_or_pause_iv:
                    // Decides from the player's actual state. Pause and start are posted, so the
                    // updatePlayButton below runs before playing changes. The posted runnables
                    // then call it again with the new state.
                    if (videoView.isPlaying()) {
                        pauseAndSavePosition();
                    } else {
                        if (needsReload) {// 重连
                            reload();
                        } else {
                            resumePlayback();
                        }
                    }
                    updatePlayButton();
                    break;

                case R.id.pop_chart_iv:
                    onPopChartClick();
                    break;
            }
        }
    };

    private void toggleControls() {
        if (!controlsVisible) {
            if (autoHide)
                showControls();
            else
                showControlsAuto();
        } else {
            if (autoHide)
                hideControls();
            else
                hideControlsAuto();
        }
    }

    /**
     * 显示手动播控条
     */
    private void showControlsAuto() {
        controlsVisible = true;
        backIv.setVisibility(View.VISIBLE);
        playOrPauseIv.setVisibility(View.VISIBLE);
        playerHandler.removeCallbacks(hideControlsRunnable);
        playerHandler.postDelayed(hideControlsRunnable, 5000);
    }

    private void hideControlsAuto() {
        controlsVisible = false;
        backIv.setVisibility(View.GONE);
        playOrPauseIv.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 暂停播放
     */
    private void pausePlayback() {
        // Posted so the pause runs after the current UI work. Any pending post is dropped by
        // onDestroy.
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    AppLogger.info(tag, "pause:" + currentPosition);
                    bufferingPrompt.setVisibility(View.GONE);
                    videoView.pause();
                    playing = false;
                    stopProgressUpdates();
                    updatePlayButton();
                }

            }
        });
    }

    /**
     * Honors the saved paused flag, so a video the user paused stays paused after prepare or
     * restart.
     */
    private void playAuto() {
        AppLogger.info(tag, "playAuto mPause:" + paused);
        if (!paused) {
            startPlayback();
        } else {
            pausePlayback();
        }
    }

    private void resumePlayback() {
        // Clears the manual-pause flag before the posted start, the reverse of
        // pauseAndSavePosition.
        videoView.setManualPause(false);
        paused = false;
        startPlayback();
    }

    private void pauseAndSavePosition() {
        videoView.setManualPause(true);
        paused = true;
        if (videoView != null) {
            // Captures the position before the posted pause runs, so the next startPlayback seeks
            // back to where the user stopped.
            currentPosition = videoView.getCurrentPosition();
        }
        pausePlayback();
    }

    /**
     * 开始播放
     */
    private void startPlayback() {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    // Seeks after start. For example, paused at 30000 ms, the next play seeks to
                    // 00:00:30. After completion it seeks to 0 instead.
                    videoView.start();
                    AppLogger.info(tag, "play currPos:" + currentPosition);
                    if(completed){
                        completed = false;
                        currentPosition = 0;
                        videoView.seekTo(currentPosition);
                    }else{
                        if (currentPosition > 0) {
                            videoView.seekTo(currentPosition);
                        }
                    }

                    // A second post hides the prompt on a later pass of the message queue.
                    playerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bufferingPrompt.setVisibility(View.GONE);
                        }
                    });
                    playing = true;
                    startProgressUpdates();// 启动进度更新
                    updatePlayButton();
                }
                AppLogger.info(tag,
                        "play currPos:" + formatTime(currentPosition)
                                + ",mDuration:" + formatTime(duration));

            }
        });
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(tag, "NEVideoPlayerActivity onDestroy");
        // Drops every pending hide, progress, start and pause runnable, so none of them touches
        // the view after it is released.
        playerHandler.removeCallbacksAndMessages(null);
        videoView.release();
        NotificationFactory.cancelNotification(1102);
        super.onDestroy();

    }

    /* 以下是进度条的处理逻辑 */
    private Handler playerHandler = new Handler();
    /**
     * Scheduled 5 seconds after the controls are shown. It hides them in whichever style autoHide
     * selects.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (autoHide) {
                hideControls();
            } else
                hideControlsAuto();
        }
    };
    /**
     * Re-posts itself every second until removed. startProgressLoop removes it before posting, so
     * only one chain runs at a time.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!seeking) {
                getCurrentPositionMs();
            }
            playerHandler.postDelayed(this, 1000);
        }
    };

    private void setupSeekBar() {
        // The field is a ProgressBar, but the layout view must be a SeekBar for this cast to
        // succeed.
        seekBar = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
        seekBar.setVisibility(View.VISIBLE);
        if (this.seekBar != null) {
            if (this.seekBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) this.seekBar;
                seeker.setOnSeekBarChangeListener(this.seekBarListener);
                seeker.setThumbOffset(1);

            }
            // With a maximum of 1000, progress is measured in thousandths of the duration.
            this.seekBar.setMax(1000);
        }
        currentTimeTv = (TextView) findViewById(R.id.mediacontroller_time_current);
    }

    /**
     * Returns 0 with no view or during a drag. Otherwise it refreshes currentPosition from the
     * player, unless a reload is needed, and pushes it to the UI.
     */
    private long getCurrentPositionMs() {
        if (videoView == null) {
            return 0;
        } else if (seeking) {
            // 用户正在拖动进度条时不读取播放器位置
            return 0;
        } else {
            if (!needsReload) {
                currentPosition = videoView.getCurrentPosition();
            }
            return refreshProgress(currentPosition);
        }
    }

    /**
     * Skips UI updates while dragging, so the thumb follows the finger.
     */
    private long refreshProgress(int progress) {
        if (videoView == null || seeking) {
            return 0;
        } else {
            updateProgressUi(progress);
            return progress;
        }
    }

    /**
     * 更新进度条和当前时间
     */
    private void updateProgressUi(int progress) {
        if (!needsReload) {
            currentPosition = videoView.getCurrentPosition();
        }
        // Re-reading the duration keeps the scale correct once the player knows it.
        duration = videoView.getDuration();
        if (seekBar != null) {
            // Skipped while the duration is unknown, which avoids dividing by zero. For example,
            // progress 30000 with duration 120000 gives 1000*30000/120000 = 250.
            if (duration > 0) {
                long pos = 1000L * progress / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = videoView.getBufferPercentage();
            // Scales a 0–100 buffer percentage to the 0–1000 bar. For example, 45% becomes 450.
            seekBar.setSecondaryProgress(percent * 10);// 总值*10
        }
        if (currentTimeTv != null) {
            currentTimeTv.setText(formatTime(progress));
        }

        AppLogger.debug(tag, "updateProgress position:" + formatTime(progress)
                + ",mDuration:" + formatTime(duration));
    }

    private static String formatTime(long time) {
        // Rounds to the nearest second. For example, 59500 ms gives 60 s, shown as 00:01:00, and
        // 3725000 ms gives 01:02:05. Hours are not wrapped.
        int totalSeconds = (int) (((double) time / 1000) + .5);
        int seconds = totalSeconds % 60;
        int minutes = ((totalSeconds / 60) % 60);
        int hours = totalSeconds / 3600;
        return String
                .format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                .toString();
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (!seekable) {
                seekProgress = bar.getProgress();
                currentPosition = videoView.getCurrentPosition();// 记录当前位置
                videoView.seekTo((int) (duration * seekProgress / 1000L));
            }
            // Clearing seeking lets polling resume. The hide removed in onStartTrackingTouch is
            // scheduled again.
            seeking = false;
            playerHandler.postDelayed(hideControlsRunnable, 5000);
            AppLogger.info(tag,
                    "onStopTrackingTouch currPos:"
                            + formatTime(currentPosition) + ",mDuration:"
                            + formatTime(duration));
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Keeps the controls on screen for the whole drag.
            playerHandler.removeCallbacks(hideControlsRunnable);
            seeking = true;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress,
                                      boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Maps thousandths back to milliseconds in long arithmetic. For example, with duration
            // 120000, progress 250 gives 30000 ms.
            long newposition = (duration * progress) / 1000L;

            // Every user move updates the shown position at once, while the player seek goes
            // through the throttled path.
            seekTo((int) newposition);
        }

    };

    private void stopProgressLoop() {
        playerHandler.removeCallbacks(progressRunnable);
    }

    private void startProgressLoop() {
        // Removes any pending tick first, so repeated starts do not stack several loops.
        playerHandler.removeCallbacks(progressRunnable);
        playerHandler.post(progressRunnable);
    }

    private void startProgressUpdates() {
        startProgressLoop();
    }

    private void stopProgressUpdates() {
        stopProgressLoop();
    }

    private void seekTo(int time) {
        // Updating currentPosition at once means a later startPlayback seeks to the dragged point.
        currentPosition = time;
        refreshProgress(time);
        seekPlayerActual(time);
    }

    /**
     * Player seeks from dragging are submitted here with a 300 ms setting, rather than issued on
     * every progress change.
     */
    private Throttler seekThrottler = new Throttler(300L);

    private void seekPlayerActual(final int position) {
        seekThrottler.submit(new Runnable() {
            @Override
            public void run() {
                // The submitted work switches back to the UI thread before touching the video
                // view.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoView.seekTo(position);
                        refreshProgress(position);
                        AppLogger.info(tag, "seekPlayerActual newposition:"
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
     * Shows the duration as hh:mm:ss. It is called at creation and again after prepare, once the
     * real duration is known.
     */
    private void updateTotalTimeLabel() {
        if (totalTimeTv != null) {
            totalTimeTv.setText(formatTime(duration));
        }
    }

}
