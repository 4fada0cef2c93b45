/*
 * Draws a grid with columnCount cells per row, one cell per entry of the list given to
 * setSelectList. Each cell first gets a thin outline in the divider color, and then each cell
 * whose entry is true gets a thicker outline in the select color on top. Widths and colors come
 * from ResourceCache when the view is created. setSelectList does not request a redraw itself, so
 * the caller triggers one after changing the list.
 */
package com.midero.teaching.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.util.AttributeSet;
import android.view.View;

import com.midero.teaching.R;
import com.midero.uplus.util.ResourceCache;

import java.util.List;

public class GridLineView extends View {
	private float dividerLineWidth = ResourceCache
			.getDimension(R.dimen.lesson_grid_divider_line_width);
	private float selectLineWidth = ResourceCache
			.getDimension(R.dimen.lesson_grid_select_line_width);
	private int dividerColor = ResourceCache
			.getColor(R.color.lesson_grid_divider_line_color);
	private int selectColor = ResourceCache
			.getColor(R.color.lesson_grid_select_line_color);
	private Paint paint = new Paint();
	private List<Boolean> selectList;
	private int columnCount = 5;

	public GridLineView(Context context) {
		super(context);
		init();
	}

	public GridLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GridLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The save count is recorded before drawGrid saves its layer, so restoreToCount removes
		// that layer even when drawGrid returns early.
		int saveCount = canvas.getSaveCount();
		drawGrid(canvas);
		canvas.restoreToCount(saveCount);
	}

	private void drawGrid(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// 4: alpha layer save flag
		canvas.saveLayer(0, 0, width, height, null,
				4);
		// The layer is cleared to transparent first, so an empty or unsized view draws nothing.
		canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		if (width <= 0 || height <= 0 || selectList == null
				|| selectList.isEmpty()) {
			return;
		}
		int amount = selectList.size();
		// Rows are rounded up: 12 entries in 5 columns give 3 rows, and the last row holds 2
		// cells.
		int lines = amount / columnCount;
		if (amount % columnCount > 0) {
			lines++;
		}
		float dx = 1.0f * width / columnCount;
		float dy = 1.0f * height / lines;
		float strokeWidth = dividerLineWidth;
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(dividerColor);

		for (int i = 0; i < lines; i++) {
			float top = i * dy;
			float bottom = (i + 1) * dy;
			// The first row's top and the last row's bottom move inward by half a stroke, so those
			// edges stay fully inside the view.
			if (i == 0) {
				top += strokeWidth / 2f;
			}
			if (i == lines - 1) {
				bottom -= strokeWidth / 2f;
			}
			for (int j = 0; j < columnCount; j++) {
				// Stops at the end of the list, leaving the rest of a partial last row empty.
				if (i * columnCount + j == selectList.size()) {
					break;
				}
				float left = j * dx;
				float right = (j + 1) * dx;
				if (j == 0) {
					// The outermost vertical edges move a full stroke outside the view, so only
					// the inner dividers appear on the left and right sides.
					left -= strokeWidth;
				}
				if (j == columnCount - 1) {
					right += strokeWidth;
				}
				canvas.drawRect(left, top, right, bottom, paint);
			}
		}

		strokeWidth = selectLineWidth;
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(selectColor);
		for (int i = 0; i < lines; i++) {
			float top = i * dy;
			float bottom = (i + 1) * dy;
			if (i == 0) {
				top += strokeWidth / 2f;
			}
			if (i == lines - 1) {
				bottom -= strokeWidth / 2f;
			}
			for (int j = 0; j < columnCount; j++) {
				int pos = i * columnCount + j;
				// Returns once every entry is drawn; the layer is restored back in onDraw.
				if (pos == selectList.size()) {
					return;
				}
				if (selectList.get(pos)) {
					float left = j * dx;
					float right = (j + 1) * dx;
					// Unlike the dividers, selected outlines in the outer columns move inward by
					// half a stroke, so their full width stays visible.
					if (j == 0) {
						left += strokeWidth / 2f;
					}
					if (j == columnCount - 1) {
						right -= strokeWidth / 2f;
					}
					canvas.drawRect(left, top, right, bottom, paint);
				}
			}
		}
	}

	public void setSelectList(List<Boolean> selectList) {
		this.selectList = selectList;
	}
}
