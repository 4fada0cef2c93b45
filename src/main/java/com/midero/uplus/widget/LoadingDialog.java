/*
 * A modal progress dialog. Its layout mode, fixed at construction, decides which parts of the top
 * area (progress bar, icon, description) and the bottom area (icon, message) are visible. The
 * bottom message is filled in just before showing, from setMessage or a default wait string.
 * Outside touches do not close the dialog, and Back skips the Dialog's default handling.
 */
package com.midero.uplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midero.teaching.R;

/**
 * 加载对话框
 *
 */
public class LoadingDialog extends Dialog {

	private CharSequence message = null;
	ProgressBar topProgress;
	private int layoutMode = -1;
	LinearLayout bottomLayout;
	ImageView topIcon;
	TextView topDescription;
	TextView bottomMessage;

	public LoadingDialog(Context context, int layout_mode) {
		super(context, R.style.NormalDialog);
		this.layoutMode = layout_mode;
		setContentView(R.layout.progress_dialog_layout);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.gravity = Gravity.CENTER;
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_icon_msg_ll);
		bottomMessage = (TextView) findViewById(R.id.bottom_msg_tv);
		ImageView bottomIcon = (ImageView) findViewById(R.id.bottom_icon_iv);
		topProgress = (ProgressBar) findViewById(R.id.top_progress);
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_icon_msg_ll);
		topDescription = (TextView) findViewById(R.id.top_des_tv);
		topIcon = (ImageView) findViewById(R.id.top_icon_iv);
		// the layout mode decides which of the top and bottom views are shown
		switch (layoutMode) {
		// Hides the whole top area and the bottom icon, leaving only the bottom message.
		case 110:
			topLayout.setVisibility(View.GONE);
			bottomIcon.setVisibility(View.GONE);
			break;
		// Shows the progress bar alone in the top area, with no bottom icon.
		case 111:
			topLayout.setVisibility(View.VISIBLE);
			topProgress.setVisibility(View.VISIBLE);
			topDescription.setVisibility(View.GONE);
			topIcon.setVisibility(View.GONE);
			bottomIcon.setVisibility(View.GONE);
			break;
		// Hides the top area and shows the bottom icon next to the message.
		case 112:
			topLayout.setVisibility(View.GONE);
			bottomIcon.setVisibility(View.VISIBLE);
			break;
		// Shows the top area without the progress bar. The top icon and description keep their
		// layout defaults.
		case 113:
			topLayout.setVisibility(View.VISIBLE);
			topProgress.setVisibility(View.GONE);
			bottomIcon.setVisibility(View.GONE);
			break;
		}
		setCanceledOnTouchOutside(false);
	}

	public void setMessage(String message) {
		// Only stored here. The text view picks the message up on the next show().
		this.message = message;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
	}

	/**
	 * 当点击了返回按钮时
	 * 
	 * @see android.app.Dialog#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back returns false without reaching super.onKeyDown, so the Dialog's own Back
			// handling is skipped.
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public void setTopDescription(String description) {
		// Visible only when the layout mode leaves the top description shown. Mode 111 hides it.
		topDescription.setText(description);
	}

	@Override
	public void show() {
		// A null message falls back to the wait string. Either way, the bottom message is made
		// visible.
		if (message != null) {
			bottomMessage.setVisibility(View.VISIBLE);
			bottomMessage.setText(message);
		} else {
			bottomMessage.setVisibility(View.VISIBLE);
			bottomMessage.setText(R.string.dialog_message_wait);
		}
		super.show();
	}
}
