/*
 * Wraps an Android Dialog in a shared layout that has an optional title, a slot for a custom view
 * and two buttons. The Dialog is built lazily on the first show(); setters made before that only
 * store values, and setters made afterwards also update the live views. Button clicks, dismissal
 * and key events are routed to a single DialogListener and an optional key listener. Subclasses
 * set their custom view and callback before the first show() so that they take effect.
 */
package com.midero.uplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.util.AppLogger;

public class CommonDialog implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener, View.OnClickListener {
	protected Context context;
	private Dialog dialog;
	private LinearLayout backgroundView;
	private ViewGroup customContainer;
	private TextView titleView;
	private View dividerView;
	private Button leftButton;
	private Button rightButton;

	private DialogListener callback;
	private DialogInterface.OnKeyListener keyListener;
	private View customView;

	private final int defaultLeftColor = Color.BLACK;
	private final int defaultRightColor = Color.BLACK;

	/**
	 * Both colours start as black and can be replaced before or after building.
	 */
	private int leftTextColor = defaultLeftColor;
	private int rightTextColor = defaultRightColor;

	private String leftText;
	private String rightText;
	private String titleText;

	private int layoutMode = 0;
	private boolean cancelOnTouchOutside = true;
	private boolean cancelable = true;

	/**
	 * With layout mode 1 the array is read as left and right button text with no title, so it
	 * needs two entries; any other mode is stored as 0 and needs title, left and right entries.
	 */
	public CommonDialog(Context context, View customView, String[] text, int layoutMode) {
		this.context = context;
		this.customView = customView;
		if (layoutMode == 1) {
			this.leftText = text[0];
			this.rightText = text[1];
			this.layoutMode = 1;
		} else {
			this.titleText = text[0];
			this.leftText = text[1];
			this.rightText = text[2];
			this.layoutMode = 0;
		}

	}

	public void setCallback(DialogListener callback) {
		this.callback = callback;
	}

	public void setCustomView(View customView) {
		this.customView = customView;
	}

	/**
	 * Only the first call builds the Dialog; later calls show the same instance again.
	 */
	public void show() {
		if (dialog == null) {
			buildDialog();
		}
		dialog.show();
	}

	public void setRightText(String rightText) {
		this.rightText = rightText;
		if (rightButton != null) {
			rightButton.setText(this.rightText);
		}
	}
	
	/**
	 * Has an effect only when the custom view is itself a TextView; any other view is left
	 * unchanged.
	 */
	public void setCustomText(String text){
		if(customView instanceof TextView){
			TextView tv = (TextView) customView;
			tv.setText(text);
		}
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
		if (titleView != null) {
			titleView.setText(this.titleText);
		}
	}

	private void buildDialog() {
		dialog = new Dialog(this.context, R.style.CustomDialog);
		LinearLayout rootlayout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.common_dialog, null);
		rootlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		this.leftButton = (Button) rootlayout.findViewById(R.id.left_button);
		AppLogger.debug("Dialog", "leftBtn init!!!!!!");
		this.backgroundView = (LinearLayout) rootlayout.findViewById(R.id.dialog_bg_view);
		this.rightButton = (Button) rootlayout.findViewById(R.id.right_button);
		this.titleView = (TextView) rootlayout.findViewById(R.id.dialog_tittle_text);
		this.customContainer = (ViewGroup) rootlayout.findViewById(R.id.custom_dialog_viewgroup);
		this.dividerView = rootlayout.findViewById(R.id.green_divider);

		// The divider is hidden in both modes; only the title's visibility differs between them.
		if (this.layoutMode == 0) {
			this.titleView.setVisibility(View.VISIBLE);
			this.titleView.setText(this.titleText);
			this.dividerView.setVisibility(View.GONE);
		} else {
			this.titleView.setVisibility(View.GONE);
			this.dividerView.setVisibility(View.GONE);
		}

		// The custom view is read only here, so setCustomView after the first show() does not
		// change what is displayed; removeAllViews clears whatever the layout put in the slot
		// first.
		if (customView != null) {
			customContainer.removeAllViews();
			customContainer.addView(customView);
		}
		leftButton.setTextColor(leftTextColor);
		rightButton.setTextColor(rightTextColor);
		leftButton.setText(leftText);
		rightButton.setText(rightText);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		dialog.setContentView(rootlayout);
		dialog.setOnDismissListener(this);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		dialog.setCancelable(cancelable);
		dialog.setOnKeyListener(this);
	}

	/**
	 * Does nothing before the first show(), and any exception thrown while dismissing is ignored.
	 */
	public void dismiss() {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
		this.cancelOnTouchOutside = cancelOnTouchOutside;
	
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		}
	}
	

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		if (dialog != null) {
			dialog.setCancelable(cancelable);
		}
	}

	public void setOnKeyListener(DialogInterface.OnKeyListener keyListener) {
		this.keyListener = keyListener;
	}

	public void onPaddingChanged(int padding) {
	}

	public void onMarginChanged(int margin) {

	}

	public void setLeftTextColor(int color) {
		this.leftTextColor = color;
		if (leftButton != null) {
			leftButton.setTextColor(leftTextColor);
		}
	}

	public void setRightTextColor(int color) {
		this.rightTextColor = color;
		if (rightButton != null) {
			rightButton.setTextColor(rightTextColor);
		}
	}

	public void onHeightChanged(int height) {

	}

	/**
	 * Clicks do not close the dialog themselves; the callback decides, for example by calling
	 * dismiss().
	 */
	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			if (callback != null) {
				callback.onCancel(this);
			}
		} else if (v == rightButton) {
			if (callback != null) {
				callback.onConfirm(this);
			}
		}
	}

	/**
	 * Runs for every dismissal, including dismiss() calls made from inside onConfirm or onCancel.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (callback != null) {
			callback.onDismiss(this);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyListener != null) {
			return keyListener.onKey(dialog, keyCode, event);
		}

		// Returning false when no key listener is set lets the Dialog handle keys such as back on
		// its own, subject to setCancelable.
		return false;
	}

	/**
	 * The Dialog exists only after the first show(), so this must not be called before then.
	 */
	public Window getWindow() {
		return dialog.getWindow();
	}
}
