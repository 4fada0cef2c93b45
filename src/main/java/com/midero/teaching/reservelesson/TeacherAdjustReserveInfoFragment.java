/*
 * Shows a teacher one lesson reservation in one of two modes: a plain view whose button leads to
 * choosing another time, or a confirm view that shows the old and new times and submits the
 * change. The factory methods pack the reservations and a mode flag into the arguments. onCreate
 * reads them back, and onCreateView wires the views and then fills them. On success, commitAdjust
 * posts ReserveAdjustSuccessEvent; the fragment's own subscriber, registered in onCreate and
 * removed in onDestroy, receives it and finishes the activity.
 */
package com.midero.teaching.reservelesson;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

/**
 * 老师调课信息Fragment，包含直接调课和确认调课2种视图效果
 * 
 */
public class TeacherAdjustReserveInfoFragment extends BaseFragment {
	/**
	 * Holds the fragment most recently built by either factory method; each call overwrites it.
	 */
	private static TeacherAdjustReserveInfoFragment instance;

	private TextView toSelectNewReserveText;
	private ImageView headImg;
	private TextView studentNameText;
	private TextView studentDetailText;
	private TextView originalReserveDateText;

	private CommonDialog reselectDialog;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Read from the arguments in onCreate; both factories always supply it.
	 */
	private ReserveLessonInfo originalReserve;
	private DisplayImageOptions displayImageOptions = UplusUtils.createDisplayOptions(true);

	private View adjustWayLayout;
	private View adjustReserveNoticeLayout;
	
	private TextView newReserveDateText;
	private View newReserveDateLayout;
	
	/**
	 * Chooses the layout, the button label and the click behaviour. It is true only for fragments
	 * built by newConfirmInstance.
	 */
	private boolean isAdjustConfirm;
	private CommonDialog confirmDialog;
	/**
	 * Stays null for fragments made by newInstance, which store no "new_reserve" key. Every read
	 * of it sits on a path reached only when isAdjustConfirm is true.
	 */
	private ReserveLessonInfo newReserve;

	/**
	 * Builds the confirm mode. Both reservations are stored under the keys that onCreate reads
	 * back.
	 */
	public static TeacherAdjustReserveInfoFragment newConfirmInstance(ReserveLessonInfo originalReserve, ReserveLessonInfo newReserve){
		instance = new TeacherAdjustReserveInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("original_reserve", originalReserve);
		bundle.putSerializable("new_reserve", newReserve);
		bundle.putBoolean("is_adjust_reserve_confirm", true);
		instance.setArguments(bundle);
		return instance;
	}
	/**
	 * Builds the plain mode with only the original reservation, so newReserve ends up null.
	 */
	public static TeacherAdjustReserveInfoFragment newInstance(ReserveLessonInfo data) {
		instance = new TeacherAdjustReserveInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("original_reserve", data);
		bundle.putBoolean("is_adjust_reserve_confirm", false);
		instance.setArguments(bundle);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here rather than in onCreateView means success events are received for the
		// fragment's whole life, including the one this fragment posts itself.
		EventBus.getDefault().register(eventSubscriber);
		Bundle bundle = getArguments();
		originalReserve = (ReserveLessonInfo) bundle.getSerializable("original_reserve");
		newReserve = (ReserveLessonInfo) bundle.getSerializable("new_reserve");
		isAdjustConfirm= bundle.getBoolean("is_adjust_reserve_confirm");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so the container's layout params are not applied to the root
		// view.
		View rootView = inflater.inflate(R.layout.teacher_adjust_reserve_info_fragment, null);
		bindViews(rootView);
		// Must run after bindViews, because it writes into the view fields that bindViews assigns.
		bindData();
		return rootView;
	}

	private void bindViews(View rootView) {
		toSelectNewReserveText = (TextView) rootView.findViewById(R.id.to_select_new_reserve_text);
		headImg = (ImageView) rootView.findViewById(R.id.head_img);
		studentNameText = (TextView) rootView.findViewById(R.id.student_name_text);
		studentDetailText = (TextView) rootView.findViewById(R.id.student_detail_text);
		originalReserveDateText = (TextView) rootView.findViewById(R.id.original_reserve_date_text);
		adjustWayLayout = rootView.findViewById(R.id.adjust_way_ll);
		adjustReserveNoticeLayout = rootView.findViewById(R.id.adjust_reserve_notice_ll);
		newReserveDateLayout = rootView.findViewById(R.id.new_reserve_date_ll);
		newReserveDateText = (TextView) rootView.findViewById(R.id.new_reserve_date_text);
		toSelectNewReserveText.setOnClickListener(clickListener);
	}

