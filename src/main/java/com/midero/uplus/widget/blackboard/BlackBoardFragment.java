package com.midero.uplus.widget.blackboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.midero.teaching.R;

/**
 * 草稿本: a board to draw on with a finger over the page. The drawing is a bitmap that the host
 * keeps between openings (getBitmap, then setBitmap); close asks the host to hide the board.
 */
public class BlackBoardFragment extends Fragment {

	public interface OnCloseListener {
		void hideBlackBoard();
	}

	private OnCloseListener onCloseListener;
	private Bitmap bitmap;

	public void setOnCloseListener(OnCloseListener listener) {
		this.onCloseListener = listener;
	}

	/** The drawing to go on with, or null for a clean board. */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.black_board_fragment, container, false);
		((ViewGroup) view.findViewById(R.id.board_layout)).addView(new BoardView(getActivity()));
		view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onCloseListener != null) {
					onCloseListener.hideBlackBoard();
				}
			}
		});
		return view;
	}

	/** Draws the finger's strokes onto the bitmap. */
	private class BoardView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float lastX;
		private float lastY;

		BoardView(Context context) {
			super(context);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(4);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (bitmap == null && w > 0 && h > 0) {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && bitmap != null) {
				new Canvas(bitmap).drawLine(lastX, lastY, event.getX(), event.getY(), paint);
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
	}
}
