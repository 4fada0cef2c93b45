/*
 * An ImageView the user rubs out with a finger: touches build one Path that is stroked over the
 * image with a CLEAR transfer mode, turning the covered pixels transparent inside the layer saved
 * in onDraw. The path grows stroke by stroke and is emptied only when the view's size changes.
 * Single-finger drags draw; once a second finger lands, moves are ignored until the gesture ends.
 * setErasable(false) makes the view consume touches without drawing.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 功能：橡皮擦功能的imageview
 */


public class ErasableView extends ImageView {
    private Paint eraserPaint;
    /**
     * Holds all strokes so far; each DOWN starts a new sub-path in the same path, so earlier
     * erasing stays visible.
     */
    private Path path;
    /**
     * Set when a second pointer goes down and cleared when the gesture ends.
     */
    private boolean multiTouch = false;
    /**
     * Stroke width in pixels, applied when the paint is first built.
     */
    private int eraserWidth = 40;
    private float lastX = 0;
    private float lastY = 0;
    private boolean erasable=true;
    public ErasableView(Context context) {
        super(context);
        initPath();
    }

    public ErasableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    public ErasableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPath();
    }
    /**
     * 初始化橡皮擦路径
     */
    private void initPath() {
        path = new Path();
    }
    /**
     * 设置橡皮擦笔身大小
     */
    public void setEraserStokeWidth(int eraserWidth) {
        this.eraserWidth = eraserWidth;
        if (eraserPaint != null) {
            eraserPaint.setStrokeWidth(eraserWidth);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // 4：带透明通道的图层
        canvas.saveLayer(0, 0, getWidth(), getHeight(), null, 4);
        super.onDraw(canvas);
        if (path != null) {
            // Drawn after the image, so CLEAR removes the image pixels under the path from the
            // saved layer.
            canvas.drawPath(path, getEraserPaint());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Path coordinates are in view pixels, so a resize starts the erasing over.
            path.reset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!erasable){
            // The gesture is still consumed, but nothing is drawn.
            return true;
        }
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN does not redraw; the first visible change comes with the first move or the
                // release.
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!multiTouch) {
                    continueStroke(x, y);
                    invalidate();
                } else {
                    // Returning false during a multi-touch move reports the event as unhandled.
                    return false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!multiTouch) {
                    endStroke();
                    invalidate();
                }
                // Cleared on every release or cancel, so the next gesture starts in single-finger
                // mode.
                multiTouch = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                break;

            default:
                break;
        }
        return true;
    }

    private void startStroke(float x, float y) {
        path.moveTo(x, y);
        this.lastX = x;
        this.lastY = y;
    }

    private void continueStroke(float x, float y) {
        // Curves toward the current point, using the midpoint between the last and current points
        // as the control. Example: from (0,0) to (10,20) the control is (5,10) and the curve ends
        // at (10,20).
        path.quadTo((this.lastX + x) / 2, (this.lastY + y) / 2, x, y);
        this.lastX = x;
        this.lastY = y;
    }

    private void endStroke() {
        path.lineTo(this.lastX, this.lastY);
    }

    /**
     * Built once. setEraserStokeWidth also updates the stroke width of an already created paint.
     */
    private Paint getEraserPaint() {
        if (eraserPaint == null) {
            eraserPaint = new Paint();
            eraserPaint.setDither(true);
            eraserPaint.setStyle(Paint.Style.STROKE);
            eraserPaint.setAntiAlias(true);
            eraserPaint.setStrokeJoin(Paint.Join.ROUND);
            eraserPaint.setStrokeCap(Paint.Cap.ROUND);
            eraserPaint.setStrokeWidth(this.eraserWidth);
            // CLEAR sets every pixel the stroke covers to fully transparent.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return eraserPaint;
    }
    public boolean isErasable() {
        return erasable;
    }

    /**
     * true lets touches erase; false makes onTouchEvent consume them without drawing, while
     * strokes already drawn stay.
     */
    public void setErasable(boolean clearDisable) {
        this.erasable = clearDisable;
    }
}
