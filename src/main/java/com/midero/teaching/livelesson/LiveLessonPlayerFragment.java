/*
 * Plays a lesson's live video stream inside a fragment, and decides from the lesson's two status
 * fields whether to start playback, ask about non-wifi data, or show a countdown to the lesson's
 * start or end. setFullScreen, called before the view is built, picks between a compact layout and
 * a full-screen layout that adds chat input, a barrage toggle and a gift button. XMPP events
 * arriving through EventBus move the lesson between statuses at runtime, and ticks from
 * LiveLessonManager's shared timer drive the countdown text. A Handler orders the UI work: player
 * rebuilds, pauses and the five-second toolbar auto-hide. LiveLessonManager holds state shared
 * across screens: the flag read by getScoreEnabled that keeps a pause, the clap-pending flag that
 * records the wifi answer, per-lesson flower counts and the selected lesson.
 */
package com.midero.teaching.livelesson;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.manager.XmppManager;
import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.livelesson.activity.LiveLessonFullScreenActivity;
import com.midero.teaching.message.ChatRoomManager;
import com.midero.uplus.event.NetStateEvent;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.IntHolder;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BackgroundExecutor;
import com.midero.uplus.util.ByteLimitTextWatcher;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.SimpleTextWatcher;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.ButtonDialog;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.TouchProxyView;

import de.greenrobot.event.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * fullScreen decides which layout onCreateView inflates, so views found in only one layout stay
 * null in the other. Code that touches the chat, barrage or gift views or the compact toolbar must
 * therefore run only in the matching mode.
 */
public class LiveLessonPlayerFragment extends BaseFragment {
   private ViewGroup rootLayout;
   private ImageView backIv;
   private ImageView playPauseIv;
   private LessonItemBean currLesson;
   private ImageView fullScreenIv;
   private View bufferingView;
   public LessonVideoView player;
   private View pauseTipView;
   private RelativeLayout contentLayout;
   private TextView reloadTv;
   private TextView errorTv;
   private ImageView operationIv;
   private TextView lessonTipTv;
   private TextView payNumTv;
   private View errTipView;
   private String videoUrl;
   /**
    * Handed to the video view through setMediaType in each startPlayback.
    */
   private VideoSourceType streamType = VideoSourceType.LIVE_STREAM_VIDEO;
   private Uri videoUri;
   private CommonDialog wifiDialog;
   /**
    * Always true here, so onPause releases the video view and onResume reopens it; it is also
    * passed to the view in startPlayback.
    */
   private boolean pauseInBackground = true;
   private PlayerMediaController mediaController;
   /**
    * Set by resumeOrShowPause and by a status 7 event, and cleared by showLessonEnded and by a
    * status 9 event. It decides whether the pause tip shows after a pause and whether onResume
    * restarts the stream.
    */
   private boolean lessonStarted;
   private int lessonStatus;
   /**
    * Set by onErrorListener. While it is set, confirming the wifi dialog goes through
    * resumeOrShowPause instead of calling start on the failed view.
    */
   private boolean playError;
   /**
    * Tracks whether playback should be running and picks the play or stop icon in
    * updatePlayButton.
    */
   private boolean playing;
   private boolean fullScreen;
   private ButtonDialog teacherOfflineDialog;
   private View normalToolBar;

   private EditText chatInputEt;
   private TextView sendBtn;
   private CheckedTextView popChartIv;
   private View bottomControlLayout;
   private RelativeLayout topTitleLayout;
   private BarrageFragment barrageFragment;
   private TouchProxyView touchProxy;
   private TextView titleTv;
   private View giftView;
   private TextView giftCountTv;
   private String lessonId;
   /**
    * Counts sendMessage attempts made while XMPP is disconnected; from the third one on the toast
    * text changes. A successful room join resets it to 0.
    */
   private int joinFailCount;

   /**
    * Milliseconds left before the deadline stored as LiveLessonManager's last update time; each
    * end-countdown tick subtracts 1000.
    */
   private long lessonEndLeftTime;
   /**
    * Milliseconds left until currLesson's start time; each start-countdown tick subtracts 1000.
    */
   private long lessonStartLeftTime;
   private String lessonStartTimeText;
   private String lessonEndTimeText;

   /**
    * Set by setPayNum when the computed count is non-zero; showToolbarViews reveals the count only
    * when it is true.
    */
   private boolean hasPayNum;

   /**
    * Both tick listeners post their UI work here. Their removeCallbacksAndMessages(null) also
    * drops a pending hideToolbarTask and any posted pause or reload.
    */
   private Handler handler = new Handler();
   private boolean toolbarShown = false;
   private boolean barrageShown;

   /**
    * Bundle key under which toolbarShown survives recreation.
    */
   private final String SHOW_TOOLBAR_KEY = "show_toolbar";

   /**
    * Released in onDestroy together with the video view.
    */
   private IjkMediaPlayer ijkPlayer = new IjkMediaPlayer();

