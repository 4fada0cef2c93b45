/*
 * Wraps an Android Dialog that holds a caller-supplied content view, an optional title with a
 * divider, and one button. The setters store their settings first. show() builds the real Dialog
 * on its first call, copies those settings onto it, and reuses it on later calls. The button
 * click, the dismissal and key events all come back through this object, which passes them to the
 * DialogListener and the optional key listener.
 */
package com.midero.uplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.midero.teaching.R;

public class ButtonDialog implements OnDismissListener, OnClickListener, OnKeyListener{

	private Dialog dialog;
	private Context context;
	private String buttonText;
	private String titleText;
	private int buttonTextColor = Color.BLACK;
	private View content;
	private DialogListener listener;
	private final int defaultColor = Color.BLACK;
	private Button leftButton; 
	private TextView titleView;
	private ViewGroup container;
	private boolean canceledOnTouchOutside = true;
	/**
	 * Copied onto the Dialog only when it is built, so calling setCancelable after the first
	 * show() changes nothing on screen.
	 */
	private boolean cancelable = false;
	private OnKeyListener keyListener;
	/**
	 * 0 shows the title and the divider, 1 hides them
	 */
	private int titleMode = 0;
	private View divider;
	
	/**
	 * Constructor
	 * @param context
	 * @param content
	 * @param buttons
	 * @param mode
	 * 1 means buttons holds only the button text
	 * any other value means buttons holds the title and then the button text
	 */
	public ButtonDialog(Context context, View content, String[] buttons, int mode){
		this.context = context;
		this.content = content;
		// Mode 1 needs a one-element array. Any other mode reads two elements, so a shorter array
		// throws ArrayIndexOutOfBoundsException.
		if(mode == 1){
			buttonText = buttons[0];
			this.titleMode  = 1;
		} else {
			this.titleText = buttons[0];
			this.buttonText = buttons[1];
			this.titleMode = 0;
		}
	}
	
	public void setListener(DialogListener listener){
		this.listener = listener;
	}
	
	public void setButtonTextColor(int color){
		this.buttonTextColor = color;
	}
	
	public void show(){
		if (dialog == null) {
			buildDialog();
		}
		dialog.show();
	}
	
	public void setContent(View customView){
		// Before the first show() there are no views yet, so the call is ignored and the
		// constructor's content stays.
		if(this.dialog != null && customView != null){
			this.content = customView;
			container.removeAllViews();
			container.addView(this.content);
		}
	}
	
	/**
	 * build the presentation of dialog.
	 */
	private void buildDialog() {
		// Runs once, from the first show(), and every view field below is assigned here.
		dialog = new Dialog(context, R.style.CustomDialog);

		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.common_single_btn_dialog, null);
		
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		leftButton = (Button)layout.findViewById(R.id.left_button);
		titleView = (TextView)layout.findViewById(R.id.dialog_tittle_text);
		container = (ViewGroup)layout.findViewById(R.id.custom_dialog_viewgroup);
		divider = layout.findViewById(R.id.green_divider);
		if(titleMode == 0){
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(titleText);
			divider.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		
		// With null content, the container keeps whatever the inflated layout put in it.
		if (this.content != null) {
			container.removeAllViews();
			container.addView(content);
		}
		
		leftButton.setTextColor(buttonTextColor);
		leftButton.setText(buttonText);
		leftButton.setOnClickListener(this);

		dialog.setContentView(layout);
		dialog.setOnDismissListener(this);
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		// This runs after setCanceledOnTouchOutside, which switches cancelable on when given true.
		// In this order, a false cancelable still takes effect.
		dialog.setCancelable(cancelable);
		dialog.setOnKeyListener(this);
	}

	public void dismiss(){
		// Any exception from Dialog.dismiss is swallowed, and a dialog never built is skipped.
		try {
			if(dialog != null){
				dialog.dismiss();
			}
		} catch (Exception e) {
			//do nothing
		}
	}
	
	public boolean isShowing(){
		if(dialog != null){
			return dialog.isShowing();
		} else {
			return false;
		}
	}
	
	public void setCanceledOnTouchOutside(boolean canceledOutside){
		this.canceledOnTouchOutside = canceledOutside;
		if(dialog != null){
			dialog.setCanceledOnTouchOutside(canceledOutside);
		}
	}
	
	public void setCancelable(boolean cancelable){
		this.cancelable = cancelable;
	}
	
	public void setOnKeyListener(OnKeyListener listener){
		this.keyListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		// The single button reports onCancel. This class never calls onConfirm.
		if (v == leftButton) {
			if(listener != null){
				listener.onCancel(this);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface d) {
		if(listener != null){
			listener.onDismiss(this);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if(this.keyListener != null){
			return keyListener.onKey(dialog, keyCode, event);
		}
		// Returning false with no key listener leaves key handling, including Back, to the
		// Dialog's defaults.
		return false;
	}
}
