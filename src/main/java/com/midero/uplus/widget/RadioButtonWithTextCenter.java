/*
 * Radio button that keeps its own button drawable and paints it horizontally centred over the
 * normal content, with the vertical position taken from the gravity. The int overload of
 * setButtonDrawable loads the resource and passes it to the Drawable overload. That overload
 * stores the drawable, wires its callback, state and visibility, and invalidates.
 * drawableStateChanged keeps the drawable's state in step with checked and pressed changes, and
 * onDraw sets its bounds and draws it.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

public class RadioButtonWithTextCenter extends RadioButton {
	private Context context;
	private int buttonDrawableRes;
	private Drawable buttonDrawable;

	public RadioButtonWithTextCenter(Context context) {
		super(context);
		this.context = context;
	}

	public RadioButtonWithTextCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void setButtonDrawable(int resid) {

		// The same non-zero resource is not reloaded. A resid of 0 always clears the drawable.
		if (resid != 0 && resid == buttonDrawableRes) {
			return;
		}

		buttonDrawableRes = resid;

		Drawable d = null;
		if (buttonDrawableRes != 0) {
			d = getResources().getDrawable(buttonDrawableRes);
		}
		setButtonDrawable(d);
	}
	
	@Override
    public void setButtonDrawable(Drawable d) {
        if (buttonDrawable != null) {
            
            // The old drawable is detached so it no longer calls back into this view or keeps
            // scheduled animation frames.
            buttonDrawable.setCallback(null);
            unscheduleDrawable(buttonDrawable);
        }
        buttonDrawable = d;
        if (d != null) {
            d.setCallback(this);
            d.setState(getDrawableState());
            d.setVisible(getVisibility() == VISIBLE, false);
            // The minimum height follows the drawable so that it is not clipped vertically.
            setMinHeight(buttonDrawable.getIntrinsicHeight());
        }
        refreshDrawableState();
        invalidate();
    }

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (buttonDrawable != null) {
			buttonDrawable.setState(getDrawableState());
			invalidate();
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final Drawable buttonDrawable = this.buttonDrawable;

		if (buttonDrawable != null) {
			// Only vertical gravity is read. TOP, or anything other than BOTTOM and
			// CENTER_VERTICAL, leaves y at 0.
			final int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			final int buttonHeight = buttonDrawable.getIntrinsicHeight();
			final int buttonWidth = buttonDrawable.getIntrinsicWidth();

			int y = 0;

			switch (gravity) {
			case Gravity.BOTTOM:
				y = getHeight() - buttonHeight;
				break;
			case Gravity.CENTER_VERTICAL:
				// Example: a view height of 60 and a drawable height of 24 give y = 18.
				y = (getHeight() - buttonHeight) / 2;
				break;
			}

			// Horizontal placement ignores gravity: a width of 100 and a drawable width of 30 give
			// a left edge of 35.
			int buttonLeft = (getWidth() - buttonWidth) / 2;
			buttonDrawable.setBounds(buttonLeft, y, buttonLeft + buttonWidth, y + buttonHeight);
			buttonDrawable.draw(canvas);
		}
	}

}
