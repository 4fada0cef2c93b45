/*
 * Shows a teacher's profile page: a header with photo, name, subject, fans count, score and online
 * status, plus tutoring statistics, a price layout, and follow and reserve-lesson buttons. The
 * fragment starts from a UserInfo passed in its arguments and binds it in onCreateView; onResume
 * may then fetch the profile again, and bindData rebinds the page from the fresh object. Two
 * EventBus subscribers share the fragment's state. eventSubscriber is registered from onCreate to
 * onDestroy and applies presence, connection, follow and reserve-identity changes even while no
 * view is attached, deferring status redraws through pendingPresenceUpdate. The fragment itself is
 * registered only between onResume and onPause and handles replies to a call started from the
 * status icon; a call arms a 10-second timeout that a reply cancels, otherwise error type 1000 is
 * reported.
 */
package com.midero.uplus.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.manager.XmppManager;
import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.teaching.reservelesson.activity.StudentBuyReserveLessonActivity;
import com.midero.teaching.reservelesson.ReserveLessonStub;
import com.midero.teaching.student.StudentManager;
import com.midero.teaching.teacher.TeacherManager;
import com.midero.teaching.tutor.RtcIq;
import com.midero.teaching.tutor.TutorManager;
import com.midero.teaching.tutor.TutorParams;
import com.midero.uplus.event.FocusChangedEvent;
import com.midero.uplus.event.PresenceChangedEvent;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.FreeListenDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

/**
 * teacher info fragment
 */
