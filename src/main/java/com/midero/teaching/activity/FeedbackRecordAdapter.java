/*
 * Builds one list row per FeedbackRecord for a feedback conversation, choosing between two layouts
 * by the record's type code. Records with type "11", "21" or "20" get the server layout with a
 * fixed team avatar. Every other record gets the user layout, which loads the logged-in user's
 * avatar through the shared ImageLoader and unpacks or trims the message text before showing it.
 * The adapter keeps the caller's list itself, not a copy, so positions index straight into
 * whatever that list holds when the view refreshes.
 */
package com.midero.teaching.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.FeedbackRecord;
import com.midero.uplus.model.ProblemFeedback;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FeedbackRecordAdapter extends BaseAdapter {

	private List<FeedbackRecord> records;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Chosen once, when the adapter is built, from whether the current user is a student; a later
	 * change of user does not affect rows built by this instance.
	 */
	private DisplayImageOptions displayOptions = UplusUtils
			.getAvatarOptions(UserInfoManager.getInstance().getUserInfo()
					.isStudent());
	/**
	 * Reassigned on every user-side row built, so after a layout pass these refer to the views of
	 * the last such row.
	 */
	private ProgressBar submitProgress;
	private LinearLayout submitSuccess;
	private Context context;

	public FeedbackRecordAdapter(Context context, List<FeedbackRecord> records) {
		super();
		this.context = context;
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call, and convertView is not used.
		FeedbackRecord record = records.get(position);
		View myView;
		if ("11".equals(record.getType()) || "21".equals(record.getType())
				|| "20".equals(record.getType())) {
			myView = LayoutInflater.from(context).inflate(
					R.layout.auto_feedback_server, null);
			TextView feedbackContent = (TextView) myView
					.findViewById(R.id.feedbackwords_server_txt);
			feedbackContent.setText(record.getText());
			TextView dateTxt = (TextView) myView
					.findViewById(R.id.date_Time_txt);
			ImageView tAdd = (ImageView) myView.findViewById(R.id.t_add_view);

			// Here the record's own identity decides the marker: 1 shows it, and any other value
			// hides it.
			if (record.getIdentity() == 1) {
				tAdd.setVisibility(View.VISIBLE);
			} else {
				tAdd.setVisibility(View.GONE);
			}
			AppLogger.debug("FeedBackAdapter",
					"Record DateTime: " + record.getDateTime());
			// getDateTime is divided by 1000 before formatting, so a value of 1500000 reaches
			// formatRelativeTime as 1500.
			dateTxt.setText(UplusUtils.formatRelativeTime(record.getDateTime() / 1000));
			ImageView coverView = (ImageView) myView
					.findViewById(R.id.cover_server_photo);
			coverView.setImageResource(R.drawable.hjlaoshi_team);
		} else {
			myView = LayoutInflater.from(context).inflate(
					R.layout.auto_add_feedback, null);
			ImageView coverView = (ImageView) myView
					.findViewById(R.id.cover_user_photo);
			// The avatar comes from the logged-in user's portrait URL, resolved through UrlHelper,
			// not from the record.
			imageLoader
					.displayImage(
							UrlHelper.resolveUrl(UserInfoManager.getInstance()
									.getUserInfo().getHeadPortraitUrl()),
							coverView, displayOptions);
			TextView feedbackContent = (TextView) myView
					.findViewById(R.id.feedbackwords_txt);
			TextView dateTxt = (TextView) myView
					.findViewById(R.id.date_Time_txt);
			TextView title_txt = (TextView) myView
					.findViewById(R.id.feedback_title);
			ImageView tAdd = (ImageView) myView.findViewById(R.id.t_add_view);
			// Unlike the server branch, this checks the current user's identity type: 0 hides the
			// marker, and any other value shows it.
			if (UserInfoManager.getInstance().getUserInfo().getIdentityType() == 0) {
				tAdd.setVisibility(View.GONE);
			} else
				tAdd.setVisibility(View.VISIBLE);
			dateTxt.setText(UplusUtils.formatRelativeTime(record.getDateTime() / 1000));
			// The row shows the raw text unless one of the branches below replaces it; title stays
			// null unless the JSON branch sets it.
			String text = record.getText();
			String title = null;
			// Text containing the fixed marker string is parsed as a ProblemFeedback JSON object
			// for its text and title. If parsing throws, the trace is printed and the raw text is
			// shown without a title.
			if (record.getText()!= null && record.getText().contains("cZd+ourXxdTV1F9pQqTunA==")) {
				try {
					ProblemFeedback problem = JsonUtils.getMapper().readValue(
							record.getText(), ProblemFeedback.class);
					text = problem.getText();
					title = problem.getTitle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (record.getText()!= null && record.getText().contains("QQ:")) {
				int position1 = record.getText().lastIndexOf("QQ:");
				text = record.getText().substring(0, position1);
			}
			// The title view is only ever made visible here; without a title it keeps the
			// visibility set in the layout.
			if (title != null) {
				title_txt.setVisibility(View.VISIBLE);
				title_txt.setText(title);
			}
			feedbackContent.setText(text);
			submitProgress = (ProgressBar) myView
					.findViewById(R.id.submit_probar);
			submitSuccess = (LinearLayout) myView
					.findViewById(R.id.submit_suc_lin);
			// Flag 0 hides both submit indicators, and any other flag shows the progress bar; the
			// success layout is hidden either way.
			if (records.get(position).getFlag() == 0) {
				submitProgress.setVisibility(View.GONE);
				submitSuccess.setVisibility(View.GONE);
			} else {
				submitProgress.setVisibility(View.VISIBLE);
				submitSuccess.setVisibility(View.GONE);
			}
		}
		return myView;
	}

}
