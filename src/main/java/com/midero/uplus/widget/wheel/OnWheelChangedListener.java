package com.midero.uplus.widget.wheel;

/**
 * Told when the current item of a WheelView changes, by scrolling or by setCurrentItem.
 */
public interface OnWheelChangedListener {

	/**
	 * @param wheel the wheel whose item changed
	 * @param oldValue the index of the item before the change
	 * @param newValue the index of the item now current
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