public class TeacherInfoFragment extends BaseFragment implements
		OnClickListener {

	/**
	 * Holds the header views found in the current root view so bindHeader and refreshStatusView
	 * reuse them instead of searching again; onCreateView resets the reference so a new layout
	 * gets a new holder.
	 */
	class HeaderViews {
		private ImageView headImage;
		private TextView nameText;
		private TextView subjectText;
		private TextView teachingAgeText;
		private TextView fansNumText;// 粉丝数
		private TextView goodResponseText;// 好评度
		// 老师状态
		private ImageView statusImage;
		// free tag
		private ImageView freeTagImage;
	}

	private View rootView;

	private TextView flowerCountTv;
	private TextView tutorTimeTv;
	private TextView tutorStudentCountTv;
	private TextView reserveButton;
	private HeaderViews headerViews;
	private TextView focusButton;
	private TextView teachingYearTv;
	private TextView jobTitleTv;
	private TextView cityTv;
	private TextView teachingFeatureTv;
	private View authedTeacherIcon,authedIdIcon;
	private TextView teacherRecordTv;
	private TextView tutorExperienceTitleTv;
	private View normalPriceLayout,promotionPriceLayout,noPromotionPriceLayout;
	private TextView lessonPriceTv,promotionPriceTv,originalPriceTv,noPromotionPriceTv,lessonLengthTv;

	// 老师信息，通过jid获取的老师详细信息
	private UserInfo teacherInfo;
	/**
	 * Captured when the fragment is constructed and read again in each onResume, so trial status
	 * and reserve-user checks follow the account signed in when the page comes back.
	 */
	private UserInfo currentUser = UserInfoManager.getInstance().getUserInfo();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions headImageOptions = UplusUtils.getDisplayImageOptions(false);
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the fragment; it carries the call timeout.
	 */
	private Handler handler = new Handler();

	/**
	 * Set once a follow event for this teacher has been applied; loadTeacherInfo then keeps the
	 * local isFocused over the server value, so a reply fetched before the follow cannot undo it.
	 */
	private boolean hasFansUpdated = false;
	/**
	 * Armed by callTeacher; onEventMainThread removes it when a tutor reply arrives first,
	 * otherwise it reports the call as failed.
	 */
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			refreshDelayed();
		}
	};
	private boolean isFocused;
	/**
	 * Built lazily on the first click and reused afterwards, so its study phase is the one known
	 * at that first click.
	 */
	private FreeListenDialog statusPopup;
	private CommonDialog conflictDialog;

	/**
	 * Stores the teacher data and the update flag in the arguments; onCreate reads them back with
	 * the same key strings, so the keys must match in both places.
	 */
	public static final TeacherInfoFragment createInstance(UserInfo userInfo,
			boolean isUpdateUserInfo) {
		TeacherInfoFragment fragment = new TeacherInfoFragment();
		Bundle bundle = new Bundle(2); // 两个元素
		bundle.putSerializable("data_user_info", userInfo);
		bundle.putSerializable("EXTRA_UPDATE_USER_INFO", isUpdateUserInfo);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			teacherInfo = (UserInfo) bundle
					.getSerializable("data_user_info");
			needUpdateUserInfo = bundle.getBoolean(
					"EXTRA_UPDATE_USER_INFO", true);
		}

		// When no update is requested, the passed data counts as a complete profile: a later
		// reload then skips the full-screen loading view, and a failed reload does not replace the
		// page with the empty state.
		infoLoaded = !needUpdateUserInfo;

		// Registered here and released in onDestroy, so presence and follow events keep reaching
		// the fragment while it is paused or its view is gone.
		EventBus.getDefault().register(eventSubscriber);
		AppLogger.info(tag, "isNeedUpdateUserInfo:" + needUpdateUserInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.teacher_info_activity, container,
				false);
		// The old holder points at views of a previous layout; clearing it makes bindHeader build
		// a new holder from this root.
		headerViews = null;
		initViews(rootView);
		bindData();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment itself receives tutor replies only while resumed; onPause unregisters it.
		EventBus.getDefault().register(this);
		// A shared flag keyed by this class name lets other screens ask for a reload; it is
		// cleared at once, so one request triggers one reload.
		needsRefresh = TeachingHelper.getInstance().getFlag(
				TeacherInfoFragment.class.getName());
		if (needUpdateUserInfo || needsRefresh) {
			needUpdateUserInfo = false;
			needsRefresh = false;
			TeachingHelper.getInstance().setFlag(TeacherInfoFragment.class.getName(), false);
			loadTeacherInfo();

		}
		currentUser = UserInfoManager.getInstance().getUserInfo();
		// 如果已经收到了状态变化的推送，则显示变化后的状态
		if (pendingPresenceUpdate) {
			refreshStatusView(headerViews, teacherInfo.getPresenceType());
		}
		// Checked on every resume, so a changed subscription for this teacher's study phase and
		// subject leads to a new subscribe request.
		checkAndRequestTutor();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(eventSubscriber); // unregister to EventBus
	}

	/**
	 * 更新关注按钮状态
	 */
	private void updateFocusButton(boolean isFocused) {
		if (isFocused) {
			focusButton.setBackgroundResource(R.drawable.btn_has_focused_bg);
		} else {
			focusButton.setBackgroundResource(R.drawable.btn_add_focuse_bg);
		}
	}

	/**
	 * init views of information page
	 */
	private void initViews(View root) {
		tutorStudentCountTv = (TextView) root
				.findViewById(R.id.tutor_student_count);
		tutorTimeTv = (TextView) root.findViewById(R.id.tutor_time);
		flowerCountTv = (TextView) root.findViewById(R.id.flower_count);
		teachingYearTv = (TextView) root.findViewById(R.id.info_teaching_year);
		jobTitleTv = (TextView) root.findViewById(R.id.info_job_title);
		cityTv = (TextView) root.findViewById(R.id.info_city);
		teachingFeatureTv = (TextView) root.findViewById(R.id.info_teaching_feature);
		tutorExperienceTitleTv = (TextView) root.findViewById(R.id.tutor_experience_title);
		teacherRecordTv = (TextView) root.findViewById(R.id.teacher_info_rl) ;
		authedTeacherIcon = root.findViewById(R.id.icon_teacher_authed);
		authedTeacherIcon.setOnClickListener(this) ;
		authedIdIcon = root.findViewById(R.id.icon_id_authed) ;
		authedIdIcon.setOnClickListener(this) ;
		focusButton = (TextView) root.findViewById(R.id.focus_tv);
		// Following runs straight from the click, while unfollowing asks for confirmation first.
		// The button stays unclickable until the result returns: a FocusChangedEvent restores it
		// on success, and the failure branch restores it directly.
		focusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isFocused) {
					showUnfocusConfirm();
				} else {
					focusButton.setClickable(false);
					Statistics.getInstance().trackEvent(2201, "教师主页");
					StudentManager.getInstance().focusTeacher(
							teacherInfo.getAccountId(), true,
							new OnResponseListener() {

								@Override
								public void onResponse(NetResponse response) {
									// A reply that arrives after the fragment was removed is
									// ignored, so no toast or event is produced for a detached
									// page.
									if (isAdded()) {
										if (NetResponse.isSucess(response)) {
											// The new fans count comes from the reply and travels
											// in a sticky FocusChangedEvent, which eventSubscriber
											// applies to this page.
											long newFansCount = (Long) response
													.getData("fans_num");
											postFocusEvent(true, newFansCount);// 发出事件
										} else {
											focusButton.setClickable(true);
											showToast(NetResponse
													.getDesc(
															response,
															getString(R.string.focus_failed_tip)));
										}
									}
								}
							});
				}
			}
		});

		normalPriceLayout = root.findViewById(R.id.normal_user_price_ll);
		promotionPriceLayout = root.findViewById(R.id.reserve_user_have_promotion_price_rl);
		noPromotionPriceLayout = root.findViewById(R.id.reserve_user_no_promotion_price_rl);
		lessonPriceTv = (TextView) root.findViewById(R.id.lesson_price_tv);
		promotionPriceTv = (TextView) root.findViewById(R.id.lesson_promotion_price_tv);
		originalPriceTv = (TextView) root.findViewById(R.id.original_price);
		noPromotionPriceTv = (TextView) root.findViewById(R.id.lesson_price_tv2);
		lessonLengthTv = (TextView) root.findViewById(R.id.lesson_length_tv);
		reserveButton = (TextView) root.findViewById(R.id.buy_reserve_lesson_tv);
		reserveButton.setOnClickListener(this);
		loadingLayout = root.findViewById(R.id.loading_layout);
		loadBar = root.findViewById(R.id.loadbar);
		emptyContentLayout = root.findViewById(R.id.empty_content_ll);

	}

	/**
	 * Fills every body view from teacherInfo. It runs once in onCreateView with the passed data
	 * and again after each successful reload, so it sets both the visible and the gone states
	 * instead of assuming a fresh layout.
	 */
	private void bindData() {
		bindHeader();
		// Kept in a field because the follow button's click handler uses it to choose between
		// follow and unfollow.
		isFocused = teacherInfo.getIfBeenFocus();
		updateFocusButton(isFocused);

		// 月时长和总时长
		String tutorTimeText = getString(R.string.info_tutor_time, TimeFormatter.getInstance()
						.formatDurationRounded((int) teacherInfo.getMonthTutorTime()),
				TimeFormatter.getInstance().formatDurationRounded(
						(int) teacherInfo.getTotalTutorTime()));
		tutorTimeTv.setText(highlightAfterColon(tutorTimeText));

		// 月鲜花数目和总鲜花数目
		String flowerText = getString(R.string.info_flower_count, teacherInfo
						.getMonthFlowers(), teacherInfo.getTotalFlowers());
		flowerCountTv.setText(highlightAfterColon(flowerText));

		// 教龄
		String teachingYearText = getString(R.string.info_teaching_year, teacherInfo.getTeachingAge());
		teachingYearTv.setText(highlightAfterColon(teachingYearText));

		// 城市
		String cityText = getString(R.string.info_city, UplusUtils.nullToEmpty(teacherInfo.getCityName()));
		cityTv.setText(highlightAfterColon(cityText));

		// Counts of 100000 or more are shown in units of ten thousand using integer division:
		// 123456 becomes 12 followed by the ten-thousand word, while 99999 is shown in full.
		int totalStudent = teacherInfo.getTotalTutorStudent();
		int monthStudent = teacherInfo.getMonthTutorStudent();

		String totalTutorStudentCountStr = totalStudent + "";
		String monthTutorStudentCountStr = monthStudent + "";
		
		if (totalStudent >= 100000) {// 简化显示
			totalTutorStudentCountStr = totalStudent / 10000 + getString(R.string.ten_thousand_tv);
		}

		if (monthStudent >= 100000) {
			monthTutorStudentCountStr = monthStudent / 10000 + getString(R.string.ten_thousand_tv);
		}
		// Customer-service accounts hide the teacher-only rows, switch two titles and show the
		// feature text in plain text_color3 without the colon highlight. The else branch makes
		// those rows visible again, which matters when a reload changes the account type.
		if (teacherInfo.isCustomerService()) {//判断是否是客服
			authedTeacherIcon.setVisibility(View.GONE);
			teachingYearTv.setVisibility(View.GONE);
			cityTv.setVisibility(View.GONE);
			tutorTimeTv.setVisibility(View.GONE);
			teacherRecordTv.setText(this.getString(R.string.customer_service_tutor_record_title)) ;
			tutorExperienceTitleTv.setText(this.getString(R.string.customer_service_tutor_experience_title)) ;
			teachingFeatureTv.setText(teacherInfo.getTeachingFeature());
			teachingFeatureTv.setTextColor(ResourceCache.getColor(R.color.text_color3));
			
			
			String tip2 = getString(R.string.info_tutor_student_count_custormer_service,
					monthTutorStudentCountStr, totalTutorStudentCountStr);
			tutorStudentCountTv.setText(highlightAfterColon(tip2));
		} else {
			authedTeacherIcon.setVisibility(View.VISIBLE);
			teachingYearTv.setVisibility(View.VISIBLE);
			cityTv.setVisibility(View.VISIBLE);
			tutorTimeTv.setVisibility(View.VISIBLE);
			// 教学特点
			String teachingFeature = UplusUtils.nullToEmpty(teacherInfo.getTeachingFeature());
			// An empty feature falls back to a placeholder text, which is highlighted in
			// text_color4 instead of the default colour.
			if (!TextUtils.isEmpty(teachingFeature)) {
				String teachingFeatureStr = getString(R.string.info_teaching_feature, teachingFeature);
				teachingFeatureTv.setText(highlightAfterColon(teachingFeatureStr));
			} else {
				String teachingFeatureStr = getString(R.string.info_teaching_feature, getString(R.string.info_teaching_feature_empty_tip));
				teachingFeatureTv.setText(highlightAfterColon(teachingFeatureStr, ResourceCache.getColor(R.color.text_color4)));
			}

			String tip2 = getString(R.string.info_tutor_student_count, monthTutorStudentCountStr,
					totalTutorStudentCountStr);
			tutorStudentCountTv.setText(highlightAfterColon(tip2));
		}

		lessonLengthTv.setText(getString(R.string.reserve_lesson_dur, teacherInfo.getTutoruration()));

		bindReserveState();

	};

	/**
	 * Starts from the standard price layout (type 1). Only a reserve-enabled teacher viewed by a
	 * new reserve user switches layouts: a promotion lesson count of 0 or less selects type 4, any
	 * higher count selects type 2 (count 3 gives type 2). Other users keep type 1.
	 */
	private void bindReserveState() {
		showPriceType(1);
		if(teacherInfo.getReserveTeacher() == 1) {
			if(currentUser.isNewReserveUser()) {
				if(teacherInfo.getPromotionLessonCount() <= 0) {
					showPriceType(4);
				} else {
					showPriceType(2);
				}
			}
			reserveButton.setEnabled(true);
			reserveButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.green_btn_bg));
			reserveButton.setTextColor(this.getResources().getColor(R.color.white));
			reserveButton.setText(this.getResources().getString(R.string.buy_reserve_lesson));
		} else {
			reserveButton.setEnabled(false);
			reserveButton.setBackgroundColor(this.getResources().getColor(R.color.translucent_background));
			reserveButton.setTextColor(this.getResources().getColor(R.color.text_color_gray4));
			reserveButton.setText(this.getResources().getString(R.string.buy_reserve_lesson_not_open));
		}
	}
	
	/**
	 * Hides all three price layouts first so a rebind never leaves two of them visible. Each
	 * handled type then shows one layout and writes the lesson price with two decimals; type 2
	 * also shows the struck-out original price. A type with no case leaves all three hidden.
	 */
	private void showPriceType(int type) {
		normalPriceLayout.setVisibility(View.GONE);
		promotionPriceLayout.setVisibility(View.GONE);
		noPromotionPriceLayout.setVisibility(View.GONE);
		switch(type) {
		case 1:
			normalPriceLayout.setVisibility(View.VISIBLE);
			lessonPriceTv.setText(NumberFormatUtils.formatTwoDecimals(teacherInfo.getTutorSalary()));
			break;
		case 2:
			promotionPriceLayout.setVisibility(View.VISIBLE);
			promotionPriceTv.setText(NumberFormatUtils.formatTwoDecimals(teacherInfo.getTutorSalary())) ;
			UplusUtils.setStrikePriceText(originalPriceTv, teacherInfo.getOriginalPrice(), R.string.reserve_lesson_original_price) ;
			break;
		case 4:
			noPromotionPriceLayout.setVisibility(View.VISIBLE);
			noPromotionPriceTv.setText(NumberFormatUtils.formatTwoDecimals(teacherInfo.getTutorSalary()));
			break;
		}
	}

	/**
	 * 发出关注状态变化的事件
	 */
	private void postFocusEvent(boolean isFocused, long fansNum) {
		FocusChangedEvent event = new FocusChangedEvent();
		event.setFansNum(fansNum);
		event.setFocused(isFocused);
		event.setAccountId(teacherInfo.getAccountId());
		EventBus.getDefault().postSticky(event);
	}

	/**
	 * 默认使用text_color3作为高亮显示的颜色
	 */
	private SpannableStringBuilder highlightAfterColon(String tipStr) {
		return highlightAfterColon(tipStr, ResourceCache.getColor(R.color.text_color3));
	}

	/**
	 * 某冒号后面的字符串 高亮
	 */
	private SpannableStringBuilder highlightAfterColon(String tipStr, int colorId) {
		// Colours everything after the first full-width colon '：' to the end of the text. For
		// "AB：12" the colon is at index 2 and the span covers indices 3 to 5. Text with no colon,
		// or with the colon as its last character, is returned uncoloured, and an ASCII colon is
		// not matched. The second argument is a colour value, as supplied by
		// ResourceCache.getColor.
		int index = tipStr.indexOf('：');
		SpannableStringBuilder ssb = new SpannableStringBuilder(tipStr);
		if (index >= 0 && index < tipStr.length() - 1) {
			ssb.setSpan(new ForegroundColorSpan(colorId), index + 1,
					tipStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		} 
		return ssb;
	}

	/**
	 * 创建头部视图的复用引用
	 */
	private HeaderViews createHeaderViews(View root) {
		HeaderViews views = new HeaderViews();
		views.headImage = (ImageView) root.findViewById(R.id.head_img);
		views.nameText = (TextView) root.findViewById(R.id.name_text);
		views.subjectText = (TextView) root.findViewById(R.id.subject_text);
		views.teachingAgeText = (TextView) root
				.findViewById(R.id.teaching_age_text);
		views.fansNumText = (TextView) root.findViewById(R.id.fans_num_text);
		views.goodResponseText = (TextView) root
				.findViewById(R.id.good_response_text);
		views.statusImage = (ImageView) root.findViewById(R.id.status);
		views.freeTagImage = (ImageView) root.findViewById(R.id.free_tag_img);
		return views;
	}

	/**
	 * 绑定基本信息
	 */
	private void bindHeader() {
		// Reuses the cached HeaderViews or builds them from rootView, so onCreateView must set
		// rootView before this runs.
		HeaderViews views;
		if (headerViews != null) {
			views = headerViews;
		} else {
			views = createHeaderViews(rootView);
			headerViews = views;
		}
		final UserInfo userInfo = teacherInfo;
		// A score of zero or less shows the no-score text; a positive score is formatted with one
		// decimal.
		if (userInfo != null && userInfo.getScore() > 0) {
			views.goodResponseText.setText(getString(R.string.fans_count_tv,
					NumberFormatUtils.formatOneDecimal(userInfo.getScore())));
		} else {
			views.goodResponseText
					.setText(getString(R.string.evaluate_score_no));
		}
		// Customer service gets its own tag. Otherwise the free-listen tag appears only when the
		// current user's getTrial() is 1 and the teacher's getExpStatus() is 1. INVISIBLE keeps
		// the tag's space in the layout.
		if (userInfo.isCustomerService()) {
			views.freeTagImage.setVisibility(View.VISIBLE);
			views.freeTagImage.setImageDrawable(ResourceCache
					.getCachedDrawable(R.drawable.customer_service));
		} else if (currentUser.getTrial() == 1
				&& userInfo.getExpStatus() == 1) {
			views.freeTagImage.setVisibility(View.VISIBLE);
			views.freeTagImage.setImageDrawable(ResourceCache
					.getCachedDrawable(R.drawable.free_listen_tag));
		} else {
			views.freeTagImage.setVisibility(View.INVISIBLE);
		}

		if (userInfo.isCustomerService()) {
			views.teachingAgeText.setVisibility(View.INVISIBLE);
			views.subjectText.setText(ResourceCache
					.getString(R.string.customer_service_subject));
			views.nameText.setText(userInfo.getUserName());
			views.fansNumText.setVisibility(View.INVISIBLE);
		} else {
			views.teachingAgeText.setVisibility(View.VISIBLE);
			String subject = UplusUtils.getSchoolStageName(userInfo
					.getStudyPhase())
					+ UplusUtils.getSubjectName(userInfo.getTeachingSubject());
			views.subjectText.setText(subject);
			views.nameText.setText(userInfo.getLastName()
					+ ResourceCache.getString(R.string.teacher));
			views.fansNumText.setVisibility(View.VISIBLE);
		}

		// The listener captures the UserInfo of this bind; each rebind sets a new listener, so
		// after a reload the viewer opens the new portrait URL.
		views.headImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogger.debug(tag,
						"get the head portrait url: "
								+ userInfo.getHeadPortraitUrl());
				ActivityNavigator.openImageViewer((Context) TeacherInfoFragment.this
						.getActivity(), userInfo.getHeadPortraitUrl(), (String) null);
			}
		});
		imageLoader.displayImage(userInfo.getHeadPortraitUrl(), views.headImage, headImageOptions);
		String teachingAgeStr = getString(R.string.info_teaching_year, teacherInfo.getTeachingAge());
		views.teachingAgeText.setText(teachingAgeStr);
		
		String fansNum = getString(R.string.info_fans_num, UplusUtils.formatCount(teacherInfo.getFansNum()));
		views.fansNumText.setText(fansNum);
		// Drawn on every bind so the header shows teacherInfo's current presence, which may
		// already hold a pushed status.
		refreshStatusView(views, userInfo.getPresenceType());
	}

	private void showStatusPopup() {
		if (statusPopup == null) {
			// The fixed fallback phase is used only when teacherInfo is null at the moment the
			// popup is first built.
			int studyPhase = teacherInfo != null ? teacherInfo.getStudyPhase()
					: 140;
			statusPopup = new FreeListenDialog(getActivity(), studyPhase);
		}
		statusPopup.show();
	}

	/**
	 * 刷新老师状态（头部显示）
	 */
	private void refreshStatusView(HeaderViews views, int userPresence) {
		// Maps presence to the status icon: 1 and 3 are drawn as idle, 2 as busy (with a separate
		// icon for customer service), and any other value as away. While XMPP is not connected the
		// status is forced to 0 and therefore drawn as away. The pending flag is cleared because
		// the view now matches teacherInfo.
		AppLogger.info(tag, "refreshStatusView status=" + userPresence);

		pendingPresenceUpdate = false;
		int status = userPresence;
		// 未连接时按离线显示
		if(!XmppManager.getInstance().isConnected()){
			status = 0;
		}
		
		int resId;
		switch (status) {
		default:
			resId = R.drawable.btn_teacher_status_away;
			break;
		case 1:
		case 3:
			resId = R.drawable.btn_teacher_status_idle_selector;
			break;
		case 2:
			if(teacherInfo.isCustomerService()) {
				resId = R.drawable.btn_customer_service_status_busy;
			} else {
				resId = R.drawable.btn_teacher_status_busy;
			}
			break;
		}
		views.statusImage.setImageResource(resId);
		// The listener keeps the status drawn now; a later change takes effect only when
		// refreshStatusView runs again and replaces the listener.
		final int clickStatus = status;
		views.statusImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An idle teacher is called directly, unless the current user is on trial and the
				// teacher is not customer service and has getExpStatus() other than 1; in that
				// case the free-listen dialog opens instead. Busy and away only show a toast.
				if(clickStatus == 1
						|| clickStatus == 3) {
					if(currentUser.getTrial() == 1
						&& teacherInfo.getExpStatus() != 1
						&& !teacherInfo.isCustomerService()
						) {
							showStatusPopup();
					} else {
						callTeacher();
					}
				} else if(clickStatus == 2) {
					showToast(ResourceCache.getString(R.string.teacher_busy_click_tip));
				} else {
					showToast(ResourceCache.getString(R.string.teacher_away_click_tip));
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Handles the two verification icons and the reserve button, which initViews registers
		// with this fragment; the follow button has its own listener.
		switch (v.getId()) {
		case R.id.icon_teacher_authed:
			showToast(this.getString(R.string.teacher_authed_tip)) ;
			break ;
		case R.id.icon_id_authed:
			showToast(this.getString(R.string.id_authed_tip)) ;
			break ;
		case R.id.buy_reserve_lesson_tv:
			Statistics.getInstance().trackEvent(2402, "教师主页");
			openBuyReserveLesson();
			break;
		default:
			break;
		}
	}
	
	CommonDialog unfocusDialog;

	/**
	 * Builds a new dialog on each call and keeps it in unfocusDialog so the callbacks can dismiss
	 * it. The unfollow request is sent from onCancel, while onConfirm only dismisses the dialog.
	 */
	private void showUnfocusConfirm() {
		unfocusDialog = new CommonDialog(getActivity(), UplusUtils.createLeftTextView(getActivity()
						.getString(R.string.sure_to_unfocus), getActivity()), new String[] {
				getString(R.string.sure_button_str),
				getString(R.string.cancel_button_str) }, 1);
		unfocusDialog.setCallback(new DialogListener() {

			@Override
			public void onDismiss(Object tag) {
			}

			@Override
			public void onCancel(Object tag) {
				StudentManager.getInstance().focusTeacher(
						teacherInfo.getAccountId(), false,
						new OnResponseListener() {

							@Override
							public void onResponse(NetResponse response) {
								// On success a sticky FocusChangedEvent carries the new fans count
								// to eventSubscriber, which also makes the button clickable again.
								if (NetResponse.isSucess(response)) {
									long newFansCount = (Long) response
											.getData("fans_num");
									postFocusEvent(false, newFansCount);// 发出事件
								} else {
									if (isAdded()) {
										showToast(getResources()
												.getString(
														R.string.knowledge_share_opt_topic_failed));
									}
									focusButton.setClickable(true);
								}
							}
						});

				unfocusDialog.dismiss();
			}

			@Override
			public void onConfirm(Object tag) {
				unfocusDialog.dismiss();
			}
		});
		unfocusDialog.show();
	}

	/**
	 * Shows a progress message and arms a 10000 ms timeout. A tutor reply in onEventMainThread
	 * removes the timeout; otherwise refreshDelayed reports error type 1000.
	 */
	private void callTeacher() {
		showProgress(getString(R.string.is_call_teacher));
		handler.postDelayed(refreshRunnable, 10000);
		TutorManager.logEvent(currentUser.getAccountId(), teacherInfo.getAccountId());
	}

	/**
	 * 呼叫老师超时后调用，按错误类型1000处理
	 */
	public void refreshDelayed() {
		refreshDelayed(1000);
	}

	/**
	 * 按指定错误类型处理，无子原因
	 */
	public void refreshDelayed(int errorType) {
		handleError(errorType, -1);
	}

	/**
	 * Closes the progress view, looks up a description for reasonCause and records it. Then, only
	 * while the fragment is added, cause 0 opens the no-tutor-time dialog and any other cause
	 * shows the description in a centred toast.
	 */
	public void handleError(int reasonCause, int subReasonCause) {
		AppLogger.info(tag, "onError errorType=" + reasonCause);
		dismissProgress();
		String desc = TutorManager.getCallFailReason(reasonCause);
		Statistics.getInstance().trackEvent(13, desc);
		if (isAdded()) {
			if (reasonCause == 0 && teacherInfo != null) {
				showNoTutorDialog(teacherInfo.getStudyPhase(), subReasonCause);
			} else {
				UplusUtils.showCenterLongToast(desc);
			}
		}
	}

	/**
	 * Reached only between onResume and onPause. Any tutor reply cancels the pending timeout. A
	 * non-empty RTC error is parsed as a decimal int and handled together with its sub-reason; a
	 * missing id is handled as cause -1. A valid reply starts the tutoring activity with the
	 * teacher as remote user and the current user as local user.
	 */
	public void onEventMainThread(XmppMessageEvent event) {
		if ("ID_TUTOR_RESPONSE".equals(event.getId())) {
			AppLogger.debug(tag, "ID_TUTOR_RESPONSE");
			if (isDetached())
				return;
			final RtcIq rtcIq = (RtcIq) event.getContentValue("DATA_RTC");
			// Without teacher data the reply is ignored, and the timeout stays armed.
			if (teacherInfo != null) {
				handler.removeCallbacks(refreshRunnable);
				String rtcError = rtcIq.getRtcError();
				String id = rtcIq.getId();
				if (!TextUtils.isEmpty(rtcError)) {
					handleError(Integer.parseInt(rtcError), rtcIq.getSubReason());
				} else if (TextUtils.isEmpty(id)) {
					handleError(-1, -1);
				} else {
					dismissProgress();
					TutorParams tutorParams = (TutorParams) event
							.getContentValue("DATA_TUTOR_PARMAS");
					tutorParams.setRemoteUserInfo(teacherInfo);
					tutorParams.setLocalUserInfo(currentUser);
					TutorManager.getInstance().startStudentActivity(tutorParams);
				}
			}
		}
	}

	/**
	 * 显示没有时长的提示框
	 */
	private void showNoTutorDialog(int studPhase, int subCause) {
		// Sub-cause 1 selects the no-balance-today text and any other value selects the
		// no-tutor-time text; a non-empty study-stage name is placed in front. Confirming opens
		// recharge for the given study phase.
		String phaseName = UplusUtils.getSchoolStageName(studPhase);
		String noTutorTime;
		if (subCause == 1) {
			noTutorTime = getString(R.string.tip_no_balance_today);
		} else {
			noTutorTime = getString(R.string.no_tutor_time_tip);
		}
		String content;
		if (!TextUtils.isEmpty(phaseName)) {
			content = phaseName + noTutorTime;
		} else {
			content = noTutorTime;
		}
		conflictDialog = new CommonDialog(activity,
				UplusUtils.createLeftTextView(content, activity), new String[] {
						getString(R.string.cancel_btn),
						getString(R.string.recharge_now) }, 1);

		conflictDialog.setCallback(new DialogListener() {

			@Override
			public void onDismiss(Object tag) {

			}

			@Override
			public void onCancel(Object tag) {
				conflictDialog.dismiss();
			}

			@Override
			public void onConfirm(Object tag) {
				conflictDialog.dismiss();
				ActivityNavigator.openPhaseRecharge(activity, studPhase);
			}
		});
		conflictDialog.show();
	}

	/**
	 * Defaults to true, so a fragment created without arguments still fetches its data; onResume
	 * clears the flag after the first fetch.
	 */
	private boolean needUpdateUserInfo = true;
	private boolean needsRefresh;

	/**
	 * Fetches the profile for the shown account. The reply is used only when its account id
	 * matches the current teacher. In that case a pushed presence and a recent local follow state
	 * override the server values, and then the reply becomes teacherInfo and the page is rebound.
	 * A failure shows the empty state only if nothing has loaded yet, plus a toast while the
	 * fragment is added.
	 */
	private void loadTeacherInfo() {
		if (!infoLoaded) {
			showLoading();
		}

		TeacherManager.getInstance().requestSimpleUserInfo(teacherInfo.getAccountId(),
				new OnResponseListener() {

					@Override
					public void onResponse(NetResponse response) {
						hideLoading();
						if (NetResponse.isSucess(response)) {
							UserInfo userInfo = (UserInfo) response.getData("result");
							if (teacherInfo != null && userInfo != null
									&& userInfo.getAccountId().equals(teacherInfo.getAccountId())) {
								if (presenceOverride >= 0) {// 以获取到的推送状态覆盖接口返回的状态
									userInfo.setPresenceType(presenceOverride);
								}
								if (hasFansUpdated) {// 用户刚更新完关注事件，如果关注事件后来到。则以关注事件为准。
									userInfo.setIfBeenFocus(isFocused);
								}
								teacherInfo = userInfo;
								if (isAdded()) {
									bindData();
								}
								infoLoaded = true;
							}
						} else {
							if (!infoLoaded) {
								showEmptyState();
							}
							if (isAdded()) {
								showToast(getResources().getString(
										R.string.teacher_info_update_failure));
							}
						}
					}
				});
		
	}

	/**
	 * Set by eventSubscriber when a change arrives while the fragment is not added; onResume
	 * consumes it.
	 */
	private boolean pendingPresenceUpdate = false;// 等待视图绑定而暂时未刷新出来的订阅状态
	/**
	 * The last presence pushed for this teacher, or -1 if none has arrived; loadTeacherInfo
	 * applies it so a fetched profile does not roll back a newer pushed status.
	 */
	private int presenceOverride = -1;

	/**
	 * True once a full profile is on screen; it decides whether a load shows the spinner and
	 * whether a failure shows the empty state.
	 */
	private boolean infoLoaded = false;

	// 动态变化的老师状态和信息通过eventbus管理
	private Object eventSubscriber = new Object() {
		/**
		 * @param event
		 * @category PRESENCE
		 */
		public void onEventMainThread(PresenceChangedEvent event) {
			// Only an event for the shown account that carries a different presence value counts
			// as a change; an equal value skips the redraw.
			String jid = event.getJid();
			boolean changed = false;
			// 当前查看的老师信息，需要更新状态
			if (teacherInfo.getAccountId().equals(jid)
					&& teacherInfo.getPresenceType() != event.getPresenceType()) {
				teacherInfo.setPresenceType(event.getPresenceType());
				presenceOverride = event.getPresenceType();
				changed = true;
			}

			if (changed) {
				// 仅在fragment已添加时更新视图
				if (isAdded()) {
					refreshStatusView(headerViews, teacherInfo
							.getPresenceType());
				} else {
					pendingPresenceUpdate = true;
				}
			}
		}

		/**
		 * @param event
		 * @category 网络状态变化导致的状态变化
		 */
		public void onEventMainThread(XmppMessageEvent event) {
			// Both reconnection and disconnection trigger a redraw, because refreshStatusView
			// shows away whenever XMPP is not connected.
			if ("ID_XMPP_RECONNECTION_SUCESSFUL".equals(event.getId())
					|| "ID_XMPP_DISCONNECTED".equals(event.getId())) {
				if (isAdded()) {
					refreshStatusView(headerViews, teacherInfo.getPresenceType());
				} else {
					pendingPresenceUpdate = true;
				}
			}
		}

		/**
		 * @param focusEvent
		 * @category 状态：是否关注
		 */
		public void onEventMainThread(FocusChangedEvent focusEvent) {
			AppLogger.debug(tag, "教师信息页收到了改变关注状态的事件：" + focusEvent);

			// Updates the fans text, re-enables the follow button and writes the new state into
			// teacherInfo, so a later bindData shows the same values; hasFansUpdated then protects
			// that state from an older server reply.
			if (focusEvent.getAccountId().equals(teacherInfo.getAccountId())) {
				String fanIcnum = getString(R.string.info_fans_num, UplusUtils
						.formatCount(focusEvent.getFansNum()));
				headerViews.fansNumText.setText(fanIcnum);
				focusButton.setClickable(true);
				isFocused = focusEvent.isFocused();
				updateFocusButton(isFocused);
				teacherInfo.setIfBeenFocus(isFocused);
				teacherInfo.setFansNum(focusEvent.getFansNum());
				hasFansUpdated = true;
			}
		}

		/**
		 * @param event
		 * @category 状态：预约用户身份变化
		 */
		public void onEventMainThread(ReserveLessonStub event) {
			AppLogger.debug(tag, "onEventMainThread NewReserveUserIdentityChangeEvent " + event);
			// A change in the user's reserve identity reloads the profile, and a successful reload
			// rebinds the price and reserve views.
			loadTeacherInfo();
		}
	};

	private View loadingLayout;
	private View loadBar;
	private View emptyContentLayout;
	private TipFragment emptyTipFragment;
	private NetRequest tutorRequest;

	/**
	 * 显示加载视图
	 */
	private void showLoading() {
		// The spinner is shown inside the loading layout, and the empty content is hidden behind
		// it.
		loadingLayout.setVisibility(View.VISIBLE);
		loadBar.setVisibility(View.VISIBLE);
		emptyContentLayout.setVisibility(View.GONE);
	}

	/**
	 * 隐藏加载视图
	 */
	private void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * 显示空状态视图
	 */
	private void showEmptyState() {
		// Only while added, because it uses the child fragment manager. The loading layout stays
		// visible as a container, but the spinner is swapped for the empty content that holds the
		// tip fragment.
		if (isAdded()) {
			showErrorTip();
			loadingLayout.setVisibility(View.VISIBLE);
			loadBar.setVisibility(View.GONE);
			emptyContentLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示空提示
	 */
	private void showErrorTip() {
		// The tip fragment is created once and reused for later failures.
		if (emptyTipFragment == null) {
			emptyTipFragment = new TipFragment();
			emptyTipFragment.setImageRes(R.drawable.icon_data_empty_or_net_error);
			emptyTipFragment.setUpText(UplusUtils.getAppResources().getString(
					R.string.reserve_net_err));
		}
		showChildFragment(emptyTipFragment);
	}

	/**
	 * 显示子fragment
	 */
	private void showChildFragment(Fragment fragment) {
		// A fragment that is already added is skipped, so repeated failures do not replace it
		// again; commitAllowingStateLoss lets the transaction commit even after the activity has
		// saved its state.
		if (fragment != null && !fragment.isAdded()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.empty_content_ll, fragment);
			ft.commitAllowingStateLoss();
		}
	}

	private void requestTutor() {
		// 取消上一次未完成的请求，以最新一次为准
		if (tutorRequest != null) {
			tutorRequest.cancel();
		}
		tutorRequest = TeacherManager.getInstance().subscribeTeacher(
				teacherInfo.getStudyPhase(), teacherInfo.getTeachingSubject(),
				null);
	}

	/**
	 * 检查订阅信息是否有改变。如果是，则刷新
	 */
	private void checkAndRequestTutor() {
		if (TeacherManager.getInstance().isSubscriptionChanged(teacherInfo.getStudyPhase(),
				teacherInfo.getTeachingSubject()))
		{
			requestTutor();
		}
	}

	private void openBuyReserveLesson() {
		Intent intent = new Intent(getActivity(), StudentBuyReserveLessonActivity.class);
		// teacherInfo is passed under the same "data_user_info" key used for this fragment's own
		// arguments.
		intent.putExtra("data_user_info", teacherInfo);
		startActivity(intent);
	}
}
