/*
 * Lets a teacher switch between accepting and rejecting questions with a two-button slide switch,
 * and shows how many students are online. The radio group's check listener restyles the switch.
 * Only when fromUser is true does it also save the choice in TeacherManager, sync XMPP presence
 * and post a notification. Programmatic updates go through applyStatus, which clears fromUser
 * first and forces the reject side while disconnected or during a reserved lesson period. onResume
 * requests the online count, re-reads the connection, subscribes to EventBus and checks the lesson
 * schedule. After that, XMPP events keep online and reserveTime current, and each change
 * re-applies the switch state.
 */
package com.midero.uplus.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.midero.manager.XmppManager;
import com.midero.teaching.R;
import com.midero.teaching.activity.TeacherOnDutyMsgActivity;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.teaching.tutor.RtcIq;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.push.NotificationFactory;
import com.midero.uplus.util.AppLogger;

import de.greenrobot.event.EventBus;

public class TeacherSetStatusFragment extends BaseFragment {

	private TextView tipTextUp;
	private TextView onDutyGuide;
	private ImageView tipImage;
	private RadioGroup statusGroup;
	private TextView onlineNumText;

	private View reserveLessonView;

	/**
	 * Mirrors the XMPP connection state. It starts false, so the first refreshPresence after
	 * connecting triggers applyStatus.
	 */
	private boolean online;
	/**
	 * True while the schedule says a reserved lesson is running. While it is set, the switch is
	 * forced to reject and user toggling is refused.
	 */
	private boolean reserveTime = false;

