/*
 * Lets a teacher pick a new time slot for an already reserved lesson. On each resume,
 * checkDayChanged may call reloadData, which builds the month's days and marks their states from
 * the cached lessons. It then builds the slot list for selectedDay and starts a network refresh;
 * responseListener re-marks the days and rebuilds the slots when the refresh returns. Tapping a
 * day rebuilds the slots for it. Tapping a free slot makes it the single entry of selectedLessons
 * and refreshes the header, grid lines and day flag. goToConfirm sends the original and new lesson
 * to a confirm activity; a matching result clears the selection and forces a fresh fetch.
 */
package com.midero.teaching.reservelesson;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.calendar.CalendarDay;
import com.midero.teaching.calendar.CalendarUtils;
import com.midero.teaching.calendar.GridLineView;
import com.midero.teaching.reservelesson.activity.TeacherReserveLessonModifyTimeConfirmActivity;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.EventTracker;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * selectedLessons never holds more than one entry, because selectLesson clears it before adding.
 * lessons is the slot list for selectedDay, and selectStates mirrors its selected flags by index
 * for the grid line view.
 */
public class TeacherReserveLessonModifyTimeFragment extends
		BaseFragment implements View.OnClickListener {
	private View okButton;
	private List<CalendarDay> days;
	private GridView dayGrid;
	private TextView lessonCountText;
	private CalendarDay selectedDay;
	private CalendarDayAdapter dayAdapter;
	private List<ReserveLessonInfo> lessons;
	private long selectDayMillis;
	private GridView lessonGrid;
	private ReserveLessonTimeAdapter lessonAdapter;
	private GridLineView gridLine;
	private List<Boolean> selectStates = new ArrayList<Boolean>();
	private View loadingLayout;
	private TipFragment tipFragment;
	private View loadBar;
	private View emptyLayout;
	private List<ReserveLessonInfo> selectedLessons = new ArrayList<ReserveLessonInfo>();
	private ReserveLessonInfo originalLesson;
	private TextView newTimeText;
	private TextView newTimeLabelText;
	/**
	 * Starts at 0, so the first onResume always differs from today's millis and runs reloadData.
	 */
	private long today;
	/**
	 * The original lesson travels in the arguments Bundle, so the fragment can be re-created from
	 * it; onCreate reads it back under the same key.
	 */
	public static final TeacherReserveLessonModifyTimeFragment newInstance(
			ReserveLessonInfo originalLesson) {
		TeacherReserveLessonModifyTimeFragment fragment = new TeacherReserveLessonModifyTimeFragment();
		Bundle args = new Bundle(1);
		args.putSerializable("original_lesson", originalLesson);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// refreshHeader formats this lesson's begin and end times for the header text.
			originalLesson = (ReserveLessonInfo)args.getSerializable("original_lesson");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(
				R.layout.teacher_reserve_lesson_modify_time_fragment,null);
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Running on every resume means that if the date changes while the fragment is paused, the
		// calendar is rebuilt and a past selection is dropped.
		checkDayChanged();
	}
	
	private void initViews(View pRootView) {
		okButton = pRootView.findViewById(R.id.ok_btn);
		okButton.setOnClickListener(this);
		dayGrid = (GridView) pRootView.findViewById(R.id.calendar_day_layout);
		// The day grid is fixed at five rows of the calendar day item height.
		dayGrid.getLayoutParams().height = (int) (5 * ResourceCache
				.getDimension(R.dimen.calendar_item_day_height));
		// days is still null at this point; reloadData supplies the real list through setDays on
		// the first resume.
		dayAdapter = new CalendarDayAdapter(getActivity(), days);
		lessonCountText = (TextView) pRootView
				.findViewById(R.id.lesson_count);
		dayGrid.setAdapter(dayAdapter);
		dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CalendarDay day = days.get(position);
				int state = day.getDayType();
				// A day type of 0 is ignored entirely: no toast and no selection change.
				if (state != 0) {
					// 0x40 marks a day that cannot be chosen
					if ((state & 0x40) > 0) {
						showToast(getString(R.string.teacher_reserve_lesson_time_setting_invalid_time));
					} else {
						selectedDay = day;
						markSelectedDay(days);
						notifyDayChanged();
						// The selection is marked and the day grid redrawn before the slots are
						// rebuilt, so buildLessonInfos reads the newly chosen day.
						refreshLessons();
					}
				}
			}
		});
		lessonGrid = (GridView) pRootView.findViewById(R.id.reserve_lesson_time_grid);
		gridLine = (GridLineView) pRootView.findViewById(R.id.lesson_grid_line);
		// No slots exist yet, so the lesson grid is sized for zero items until refreshLessons
		// runs.
		setGridColumns(0);
		lessonAdapter = new ReserveLessonTimeAdapter(getActivity(), lessons);
		lessonGrid.setAdapter(lessonAdapter);
		lessonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ReserveLessonInfo lesson = lessons.get(position);
				// Only buy state 1 is selectable, state 3 gets the sold toast, and every other
				// state gets the locked toast. Tapping a slot that is already selected changes
				// nothing, because selectLesson returns false.
				if (lesson.getBuyState() == 1) {
					boolean application = selectLesson(lesson);
					if (application) {
						refreshLineAndHeader();
					}
				} else if (lesson.getBuyState() == 3){
					showToast(getString(R.string.teacher_reserve_lesson_modify_time_lesson_sold_toast));
				} else {
					showToast(getString(R.string.teacher_reserve_lesson_modify_time_lesson_lock_toast));
				}
			}
		});
		loadingLayout = pRootView.findViewById(R.id.loading_layout);
		loadBar = pRootView.findViewById(R.id.loadbar);
		emptyLayout = pRootView.findViewById(R.id.empty_content_ll);
		newTimeText = (TextView) pRootView.findViewById(R.id.modify_new_time_text);
		newTimeLabelText = (TextView) pRootView.findViewById(R.id.modify_new_time_label_text);
		refreshHeader();
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	/**
	 * Makes one slot per openable hour on the given day, starting at minute 0 and lasting
	 * lessonDuration minutes. For example, hour 9 with a 45-minute duration gives 9:00–9:45.
	 * Unless recent is true, slots that are not later than the current time are skipped.
	 */
	public List<ReserveLessonInfo> buildLessonInfos(List<ReserveLessonInfo> pHasOpenReserveLessonInfos,
			List<Integer> hours, CalendarDay day, boolean recent) {
		List<ReserveLessonInfo> lessonInfos = new ArrayList<ReserveLessonInfo>(hours.size());
		int lessonDuration = ReserveLessonManager.getInstance().getLessonDuration();
		Calendar calender = CalendarUtils.getToday();
		calender.setTimeInMillis(day.getTime());
		for (Integer hour : hours) {
			// The calendar is reused across hours: hour and minute are reset on each pass, because
			// the add below moves it forward to the slot's end.
			calender.set(Calendar.HOUR_OF_DAY, hour.intValue());
			calender.set(Calendar.MINUTE, 0);
			if (recent || calender.getTimeInMillis() > ReserveLessonManager.getCurrentTime()) {
				ReserveLessonInfo lessonInfo = new ReserveLessonInfo();
				lessonInfo.setBeginTime(calender.getTimeInMillis());
				calender.add(Calendar.MINUTE, lessonDuration);
				lessonInfo.setEndTime(calender.getTimeInMillis());
				lessonInfos.add(lessonInfo);
				// 已开课
				if (!UplusUtils.isCollectionEmpty((Collection<?>) pHasOpenReserveLessonInfos)) {
					for (ReserveLessonInfo hasOpenReserveInfo : pHasOpenReserveLessonInfos) {
						// Lessons are scanned in list order, and the loop stops at the first one
						// starting at or after the next day's start (day time plus 86,400,000 ms).
						// That early stop relies on the list being sorted by begin time.
						if (hasOpenReserveInfo.getBeginTime() >= day.getTime()
								+ 86400000L) {
							break;
						}
						// A server lesson in the same minute marks the slot as opened and copies
						// its buy state, student info and id.
						if (hasOpenReserveInfo.getBeginTime() >= day.getTime()
								&& CalendarUtils.isSameMinute(
										lessonInfo.getBeginTime(),
										hasOpenReserveInfo.getBeginTime())) {
							lessonInfo.setHasOpen(true);
							lessonInfo.setBuyState(hasOpenReserveInfo
									.getBuyState());
							lessonInfo.setStudentShortInfo(hasOpenReserveInfo
									.getStudentShortInfo());
							lessonInfo.setId(hasOpenReserveInfo.getId());
							break;
						}
					}
				}
				// A slot at the same minute as the pending selection takes on that selection's
				// lessonOperate.
				if (!UplusUtils.isCollectionEmpty((Collection<?>) selectedLessons)) {
					for (ReserveLessonInfo changingLesson: selectedLessons) {
						if (CalendarUtils.isSameMinute(lessonInfo.getBeginTime(), changingLesson.getBeginTime())) {
							lessonInfo.setLessonOperate(changingLesson.getLessonOperate());
							break;
						}
					}
				}
			}
		}
		return lessonInfos;
	}
	
	private void refreshLessons() {
		String accountId = getAccountId();
		List<ReserveLessonInfo> openLessons = ReserveLessonManager.getInstance()
				.getCachedLessons(accountId);
		List<Integer> hours = ReserveLessonManager.getInstance().getOpenableHours();
		if (openLessons != null && hours != null) {
			// Passing false drops today's slots that have already started.
			boolean recent = false;
			List<ReserveLessonInfo> allLessonInfos = buildLessonInfos(
					openLessons, hours, selectedDay, recent);
			setGridColumns(allLessonInfos.size());
			// restoreSelection runs on the freshly built objects before they replace lessons, so
			// the kept selection still shows as selected.
			restoreSelection(allLessonInfos);
			lessons = allLessonInfos;
			lessonAdapter.setLessons(lessons);
			notifyLessonChanged();
			AppLogger.debug(tag, "refreshLesson reserveLessonInfos:"
					+ allLessonInfos);
		}
	}
	
	private List<CalendarDay> loadDays() {
		List<CalendarDay> pDays = CalendarUtils.buildMonthDays();
		// An existing selection survives reloads; checkDayChanged clears it only when it falls
		// before today, and then a default is found here.
		if (selectedDay == null) {
			selectedDay = ReserveLessonManager.findDay(pDays, selectDayMillis);
			AppLogger.debug(tag, "getDays mSelectDay:"
					+ selectedDay);
		}
			
		applyDayStates(pDays);
		AppLogger.debug(tag, "getDays days:" + pDays);
		return pDays;
	}
	
	private void applyDayStates(List<CalendarDay> pDays) {
		if (!UplusUtils.isCollectionEmpty((Collection<?>) pDays)) {
			// The selected-day mark is applied first, then the time-block mark from the lessons
			// adjusted by the pending selection, then the purchased-lesson mark from the cache.
			markSelectedDay(pDays);
			markLessonDays(pDays);//是否显示时间块标记
			markDaysWithLessons(pDays);//是否显示活动小时的标记
		}
	}

	private boolean selectLesson(ReserveLessonInfo pClickReserveLessonInfo) {
		boolean changed = false;
		// Only a bookable slot (state 1) that is not already selected counts as a new selection.
		boolean selected = pClickReserveLessonInfo.getBuyState() == 1
				&& !pClickReserveLessonInfo.isBuySelected();
		if (selected) {
			changed = true;
			// Clearing first keeps selectedLessons at a single entry and resets the flags on the
			// shown slots.
			clearSelection();
			pClickReserveLessonInfo.setBuySelected(true);
			selectedLessons.add(pClickReserveLessonInfo);
		}
		return changed;
	}
	
	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadBar.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
	}

	private void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * 显示网络断开是的界面
	 */
	private void showEmptyState() {
		showEmptyTip();
		loadingLayout.setVisibility(View.VISIBLE);
		loadBar.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
	}

	private void notifyDayChanged() {
		dayAdapter.notifyDataSetChanged();
	}

	private void notifyLessonChanged() {
		lessonAdapter.notifyDataSetChanged();
		updateLineSelection();
	}

	public boolean hasNoSelection() {
		return UplusUtils.isCollectionEmpty((Collection<?>) selectedLessons);
	}

	private void clearSelection() {
		if (selectedLessons.size() > 0) {
			for(ReserveLessonInfo info:selectedLessons) {
				info.setBuySelected(false);
			}
			selectedLessons.clear();
			// With selectedLessons empty, this sets buySelected to false on every shown slot.
			restoreSelection(lessons);
		}
	}
	
	/**
	 * selectStates is rebuilt in the same order as lessons, so index i in the line view matches
	 * slot i in the grid.
	 */
	private void updateLineSelection() {
		if (lessons != null) {
			selectStates.clear();
			for (ReserveLessonInfo info : lessons) {
				selectStates.add(info.isBuySelected());
			}
			gridLine.setSelectList(selectStates);
			gridLine.invalidate();
		}
	}

	private void showEmptyTip() {
		if (tipFragment == null) {
			tipFragment = new TipFragment();
			tipFragment.setImageRes(R.drawable.icon_data_null);
			tipFragment.setUpText(getString(R.string.reserve_net_err));
		}
		showEmptyFragment(tipFragment);
	}

	/**
	 * The tip fragment is added only once. commitAllowingStateLoss lets this run from a network
	 * callback after the host's state has been saved.
	 */
	private void showEmptyFragment(Fragment tipFragment) {
		if (tipFragment != null && !tipFragment.isAdded()) {
			FragmentTransaction localFragmentTransaction = getChildFragmentManager()
					.beginTransaction();
			localFragmentTransaction.replace(R.id.empty_content_ll, tipFragment);
			localFragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * A lesson counts as changeable when its operate value is 1, or when it is opened on the
	 * server and its operate value is -1.
	 */
	private boolean isChangeable(ReserveLessonInfo lesson) {
		return lesson.getLessonOperate() == 1
				|| (lesson.isHasOpen() && lesson.getLessonOperate() == -1);
	}

	/**
	 * 选择日期后调用
	 */
	private void markSelectedDay(List<CalendarDay> pDays) {
		ReserveLessonManager.markSelectedDay(pDays, selectedDay);//1.是否显示选择时间块的标记
	}
	

	private void markLessonDays(List<CalendarDay> pDays) {
		List<ReserveLessonInfo> openLessons = ReserveLessonManager.getInstance().getCachedLessons(getAccountId());
		if (openLessons != null && !UplusUtils.isCollectionEmpty((Collection<?>) selectedLessons)) {
			// Works on a copy, so the removals and additions below leave the list held in the
			// cache untouched.
			openLessons = new ArrayList<ReserveLessonInfo>(openLessons);
			List<ReserveLessonInfo> changingLessons = new ArrayList<ReserveLessonInfo>(selectedLessons);
			boolean hasAdd = false;
			for(ReserveLessonInfo info:changingLessons) {
				// Operate 0 removes the matching lesson from the copy, and operate 1 adds the
				// selected one. Sorting happens only after an addition, because removals keep the
				// order.
				if (info.getLessonOperate() == 0) {
					ReserveLessonManager.removeSameLesson(openLessons, info);
				}
				else if (info.getLessonOperate() == 1) {
					openLessons.add(info);
					hasAdd = true;
				}
				
			}
				AppLogger.info(tag, "refreshDayTypeHasLesson allOpenLessons:");
				if (hasAdd) {
					ReserveLessonManager.sortLessons(openLessons);
				}
				
		}
		ReserveLessonManager.markDaysWithLessons(pDays, openLessons,8,false);
	}

	private void markDaysWithLessons(List<CalendarDay> pDays) {
		ReserveLessonManager.markDaysWithPurchasedLessons(pDays, ReserveLessonManager.getInstance().getCachedLessons(getAccountId()));
	}

	private String getAccountId() {
		return UserInfoManager.getInstance().getUserInfo().getAccountId();
	}

	private void setGridColumns(int pRealTimeCount) {
		ReserveLessonManager.setTimeItemHeight(lessonGrid, pRealTimeCount);
	}

	private void reloadData() {
		days = loadDays();
		dayAdapter.setDays(days);
		notifyDayChanged();
		refreshLessons();
		// When lessons are already cached, a throttled refresh is requested and no spinner is
		// shown. Otherwise a full month fetch starts and the loading layout appears.
		updateLessonListening(ReserveLessonManager.getInstance().hasCachedLessons(getAccountId()));
	}

	private void checkDayChanged() {
		long today = CalendarUtils.getTodayMillis();
		if (today !=this.today) {
			this.today = today;
			// A selection before the new today is dropped, so loadDays picks a day again through
			// findDay.
			if (selectedDay !=null && selectedDay.getTime() < this.today) {
				selectedDay = null;
			}
			reloadData();
		}
	}

	private void restoreSelection(List<ReserveLessonInfo> pTargetReserveLessons) {
		if (selectedLessons != null) {
			for(ReserveLessonInfo lesson : pTargetReserveLessons) {
				boolean selected = false;
				for(ReserveLessonInfo selectedLesson:selectedLessons) {
					if (ReserveLessonManager.isSameLesson(selectedLesson, lesson)) {
						selected = true;
						break;
					}
				}
				lesson.setBuySelected(selected);
			}
		}
	}
	
	private OnResponseListener responseListener = new OnResponseListener() {

		@Override
		public void onResponse(NetResponse pResponse) {
			// A response can arrive after the fragment is detached; isAdded skips UI work in that
			// case.
			if (isAdded()) {
				if (NetResponse.isSucess(pResponse)) {
					markLessonDays(days);
					markDaysWithLessons(days);
					notifyDayChanged();
					refreshLessons();
					hideLoading();
				} else {
					// A failed request shows the empty/network-error state only when nothing is
					// cached. With cached lessons, the current view stays and only the spinner is
					// hidden.
					if (!ReserveLessonManager.getInstance().hasCachedLessons(getAccountId())) {
						showEmptyState();
						showToast(NetResponse.getDesc(pResponse,
								getString(R.string.teacher_reserve_lesson_time_setting_get_time_failed_tip)));
					} else {
						hideLoading();
					}
				}
			}
		}
	};
	private void updateLessonListening(boolean pLoaded) {
		if (pLoaded) {
			ReserveLessonManager.getInstance()
					.refreshLessonsThrottled(this.responseListener);
		} else {
			ReserveLessonManager.getInstance()
					.fetchMonthLessons(this.responseListener);
			showLoading();
		}
	}
	
	private void refreshHeader() {
		String time = UplusUtils.formatTimeRange(originalLesson.getBeginTime(), originalLesson.getEndTime(), true);
		String text = getString(R.string.teacher_reserve_lesson_modify_time_original_lesson_time) + time;
		lessonCountText.setText(text);
		// The new-time label and text are shown only while a slot is selected, using the same
		// formatting as the original time.
		ReserveLessonInfo selectedLesson = getSelectedLesson();
		if (selectedLesson != null) {
			newTimeLabelText.setVisibility(View.VISIBLE);
			newTimeText.setVisibility(View.VISIBLE);
			String newTime = UplusUtils.formatTimeRange(selectedLesson.getBeginTime(), selectedLesson.getEndTime(), true);
			newTimeText.setText(newTime);
		} else {
			newTimeLabelText.setVisibility(View.GONE);
			newTimeText.setVisibility(View.GONE);
		}
		((EventTracker) getActivity()).trackEvent("com.midero.teaching.reservelesson.modify_time.refresh_cart", null);
	}
	
	/**
	 * Returns true at the first changeable lesson; an empty list gives false.
	 */
	private boolean anyChangeable(List<ReserveLessonInfo> pLessons) {
		boolean changeble = false;
		for(ReserveLessonInfo lesson:pLessons) {
			changeble = isChangeable(lesson);
			if (changeble) {
				break;
			}
		}
		return changeble;
	}
	
	private void refreshLineAndHeader() {
		refreshHeader();
		notifyLessonChanged();
		updateSelectedDayFlag();
	}
	
	private void updateSelectedDayFlag() {
		boolean anyChangeable = anyChangeable(lessons);
		// bit 8 marks the selected day as having a changeable lesson
		if (anyChangeable) {
			// Setting or clearing this bit leaves the day's other type bits as they are.
			selectedDay.setDayType(selectedDay.getDayType() | 8);
		} else {
			selectedDay.setDayType(selectedDay.getDayType() & ~8);
		}
		notifyDayChanged();
	}
	
	private ReserveLessonInfo getSelectedLesson() {
		// selectedLessons holds at most one entry, so its first element is the selection.
		return selectedLessons.size() > 0?selectedLessons.get(0):null;
	}
	
	/**
	 * onActivityResult checks this request code together with CONFIRM_RESULT_CODE before it clears
	 * the selection.
	 */
	public static int CONFIRM_REQUEST_CODE = 111;
	public static int CONFIRM_RESULT_CODE = 112;
	public void goToConfirm() {
		ReserveLessonInfo selectedLesson = getSelectedLesson();
		// Without a selected slot this does nothing, so no confirm screen opens.
		if (selectedLesson != null) {
			AppLogger.debug("toNext:" + selectedLesson);
			Intent intent = new Intent(getActivity(), TeacherReserveLessonModifyTimeConfirmActivity.class);
			intent.putExtra("delivery_teacher_adjust_reserve_activity_confirm_original_reserve", originalLesson);
			intent.putExtra("delivery_teacher_adjust_reserve_activity_confirm_new_reserve", selectedLesson);
			startActivityForResult(intent, CONFIRM_REQUEST_CODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CONFIRM_REQUEST_CODE && resultCode == CONFIRM_RESULT_CODE) {
			AppLogger.debug("" + CONFIRM_RESULT_CODE);
			// After a confirmed change, the selection is dropped and the header hides the new
			// time. Passing false forces a full fetch with the loading layout, so the slots
			// reflect the server's new state.
			clearSelection();
			refreshHeader();
			updateLessonListening(false);
		}
	}

}
