/*
 * View that draws everything except the areas punched into it. punchRect and punchRoundRect add
 * shapes to one clip path, and draw removes that path from the canvas before normal drawing,
 * leaving holes through which whatever lies behind shows. Punched areas only accumulate, because
 * no code here resets the path.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.DeviceInfo;

public class PiercedView extends View {
	private Path clipPath = new Path();

	public PiercedView(Context context) {
		super(context);
	}

	public PiercedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PiercedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void draw(Canvas c) {
		
		// The filter turns on anti-aliasing and bitmap filtering. The DIFFERENCE clip then
		// excludes every punched area from what super.draw can paint.
		c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		c.clipPath(clipPath, Region.Op.DIFFERENCE);
		super.draw(c);
	}
	
	public void punchRect(Rect rect){
		if (rect != null && !rect.isEmpty()) {
			// When the device brand matches DeviceInfo.vendorName, and the model is not the one
			// excluded model string, the rectangle is shifted up by the status bar height. The
			// offset changes the caller's own Rect.
			if (DeviceInfo.vendorName.equalsIgnoreCase(DeviceInfo.getBrand())&& !"Coolpad 5263".equals(DeviceInfo.getModel())) {
				rect.offset(0, 0 - AppConfig.statusBarHeight);
			}
			clipPath.addRect(rect.left, rect.top, rect.right, rect.bottom, Path.Direction.CW);
		}
	}

	public void punchRoundRect(RectF rectF, float rx, float ry) {

		if (rectF != null && !rectF.isEmpty()) {
			if (DeviceInfo.vendorName.equalsIgnoreCase(DeviceInfo.getBrand())) {
				rectF.offset(0, 0 - AppConfig.statusBarHeight);
			}
			// Each edge is pulled in by one pixel, so 10,10,50,50 becomes 11,11,49,49. The vendor
			// offset above also changes the caller's RectF.
			RectF adjustRect = new RectF(rectF.left + 1, rectF.top + 1, rectF.right - 1, rectF.bottom - 1);
			clipPath.addRoundRect(adjustRect, rx, ry, Path.Direction.CW);
		}

	}
}
