/*
 * Draws a white crop frame over an image: a 3×3 guide grid, the frame outline, thick marks at the
 * corners and mid-edges, and a handle image on each corner. setBounds(Rect) grows the bounds by
 * half a handle on every side, and draw shrinks them back by the same amount. The frame therefore
 * lands on the rectangle that was passed in, with each handle centred on one of its corners. One
 * Paint is shared by every part and its stroke width is reset before each, and later parts are
 * drawn over earlier ones.
 */
package com.midero.teaching.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.midero.teaching.R;

/**
 * 绘制图片截取矩形边框
 */
public class CropOverlayDrawable extends Drawable{
	/** 画笔 */
	private Paint paint = new Paint();

	/**
	 * Sets up the shared white, anti-aliased outline paint; context must be stored before
	 * initSizes, which reads it to convert dp and load the handle image.
	 */
	public CropOverlayDrawable(Context context){
		paint.setARGB(255, 255, 255, 255);
		paint.setStyle(Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);

		this.context = context;

		initSizes();
	}

	/**
	 * 初始化宽度
	 */
	private void initSizes()
	{
		// Sizes are dp converted to whole pixels; at density 2, strokeWidth is 2 px and the corner
		// marks are 8 px thick and 60 px long.
		strokeWidth = dpToPx(context, 1);
		strokeWidth = Math.max(strokeWidth, 1f);

		// Half a dp can round to 0 on low-density screens, e.g. density 0.75 gives (int)(0.375 +
		// 0.5) = 0, so both thin widths are raised to at least 1 px.
		gridStrokeWidth = dpToPx(context, 0.5f);
		gridStrokeWidth = Math.max(gridStrokeWidth, 1f);
		
		cornerStrokeWidth = dpToPx(context, 4);
		cornerLength = dpToPx(context, 30);

		// The handle image's intrinsic size sets the margin that setBounds adds and draw removes,
		// so it must be loaded before either is called.
		cornerDrawable = context.getResources().getDrawable(R.drawable.clip_point);
	}
	
	/**
	 * 获得宽度
	 */
	public int getCornerWidth(){
		// This is the full handle width; the drawable's bounds extend past the crop rectangle by
		// half of it on the left and half on the right.
		return cornerDrawable.getIntrinsicWidth();
	}

	/**
	 * 绘制裁剪框
	 */
	public void draw(Canvas canvas){
		int left = getBounds().left;
		int top = getBounds().top;
		int right = getBounds().right;
		int bottom = getBounds().bottom;

		// Removes the half-handle margin added by setBounds(Rect), giving the crop rectangle
		// itself; e.g. with a 40 px wide handle and bounds.left at 80, outer.left is 100.
		Rect outer = new Rect(left + cornerDrawable.getIntrinsicWidth() / 2,
				top + cornerDrawable.getIntrinsicHeight() / 2,
				right - cornerDrawable.getIntrinsicWidth() / 2,
				bottom - cornerDrawable.getIntrinsicHeight() / 2);

		//绘制网格
		drawGrid(canvas, outer, 3, 3);
		
		//绘制四个点的矩形框
		paint.setStrokeWidth(strokeWidth);
		canvas.drawRect(outer, paint);
		
		//绘制四个角的L形框
		drawCorners(canvas, outer);
		
		//绘制四个点
		cornerDrawable.setBounds(left, top, left + cornerDrawable.getIntrinsicWidth(), top + cornerDrawable.getIntrinsicHeight());
		// The handle sits at the top-left of the full bounds, which centres it on outer's top-left
		// corner; the other three handles follow the same pattern.
		cornerDrawable.draw(canvas);

		cornerDrawable.setBounds(right - cornerDrawable.getIntrinsicWidth(), top, right, top + cornerDrawable.getIntrinsicHeight());
		cornerDrawable.draw(canvas);
		
		cornerDrawable.setBounds(left, bottom - cornerDrawable.getIntrinsicHeight(), left + cornerDrawable.getIntrinsicWidth(), bottom);
		cornerDrawable.draw(canvas);
		
		cornerDrawable.setBounds(right - cornerDrawable.getIntrinsicWidth(), bottom - cornerDrawable.getIntrinsicHeight(), right, bottom);
		cornerDrawable.draw(canvas);
	}

