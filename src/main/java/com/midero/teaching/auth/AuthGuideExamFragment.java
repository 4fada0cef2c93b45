/*
 * Guide screen for the exam step. On each resume it rereads the user info and picks one of two
 * looks from the exam count: a first-time prompt when there is no user or the count is below one,
 * otherwise a failed-attempt prompt. The button opens TeacherAuthExamActivity with the URL from
 * UrlHelper, but only when a network is available; otherwise it shows a toast.
 */
package com.midero.teaching.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ResourceCache;

public class AuthGuideExamFragment extends BaseFragment implements OnClickListener {

	private Button goButton;
	private TextView tipText;
	private ImageView tipImage;
	/**
	 * The value read here is replaced in onResume before refreshExamState uses it.
	 */
	private UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.auth_guide_exam_fragment,
				container, false);
		bindViews(root);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		userInfo = UserInfoManager.getInstance().getUserInfo();
		refreshExamState();
	}

	private void bindViews(View parent) {
		goButton = (Button) parent.findViewById(R.id.go_btn);
		goButton.setOnClickListener(this);
		tipText = (TextView) parent.findViewById(R.id.tip_text_up);
		tipImage = (ImageView) parent.findViewById(R.id.tip_img);
	}

	private void startExam() {
		// The exam page is loaded from a URL, so launching is refused without a network.
		if (NetworkUtils.isNetworkAvailable()) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), TeacherAuthExamActivity.class);
			// The activity receives its page through the "URL" extra.
			intent.putExtra("URL", UrlHelper.getSpreadPretestUrl());
			startActivity(intent);
		}else{
			showToast(getString(R.string.teacher_auth_guid_exam_tip_no_net));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.go_btn:
			startExam();
			break;
		default:
			break;
		}
	}

	public void refreshExamState() {
		// An exam count of 0 shows the first-time state; a count of 2 shows the failed state with
		// red text. The method touches views, so it must run after onCreateView.
		if (userInfo == null || userInfo.getExamCount() < 1) {
			tipImage.setImageResource(R.drawable.auth_status_icon_exam);
			goButton.setText(R.string.teacher_auth_guid_exam_btn_go);
			tipText.setText(R.string.teacher_auth_guid_exam_tip1);
			tipText.setTextColor(ResourceCache.getColor(R.color.text_color2));

		} else {
			tipImage.setImageResource(R.drawable.auth_status_icon_failed);
			goButton.setText(R.string.teacher_auth_guid_exam_failed_go_btn);
			tipText.setText(R.string.teacher_auth_guid_exam_failed_tip1);
			tipText.setTextColor(ResourceCache
					.getColor(R.color.text_color_red));
		}
	}
}
