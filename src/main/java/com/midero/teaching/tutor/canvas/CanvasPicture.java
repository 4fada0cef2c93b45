/*
 * A Picture subclass whose endRecording override only calls the inherited method.
 */
package com.midero.teaching.tutor.canvas;

import android.graphics.Picture;

public class CanvasPicture extends Picture{

	@Override
	public void endRecording() {
		super.endRecording();
	}
}
