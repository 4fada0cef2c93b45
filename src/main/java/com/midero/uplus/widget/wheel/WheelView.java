package com.midero.uplus.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.midero.uplus.widget.wheel.adapter.ListWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the current item sits in the middle row with the neighbouring items
 * above and below it. Dragging moves the wheel one item per row height; a tap on a row above or
 * below the middle moves that row to the middle. Every change of the current item is reported to
 * the changing listeners.
 */
public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int ITEM_HEIGHT_DP = 40;
	private static final int TEXT_SIZE_SP = 18;

	/** Draws divider lines above and below the middle row, as in a picker dialog. */
	public boolean dialogMode;
	/** Draws the middle row's text bold in the highlight colour. */
	public boolean highlightSelection;
	/** Draws a shaded band behind the middle row. */
	public boolean selectorEnabled;

	private ListWheelAdapter<?> adapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private boolean cyclic = false;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Paint selectorPaint = new Paint();
	private final int itemHeight;

	// Drag state: the distance dragged since the last item step.
	private float lastTouchY;
	private float downY;
	private float dragOffset;
	private boolean dragged;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT_DP,
				getResources().getDisplayMetrics());
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
		linePaint.setStrokeWidth(2);
		selectorPaint.setColor(Color.argb(0x22, 0x00, 0x00, 0x00));
	}

	/**
	 * Sets the items; null empties the wheel. The current item is kept when the new items still
	 * hold it, otherwise it moves to the last item, without telling the listeners.
	 */
	public void setViewAdapter(ListWheelAdapter<?> adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		if (count == 0) {
			currentItem = 0;
		} else if (currentItem >= count) {
			currentItem = count - 1;
		}
		dragOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count > 0 ? count : 1;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Moves to the item. On a cyclic wheel an index outside the items wraps round; otherwise it is
	 * ignored. The listeners are told when the current item changes. Nothing is animated.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			dragOffset = 0;
			invalidate();
			notifyChangingListeners(old, currentItem);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int wanted = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		int height = resolveSize(wanted, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		float top = centerY - itemHeight / 2f;
		float bottom = centerY + itemHeight / 2f;
		if (selectorEnabled) {
			canvas.drawRect(0, top, getWidth(), bottom, selectorPaint);
		}
		if (dialogMode) {
			canvas.drawLine(0, top, getWidth(), top, linePaint);
			canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
		}
		if (count == 0) {
			return;
		}
		int half = visibleItems / 2 + 1;
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		float baselineShift = -(metrics.ascent + metrics.descent) / 2f;
		for (int offset = -half; offset <= half; offset++) {
			int index = currentItem + offset;
			if (index < 0 || index >= count) {
				if (!cyclic) {
					continue;
				}
				index = ((index % count) + count) % count;
			}
			float y = centerY + offset * itemHeight + dragOffset;
			boolean middle = offset == 0;
			if (middle && highlightSelection) {
				textPaint.setColor(Color.rgb(0xff, 0x66, 0x00));
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				textPaint.setColor(middle ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0x99, 0x99, 0x99));
				textPaint.setTypeface(Typeface.DEFAULT);
			}
			canvas.drawText(adapter.getItemText(index).toString(), centerX, y + baselineShift, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			downY = event.getY();
			lastTouchY = downY;
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - lastTouchY;
			lastTouchY = event.getY();
			if (Math.abs(event.getY() - downY) > itemHeight / 4f) {
				dragged = true;
			}
			dragOffset += dy;
			// Each full row dragged steps one item: dragging down shows earlier items.
			while (dragOffset >= itemHeight && canStep(-1)) {
				float rest = dragOffset - itemHeight;
				setCurrentItem(currentItem - 1);
				dragOffset = rest;
			}
			while (dragOffset <= -itemHeight && canStep(1)) {
				float rest = dragOffset + itemHeight;
				setCurrentItem(currentItem + 1);
				dragOffset = rest;
			}
			// At either end of a non-cyclic wheel the drag stops at the end item.
			if ((dragOffset > 0 && !canStep(-1)) || (dragOffset < 0 && !canStep(1))) {
				dragOffset = 0;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				// A tap on a row above or below the middle brings that row to the middle.
				int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
				if (rows != 0) {
					setCurrentItem(currentItem + rows);
				}
			} else if (Math.abs(dragOffset) > itemHeight / 2f) {
				setCurrentItem(currentItem + (dragOffset > 0 ? -1 : 1));
			}
			dragOffset = 0;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			dragOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	private boolean canStep(int step) {
		if (cyclic) {
			return true;
		}
		int target = currentItem + step;
		return target >= 0 && target < getItemsCount();
	}
}
