/*
 * Lets a teacher pick a day on a month calendar and toggle hourly lesson slots open or closed,
 * gathering these pending changes before handing them to a result list screen. Each resume
 * rebuilds the calendar if the date has changed, then reads lessons from ReserveLessonManager's
 * cache. With a cache it refreshes in the background; without one it fetches the month and shows a
 * loading view. The shared response listener re-marks the days and rebuilds the slot grid. Slots
 * are regenerated for each day from the openable hours, merged with cached lessons and with
 * selectedLessons, the one store of pending changes that survives day switches.
 */
package com.midero.teaching.reservelesson;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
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
import com.midero.teaching.reservelesson.activity.TeacherReserveTimeSettingResultListActivity;
import com.midero.uplus.fragment.BaseFragment;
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
import java.util.List;

/**
 * Teacher setting reserve lesson time <br>
 * 
 */
public class TeacherReserveLessonSettingFragment extends BaseFragment implements View.OnClickListener {
	private List<CalendarDay> days;
	private GridView dayGrid;
	private GridView lessonGrid;
	/**
	 * 教师选中后的预约课程列表
	 */
	private List<ReserveLessonInfo> selectedLessons = new ArrayList<ReserveLessonInfo>();
	/*
	 * 当前选中的天
	 */
	private CalendarDay selectedDay;
	private TextView lessonCountText;
	private View okBtn;
	private View lastDayBtn;
	// 当前日期（毫秒）
	private long currentDay;
	// 日选择适配器
	private CalendarDayAdapter dayAdapter;
	// 当天课程适配器
	private ReserveTimeAdapter lessonAdapter;
	// 课程
	private List<ReserveLessonInfo> lessonInfos;
	/**
	 * Day to preselect when no day is selected yet; it is 0 if the fragment was created without
	 * arguments.
	 */
	private long selectTime;
	// 加载
	private View loadingLayout;
	private View loadBar;
	private GridLineView lineView;
	private View emptyContent;
	/**
	 * Reused buffer filled by refreshLineView, holding one flag for each slot in lessonInfos.
	 */
	private List<Boolean> selectList = new ArrayList<Boolean>();
	// 无数据
	private TipFragment tipFragment;