   /**
    * Stops the view and swaps the buffering and pause overlays for the error tip. Returning true
    * reports the error as handled to the player.
    */
   IMediaPlayer.OnErrorListener onErrorListener = new IMediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(IMediaPlayer mp, int what, int extra) {
         showToast(LiveLessonPlayerFragment.this.getActivity().getString(R.string.play_err));
         player.stopPlayback();
         bufferingView.setVisibility(View.GONE);
         pauseTipView.setVisibility(View.GONE);
         LiveLessonPlayerFragment.this.playError = true;
         // A network type other than -1 shows the generic error text, and -1 shows the network
         // error text; either way the error view with its reload button is shown.
         if (NetworkUtils.getNetworkType(LiveLessonPlayerFragment.this.getActivity()) != -1) {
            errorTv.setText(LiveLessonPlayerFragment.this.getActivity().getResources().getString(R.string.player_other_err_tip));
         } else {
            errorTv.setText(LiveLessonPlayerFragment.this.getActivity().getResources().getString(R.string.player_net_err_tip));
         }
         errTipView.setVisibility(View.VISIBLE);
         return true;
      }
   };

   /**
    * All clickable views share this listener, which dispatches on view id; ids missing from the
    * current layout never fire.
    */
   View.OnClickListener clickListener = new View.OnClickListener() {
      public void onClick(View v) {
         switch (v.getId()) {
            case R.id.content_rl:
               // In full screen the touch proxy's handleTouch already toggles the bars on
               // ACTION_DOWN, so only the compact layout toggles here.
               if (!fullScreen) {
                  AppLogger.debug(tag, "点击了播放器");
                  toggleToolbar();
               }
               break;
            case R.id.send_btn:
               sendChat();
               break;
            case R.id.back_iv:
               LiveLessonPlayerFragment.this.getActivity().onBackPressed();
               break;
            case R.id.pop_chart_iv:
               toggleBarrage();
               break;
            case R.id.full_screen_iv:
               // Full screen opens only for actual status 7. The lesson travels as the
               // serializable "lesson_detail" extra, and this fragment's stream stops so two
               // players do not run. Statuses that match none of the branches do nothing.
               if (currLesson.getActualLessonStatus() == 7) {
                  Intent playerIntent = new Intent(getActivity(), LiveLessonFullScreenActivity.class);
                  Bundle bundle = new Bundle();
                  bundle.putSerializable("lesson_detail", currLesson);
                  playerIntent.putExtras(bundle);
                  startActivity(playerIntent);
                  player.stopPlayback();
                  ChatRoomManager.getInstance().showMessages(true);
               } else if (currLesson.getLessonStatus() == 1 || currLesson.getLessonStatus() == 2) {
                  showToast(getActivity().getString(R.string.lesson_not_start_not_reseponse));
               } else if (currLesson.getActualLessonStatus() == 8) {
                  showToast(getActivity().getString(R.string.lesson_end_not_reseponse));
               }
               break;
            case R.id.play_or_pause_iv:
               // Pausing goes through pausePlayback, which releases the view; resuming goes
               // through reloadPlayer, which builds a fresh view instead of calling start.
               if (currLesson.getLessonStatus() != 1) {  //直播未开始不可再回放
                  if (currLesson.getActualLessonStatus() == 7) {
                     if (player.isPlaying()) {
                        pausePlayback();
                     } else {
                        reloadPlayer();
                     }
                     updatePlayButton();
                  }
               }
               break;
            // Reload from the error tip is gated the same way as play/pause.
            case R.id.relod_tv:
               if (currLesson.getLessonStatus() != 1) {
                  if (currLesson.getActualLessonStatus() == 7) {
                     reloadPlayer();
                  }
               }
               break;
            case R.id.gift:
               sendGift();
               break;
            default:
               break;
         }
      }
   };

   /**
    * Posted five seconds after each show. In full screen, non-empty chat text makes it call
    * setToolbarVisible(true), which posts it again, so the bars stay until the input is cleared.
    * For example, with "hi" typed, hide is false and the check repeats every 5000 ms.
    */
   private Runnable hideToolbarTask = new Runnable() {
      @Override
      public void run() {
         boolean hide = true;
         if (fullScreen && chatInputEt != null && chatInputEt.getText().length() > 0) {
            hide = false;
         }
         setToolbarVisible(!hide);
         AppLogger.debug(tag, "hindToolBar run hide:" + hide);
      }
   };

   /**
    * Each tick takes 1000 ms off; with 3000 ms left the ticks give 2000, 1000 and then 0, and that
    * third tick opens the closing dialog. All view work is posted to handler, so it runs on the
    * handler's thread.
    */
   private LiveLessonManager.TickListener lessonEndCountdownListener = new LiveLessonManager.TickListener() {
            @Override public void onTick() {
               lessonEndLeftTime = lessonEndLeftTime - 1000;
               if (lessonEndLeftTime <= 0) {
                  // Removing itself stops further ticks, and clearing the handler drops countdown
                  // text updates still queued so none overwrite the hidden tip.
                  LiveLessonManager.getInstance().removeTickListener(this);
                  handler.removeCallbacksAndMessages(null);
                  handler.post(new Runnable() {
                     @Override public void run() {
                        lessonTipTv.setVisibility(View.GONE);
                        errTipView.setVisibility(View.GONE);
                        final ButtonDialog dialog =
                              new ButtonDialog(getActivity(),
                                    UplusUtils.createLeftTextView(getActivity().getString(R.string.live_lesson_close_tip), getActivity()),
                                    new String[] {
                                          getActivity().getString(R.string.i_know), getActivity().getString(R.string.i_know)
                                    }, 1);
                        // The dialog cannot be dismissed by back or by touching outside, so the
                        // lesson only closes through the button callback.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setButtonTextColor(getActivity().getResources().getColor(R.color.app_green));
                        dialog.setListener(new DialogListener() {
                           @Override public void onConfirm(Object result) {

                           }

                           // finishLesson posts a SelectionState for this lesson, which the
                           // subscriber below turns into finishing the activity. Clearing the
                           // manager's selected lesson and deadline means a later onCreate finds
                           // no stale statuses to copy.
                           @Override public void onCancel(Object result) {
                              dialog.dismiss();
                              finishLesson();
                              LiveLessonManager.getInstance().setSelectedLesson(null);
                              LiveLessonManager.getInstance().setLastUpdateTime(0L);
                           }

                           @Override public void onDismiss(Object result) {

                           }
                        });
                        dialog.show();
                     }
                  });
               } else if (lessonEndLeftTime > 0) {
                  handler.post(new Runnable() {
                     @Override public void run() {
                        // Ticks can arrive after the fragment is detached, and getString on a
                        // detached fragment throws, so the update is skipped then.
                        if (isAdded()) {
                           lessonEndTimeText = TimeFormatter.getInstance().formatMinuteSecond(lessonEndLeftTime);
                           AppLogger.debug(tag, "mCountDownLeftTime" + lessonEndLeftTime);
                           lessonTipTv.setText(getString(R.string.lesson_end_tip, lessonEndTimeText));
                        }
                     }
                  });
               }
            }
         };

   /**
    * Same pattern as the end countdown, but reaching zero only hides the tip. The text is built
    * from whole seconds: 5 400 000 ms becomes 5400 seconds for formatHoursMinutesRounded.
    */
   private LiveLessonManager.TickListener lessonStartCountdownListener = new LiveLessonManager.TickListener() {
            @Override public void onTick() {
               lessonStartLeftTime = lessonStartLeftTime - 1000;
               if (lessonStartLeftTime <= 0) {
                  LiveLessonManager.getInstance().removeTickListener(this);
                  handler.removeCallbacksAndMessages(null);
                  handler.post(new Runnable() {
                     @Override public void run() {
                        lessonTipTv.setVisibility(View.GONE);
                     }
                  });
               } else if (lessonStartLeftTime > 0) {
                  handler.post(new Runnable() {
                     @Override public void run() {
                        if (isAdded()) {
                           lessonStartTimeText =
                                 TimeFormatter.getInstance().formatHoursMinutesRounded((int) (lessonStartLeftTime / 1000));
                           AppLogger.debug(tag, "mCountDownRemindStartTime" + lessonStartLeftTime);
                           lessonTipTv.setText(getString(R.string.lesson_start_tip, lessonStartTimeText));
                        }
                     }
                  });
               }
            }
         };

   /**
    * The framework recreates fragments through this public no-argument constructor, so the lesson
    * has to travel in the arguments set by newInstance.
    */
   public LiveLessonPlayerFragment() {
   }

   /**
    * Stores the lesson under "currLesson" so onCreate can read it back, including after
    * recreation.
    */
   public static LiveLessonPlayerFragment newInstance(LessonItemBean lesson) {
      LiveLessonPlayerFragment f = new LiveLessonPlayerFragment();

      Bundle bundle = new Bundle();
      bundle.putSerializable("currLesson", lesson);
      f.setArguments(bundle);

      return f;
   }

   /**
    * The lesson's channel; startPlayback reads the RTMP pull URL from it.
    */
   private PullStreamInfo streamInfo;

   /**
    * The selected lesson in LiveLessonManager is the copy the event subscriber updates, so when it
    * has the same id but different statuses, its statuses win. For example, arguments with actual
    * status 7 and a selected lesson with 8 leave currLesson at 8, with the end time recomputed
    * from the stored deadline. The registration here is undone in onDestroy.
    */
   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      currLesson = (LessonItemBean) getArguments().get("currLesson");
      streamInfo = currLesson.getLessonChannel();
      LessonItemBean selectedLesson = LiveLessonManager.getInstance().getSelectedLesson();
      if (currLesson != null && selectedLesson != null && !TextUtils.isEmpty(currLesson.getLessonId()) && currLesson.getLessonId().equals(selectedLesson.getLessonId()) && (currLesson.getActualLessonStatus() != selectedLesson.getActualLessonStatus() || currLesson.getLessonStatus() != selectedLesson.getLessonStatus())) {
         currLesson.setActualLessonStatus(selectedLesson.getActualLessonStatus());
         currLesson.setLessonStatus(selectedLesson.getLessonStatus());
         lessonEndLeftTime = LiveLessonManager.getInstance().getLastUpdateTime() - ClockTimer.getClockMillis();
         AppLogger.info(tag, "mCurrLesson actualLessonStatus and lessonStatus changed");
      }
      EventBus.getDefault().register(eventSubscriber);
      // onResume calls toggleToolbar, which flips this restored value: a saved true ends up
      // hidden, and a fresh start (false) ends up shown.
      if (savedInstanceState != null) {
         toolbarShown = savedInstanceState.getBoolean(SHOW_TOOLBAR_KEY, false);
         AppLogger.info(tag, "onCreate savedInstanceState mIfShowToolbar:" + toolbarShown);
      }
      lessonId = currLesson.getLessonId();
   }

   /**
    * Builds the view for the chosen mode, then sets the starting state from the statuses: status 7
    * plays or asks about wifi, actual status 8 shows the end countdown, and lesson status 1 shows
    * the start countdown.
    */
   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view;
      super.onCreateView(inflater, container, savedInstanceState);
      ViewGroup layout;
      // The full-screen layout also wires chat, barrage and gift. The gift label shows the cached
      // count at once, and a fetch is requested only when that count is negative.
      if (fullScreen) {
         layout = (ViewGroup) inflater.inflate(R.layout.full_screen_ne_player_fragment, null);
         titleTv = (TextView) layout.findViewById(R.id.titile_tv);
         titleTv.setText(currLesson.getLessonName());

         chatInputEt = (EditText) layout.findViewById(R.id.chat_input_et);
         sendBtn = (TextView) layout.findViewById(R.id.send_btn);
         popChartIv = (CheckedTextView) layout.findViewById(R.id.pop_chart_iv);
         topTitleLayout = (RelativeLayout) layout.findViewById(R.id.top_titil_rl);
         bottomControlLayout = layout.findViewById(R.id.bottom_contr_rl);
         sendBtn.setOnClickListener(clickListener);

         popChartIv.setOnClickListener(clickListener);
         touchProxy = (TouchProxyView) layout.findViewById(R.id.player_mask);

         giftView = layout.findViewById(R.id.gift);
         giftCountTv = (TextView) layout.findViewById(R.id.gift_left_count);
         giftView.setOnClickListener(clickListener);
         updateGiftCount();
         requestGiftCount();
      } else {
         // The compact layout finds only the normal toolbar and the full-screen button; the chat,
         // barrage and gift fields stay null.
         layout = (ViewGroup) inflater.inflate(R.layout.ne_player_fragment, null);
         normalToolBar = layout.findViewById(R.id.normal_tool_bar);
         fullScreenIv = (ImageView) layout.findViewById(R.id.full_screen_iv);
         fullScreenIv.setOnClickListener(clickListener);
      }
      view = layout;
      rootLayout = layout;
      lessonTipTv = (TextView) layout.findViewById(R.id.lesson_tip_tv);
      operationIv = (ImageView) layout.findViewById(R.id.opration_iv);
      // Placeholder text; showLessonEnded and the countdowns replace it with a formatted time.
      lessonTipTv.setText(getActivity().getString(R.string.lesson_end_tip));
      bufferingView = (View) layout.findViewById(R.id.buffering_prompt);
      errTipView = (View) layout.findViewById(R.id.err_tip);

      errorTv = (TextView) layout.findViewById(R.id.err_tv);
      reloadTv = (TextView) layout.findViewById(R.id.relod_tv);

      reloadTv.setOnClickListener(clickListener);

      player = new LessonVideoView(getActivity());
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      // Index 0 draws the video beneath every overlay view in the layout.
      layout.addView(player, 0, params);

      contentLayout = (RelativeLayout) layout.findViewById(R.id.content_rl);
      contentLayout.setOnClickListener(clickListener);

      backIv = (ImageView) layout.findViewById(R.id.back_iv);
      playPauseIv = (ImageView) layout.findViewById(R.id.play_or_pause_iv);
      payNumTv = (TextView) layout.findViewById(R.id.pay_num_tv);
      backIv.setOnClickListener(clickListener);
      playPauseIv.setOnClickListener(clickListener);

      pauseTipView = (View) layout.findViewById(R.id.pause_tip);
      pauseTipView.setVisibility(View.GONE);
      refreshPayNum();
      lessonStatus = currLesson.getLessonStatus();
      operationIv.setVisibility(View.VISIBLE);
      // Non-wifi is asked about only when the network type is neither 1 nor -1 and no earlier
      // answer set clap pending. For example, type 1 goes straight to resumeOrShowPause, while
      // another type with clap pending false pauses and shows the dialog.
      if (currLesson.getActualLessonStatus() == 7) {
         operationIv.setVisibility(View.GONE);
         if (NetworkUtils.getNetworkType(getActivity()) != 1 &&
               NetworkUtils.getNetworkType(getActivity()) != -1 &&
               !LiveLessonManager.getInstance().getClapPending()) {
            if (player != null) {
               player.pause();
            }
            showNotWifiDialog();
         } else {
            resumeOrShowPause();
         }
      }
      if (currLesson.getActualLessonStatus() == 8) {
         // Time left is the distance from now to the deadline stored in the manager.
         lessonEndLeftTime = LiveLessonManager.getInstance().getLastUpdateTime() - ClockTimer.getClockMillis();
         showLessonEnded();
      }

      if (fullScreen) {
         initChatInput();
      }
      if (currLesson.getLessonStatus() == 1) {
         showCountdownToStart();
      }
      return view;
   }

   /**
    * playing is the inverse of the manager flag that pausePlayback sets and startPlayback clears,
    * so a pause chosen earlier is kept instead of starting on its own.
    */
   private void resumeOrShowPause() {
      lessonStarted = true;
      playing = !LiveLessonManager.getInstance().getScoreEnabled();
      if (playing) {
         pauseTipView.setVisibility(View.GONE);
         startPlayback();
      } else {
         pauseTipView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The dialog is built once and reused; its callback is replaced on every call. Confirming sets
    * clap pending to true, and the network-change handler checks that flag, so no further prompt
    * appears until the user stops.
    */
   private void showNotWifiDialog() {
      if (wifiDialog == null) {
         wifiDialog = new CommonDialog(getActivity(),
               UplusUtils.createCenterTextView(getActivity().getString(R.string.not_wifi_text), getActivity()), new String[] {
               getActivity().getString(R.string.btn_text_stop_play), getActivity().getString(R.string.btn_text_gono)
         }, 1);
      }
      wifiDialog.setCancelOnTouchOutside(false);
      wifiDialog.setRightTextColor(getActivity().getResources().getColor(R.color.app_green));
      wifiDialog.setCallback(new DialogListener() {

         @Override public void onConfirm(Object result) {
            // An already started, error-free view resumes with start; otherwise playback is
            // rebuilt through resumeOrShowPause.
            if (LiveLessonPlayerFragment.this.lessonStarted && !LiveLessonPlayerFragment.this.playError) {
               player.start();
            } else {
               resumeOrShowPause();
            }
            LiveLessonManager.getInstance().setClapPending(true);
            wifiDialog.dismiss();
         }

         // Stopping clears clap pending, so the next change away from network type 1 prompts
         // again.
         @Override public void onCancel(Object result) {
            if (LiveLessonPlayerFragment.this.player != null) {
               LiveLessonPlayerFragment.this.bufferingView.setVisibility(View.GONE);
               pausePlayback();
            }
            LiveLessonManager.getInstance().setClapPending(false);
            wifiDialog.dismiss();
         }

         @Override public void onDismiss(Object result) {
         }
      });
      wifiDialog.show();
   }

   /**
    * Configures the current view for the RTMP pull URL and opens it on a background thread.
    * onPrepared later hides every overlay, marks playing and shows the toolbar, which starts the
    * five-second hide timer.
    */
   @SuppressWarnings("WeakerAccess") private void startPlayback() {
      bufferingView.setVisibility(View.VISIBLE);
      videoUrl = streamInfo.getRtmpPullUrl();
      if (videoUrl != null) {
         videoUri = Uri.parse(videoUrl);
         updatePlayButton();
         mediaController = new PlayerMediaController(getActivity());
         player.setBufferStrategy(0);
         player.setVisibility(View.VISIBLE);
         player.setMediaController(mediaController);
         player.setBufferPrompt(bufferingView);
         player.setMediaType(streamType);
         player.setPauseInBackground(pauseInBackground);
         player.setVideoPath(videoUrl);
         player.setOnErrorListener(onErrorListener);
         player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(IMediaPlayer mp) {
               bufferingView.setVisibility(View.GONE);
               operationIv.setVisibility(View.GONE);
               lessonTipTv.setVisibility(View.GONE);
               errTipView.setVisibility(View.GONE);
               playing = true;
               pauseTipView.setVisibility(View.GONE);
               updatePlayButton();
               setToolbarVisible(true);
            }
         });
         player.requestFocus();
         // The view is captured in a final local because reloadPlayer can replace the field before
         // the background task runs; the task opens the view configured here.
         final LessonVideoView videoView = player;
         BackgroundExecutor.executeAsync(new Runnable() {
            @Override public void run() {
               if (videoView != null) {
                  videoView.openVideo();
               }
            }
         });
         // Clears the persisted pause so resumeOrShowPause and onResume treat the stream as
         // playing.
         LiveLessonManager.getInstance().setScoreEnabled(false);
      }
   }

   /**
    * Posted to handler so it runs after earlier posted pauses. The old view is removed and
    * released, then a new one is configured by startPlayback and added at index 0 with fill-parent
    * params.
    */
   private void reloadPlayer() {
      pauseTipView.setVisibility(View.GONE);
      errTipView.setVisibility(View.GONE);
      handler.post(new Runnable() {
         @Override public void run() {
            rootLayout.removeView(player);
            player.release();
            player = null;
            System.gc();

            player = new LessonVideoView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            startPlayback();
            rootLayout.addView(player, 0, params);
            playing = true;
            pauseTipView.setVisibility(View.GONE);
         }
      });
   }

   /**
    * The full-screen and compact layouts use different drawables; while playing, the stop icon is
    * shown.
    */
   @SuppressWarnings("WeakerAccess") protected void updatePlayButton() {
      if (!playing) {
         if (fullScreen) {
            playPauseIv.setImageResource(R.drawable.play_selector);
         } else {
            playPauseIv.setImageResource(R.drawable.media_player_play_selector);
         }
      } else {
         if (fullScreen) {
            playPauseIv.setImageResource(R.drawable.stop_selector);
         } else {
            playPauseIv.setImageResource(R.drawable.media_player_stop_selector);
         }
      }
   }

   private void toggleBarrage() {
      setBarrageVisible(!barrageShown);
   }

   /**
    * The flag and checkbox change even before a barrage fragment exists. commitAllowingStateLoss
    * keeps a toggle after onSaveInstanceState from throwing.
    */
   private void setBarrageVisible(boolean visible) {
      barrageShown = visible;
      popChartIv.setChecked(barrageShown);
      if (barrageFragment != null) {
         FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
         if (barrageShown) {
            transaction.replace(R.id.barrage_fragment, barrageFragment);
         } else {
            transaction.remove(barrageFragment);
         }
         transaction.commitAllowingStateLoss();
      }
   }

   /**
    * Posted so it runs after queued reloads. Setting the manager flag keeps the pause across
    * screens and onResume, and the pause tip appears only once the lesson has started.
    */
   private void pausePlayback() {
      handler.post(new Runnable() {
         @Override public void run() {
            LiveLessonManager.getInstance().setScoreEnabled(true);
            player.stopPlayback();
            player.release();
            playing = false;
            if (lessonStarted) {
               pauseTipView.setVisibility(View.VISIBLE);
            } else {
               pauseTipView.setVisibility(View.GONE);
            }
            updatePlayButton();
         }
      });
   }

   private void toggleToolbar() {
      setToolbarVisible(!toolbarShown);
   }

   /**
    * Every show restarts the 5000 ms hide timer and every hide cancels it. toolbarShown records
    * the result for toggleToolbar and the saved state.
    */
   private void setToolbarVisible(boolean visible) {
      if (visible) {
         handler.removeCallbacks(hideToolbarTask);
         handler.postDelayed(hideToolbarTask, 5000L);
         if (fullScreen) {
            showLiveChrome();
         } else {
            showToolbarViews();
         }
      } else {
         handler.removeCallbacks(hideToolbarTask);
         if (fullScreen) {
            hideLiveChrome();
         } else {
            hideToolbarViews();
         }
      }
      toolbarShown = visible;
   }

   /**
    * The join count is revealed only when setPayNum found a non-zero total.
    */
   private void showToolbarViews() {
      if (hasPayNum) {
         payNumTv.setVisibility(View.VISIBLE);
      }
      normalToolBar.setVisibility(View.VISIBLE);
      backIv.setVisibility(View.VISIBLE);
      playPauseIv.setVisibility(View.VISIBLE);
      fullScreenIv.setVisibility(View.VISIBLE);
   }

   private void hideToolbarViews() {
      normalToolBar.setVisibility(View.GONE);
      payNumTv.setVisibility(View.GONE);
      backIv.setVisibility(View.GONE);
      playPauseIv.setVisibility(View.GONE);
      fullScreenIv.setVisibility(View.GONE);
   }

   private void showLiveChrome() {
      topTitleLayout.setVisibility(View.VISIBLE);
      bottomControlLayout.setVisibility(View.VISIBLE);
   }

   /**
    * INVISIBLE keeps the bars' space in the layout; isInToolbarArea checks for VISIBLE, so hidden
    * bars do not capture taps.
    */
   private void hideLiveChrome() {
      topTitleLayout.setVisibility(View.INVISIBLE);
      bottomControlLayout.setVisibility(View.INVISIBLE);
   }

   private void cancelHideToolbar() {
      handler.removeCallbacks(hideToolbarTask);
   }

   @Override public void onStop() {
      super.onStop();
   }

   /**
    * With pauseInBackground set, the view is released here and reopened in onResume. The host
    * activity's result carries lesson_status 3, and any pending auto-hide is cancelled.
    */
   @Override public void onPause() {
      super.onPause();
      if (pauseInBackground) {
         this.player.pause();
         this.player.stopPlayback();
         this.player.release();
      }
      Intent intent = new Intent();
      intent.putExtra("lesson_status", 3);
      getActivity().setResult(Activity.RESULT_OK, intent);
      cancelHideToolbar();
   }

   private void refreshPayNum() {
      setPayNum(ChatRoomManager.getInstance().getOccupantCount());
   }

   /**
    * The room occupants are added to the lesson's virtual count and capped at the seat count when
    * seats are positive. For example, 20 virtual plus 15 occupants gives 35, shown as 30 when
    * seats is 30; with seats 0 there is no cap. A total of 0 hides the label.
    */
   private void setPayNum(int num) {
      long allNum = currLesson.getVirtualNum() + num;
      if (currLesson.getSits() > 0 && allNum > currLesson.getSits()) {
         allNum = currLesson.getSits();
      }
      if (allNum == 0) {
         payNumTv.setVisibility(View.GONE);
         hasPayNum = false;
      } else {
         hasPayNum = true;
         payNumTv.setText(getActivity().getString(R.string.join_num, allNum + ""));
      }
   }

   /**
    * Marks actual status 8, posts a pause, hides the video and error overlays and shows the
    * operation icon. The time left is computed from the manager's deadline: a deadline set ten
    * minutes ahead gives 600 000 ms, formatted as minutes and seconds. Then the end countdown
    * subscribes to ticks.
    */
   private void showLessonEnded() {
      lessonStarted = false;

      currLesson.setActualLessonStatus(8);
      pausePlayback();
      bufferingView.setVisibility(View.GONE);
      errTipView.setVisibility(View.GONE);
      player.setVisibility(View.GONE);
      operationIv.setVisibility(View.VISIBLE);

      lessonEndLeftTime = LiveLessonManager.getInstance().getLastUpdateTime() - ClockTimer.getClockMillis();
      lessonEndTimeText = TimeFormatter.getInstance().formatMinuteSecond(lessonEndLeftTime);
      lessonTipTv.setText(getActivity().getString(R.string.lesson_end_tip, lessonEndTimeText));
      lessonTipTv.setVisibility(View.VISIBLE);
      subscribeCountdown();
   }

   @Override public void onDestroyView() {
      super.onDestroyView();
   }

   /**
    * Both tick listeners are removed so the manager's shared timer stops calling into this
    * fragment, and the EventBus registration from onCreate is undone.
    */
   @Override public void onDestroy() {
      AppLogger.debug(tag, "LiveLessonPlayerFragment onDestroy");
      player.release();
      ijkPlayer.release();
      LiveLessonManager.getInstance().removeTickListener(lessonEndCountdownListener);
      LiveLessonManager.getInstance().removeTickListener(lessonStartCountdownListener);
      EventBus.getDefault().unregister(eventSubscriber);
      super.onDestroy();
   }

   /**
    * EventBus calls each onEventMainThread method on the main thread for events of its parameter
    * type.
    */
   private Object eventSubscriber = new Object() {
      public void onEventMainThread(XmppMessageEvent event) {
         // Acts only on tips for this lesson. Statuses 7, 8 and 9 update currLesson, and
         // afterwards the lesson is stored as the manager's selected lesson, which is where
         // onCreate of a later instance copies statuses from.
         if ("live_course_tip".equals(event.getId())) {
            String lessonId = (String) event.getContentValue("lesson_id");
            lessonStatus = (Integer) event.getContentValue("lesson_status");
            if (currLesson.getLessonId().equals(lessonId)) {
               switch (lessonStatus) {
                  case 7:
                     lessonStarted = true;
                     operationIv.setVisibility(View.GONE);
                     currLesson.setLessonStatus(2);
                     currLesson.setActualLessonStatus(7);
                     startPlayback();
                     break;
                  case 8:
                     currLesson.setLessonStatus(3);
                     currLesson.setActualLessonStatus(8);
                     // The deadline is now plus 600 000 ms; showLessonEnded reads it back to start
                     // the countdown.
                     long time = ClockTimer.getClockMillis() + 10 * 60 * 1000;
                     LiveLessonManager.getInstance().setLastUpdateTime(time);
                     showLessonEnded();
                     break;
                  // The dialog is built once. Confirm only dismisses it, while cancel also
                  // finishes through a SelectionState.
                  case 9: //老师下线，直播结束
                     bufferingView.setVisibility(View.GONE);
                     errTipView.setVisibility(View.GONE);
                     pauseTipView.setVisibility(View.GONE);
                     currLesson.setLessonStatus(9);
                     lessonStarted = false;
                     if (teacherOfflineDialog == null) {
                        teacherOfflineDialog =
                              new ButtonDialog(getActivity(),
                                    UplusUtils.createCenterTextView(getString(R.string.teacher_offline_tip), getActivity()),
                                    new String[] {
                                          getString(R.string.i_know), getString(R.string.i_know)
                                    }, 1);
                     }
                     teacherOfflineDialog.setCancelable(false);
                     teacherOfflineDialog.setListener(new DialogListener() {
                        @Override public void onConfirm(Object result) {
                           teacherOfflineDialog.dismiss();
                        }

                        @Override public void onCancel(Object result) {
                           teacherOfflineDialog.dismiss();
                           finishLesson();
                        }

                        @Override public void onDismiss(Object result) {
                        }
                     });
                     teacherOfflineDialog.show();
                     break;
                  default:
                     break;
               }
               LiveLessonManager.getInstance().setSelectedLesson(currLesson);
            }
         } else if ("ID_XMPP_DISCONNECTED".equals(event.getId())) {
            // Only a conflict disconnect pauses playback; other disconnects are logged and
            // ignored.
            boolean isConflict = (Boolean) event.getContentValue("disconnected_is_conflict");
            AppLogger.info(tag, "onEventMainThread disconnected isConflict:" + isConflict);
            if (isConflict) {
               pausePlayback();
            }
         }
      }

      // An IntHolder carries the room occupant count and recomputes the join count label.
      public void onEventMainThread(IntHolder intHolder) {
         setPayNum(intHolder.getValue());
      }

      // A SelectionState for this lesson, such as the one finishLesson posts, closes the host
      // activity.
      public void onEventMainThread(SelectionState selectionState) {
         if (selectionState.getSelectedId().equals(currLesson.getLessonId())) {
            getActivity().finish();
         }
      }

      // Changes to -1 and repeats of the same state are ignored. The prompt appears only when
      // leaving type 1 with no earlier confirmation; for example, last 1 and current 0 shows the
      // dialog.
      public void onEventMainThread(NetStateEvent netStateEvent) {
         int currentState = netStateEvent.getCurrentState();
         int lastState = netStateEvent.getLastState();
         if (currentState != -1 && lastState != currentState) {
            if (lastState == 1 && !LiveLessonManager.getInstance().getClapPending()) {
               showNotWifiDialog();
            }
         }
      }
   };

   /**
    * startTimer runs before the listener is added; the listener is removed by its own zero tick or
    * in onDestroy.
    */
   protected void subscribeCountdown() {
      LiveLessonManager.getInstance().startTimer();
      LiveLessonManager.getInstance().addTickListener(lessonEndCountdownListener);
   }

   /**
    * The text is set at once so the tip shows before the first tick arrives a second later.
    */
   protected void showCountdownToStart() {
      lessonStartLeftTime = currLesson.getStartTime() - ClockTimer.getClockMillis();
      lessonStartTimeText = TimeFormatter.getInstance().formatHoursMinutesRounded((int) (lessonStartLeftTime / 1000));
      lessonTipTv.setText(getActivity().getString(R.string.lesson_start_tip, lessonStartTimeText));
      lessonTipTv.setVisibility(View.VISIBLE);
      LiveLessonManager.getInstance().startTimer();
      LiveLessonManager.getInstance().addTickListener(lessonStartCountdownListener);
   }

   /**
    * Must be called before onCreateView, which reads this flag to pick the layout.
    */
   public void setFullScreen(boolean fullScreen) {
      this.fullScreen = fullScreen;
   }

   /**
    * Goes out on the default EventBus, so the subscriber above and any other SelectionState
    * subscriber receive it.
    */
   private void finishLesson() {
      SelectionState selectionState = new SelectionState();
      selectionState.setSelectedId(currLesson.getLessonId());
      selectionState.setSelected(true);
      EventBus.getDefault().post(selectionState);
   }

   /**
    * Flips the toolbar, hides the view, and for a started lesson resubscribes the end countdown
    * when actual status is 8. Because onPause released the view, playback restarts with start plus
    * an asynchronous openVideo unless the manager flag records a pause, in which case the pause
    * tip shows.
    */
   @Override public void onResume() {
      super.onResume();
      toggleToolbar();
      player.setVisibility(View.GONE);
      if (lessonStarted) {
         if (currLesson.getActualLessonStatus() == 8) {
            subscribeCountdown();
         }
         playing = !LiveLessonManager.getInstance().getScoreEnabled();
         updatePlayButton();
         if (pauseInBackground && playing && lessonStarted) {
            errTipView.setVisibility(View.GONE);
            pauseTipView.setVisibility(View.GONE);
            player.setVisibility(View.VISIBLE);
            bufferingView.setVisibility(View.VISIBLE);
            player.start();
            BackgroundExecutor.executeAsync(new Runnable() {
               @Override public void run() {
                  player.openVideo();
               }
            });
            LiveLessonManager.getInstance().setScoreEnabled(false);
         } else {
            pauseTipView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Pairs with the restore in onCreate.
    */
   @Override public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean(SHOW_TOOLBAR_KEY, toolbarShown);
      AppLogger.info(tag, "onSaveInstanceState mIfShowToolbar:" + toolbarShown);
   }

   /**
    * The barrage fragment is created once. Because barrageShown starts false, the toggle here
    * turns the barrage on when the chat input is set up.
    */
   private void initBarrageFragment() {
      AppLogger.info(tag, "initBarrageFragment");
      if (barrageFragment == null) {
         barrageFragment = BarrageFragment.newInstance();
      }
      toggleBarrage();
   }

   /**
    * Needs a positive flower count from the manager for this lesson and sends message type 2. Only
    * a successful send decrements the count, refreshes the label and records a clap. A count of 0
    * shows a toast, and a negative (not yet fetched) count returns false quietly.
    */
   public boolean sendGift() {
      boolean result = false;
      int gift = LiveLessonManager.getInstance().getFlowers(lessonId);
      if (gift > 0) {
         result = sendMessage(2, null);
         if (result) {
            LiveLessonManager.getInstance().setFlowers(lessonId, gift - 1);
            updateGiftCount();
            LiveLessonManager.getInstance().addClap(lessonId, null);
         }
      } else if (gift == 0) {  //礼物未获取完成不提示
         showToast(getString(R.string.gift_count_none));
      }
      return result;
   }

   /**
    * Hides the keyboard first; a message that is empty after trimming never reaches sendMessage.
    */
   public boolean sendChat() {
      hideKeyboard();
      String msg = chatInputEt.getText().toString().trim();
      boolean result = false;
      if (TextUtils.isEmpty(msg)) {
         showToast(getString(R.string.chat_input_send_msg_failed_empty));
      } else {
         result = sendMessage(1, msg);
      }
      return result;
   }

   /**
    * Checks the network first, then the XMPP connection, then joins the room when not in it and a
    * room id exists, and only then sends. Each disconnected attempt increments joinFailCount:
    * three taps give the network toast, then the network toast, then the connection toast. A
    * successful send clears the input and opens the barrage if it was closed.
    */
   public boolean sendMessage(int type, String msg) {
      boolean result = false;
      if (!NetworkUtils.isNetworkAvailable()) {
         showToast(getString(R.string.chat_input_send_msg_failed_net_error));
      } else if (XmppManager.getInstance().isConnected()) {
         // A failed join returns false at once and does not touch joinFailCount.
         if (!ChatRoomManager.getInstance().isInRoom() && currLesson != null && !TextUtils.isEmpty(currLesson.getRoomId())) {
            if (!ChatRoomManager.getInstance().joinRoom(currLesson.getRoomId(), currLesson.getRoomPassword())) {
               showToast(getString(R.string.chat_input_send_msg_failed_default));
               return result;
            }
            joinFailCount = 0;
         }
         result = ChatRoomManager.getInstance().sendMessage(type, msg);
         if (result) {
            chatInputEt.setText(null);
            if (!barrageShown) {
               toggleBarrage();
            }
         } else {
            showToast(getString(R.string.chat_input_send_msg_failed_default));
         }
      } else {
         joinFailCount++;
         if (joinFailCount >= 3) {
            showToast(getString(R.string.chat_input_joined_failed_connected_error));
         } else {
            showToast(getString(R.string.chat_input_send_msg_failed_net_error));
         }
      }
      return result;
   }

   /**
    * Only BaseActivity hosts expose hideKeyboard; other hosts are left as they are.
    */
   private void hideKeyboard() {
      FragmentActivity activity = getActivity();
      if (activity != null && activity instanceof BaseActivity) {
         ((BaseActivity) activity).hideKeyboard();
      }
   }

   /**
    * The send action key sends the chat. Text changes can reveal the bottom bar, and the touch
    * proxy returns false after handleTouch so touches still reach the views beneath it.
    */
   private void initChatInput() {
      initBarrageFragment();
      chatInputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            boolean handled = false;
            switch (actionId) {
               case EditorInfo.IME_ACTION_SEND:
                  handled = true;
                  AppLogger.debug(tag, "action send for email_content: " + view.getText());
                  sendChat();
                  break;
            }
            return handled;
         }
      });
      ByteLimitTextWatcher.OverflowListener overflowListener = new ByteLimitTextWatcher.OverflowListener() {
         @Override public void onOverflow() {
            AppLogger.debug(tag, "mChartInputEt onExceed");
         }
      };
      // The limit passed to ByteLimitTextWatcher is 50; on overflow this listener only logs.
      chatInputEt.addTextChangedListener(new ByteLimitTextWatcher(chatInputEt, 50, overflowListener));
      chatInputEt.addTextChangedListener(new SimpleTextWatcher() {
         @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing while the bars are hidden shows them; together with hideToolbarTask they then
            // stay while any text remains.
            if (s.length() > 0 && bottomControlLayout.getVisibility() != View.VISIBLE) {
               AppLogger.debug(LiveLessonPlayerFragment.this.tag, "onTextChanged sequence:" + s);
               LiveLessonPlayerFragment.this.setToolbarVisible(true);
            }
         }
      });
      touchProxy.setInterceptTouchListener(new View.OnTouchListener() {
         @Override public boolean onTouch(View v, MotionEvent event) {
            handleTouch(event);
            return false;
         }
      });
   }

   /**
    * Reused for each hit test so touches do not allocate a new Rect.
    */
   private Rect visibleRect = new Rect();

   /**
    * Compares raw screen coordinates with each bar's global visible rectangle, bottom first and
    * then top. Both bars are shown and hidden together, so the top bar is tested only while the
    * bottom bar is VISIBLE.
    */
   public boolean isInToolbarArea(float rawX, float rawY) {
      if (null != bottomControlLayout && View.VISIBLE == bottomControlLayout.getVisibility()) {
         bottomControlLayout.getGlobalVisibleRect(visibleRect);
         if (visibleRect.contains((int) rawX, (int) rawY)) {
            return true;
         }

         topTitleLayout.getGlobalVisibleRect(visibleRect);

         if (visibleRect.contains((int) rawX, (int) rawY)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Only ACTION_DOWN acts. A press inside a bar keeps the bars shown and restarts the hide timer,
    * and a press elsewhere toggles them.
    */
   private void handleTouch(MotionEvent event) {
      int action = event.getAction();
      switch (action & event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            if (isInToolbarArea(event.getRawX(), event.getRawY())) {// 点击控制栏
               AppLogger.debug(tag, "click control bar");
               setToolbarVisible(true);
            } else { // 点击屏幕变化工具栏显示隐藏状态
               AppLogger.debug(tag, "click screen");
               toggleToolbar();
            }
            break;
         default:
            break;
      }
   }

   /**
    * A count of 0 or more is shown, including 0; a negative count, meaning not yet fetched, hides
    * the label and keeps its space.
    */
   private void updateGiftCount() {
      int froest = LiveLessonManager.getInstance().getFlowers(lessonId);
      if (froest >= 0) {
         giftCountTv.setVisibility(View.VISIBLE);
         giftCountTv.setText("" + froest);
      } else {
         giftCountTv.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Fetches only when the cached count is negative; on success the label is refreshed from the
    * manager's count.
    */
   private void requestGiftCount() {
      int number = LiveLessonManager.getInstance().getFlowers(lessonId);
      if (number < 0) {
         LiveLessonManager.getInstance().requestGiftCount(lessonId, new OnResponseListener() {
            @Override public void onResponse(NetResponse response) {
               if (NetResponse.isSucess(response)) {
                  updateGiftCount();
               }
            }
         });
      }
   }
}