	/**
	 * 设置范围
	 */
	public void setBounds(Rect newBounds){
		// Widens the requested rectangle by half a handle each way so that handles centred on its
		// corners fit inside the bounds; calls to the four-int setBounds get no margin.
		super.setBounds(new Rect(newBounds.left - cornerDrawable.getIntrinsicWidth() / 2,
				newBounds.top - cornerDrawable.getIntrinsicHeight() / 2,
				newBounds.right + cornerDrawable.getIntrinsicWidth() / 2,
				newBounds.bottom + cornerDrawable.getIntrinsicHeight() / 2));
	}

	@Override
	public void setAlpha(int alpha){

	}

	@Override
	public void setColorFilter(ColorFilter cf){

	}

	@Override
	public int getOpacity(){
		// Only lines and handles are drawn, so everything else stays see-through.
		return PixelFormat.TRANSLUCENT;
	}

	//画笔线宽
	private float strokeWidth;
	//网格线宽
	private float gridStrokeWidth;
	//角落线宽
	private float cornerStrokeWidth;
	
	//长度
	private float cornerLength;
	//绘制图片
	private Drawable cornerDrawable;
	
	private Context context;
	
	/**
	 * dp转化为像素点
	 */
	public int dpToPx(Context context, float dp){
		// Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 30 dp at density 1.5
		// gives (int)(45.5) = 45.
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
	}
	
	/**
	 * 绘制网格
	 */
    private void drawGrid(Canvas canvas, Rect bounds, int horizontalCount, int verticalCount){
        // Integer division places lines at whole multiples of the cell size, so the last cell
        // takes any remainder: a width of 301 with 3 columns gives lines at left + 100 and left +
        // 200.
        int xGrid = bounds.width() / horizontalCount;
        int yGrid = bounds.height() / verticalCount;
        paint.setStrokeWidth(gridStrokeWidth);
        // A count of 3 gives 2 lines, since lines go only between cells and not on the outer
        // edges.
        for (int i = 1; i < horizontalCount; i++)
        {
            canvas.drawLine(bounds.left + xGrid * i, bounds.top,
                    bounds.left + xGrid * i, bounds.bottom, paint);
        }
        for (int i = 1; i < verticalCount; i++)
        {
            canvas.drawLine(bounds.left, bounds.top + yGrid * i, bounds.right,
                    bounds.top + yGrid * i, paint);
        }

    }
    
    /**
     * 绘制裁剪框四个角落的L型框
     */
    private void drawCorners(Canvas canvas, Rect bounds){
        // Each edge gets three thick segments of cornerLength, one from each end and one centred
        // on the edge; the end segments of neighbouring edges meet to form the corner L shapes.
        paint.setStrokeWidth(cornerStrokeWidth);
        canvas.drawLine(bounds.left, bounds.top, bounds.left + cornerLength, bounds.top, paint);
        canvas.drawLine(bounds.centerX() - cornerLength / 2, bounds.top, bounds.centerX() - cornerLength / 2 + cornerLength, bounds.top, paint);
        canvas.drawLine(bounds.right - cornerLength, bounds.top, bounds.right - cornerLength + cornerLength, bounds.top, paint);

        canvas.drawLine(bounds.left, bounds.bottom, bounds.left + cornerLength, bounds.bottom, paint);
        canvas.drawLine(bounds.centerX() - cornerLength / 2, bounds.bottom, bounds.centerX() - cornerLength / 2 + cornerLength, bounds.bottom, paint);
        canvas.drawLine(bounds.right - cornerLength, bounds.bottom, bounds.right - cornerLength + cornerLength, bounds.bottom, paint);

        canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.top + cornerLength, paint);
        canvas.drawLine(bounds.left, bounds.centerY() - cornerLength / 2, bounds.left, bounds.centerY() - cornerLength / 2 + cornerLength, paint);
        canvas.drawLine(bounds.left, bounds.bottom - cornerLength, bounds.left, bounds.bottom - cornerLength + cornerLength, paint);

        canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.top + cornerLength, paint);
        canvas.drawLine(bounds.right, bounds.centerY() - cornerLength / 2, bounds.right, bounds.centerY() - cornerLength / 2 + cornerLength, paint);
        canvas.drawLine(bounds.right, bounds.bottom - cornerLength, bounds.right, bounds.bottom - cornerLength + cornerLength, paint);
    }
}
