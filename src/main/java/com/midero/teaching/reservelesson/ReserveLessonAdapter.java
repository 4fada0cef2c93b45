/*
 * Binds a student's reserved-lesson list: each row shows the teacher avatar, a description, the
 * time range, and an action button and tip line styled by the lesson state. It wires clicks to
 * teacher info, chat, playback screens, the EventReporter, or a per-row menu. The button's click
 * handler reads the same state values as the styling: state 3 opens playback and state 2 reports
 * an item-click event. The arrow icon stores its row position as its tag and routes to this
 * adapter's own onClick. That onClick builds a TitleListPopup whose entries depend on the lesson's
 * refund enter type. A chat tip popup is scheduled only when row 0 is bound. It is kept in
 * popupWindow so later binds and chat clicks can dismiss it.
 */
package com.midero.teaching.reservelesson;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.constants.Constants;
import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.FeedbackActivity;
import com.midero.teaching.reservelesson.activity.RefundActivity;
import com.midero.teaching.reservelesson.activity.ReserveLessonPlayBackActivity;
import com.midero.teaching.reservelesson.activity.StudentReservePlayBackListActivity;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.fragment.EventReporter;
import com.midero.uplus.manager.TipManager;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.TitleListPopup;
import com.midero.uplus.widget.ViewFinder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReserveLessonAdapter extends BaseAdapter implements OnClickListener{
	/**
	 * Rebuilt on every arrow click in onClick.
	 */
	private TitleListPopup menuWindow;

	private List<ReserveLessonInfo> lessons;
	private Activity activity;
	private EventReporter actionListener;
	private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = UplusUtils.getAvatarOptions(false);
    /**
     * Holds the tip popup returned by TipManager; it stays null until one is shown.
     */
    private PopupWindow popupWindow;
    private String className = ReserveLessonAdapter.class.getName();
	
	public final int TYPE_FIRST = 1;
	public final int TYPE_SECOND = 2;
	public final int TYPE_THIRD = 3;
	
	public ReserveLessonAdapter(List<ReserveLessonInfo> lessons,Activity activity){
		this.lessons = lessons;
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// The list must be non-null; it is counted directly.
		return lessons.size();
	}

	@Override
	public Object getItem(int position) {
		return lessons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against parent with attachToRoot false applies the layout's params without
			// adding the view to the parent.
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.student_my_reserve_lesson_list_item, parent, false);
		}
		TextView startTutor = ViewFinder.findCachedView(R.id.start_tutor,convertView);
		TextView descTv = ViewFinder.findCachedView(R.id.date_course_desc_tv,convertView);
		TextView time = ViewFinder.findCachedView(R.id.date_course_time_tv,convertView);
		TextView tip1 = ViewFinder.findCachedView(R.id.tip1_tv,convertView);
		TextView tip2 = ViewFinder.findCachedView(R.id.tip2_tv,convertView);
		LinearLayout tipLL = ViewFinder.findCachedView(R.id.tip_ll,convertView);
		ImageView arrowIv = ViewFinder.findCachedView(R.id.arrow_iv, convertView);
		ImageView head = ViewFinder.findCachedView(R.id.head_img,convertView);
		final ImageView img = ViewFinder.findCachedView(R.id.to_teacher_info, convertView);
		// A Handler created without arguments posts to the current thread's looper, here the UI
		// thread that calls getView.
		Handler mHandler = new Handler();
        final Object obj = img.getTag();
        // The tip is scheduled only when row 0 is bound. Its delayed task runs 800 ms later and
        // anchors any tip at the chat icon.
        if (position == 0) {
			img.setTag(1);
	        mHandler.postDelayed(new Runnable() {
	            public void run() {
	                AppPreferences appPreferences = new AppPreferences(activity);
	                PopupWindow temp = TipManager.getInstance().showReserveChatTipIfNeeded(img);
	                // showReserveChatTipIfNeeded can return null; in that case any popup stored
	                // earlier is kept.
	                if (temp != null) {
	                	popupWindow = temp;
					}
	            }
	        }, 800);
		}else {
			// Binding any other row dismisses a shown tip. The reference is not cleared
			// afterwards.
			if (popupWindow != null) {
				dismissPopup();
			}
		}
		
        final ReserveLessonInfo info = lessons.get(position);
        final UserInfo teacherShortInfo = info.getTeacherShortInfo();
        // Each lesson must carry teacher info; it is used below without a null check.
        imageLoader.displayImage(teacherShortInfo.getHeadPortraitUrl(), head, displayOptions);
        head.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.openTeacherInfo(activity, teacherShortInfo.getAccountId(), false);
			}
		});
        
        String schoolStage = UplusUtils.getSchoolStageName(teacherShortInfo.getStudyPhase());
        String subjectName = UplusUtils.getSubjectName(info.getTeacherShortInfo().getTeachingSubject());
        
        // Builds last name + teacher string, a tab, then stage + subject + the p2p string.
        descTv.setText(teacherShortInfo.getLastName()+ResourceCache.getString(R.string.teacher)+"\t"+schoolStage+subjectName+ResourceCache.getString(R.string.p2p));
        time.setText(UplusUtils.formatTimeRangeSimple(info.getBeginTime(), info.getEndTime()));
        
        // tip1 colour and background are reset before the switch. This removes the red text or
        // badge a recycled row may carry from state 1 or 2.
        tip1.setTextColor(ResourceCache.getColor(R.color.text_color_gray4));
        tip1.setBackgroundColor(ResourceCache.getColor(R.color.transparent));
		// Only states 1 to 4 are styled here; any other value leaves the button and tip views as
		// they were.
		switch(info.getLessonState()){
		case 1:
			startTutor.setBackgroundColor(ResourceCache.getColor(R.color.transparent));
			startTutor.setTextColor(ResourceCache.getColor(R.color.text_color_gray4));
			startTutor.setCompoundDrawables(null, null, null, null);
			
			tip1.setText("");
			tipLL.setVisibility(View.GONE);
			// The countdown tip shows only within the last 30 minutes before the start. Example: a
			// start 25 minutes away gives countDown 1,500,000 ms, which is at most 1,800,000, so
			// 1500 seconds go to the formatter. If the start has passed, tip2 is not touched, but
			// tipLL was hidden above. The text is computed at bind time, so it changes only when
			// the row is bound again.
			if (info.getBeginTime() > ClockTimer.getClockMillis()) {
				long countDown = info.getBeginTime() - ClockTimer.getClockMillis();
				if (countDown > 0 && countDown <= 30 * DateUtils.MINUTE_IN_MILLIS) {
					String countDownStr = TimeFormatter.getInstance().formatHoursMinutesRounded((int)((info.getBeginTime() - ClockTimer.getClockMillis())/1000));
					tipLL.setVisibility(View.VISIBLE);
					tip1.setText(ResourceCache.getString(R.string.lesson_coming));
					tip1.setTextColor(ResourceCache.getColor(R.color.white));
					tip1.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.red_open_class_soon_bg));
					tip2.setText(activity.getString(R.string.lesson_list_count_down, countDownStr));
					tip2.setTextColor(ResourceCache.getColor(R.color.orange));
					tip2.setVisibility(View.VISIBLE);
				} else {
					tip2.setVisibility(View.GONE);
				}
			}
			startTutor.setText(UplusUtils.getLessonStatusName(info.getLessonState()));
			break;
		// State 2 gets a green button and a red ready tip with no second tip.
		case 2:
			startTutor.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.green_btn_bg));
			startTutor.setTextColor(ResourceCache.getColor(R.color.white));
			startTutor.setCompoundDrawables(null, null, null, null);
	        tipLL.setVisibility(View.VISIBLE);
	        tip1.setTextColor(ResourceCache.getColor(R.color.red_color2));
			tip1.setText(ResourceCache.getString(R.string.lesson_ready_tip));
			tip2.setVisibility(View.GONE);
			startTutor.setText(UplusUtils.getLessonStatusName(info.getLessonState()));
			break;
		case 3:
			// State 3 picks one of three button looks: overdue text; a play icon with a colour
			// state list when playback exists; or the not-uploaded text. Each branch resets the
			// compound drawables, since only the playback branch sets one.
			if (info.getOverdue()) {
				startTutor.setBackgroundColor(ResourceCache.getColor(R.color.transparent));
				startTutor.setCompoundDrawables(null, null, null, null);
				startTutor.setTextColor(ResourceCache.getColor(R.color.text_color_gray4));
				startTutor.setText(ResourceCache.getString(R.string.reserve_play_back_overdue));
			} else {
				if(info.getPlayBackList() != null && info.getPlayBackList().size() >0){
					startTutor.setBackgroundColor(ResourceCache.getColor(R.color.transparent));
					startTutor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_play_small,0, 0, 0);
					startTutor.setCompoundDrawablePadding(UplusUtils.dpToPx(activity, 5));
					startTutor.setTextColor(UplusUtils.createTextColorStateList(
							activity.getResources().getColor(R.color.app_green),
							activity.getResources().getColor(R.color.text_color1_press),
							activity.getResources().getColor(R.color.text_color1_press),
							activity.getResources().getColor(R.color.general_text_color_white_disable)));
					startTutor.setText(ResourceCache.getString(R.string.lesson_end));
				}else {
					startTutor.setBackgroundColor(ResourceCache.getColor(R.color.transparent));
					startTutor.setCompoundDrawables(null, null, null, null);
					startTutor.setTextColor(ResourceCache.getColor(R.color.text_color_gray4));
					startTutor.setText(ResourceCache.getString(R.string.lesson_no_uploading));
				}
			}
			tip2.setVisibility(View.GONE);
			// Every state-3 row shows the real tutoring duration, whichever button look was
			// chosen.
			String timeLength = UplusUtils.formatDuration(info.getRealTutorDuration());
			tipLL.setVisibility(View.VISIBLE);
			tip1.setText(ResourceCache.getString(R.string.class_time)+"："+timeLength + ResourceCache.getString(R.string.end_up));
			break;
		case 4:
			tip2.setVisibility(View.GONE);
			startTutor.setBackgroundColor(ResourceCache.getColor(R.color.transparent));
			startTutor.setCompoundDrawables(null, null, null, null);
			startTutor.setTextColor(ResourceCache.getColor(R.color.text_color_gray4));
	        tipLL.setVisibility(View.VISIBLE);
	        // State 4 shows the cancel reason when refundStatus is 0, otherwise the refund reason.
	        if (info.getRefundStatus() == 0) {
				tip1.setText(ResourceCache.getString(R.string.cancel_reseon)+"："+info.getCancelReason());
			}else {
				tip1.setText(ResourceCache.getString(R.string.refund_reason)+"："+info.getRefundReason());
			}

			startTutor.setText(UplusUtils.getLessonStatusName(info.getLessonState()));
			break;
		}
        startTutor.setTag(info.getLessonState());
        // onClick reads this tag to find the row's lesson.
        arrowIv.setTag(position);
        // A new listener is attached on each bind and captures this row's info. State 3 behaves as
        // follows: if overdue, a toast; with more than one playback, the list screen; with exactly
        // one, the player; with none, nothing. State 2 reports an event only if a listener is set.
        // Other states do nothing.
        startTutor.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.start_tutor:
					switch (info.getLessonState()) {
					case 3:
						if(!info.getOverdue()){
							if(!UplusUtils.isCollectionEmpty(info.getPlayBackList())){
								if(info.getPlayBackList().size() > 1){
									Intent intent = new Intent(activity, StudentReservePlayBackListActivity.class);
									intent.putExtra("play_back_list", info.getPlayBackList());
									activity.startActivity(intent);
								} else{
									// A network type of -1 leads to the disconnected toast instead
									// of starting the player.
									if(NetworkUtils.getNetworkType(activity) != -1){
										Intent intent = new Intent(activity, ReserveLessonPlayBackActivity.class);
										intent.putExtra("URL", info.getPlayBackList().get(0).getUrl());
										activity.startActivity(intent);
									}else {
										UplusUtils.showCenterToast(ResourceCache.getString(R.string.net_disconnected_cant_play));
									}
								}
							}
						} else{
							UplusUtils.showCenterToast(activity.getResources().getString(R.string.reserve_lesson_play_back_overdue));
						}
						break;
					case 2:
						if (actionListener != null) {
							UserInfo teacherShortInfo = info.getTeacherShortInfo();
							Map<String, Object> data = new HashMap<String, Object>();
							// These keys and the action name are plain strings; the receiving
							// EventReporter must use exactly the same text.
							data.put("GENEARAL_DATA_USER_INOF", teacherShortInfo);
							data.put("GENEARAL_DATA_LESSON_ID", info.getId());
							actionListener.reportEvent("GENEARAL_ACTION_ITEM_CLICK", data);
						}
						break;
					}
					break;
				}
			}
		});
        // Dismisses any tip, logs a statistics event, then opens the chat for the lesson's contact
        // id.
        img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow != null){
					dismissPopup();
				}
				Statistics.getInstance().trackEvent(2403, "学生端——我的约课列表");
				ActivityNavigator.openMessageChat((Context)activity, info.getContactId());
			}
		});
        arrowIv.setOnClickListener(this);
		return convertView;
	}
	/**
	 * Handles only the arrow icon. Its tag, set in getView, is the row position used to find the
	 * lesson.
	 */
	@Override
	public void onClick(View v) {
		final int position = (Integer) v.getTag();
		final int lessonStatus = lessons.get(position).getLessonState();
		final int refundType = lessons.get(position).getRefundEnterType();
		final ReserveLessonInfo lessonInfo = lessons.get(position);
		switch (v.getId()) {
		case R.id.arrow_iv:
			menuWindow = new TitleListPopup(activity,UplusUtils.pxToDp(activity, activity.getResources()
                    .getDimension(R.dimen.popupwindow_red_with)),
                    LayoutParams.WRAP_CONTENT);
			menuWindow.setDropDownMode(false);
			// The contact entry is always present. Refund type 1 adds the refund application
			// entry, 2 adds the refund query entry, and 3 or any other value adds nothing more.
			switch (refundType) {
			case 1:
				menuWindow.addItem(menuWindow.new MenuItem(null, ResourceCache.getString(R.string.contact_customer)));
				menuWindow.addItem(menuWindow.new MenuItem(null, ResourceCache.getString(R.string.application_drawback)));
				break;
			case 2:
				menuWindow.addItem(menuWindow.new MenuItem(null, ResourceCache.getString(R.string.contact_customer)));
				menuWindow.addItem(menuWindow.new MenuItem(null, ResourceCache.getString(R.string.qurrey_refund)));
				break;
			case 3:
				menuWindow.addItem(menuWindow.new MenuItem(null, ResourceCache.getString(R.string.contact_customer)));
				break;
			default:
				menuWindow.addItem(menuWindow.new MenuItem(null, ResourceCache.getString(R.string.contact_customer)));
				break;
			}
			

			menuWindow.show(v);
			//获得菜单点击的一个事件
			menuWindow.setOnItemClickListener(new TitleListPopup.OnMenuItemClickListener() {
				
				
				@Override
				public void onMenuItemClick(TitleListPopup.MenuItem item, int which) {
					// Entries are told apart by comparing their text with the same resource
					// strings. Both refund entries open RefundActivity and differ only in their
					// label.
					if (item.getText().equals(ResourceCache.getString(R.string.contact_customer))) {
						startDetailActivity(position,FeedbackActivity.class);				}
					else if (item.getText().equals(ResourceCache.getString(R.string.application_drawback))) {
						   startDetailActivity(position,RefundActivity.class);
					}
					else if (item.getText().equals(ResourceCache.getString(R.string.qurrey_refund))) {
						 startDetailActivity(position,RefundActivity.class);
					}
				}
			});	
			break;
		}
	}

	/**
	 * Starts the given screen with the lesson at position passed under
	 * Constants.IntentExtras.reserveLessonInfo; the position must be valid.
	 */
	public void startDetailActivity(int position,@SuppressWarnings("rawtypes") Class classname)
	{
			ReserveLessonInfo lessonInfo = lessons.get(position);
			Intent intent = new Intent(activity,classname);
			intent.putExtra(Constants.IntentExtras.reserveLessonInfo,lessonInfo);
			activity.startActivity(intent);
		
	}
	/**
	 * Without a listener, state-2 button clicks have no effect.
	 */
	public void setActionListener(EventReporter actionListener) {
		this.actionListener = actionListener;
	}
	/**
	 * Does nothing when no tip was stored; the reference is kept after dismissing.
	 */
	public void dismissPopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
}