	/**
	 * Use this factory so onCreate can read the preselected day from the arguments bundle under
	 * "SELECT_TIME".
	 */
	public static final TeacherReserveLessonSettingFragment newInstance(long selectTime) {
		TeacherReserveLessonSettingFragment fragment = new TeacherReserveLessonSettingFragment();
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("SELECT_TIME", selectTime);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			selectTime = bundle.getLong("SELECT_TIME");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.teacher_reserve_lesson_time_setting_fragment, null);
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		checkDayChanged();
	}

	private void initViews(View rootView) {
		okBtn = rootView.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(this);
		lastDayBtn = rootView.findViewById(R.id.setting_to_last_day);
		lastDayBtn.setOnClickListener(this);
		dayGrid = (GridView) rootView.findViewById(R.id.calendar_day_layout);
		// Fixes the calendar grid at five rows; a 48px day item gives a height of 240px.
		int calendarLayoutHeight = (int) (ResourceCache.getDimension(R.dimen.calendar_item_day_height) * 5.0F);
		dayGrid.getLayoutParams().height = calendarLayoutHeight;
		// days and lessonInfos are still null at this point; refreshDays and refreshLessons later
		// pass the real lists through setDays and setLessons.
		dayAdapter = new CalendarDayAdapter(getActivity(), days);
		lessonCountText = (TextView) rootView.findViewById(R.id.lesson_count);
		dayGrid.setAdapter(dayAdapter);
		dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						CalendarDay calendarDay = days.get(position);
						int dayType = calendarDay.getDayType();
						// A day type of 0 is ignored, and days carrying bit 0x40 only show the
						// invalid-time toast, so neither changes the selection.
						if (dayType == 0) {
							return;
						}
						if ((dayType & 0x40) > 0) {
							showToast(getString(R.string.teacher_reserve_lesson_time_setting_invalid_time));
							return;
						}
						selectedDay = calendarDay;
						markSelectedDay(days);
						notifyDayChanged();
						refreshLessons();
					}
				});
		lessonGrid = (GridView) rootView.findViewById(R.id.reserve_lesson_time_grid);
		lineView = (GridLineView) rootView.findViewById(R.id.lesson_grid_line);
		setColumnCount(0);
		lessonAdapter = new ReserveTimeAdapter(getActivity(), lessonInfos);
		lessonGrid.setAdapter(lessonAdapter);
		lessonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ReserveLessonInfo lessonInfo = lessonInfos.get(position);
						// Only buy state 1 can be toggled; state 3 shows the sold tip and every
						// other state shows the locked tip.
						if (lessonInfo.getBuyState() == 1) {
							toggleLessonSelect(lessonInfo);
							updateLessonCountText();
							notifyLessonChanged();
							// Runs after toggling so the selected day's flag 8 reflects whether
							// any slot on it is now open.
							updateDaySelectState();
						} else if (lessonInfo.getBuyState() == 3) {
							showToast(getString(R.string.teacher_reserve_lesson_time_setting_lesson_sold_tip));
						} else {
							showToast(getString(R.string.teacher_reserve_lesson_time_setting_lesson_lock_tip));
						}
					}
				});
		loadingLayout = rootView.findViewById(R.id.loading_layout);
		loadBar = rootView.findViewById(R.id.loadbar);
		emptyContent = rootView.findViewById(R.id.empty_content_ll);
		updateLessonCountText();
	}

	private void refreshDays() {
		// A new list replaces the old one, so the day click handler and the response listener
		// always index the current month's days.
		days = loadDays();
		dayAdapter.setDays(days);
		notifyDayChanged();
		refreshLessons();
		// The cache check comes after refreshLessons, which leaves the grid unchanged when the
		// cache is empty and waits for the fetch.
		boolean hasCache = ReserveLessonManager.getInstance().hasCachedLessons(getAccountId());
		toggleNetListener(hasCache);
	}

	private void checkDayChanged() {
		long currentTime = CalendarUtils.getTodayMillis();
		if (currentTime != currentDay) {
			currentDay = currentTime;
			// Clearing a selected day that is now in the past makes loadDays choose again from
			// selectTime.
			if (selectedDay != null && selectedDay.getTime() < currentDay) {
				selectedDay = null;
			}
			refreshDays();
		}
	}

	/**
	 * 切换选中状态<br>
	 */
	private boolean toggleLessonSelect(ReserveLessonInfo lessonInfo) {
		// Toggling always flips isOpenLesson: a slot that is already open moves between -1 (stay
		// open) and 0 (close), and an unopened one between -1 and 1 (open).
		if (lessonInfo.getBuyState() == 1) {
			if (lessonInfo.isHasOpen()) {
				// 已开课
				if (lessonInfo.getLessonOperate() == 0) {
					lessonInfo.setLessonOperate(-1);
				} else {
					lessonInfo.setLessonOperate(0);
				}
			} else {
				// 未开课
				if (lessonInfo.getLessonOperate() == 1) {
					lessonInfo.setLessonOperate(-1);
				} else {
					lessonInfo.setLessonOperate(1);
				}
			}

			// A slot already present is removed because the second toggle undoes the first change;
			// new entries are re-sorted so selectedLessons stays in time order.
			int index = ReserveLessonManager.indexOfSameLesson(selectedLessons, lessonInfo);
			if (index >= 0) {
				selectedLessons.remove(index);
			} else {
				selectedLessons.add(lessonInfo);
				ReserveLessonManager.sortLessons(selectedLessons);
			}
			return true;
		} else {
			return false;
		}
	}

	private List<CalendarDay> loadDays() {
		List<CalendarDay> days = CalendarUtils.buildMonthDays();
		// The initial choice happens only once; later rebuilds keep the day the teacher picked.
		if (selectedDay == null) {
			selectedDay = ReserveLessonManager.findDay(days, selectTime);
			AppLogger.debug(tag, "getDays mSelectDay:" + selectedDay);
		}
		refreshDayStates(days);
		AppLogger.debug(tag, "getDays days:" + days);
		return days;
	}

	/**
	 * 监听net是否成功，所有事件均放在监听里<br>
	 */
	private void toggleNetListener(boolean hasCache) {
		// With cached data the grid is already filled, so only a throttled refresh runs; without
		// it a full month fetch runs behind the loading view.
		if (hasCache) {
			ReserveLessonManager.getInstance().refreshLessonsThrottled(responseListener);
		} else {
			ReserveLessonManager.getInstance().fetchMonthLessons(responseListener);
			showLoading();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ok_btn : {
				openResultList();
				break;
			}
			case R.id.setting_to_last_day : {
				setToLastDay();
				break;
			}
			default : {
				break;
			}
		}
	}

	private void openResultList() {
		Intent intent = new Intent(getActivity(), TeacherReserveTimeSettingResultListActivity.class);
		// selectedLessons is created as an ArrayList, so the cast holds; the whole pending list is
		// passed as the extra.
		intent.putExtra("result_list", (ArrayList<ReserveLessonInfo>) selectedLessons);
		getActivity().startActivity(intent);
	}

	/**
	 * 把日期和时间生成课list（过去的时间自动清除）<br>
	 * 
	 * @param oldLessons
	 *            原来的课
	 * @param times
	 *            课时间
	 * @param calendarDay
	 *            日
	 */
	public List<ReserveLessonInfo> generateLessons(List<ReserveLessonInfo> oldLessons, List<Integer> times, CalendarDay calendarDay, boolean isIgnoreCurrent) {
		// Builds one slot for each openable hour on calendarDay, then adds saved state from
		// oldLessons and pending operations from selectedLessons.
		List<ReserveLessonInfo> reserveLessonInfos = new ArrayList<ReserveLessonInfo>(times.size());
		int lessonDuration = ReserveLessonManager.getInstance().getLessonDuration();
		Calendar dayTime = CalendarUtils.getToday();
		dayTime.setTimeInMillis(calendarDay.getTime());
		for (Integer time : times) {
			// Hour 9 with a 45-minute lesson duration gives a begin time of 09:00 and an end time
			// of 09:45 on that day.
			dayTime.set(Calendar.HOUR_OF_DAY, time);
			dayTime.set(Calendar.MINUTE, 0);
			// Hours at or before the current time are dropped unless isIgnoreCurrent is set, which
			// setToLastDay uses to copy a whole past day.
			if (!isIgnoreCurrent) {
				if (dayTime.getTimeInMillis() <= ReserveLessonManager.getCurrentTime()) {
					continue;
				}
			}
			ReserveLessonInfo reserveLessonInfo = new ReserveLessonInfo();
			reserveLessonInfo.setBeginTime(dayTime.getTimeInMillis());
			dayTime.add(Calendar.MINUTE, lessonDuration);
			reserveLessonInfo.setEndTime(dayTime.getTimeInMillis());
			reserveLessonInfos.add(reserveLessonInfo);
			// 全部以原来的课状态为基准
			if (!UplusUtils.isCollectionEmpty(oldLessons)) {
				for (ReserveLessonInfo old : oldLessons) {
					// The early break assumes oldLessons is sorted by begin time; anything at or
					// after midnight of the next day stops the scan.
					if (old.getBeginTime() >= calendarDay.getTime() + 86400000L) {
						break;
					}
					if (old.getBeginTime() >= calendarDay.getTime()) {
						if (CalendarUtils.isSameMinute(reserveLessonInfo.getBeginTime(), old.getBeginTime())) {
							// A match means the slot already exists on the server, so it takes the
							// saved id, buy state and student info and is marked open.
							reserveLessonInfo.setHasOpen(true);
							reserveLessonInfo.setBuyState(old.getBuyState());
							reserveLessonInfo.setStudentShortInfo(old.getStudentShortInfo());
							reserveLessonInfo.setId(old.getId());
							break;
						}
					}
				}
			}
			// 再用最新的选课信息更新
			if (!UplusUtils.isCollectionEmpty(selectedLessons)) {
				for (ReserveLessonInfo selected : selectedLessons) {
					if (CalendarUtils.isSameMinute(reserveLessonInfo.getBeginTime(), selected.getBeginTime())) {
						reserveLessonInfo.setLessonOperate(selected.getLessonOperate());
						break;
					}
				}
			}
		}
		return reserveLessonInfos;
	}

	private void refreshLessons() {
		String accountId = getAccountId();
		List<ReserveLessonInfo> lessonInfos = ReserveLessonManager.getInstance().getCachedLessons(accountId);
		List<Integer> times = ReserveLessonManager.getInstance().getOpenableHours();
		// Leaves the grid unchanged until both the cached lessons and the openable hours are
		// available, for example before the first fetch returns.
		if (lessonInfos == null || times == null) {
			return;
		}
		List<ReserveLessonInfo> reserveLessonInfos = generateLessons(lessonInfos, times, selectedDay, false);
		setColumnCount(reserveLessonInfos.size());
		this.lessonInfos = reserveLessonInfos;
		lessonAdapter.setLessons(this.lessonInfos);
		notifyLessonChanged();
		AppLogger.debug(tag, "refreshLesson reserveLessonInfos:" + reserveLessonInfos);
	}

	/**
	 * 更新预约信息框<br>
	 */
	private void updateLessonCountText() {
		if (UplusUtils.isCollectionEmpty(selectedLessons)) {
			lessonCountText.setVisibility(View.INVISIBLE);
			okBtn.setEnabled(false);
		} else {
			lessonCountText.setVisibility(View.VISIBLE);
			okBtn.setEnabled(true);
			// Entries with operation 1 count as openings and all others as closings; with 2 of
			// each, both tips are shown, joined by a newline.
			int openLessonCount = 0;
			int closeLessonCount = 0;
			for (ReserveLessonInfo lessonInfo : selectedLessons) {
				if (lessonInfo.getLessonOperate() == 1) {
					openLessonCount++;
				} else {
					closeLessonCount++;
				}
			}
			String text = "";
			if (openLessonCount > 0) {
				text = getString(R.string.teacher_reserve_lesson_time_setting_open_tip, openLessonCount);
			}
			if (closeLessonCount > 0) {
				if (!TextUtils.isEmpty(text)) {
					text += "\n";
				}
				text += getString(R.string.teacher_reserve_lesson_time_setting_close_tip, closeLessonCount);
			}
			lessonCountText.setText(text);
		}
	}

	/**
	 * 选中日期和有无课<br>
	 */
	private void refreshDayStates(List<CalendarDay> calendarDays) {
		if (!UplusUtils.isCollectionEmpty(calendarDays)) {
			// Order matters: the selected mark is applied first, then the flag 8 lesson marks,
			// then the purchased-lesson marks.
			markSelectedDay(calendarDays);
			refreshLessonDayTypes(calendarDays);
			markDayHasLesson(calendarDays);
		}
	}

	/**
	 * 刷新最新日期跟课程相关的<br>
	 */
	private void refreshLessonDayTypes(List<CalendarDay> calendarDays) {
		List<ReserveLessonInfo> mLessonInfos = ReserveLessonManager.getInstance().getCachedLessons(getAccountId());
		// 把老师的本地修改的全部临时修改
		if (mLessonInfos != null && !UplusUtils.isCollectionEmpty(selectedLessons)) {
			// Works on copies so local edits change only the calendar marks and never the
			// manager's cached list.
			mLessonInfos = new ArrayList<ReserveLessonInfo>(mLessonInfos);
			List<ReserveLessonInfo> localSelectedLessons = new ArrayList<ReserveLessonInfo>(selectedLessons);
			boolean hasAdd = false;
			for (ReserveLessonInfo selected : localSelectedLessons) {
				// Operation 0 removes a saved lesson and operation 1 adds a planned one, so the
				// flag 8 marks show the schedule as it would be after saving.
				if (selected.getLessonOperate() == 0) {
					ReserveLessonManager.removeSameLesson(mLessonInfos, selected);
				} else if (selected.getLessonOperate() == 1) {
					mLessonInfos.add(selected);
					hasAdd = true;
				}
			}
			AppLogger.info(tag, "refreshDayTypeHasLesson allOpenLessons:");
			if (hasAdd) {
				ReserveLessonManager.sortLessons(mLessonInfos);
			}
		}
		ReserveLessonManager.markDaysWithLessons(calendarDays, mLessonInfos, 8, false);
	}

	/**
	 * 更新日期选中状态<br>
	 */
	private void updateDaySelectState() {
		boolean hasSelectedLessons = anyOpenLesson(lessonInfos);
		if (hasSelectedLessons) {
			// Bit 8 is set when any slot shown for the selected day is open or will be opened, and
			// cleared otherwise.
			selectedDay.setDayType(selectedDay.getDayType() | 8);
		} else {
			selectedDay.setDayType(selectedDay.getDayType() & (~8));
		}
		notifyDayChanged();
	}

	/**
	 * 设置选中的日<br>
	 */
	private void markSelectedDay(List<CalendarDay> calendarDays) {
		ReserveLessonManager.markSelectedDay(calendarDays, selectedDay);
	}

	/**
	 * 把有课的日期标志出来<br>
	 */
	private void markDayHasLesson(List<CalendarDay> days) {
		ReserveLessonManager.markDaysWithPurchasedLessons(days, ReserveLessonManager.getInstance().getCachedLessons(getAccountId()));
	}

	private String getAccountId() {
		return UserInfoManager.getInstance().getUserInfo().getAccountId();
	}

	private void setColumnCount(int lessonCount) {
		ReserveLessonManager.setTimeItemHeight(lessonGrid, lessonCount);
	}

	private void setToLastDay() {
		AppLogger.debug(tag, "setToLastDay");
		// The previous day is exactly 86400000 ms earlier, with day type 0.
		CalendarDay lastDay = previousDay(selectedDay);
		if (lastDay != null) {
			String accountId = getAccountId();
			List<ReserveLessonInfo> lessonInfos = ReserveLessonManager.getInstance().getCachedLessons(accountId);
			List<Integer> times = ReserveLessonManager.getInstance().getOpenableHours();
			if (lessonInfos == null || times == null) {
				return;
			}
			// isIgnoreCurrent is true so that hours of the earlier day already in the past are
			// still generated and can be copied.
			List<ReserveLessonInfo> reserveLessonInfos = generateLessons(lessonInfos, times, lastDay, true);
			boolean hasOpenLesson = false;
			for (ReserveLessonInfo info : reserveLessonInfos) {
				hasOpenLesson = isOpenLesson(info);
				if (hasOpenLesson) {
					break;
				}
			}
			if (!hasOpenLesson) {
				showToast(getString(R.string.teacher_reserve_lesson_time_setting_to_last_day_no_lesson));
				return;
			}
			// dayTime shifts each earlier slot onto the selected day; for example, 10:00 on the
			// 9th is matched with 10:00 on the 10th.
			long dayTime = selectedDay.getTime() - lastDay.getTime();
			boolean reverseOpen = false;
			for (ReserveLessonInfo reverseInfo : reserveLessonInfos) {
				reverseOpen = isOpenLesson(reverseInfo);
				for (ReserveLessonInfo nowInfo : this.lessonInfos) {
					if (CalendarUtils.isSameMinute(reverseInfo.getBeginTime() + dayTime, nowInfo.getBeginTime())) {
						// Slots whose open state already matches are skipped; any other slot is
						// toggled to copy the earlier day's state, though toggleLessonSelect
						// changes only buy state 1.
						if (reverseOpen == isOpenLesson(nowInfo)) {
							continue;
						}
						toggleLessonSelect(nowInfo);
						AppLogger.debug(tag, "reverseLessonSelectState nowInfo:" + nowInfo);
					}
				}
			}
			updateLessonCountText();
			notifyLessonChanged();
			updateDaySelectState();
		}
	}

	private boolean isOpenLesson(ReserveLessonInfo info) {
		// A slot counts as open if it is to be opened (1), or is already open with no pending
		// change (-1); an open slot marked 0 does not count.
		return info.getLessonOperate() == 1 || (info.isHasOpen() && info.getLessonOperate() == -1);
	}

	private CalendarDay previousDay(CalendarDay currentDay) {
		return new CalendarDay(currentDay.getTime() - 86400000L, 0);
	}

	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadBar.setVisibility(View.VISIBLE);
		emptyContent.setVisibility(View.GONE);
	}

	private void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
	}

	private void showEmptyTip() {
		prepareTip();
		loadingLayout.setVisibility(View.VISIBLE);
		loadBar.setVisibility(View.GONE);
		emptyContent.setVisibility(View.VISIBLE);
	}

	private void notifyDayChanged() {
		dayAdapter.notifyDataSetChanged();
	}

	private void notifyLessonChanged() {
		lessonAdapter.notifyDataSetChanged();
		refreshLineView();
	}

	/**
	 * 是否有本地修改的课程<br>
	 */
	public boolean hasSelectedLessons() {
		return !UplusUtils.isCollectionEmpty(selectedLessons);
	}

	/**
	 * 刷新课line<br>
	 */
	private void refreshLineView() {
		if (lessonInfos != null) {
			selectList.clear();
			for (ReserveLessonInfo lessonInfo : lessonInfos) {
				selectList.add(ReserveLessonManager.isLessonActionable(lessonInfo));
			}
			lineView.setSelectList(selectList);
			lineView.invalidate();
		}
	}
	private OnResponseListener responseListener = new OnResponseListener() {
		@Override
		public void onResponse(NetResponse response) {
			// The response can arrive after the fragment is detached, and getString and view
			// updates need it attached, so such responses are dropped.
			if (isAdded()) {
				if (NetResponse.isSucess(response)) {
					// On success, marks, slots and loading state are all rebuilt from the new
					// cache while the teacher's pending selections are kept.
					refreshLessonDayTypes(days);
					markDayHasLesson(days);
					notifyDayChanged();
					refreshLessons();
					hideLoading();
				} else {
					// A failure shows the empty tip only when there is no cached data; otherwise
					// the stale cache stays on screen.
					if (!ReserveLessonManager.getInstance().hasCachedLessons(getAccountId())) {
						showEmptyTip();
						showToast(NetResponse.getDesc(response,
								getString(R.string.teacher_reserve_lesson_time_setting_get_time_failed_tip)));
					} else {
						hideLoading();
					}
				}
			}
		}
	};

	private void prepareTip() {
		if (tipFragment == null) {
			tipFragment = new TipFragment();
			tipFragment.setImageRes(R.drawable.icon_data_null);
			tipFragment.setUpText(getString(R.string.reserve_net_err));
		}
		showFragment(tipFragment);
	}

	private void showFragment(Fragment fragment) {
		// Adds the tip only once; commitAllowingStateLoss lets the commit run even if the state
		// was saved before the response came back.
		if (fragment != null && !fragment.isAdded()) {
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.empty_content_ll, fragment);
			transaction.commitAllowingStateLoss();
		}
	}

	private boolean anyOpenLesson(List<ReserveLessonInfo> ReserveLessonInfos) {
		boolean hasOpenLesson = false;
		// Returns false for an empty list; it stops at the first open slot.
		for (ReserveLessonInfo info : ReserveLessonInfos) {
			hasOpenLesson = isOpenLesson(info);
			if (hasOpenLesson) {
				break;
			}
		}
		return hasOpenLesson;
	}
}
