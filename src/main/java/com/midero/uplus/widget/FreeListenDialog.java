/*
 * Builds a two-button CommonDialog around a left-aligned text message. show() wires its callbacks:
 * one button only dismisses, and the other dismisses and then opens the recharge screen for the
 * stored course id.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

public class FreeListenDialog {

	private Context context;
	private int courseId ;
	private CommonDialog dialog ;
	
	public FreeListenDialog(Context context  , int courseId){
		this.context = context ;
		this.courseId = courseId ;
		// Built in the constructor, so show() can be called right away.
		buildView();
	}
	
	private void buildView(){
		String content = context.getString(R.string.can_only_call_free_listen);
		TextView textView = UplusUtils.createLeftTextView(content, context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// 8 dp above and below, converted to pixels for the device's density.
		params.topMargin = UplusUtils.dpToPx(context, 8.0F);
		params.bottomMargin = UplusUtils.dpToPx(context, 8.0F);
		textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		textView.setLayoutParams(params);
		String[] titles = new String[]{
			context.getString(R.string.cancel_btn),
			context.getString(R.string.recharge_now)
		};
		// Mode 1 with two labels, in cancel-then-recharge order.
		dialog = new CommonDialog(context, textView, titles, 1);
	}
	
	public void show(){
		dialog.show();
		dialog.setLeftTextColor(ResourceCache.getColor(R.color.text_color2));
		dialog.setRightTextColor(ResourceCache.getColor(R.color.text_color0));
		dialog.onHeightChanged(ResourceCache.getColor(R.color.white));
		// A new callback is set on every show() call.
		dialog.setCallback(new DialogListener() {
			
			@Override
			public void onDismiss(Object object) {
				
			}
			
			@Override
			public void onConfirm(Object object) {
				dialog.dismiss();
				// The dialog is dismissed before navigation starts.
				ActivityNavigator.openPhaseRecharge(context, courseId);
			}
			
			@Override
			public void onCancel(Object object) {
				dialog.dismiss();
			}
		});
	}
}
