package com.midero.uplus.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes, judged from how much of the activity's window
 * the keyboard covers.
 */
public class KeyboardUtil {

	public interface NetworkStateListener {
		/** isKbShown is true once the keyboard is up, false once it is down. */
		void onStateChanged(boolean isKbShown);
	}

	/**
	 * Calls the listener on each change of the keyboard state while the activity's content view
	 * is laid out. The keyboard counts as shown when it hides more than a quarter of the window.
	 */
	public static void addKeyboardListener(Activity activity, final NetworkStateListener listener) {
		if (activity == null || listener == null) {
			return;
		}
		final View root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		if (root == null) {
			return;
		}
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private Boolean shown;

			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				root.getWindowVisibleDisplayFrame(visible);
				int screenHeight = root.getRootView().getHeight();
				if (screenHeight <= 0) {
					return;
				}
				boolean isShown = screenHeight - visible.bottom > screenHeight / 4;
				if (shown == null || shown != isShown) {
					shown = isShown;
					listener.onStateChanged(isShown);
				}
			}
		});
	}

	public static void setListener(Activity activity, NetworkStateListener listener) {
		addKeyboardListener(activity, listener);
	}
}
