/*
 * Caps an EditText at inputLen characters and shows message as a centered toast when the user
 * types into a field that is already full.
 */
package com.midero.uplus.util;

import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.Spanned;
import android.widget.EditText;

public class InputLengthLimiter{
	
	public static void limitInputLength(EditText editText, final int inputLen, final String message){
		LengthFilter lengthFilter = new LengthFilter(inputLen) {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if(source!=null && source.length()>0){
					int destLen = (dest==null) ? 0 : dest.length();
					// This is the length left after removing the replaced range, without counting
					// the new text. With inputLen 10 and 10 characters present, typing at the end
					// gives 10, so the input is rejected with the toast. Pasting 5 characters into
					// 8 goes to the base filter, which keeps 2 and shows no toast.
					int dtWillTotalLen = destLen + dstart - dend;
					if(dtWillTotalLen == inputLen){
						UplusUtils.showCenterToast(message);
						return "";
					}
				}
				return super.filter(source, start, end, dest, dstart, dend);
			}
		
		};
		// Any existing LengthFilter is dropped, the other filters keep their order, and the new
		// one is appended last.
		InputFilter[] oldFilters = editText.getFilters();
		int newLength = 0;
		for(int i=0; i<oldFilters.length; i++){
			if(!(oldFilters[i] instanceof LengthFilter)){
				newLength++;
			}
		}
		InputFilter[] newFilters = new InputFilter[newLength + 1];
		int pos = 0;
		for(int i=0; i<oldFilters.length; i++){
			if(!(oldFilters[i] instanceof LengthFilter)){
				newFilters[pos] = oldFilters[i];
				pos++;
			}
		}
		newFilters[pos] = lengthFilter;
		editText.setFilters(newFilters);
	}

}
