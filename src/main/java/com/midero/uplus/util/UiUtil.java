package com.midero.uplus.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

/** View helpers. */
public class UiUtil {

	/** A drop-down menu: focusable, closed by a touch outside it or Back. */
	public static void setupPopupWindow(PopupWindow popup) {
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