	private void bindData() {
		UserInfo studentUserInfo = originalReserve.getStudentShortInfo();
		imageLoader.displayImage(studentUserInfo.getHeadPortraitUrl(), headImg, displayImageOptions);
		// The student name is shortened by UplusUtils.truncateString with a limit of 5.
		String studentName = UplusUtils.truncateString(studentUserInfo.getUserName(), 5);
		studentNameText.setText(studentName);
		String studentDetail = studentUserInfo.getGrade();
		// The city is appended after a single space only when it is non-null. For example, grade
		// "G3" and city "C" give "G3 C"; a null city leaves just "G3".
		if(studentUserInfo.getCity()!=null){
			studentDetail=studentDetail+" "+studentUserInfo.getCity();
		}
		studentDetailText.setText(studentDetail);
		String reserveDate = UplusUtils.formatTimeRange(originalReserve.getBeginTime(), originalReserve.getEndTime(), true);
		originalReserveDateText.setText(reserveDate);
		// In confirm mode the notice and adjust-way sections are hidden and the new time range is
		// shown. Plain mode does the reverse and shows no new date at all.
		if(isAdjustConfirm){
			adjustReserveNoticeLayout.setVisibility(View.GONE);
			adjustWayLayout.setVisibility(View.GONE);
			newReserveDateLayout.setVisibility(View.VISIBLE);
			String newReserveDate = UplusUtils.formatTimeRange(newReserve.getBeginTime(), newReserve.getEndTime(), true);
			newReserveDateText.setText(newReserveDate);
			toSelectNewReserveText.setText(ResourceCache.getString(R.string.teacher_adjust_reserve_confirm));
		}else{
			adjustReserveNoticeLayout.setVisibility(View.VISIBLE);
			adjustWayLayout.setVisibility(View.VISIBLE);
			newReserveDateLayout.setVisibility(View.GONE);
			toSelectNewReserveText.setText(ResourceCache.getString(R.string.teacher_adjust_reserve_choose_other_time));
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.to_select_new_reserve_text:
				if(isAdjustConfirm){
					// The format string receives the student name, then the old range, then the
					// new range, each in the simple time-range format.
					String content = getActivity().getResources().getString(R.string.teacher_adjust_reserve_confirm_show_different,
							originalReserve.getStudentShortInfo().getUserName(),
							UplusUtils.formatTimeRangeSimple(originalReserve.getBeginTime(), originalReserve.getEndTime()),
							UplusUtils.formatTimeRangeSimple(newReserve.getBeginTime(), newReserve.getEndTime()));
					confirmDialog = new CommonDialog(getActivity(), 
							UplusUtils.formatDialogMessage(content, getActivity()), 
							new String[]{
							ResourceCache.getString(R.string.cancel_button_str),
							ResourceCache.getString(R.string.sure_button_str)
								}, 1);
					confirmDialog.setCallback(new DialogListener() {
						
						@Override
						public void onDismiss(Object data) {
						}
						
						@Override
						public void onConfirm(Object data) {
							// The request is sent before the dialog closes, and its progress
							// indicator replaces the dialog.
							commitAdjust();
							confirmDialog.dismiss();
						}
						
						@Override
						public void onCancel(Object data) {
							confirmDialog.dismiss();
						}
					});
					confirmDialog.show();
				}else{
					// In plain mode the click only opens the reservation screen for the original
					// lesson; nothing is sent from here.
					ActivityNavigator.openReserveLesson(getActivity(), originalReserve);
				}
				break;
			}
		}
	};

	/** 提交调课 */
	private void commitAdjust() {
		// The progress indicator is dismissed at the start of the response handler, so it closes
		// on every outcome.
		showProgress(ResourceCache.getString(R.string.teacher_adjust_reserve_commit), true);
		// Only the original reservation id and the new begin time are sent; the new end time is
		// not part of the request.
		ReserveLessonManager.getInstance().adjustReserve(originalReserve.getId(), newReserve.getBeginTime(), new OnResponseListener() {

			@Override
			public void onResponse(NetResponse response) {
				dismissProgress();
				if (NetResponse.isSucess(response)) {
					// The status drives three outcomes: 1 confirms the change and posts the
					// success event, 0 opens a dialog built from "des" that offers to reselect,
					// and any other value shows "des" as a toast.
					int status = (Integer) response.getData("status");
					if (status == 1) {
						showToast(ResourceCache.getString(R.string.teacher_adjust_reserve_adjust_success));
						EventBus.getDefault().post(new ReserveAdjustSuccessEvent());
					} else if (status == 0) {
						// Stops here if the fragment has been detached by the time the response
						// arrives, because the dialog needs an activity.
						if (getActivity() == null) {
							return;
						}
						String des = (String) response.getData("des");
						// The dialog is built again for each status-0 response, so its text is the
						// des of the latest response.
						reselectDialog = null;
						if (reselectDialog == null) {
							reselectDialog = new CommonDialog(getActivity(),
											UplusUtils.formatDialogMessage(des, getActivity()),
											new String[] { ResourceCache.getString(R.string.cancel_button_str),
													ResourceCache.getString(R.string.teacher_adjust_reserve_reselect) }, 1);
							reselectDialog.setCallback(new DialogListener() {
								@Override
								public void onCancel(Object data) {
									reselectDialog.dismiss();
								}

								@Override
								public void onConfirm(Object data) {
									// 关闭调课弹窗, 重新选择新的预约时间
									getActivity().setResult(TeacherReserveLessonModifyTimeFragment.CONFIRM_RESULT_CODE);
									reselectDialog.dismiss();
									getActivity().finish();
								}

								@Override
								public void onDismiss(Object data) {
								}
							});
						}
						reselectDialog.show();
					} else {
						String des = (String) response.getData("des");
						showToast(des);
					}
				} else {
					// getDesc is given a fallback message to use when the failed response carries
					// no description of its own.
					showToast(response.getDesc(ResourceCache.getString(R.string.teacher_adjust_reserve_adjust_fail)));
				}
			}
		});
	}
	
	/**
	 * EventBus locates onEventMainThread by its name and calls it on the main thread. Any
	 * ReserveAdjustSuccessEvent posted while this object is registered closes the hosting
	 * activity.
	 */
	private Object eventSubscriber = new Object(){
		public void onEventMainThread(ReserveAdjustSuccessEvent event) {
			AppLogger.debug(tag, "onEvent TeacherAdjustReserveSuccessAndClose " + event);
			// 调课成功后关闭当前页面
			getActivity().finish();
		}
	};

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate, so no event reaches this fragment after it is
		// destroyed.
		EventBus.getDefault().unregister(eventSubscriber);
		super.onDestroy();
	}
}