	private OnResponseListener responseListener = new OnResponseListener() {
		@Override
		public void onResponse(NetResponse response) {
			AppLogger.debug(tag, "onResponse " + response);
			// The response can arrive after the fragment is detached, when getString cannot be
			// used, so it is dropped.
			if (!isAdded()) {
				return;
			}
			if (NetResponse.isSucess(response)) {
				Object result = response.getData("result");
				if (result != null) {
					// The result is passed as the format argument of the tip string, whatever its
					// type.
					onlineNumText.setText(getString(
							R.string.student_online_num_tip, result));
				}
			} else {
				String tip = NetResponse.getDesc(response,
						getString(R.string.data_loaded_failed));
				showToast(tip);
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.teaching_online_answer_fragment,
				container, false);
		initViews(view);
		return view;
	}

	private void initViews(View rootView) {
		tipTextUp = (TextView) rootView.findViewById(R.id.tip_text_up);
		onDutyGuide = (TextView) rootView.findViewById(R.id.on_duty_guide);
		// Underlines the guide text so it reads as a link; tapping it opens the on-duty schedule
		// screen.
		onDutyGuide.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		onDutyGuide.getPaint().setAntiAlias(true);
		onDutyGuide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openOnDutyMsg();
			}
		});
		tipImage = (ImageView) rootView.findViewById(R.id.tip_img);
		statusGroup = (RadioGroup) rootView.findViewById(R.id.online_btn);
		rejectButton = (RadioButton) statusGroup
				.findViewById(R.id.reject_answer);
		acceptButton = (RadioButton) statusGroup
				.findViewById(R.id.accept_answer);
		tipTextUp = (TextView) rootView.findViewById(R.id.tip_text_up);
		tipImage = (ImageView) rootView.findViewById(R.id.tip_img);

		statusGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stays true for the accept id and any other id, so only the reject case turns the
				// saved choice off.
				boolean isAcceptProblem = true;
				AppLogger.debug(tag, "onCheckedChanged checkedId:" + checkedId+",fromUser:"+fromUser);
				switch (checkedId) {
				case R.id.reject_answer:
					isAcceptProblem = false;
					statusGroup
							.setBackgroundResource(R.drawable.slide_btn_bg_close);
					rejectButton.setText(R.string.reject_answer);
					acceptButton.setText(null);
					rejectButton.setBackgroundResource(R.drawable.slide_btn_bg);
					acceptButton.setBackgroundResource(0);
					tipTextUp.setText(R.string.teacher_away_tip);
					tipTextUp.setTextColor(getResources().getColor(
							R.color.text_color_red));
					tipImage.setImageResource(R.drawable.teacher_away);
					break;
				case R.id.accept_answer:
					statusGroup
							.setBackgroundResource(R.drawable.slide_btn_bg_open);
					acceptButton.setText(R.string.accept_answer);
					rejectButton.setText(null);
					acceptButton.setBackgroundResource(R.drawable.slide_btn_bg);
					rejectButton.setBackgroundResource(0);
					tipTextUp.setText(R.string.teacher_online_tip);
					tipTextUp.setTextColor(getResources().getColor(
							R.color.text_color2));
					tipImage.setImageResource(R.drawable.teacher_online);
				}
				// Skipping this for programmatic checks keeps applyStatus from overwriting the
				// saved preference. For example, a disconnect forces reject on screen while
				// TeacherManager still says accept, so reconnecting restores accept.
				if (fromUser) {
					TeacherManager.getInstance().setAcceptProblem(
							isAcceptProblem);
					XmppManager.getInstance().syncPresence();
					if (isAcceptProblem) {
						NotificationFactory.sendNotification(1002);
					} else {
						NotificationFactory.sendNotification(1003);
					}
				}
			}
		});
		// On a new fragment, online is still false here, so the reject side stays checked until
		// refreshPresence sees a connection.
		applyStatus(TeacherManager.getInstance().isAcceptProblem());
		// Toggles by checking the opposite button. fromUser is set first so the check listener
		// saves the new choice.
		statusGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogger.debug(tag, "setStatusGroup onClick");
				if (online) {
					if (reserveTime) {
						showToast(getString(R.string.set_presence_error_reserve_time));
					} else {
						fromUser = true;
						if (rejectButton.isChecked()) {
							acceptButton.setChecked(true);
						} else {
							rejectButton.setChecked(true);
						}
					}
				} else {
					showToast(getString(R.string.disconnected_server_teacher_set_status));
				}
			}
		});

		onlineNumText = (TextView) rootView.findViewById(R.id.tip_text_down);
		String tip = getString(R.string.default_number_value);
		// Shows a placeholder count until responseListener fills in the real number.
		onlineNumText.setText(getString(R.string.student_online_num_tip, tip));

		reserveLessonView = rootView.findViewById(R.id.is_reserve_lesson_time);
	}

	private void registerStatusListener() {
		TeacherManager.getInstance().requestOnlineCountDefault(responseListener);
	}

	public void onResume() {
		super.onResume();
		// Each resume asks the server for a fresh online count.
		registerStatusListener();
		refreshPresence();
		// Registered only while resumed, so events posted during a pause are not handled here.
		EventBus.getDefault().register(this);
		// Runs after refreshPresence so that applyStatus sees the current online flag.
		checkReserveLesson();
	}

	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus calls this on the main thread for each posted XmppMessageEvent. Reconnect and
	 * disconnect both just re-read the connection state.
	 */
	public void onEventMainThread(XmppMessageEvent event) {
		String eventId = event.getId();
		if ("ID_XMPP_RECONNECTION_SUCESSFUL".equals(eventId)) {
			AppLogger.debug(tag, "ID_XMPP_RECONNECTION_SUCESSFUL");
			refreshPresence();
		} else if ("ID_XMPP_DISCONNECTED".equals(eventId)) {
			AppLogger.debug(tag, "ID_XMPP_DISCONNECTED");
			refreshPresence();
		} else if ("set_presence_response".equals(eventId)) {
			AppLogger.debug(tag, "ID_SET_PRESENCE_RESPONSE");
			// The response is only checked for an error, which is logged; the switch is not rolled
			// back.
			RtcIq rtcIq = (RtcIq) event.getContentValue("DATA_RTC");
			handleSetPresenceResponse(rtcIq);
		} else if ("reserve_course_tip".equals(eventId)) {
			AppLogger.debug(tag, "RESERVE_COURSE_TIP");
			updateReserveLessonTime();
		}
	}

	private void handleSetPresenceResponse(RtcIq rtcIq) {
		if (rtcIq.getRtcError() != null) {
			AppLogger.warn(tag,
					"handleSetPresenceResponse error="
							+ rtcIq.getRtcError());
		}
	}

	private void refreshPresence() {
		boolean old = online;
		online = XmppManager.getInstance().isConnected();
		// Acts only on a change, so repeated connection events that leave the state unchanged do
		// not touch the switch.
		if (online != old) {
			boolean isAccept = TeacherManager.getInstance().isAcceptProblem();
			applyStatus(isAccept);
		}
	}

	private RadioButton rejectButton;

	private RadioButton acceptButton;

	/**
	 * Starts true. applyStatus sets it false and only a click on the group sets it back, so every
	 * check made between those two stays local to the screen.
	 */
	private boolean fromUser = true;

	private void applyStatus(boolean canAccept) {
		fromUser = false;
		// Example: saved accept, connected and no lesson gives accept, while the same saved accept
		// when disconnected gives reject. Checking a button that is already checked fires no
		// change, so the listener does not run then.
		if (canAccept && online && !reserveTime) {
			acceptButton.setChecked(true);
		} else {
			rejectButton.setChecked(true);
		}
	}

	/**
	 * 跳转到排班管理页面
	 */
	private void openOnDutyMsg() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), TeacherOnDutyMsgActivity.class);
		startActivity(intent);
	}

	/**
	 * 检查当前时间是否在教师预约时间内
	 */
	private void checkReserveLesson() {
		// Fetches only when there is no cached schedule for the current user, then evaluates the
		// cached state at once. The request callback evaluates again if it succeeds.
		if (!ReserveLessonManager.getInstance()
				.hasCurrentUserCache()) {
			requestTeacherTime();
		}
		updateReserveLessonTime();
	}

	/**
	 * 是否是日常教学预约时间内
	 */
	private void updateReserveLessonTime() {
		boolean isReserveLessonTime = ReserveLessonManager
				.getInstance().getInLessonTime();
		// Works on transitions only. Entering a lesson period shows the notice and forces reject;
		// leaving it hides the notice and restores the saved preference.
		if (reserveTime != isReserveLessonTime) {
			reserveTime = isReserveLessonTime;
			if (isReserveLessonTime) {
				reserveLessonView.setVisibility(View.VISIBLE);
				applyStatus(false);
			} else {
				reserveLessonView.setVisibility(View.INVISIBLE);
				boolean isAccept = TeacherManager.getInstance()
						.isAcceptProblem();
				applyStatus(isAccept);
			}
			AppLogger.debug(tag, "setIsReserveLessonTime isReserveLessonTime:"
					+ isReserveLessonTime);
		}
	}

	/**
	 * 获取教师预约课程时间
	 */
	private void requestTeacherTime() {
		AppLogger.info(tag, "getTeacherTime");
		// Failed responses are ignored, leaving reserveTime as last computed.
		ReserveLessonManager.getInstance().refreshLessonsThrottled(new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				if (NetResponse.isSucess(response)) {
					AppLogger.info(tag, "getTeacherReserveLesssonTime sucess");
					updateReserveLessonTime();
				}
			}
		});
	}
}
