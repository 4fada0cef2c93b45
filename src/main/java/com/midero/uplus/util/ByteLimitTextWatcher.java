/*
 * Trims an Editable after each change until UplusUtils.getWordCount of its text is within
 * maxBytes, deleting backwards from the character before the cursor. It notifies the
 * OverflowListener once per change when anything went over the limit.
 */
package com.midero.uplus.util;

import android.text.Editable;
import android.widget.TextView;

/**
 * 用来限制EditText输入的字节数的简便类，当用户输入超过规定字节数时将之修整为规定值</br>
 */
public class ByteLimitTextWatcher extends SimpleTextWatcher {
	protected final String TAG=getClass().getSimpleName();
	private boolean updating =true;
	private int maxBytes;
	private TextView textView;
	private OverflowListener listener;
	
	

	public ByteLimitTextWatcher(TextView textView,int maxBytes,OverflowListener listener) {
		this.maxBytes = maxBytes;
		this.textView =textView;
		this.listener =listener;
	}



	@Override
	public void afterTextChanged(Editable s) {
		boolean isOverflow =false;
		// updating is cleared during trimming because each delete re-enters this method.
		if(updating){
			int editStart = textView.getSelectionStart()-1;
			int editEnd = textView.getSelectionEnd();
			while (UplusUtils.getWordCount((CharSequence) s.toString()) > maxBytes)  {
				updating =false;
				// With the cursor at the start nothing more can be removed, so the text may stay
				// over the limit.
				if(editStart<0){
					//防止出现越界现象
					isOverflow =true;
					AppLogger.warn(TAG, "editStart = "+editStart+",editEnd = "+editEnd);
					break;
				}
				s.delete(editStart, editEnd);
				editStart --;
				editEnd--;
				isOverflow =true;
			}
			if(isOverflow&&listener!=null){
				listener.onOverflow();
			}
			updating =true;
		}
	}
	
	
	public interface  OverflowListener{
		public abstract void onOverflow();
	}
	
}
