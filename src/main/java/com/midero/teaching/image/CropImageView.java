/*
 * Shows a bitmap with a movable crop box over it. The user can drag the box's edges and corners,
 * pan and pinch-zoom the image under it, and rotate it in 90-degree steps; getCropImage then cuts
 * the selected region out of the bitmap. Layout is lazy: setBitmap and applyRotation only raise
 * the needLayout/needFit flags, and onDraw's updateLayout then builds viewRect, fits the image
 * into it (fitRect) and resets both drawableDst, where the image is drawn, and cropRect, the
 * selection, to that fit. Touch handling changes cropRect or drawableDst, keeps drawableDst
 * covering cropRect, and re-centres both when a finger lifts. getCropImage undoes the rotation and
 * display scale to turn cropRect into bitmap pixel coordinates.
 */
package com.midero.teaching.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.midero.uplus.util.AppLogger;

/**
 * All Rect fields except drawableRect are in view pixel coordinates; drawableRect holds the bitmap
 * size as displayed, with width and height swapped at 90 and 270 degrees.
 */
public class CropImageView extends View {
    private static final String TAG = CropImageView.class.getSimpleName();
    protected Bitmap bitmap;
    protected Context context;

    /**
     * Touch position at the last accepted single-finger move, so each move applies only the delta
     * since then, not the delta from the first ACTION_DOWN.
     */
    private float downX = 0, downY = 0;
    /**
     * Positions of pointers 0 and 1 at the last applied pinch step; the ratio of the current to
     * this finger distance is the incremental zoom factor.
     */
    private float last_x0 = 0, last_y0 = 0, last_x1 = 0, last_y1 = 0;

    /**
     * 无操作状态
     */
    private final int MODE_IDLE = 0;
    /**
     * 单指移动，缩放模式，扭曲
     */
    private final int MODE_SINGLE = 1;
    /**
     * 双指移动，缩放模式
     */
    private final int MODE_MULTI = 2;

    /**
     * 当前的事件模式
     */
    private int touchMode = MODE_IDLE;

    /**
     * Degrees, kept a multiple of 90 and normalised into 0..359 by applyRotation.
     */
    private int rotationAngle;
    private int lastRotationAngle;

    /**
     * Size of the padded viewRect, used by calculateDrawableSize to fit the image.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * 剪切最小边长
     */
    private int minCropSize = 50;
    /**
     * view控件边距
     */
    private int viewPadding = 15;
    /**
     * 遮罩颜色
     */
    private final int maskColor = Color.parseColor("#bf202020");

    /**
     * 控件背景颜色
     */
    private final int backgroundColor = Color.parseColor("#202020");


    /**
     * 无边缘
     */
    private final int EDGE_NONE = 0;
    /**
     * 左上角
     */
    private final int EDGE_TOP_LEFT = 1;
    /**
     * 右上角
     */
    private final int EDGE_TOP_RIGHT = 2;
    /**
     * 左下角
     */
    private final int EDGE_BOTTOM_LEFT = 3;
    /**
     * 右下角
     */
    private final int EDGE_BOTTOM_RIGHT = 4;
    /**
     * 左节点
     */
    private final int EDGE_LEFT = 5;
    /**
     * 上节点
     */
    private final int EDGE_TOP = 6;
    /**
     * 右节点
     */
    private final int EDGE_RIGHT = 7;
    /**
     * 下节点
     */
    private final int EDGE_BOTTOM = 8;

    /**
     * 在移动方框的内部
     */
    private final int EDGE_INSIDE = 9;

    /**
     * 在移动方框之外
     */
    private final int EDGE_OUTSIDE = 10;

    /**
     * Set on ACTION_DOWN by getEdgeAt and held for the whole gesture; it picks which sides of
     * cropRect a drag moves and the sign rule in constrainDelta.
     */
    public int currentEdge = EDGE_NONE;

    /**
     * Set only by the int overload of setBitmapWithRatio; when both are positive, getCropImage
     * scales the output so its width equals ratioWidth (for example 3 and 2 give cropRatio 1.5).
     */
    private int ratioWidth;
    private int ratioHeight;

    /**
     * 图片的宽高比
     */
    protected float drawableRatio = 0;

    /**
     * 图像点放大最大缩放
     */
    protected final float maxScale = 5f;

    /**
     * 图像点放大最小缩放
     */
    protected final float minScale = 0.333333f;


    /**
     * fitRect fit后大小
     */
    protected Rect fitRect = new Rect();

    /**
     * 位图绘制矩形
     */
    protected Rect drawableDst = new Rect();

    /**
     * Current selection in view coordinates; updateLayout copies it into the frame's bounds on
     * every draw.
     */
    protected Rect cropRect = new Rect();

    /**
     * View area inset by viewPadding on every side; rebuilt only while needLayout is set.
     */
    protected Rect viewRect = new Rect();
    /**
     * 原始图宽高
     */
    protected Rect drawableRect = new Rect();

    /**
     * 是否需要重新布局
     */
    protected boolean needLayout = true;
    /**
     * 是否需要fit
     */
    protected boolean needFit = true;

    /**
     * 缩放能力开关
     */
    private boolean scaleEnabled = true;
    /**
     * 移动能力开关
     */
    private boolean moveEnabled = true;

    /**
     * drawMatrix 用于绘制
     */
    private Matrix drawMatrix = new Matrix();

    /**
     * 剪切比例宽高比
     */
    private float cropRatio = 0;

    /**
     * 绘制区域与控件区域的交集
     */
    private Rect validRect = new Rect();

    /**
     * 上次绘制的图片区域
     */
    private Rect lastDrawnRect = new Rect();

    /**
     * Overlay drawn around the crop box; getEdgeAt hit-tests against its bounds and corner width,
     * so those bounds must track cropRect.
     */
    protected CropOverlayDrawable frame;

    /**
     * All three constructors share init, so the dp-to-pixel conversion and overlay setup happen
     * exactly once per instance.
     */
    public CropImageView(Context context) {
        super(context);
        this.init(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * 初始化组件
     *
     * @param context
     */
    private void init(Context context) {
        this.context = context;
        try {
            // setLayerType exists from API 11; the try block lets construction go on if switching
            // to a software layer throws.
            if (Build.VERSION.SDK_INT >= 11) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.setBackgroundColor(backgroundColor);
        // From here on minCropSize and viewPadding hold pixels, not dp.
        minCropSize = dpToPx(this.context, minCropSize);
        viewPadding = dpToPx(this.context, viewPadding);
        frame = new CropOverlayDrawable(context);
    }

    /**
     * 设置图片
     *
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // Raising both flags makes the next onDraw rebuild viewRect and refit image and crop box,
        // discarding any previous zoom, pan or crop.
        this.needLayout = true;
        this.needFit = true;
        this.bitmap = bitmap;
        this.invalidate();
    }

    /**
     * @param bitmap
     * @param cropRatio 剪切比例宽高比
     */
    public void setBitmapWithRatio(Bitmap bitmap, float cropRatio) {
        // Clearing ratioWidth/ratioHeight stops getCropImage from scaling the output; a cropRatio
        // of zero or less means a free-form crop.
        this.cropRatio = cropRatio;
        this.ratioWidth = 0;
        this.ratioHeight = 0;
        this.setBitmap(bitmap);
    }

    /**
     * @param bitmap
     * @param width  剪切比例宽
     * @param height 剪切比例高
     */
    public void setBitmapWithRatio(Bitmap bitmap, int width, int height) {
        // A zero or negative width or height leaves the earlier ratio fields untouched; 16 and 9
        // give cropRatio 1.777….
        if (width > 0 && height > 0) {
            this.ratioWidth = width;
            this.ratioHeight = height;
            this.cropRatio = 1f * width / height;
        }
        this.setBitmap(bitmap);
    }


    /**
     * Events are ignored until the first layout has run (needLayout false), because cropRect and
     * drawableDst are not set before that; returning true keeps the whole gesture coming to this
     * view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!needLayout) {
            switch (event.getActionMasked()) {
                // The touched handle is fixed here for the whole gesture, using the frame bounds
                // from the last draw.
                case MotionEvent.ACTION_DOWN:
                    touchMode = MODE_SINGLE;
                    downX = event.getX();
                    downY = event.getY();
                    currentEdge = getEdgeAt((int) downX, (int) downY);
                    AppLogger.debug(TAG, "currentEdge:" + currentEdge);
                    break;
                // Only the first extra finger records the pinch baseline; further fingers while
                // already in multi mode do not reset it, and only pointer indices 0 and 1 are
                // read.
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (touchMode != MODE_MULTI) {
                        touchMode = MODE_MULTI;
                        last_x0 = event.getX(0);
                        last_y0 = event.getY(0);
                        last_x1 = event.getX(1);
                        last_y1 = event.getY(1);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == MODE_MULTI) {//多指触碰缩放
                        if (scaleEnabled) {
                            float x0 = event.getX(0);
                            float y0 = event.getY(0);
                            float x1 = event.getX(1);
                            float y1 = event.getY(1);

                            // Scale factor is current finger distance over last finger distance:
                            // fingers 200 px apart that move to 220 px give 1.1.
                            float ddx1 = Math.abs(last_x1 - last_x0);
                            float ddy1 = Math.abs(last_y1 - last_y0);

                            float ddx2 = Math.abs(x1 - x0);
                            float ddy2 = Math.abs(y1 - y0);

                            float currentDistance = (float) this.distance(ddx2, ddy2);
                            float lastDistance = (float) this.distance(ddx1, ddy1);
                            float scale_distance = currentDistance / lastDistance;
                            // Changes under 3 px or under 1 % are skipped without updating the
                            // baseline, so slow pinches add up until they pass a threshold.
                            if (Math.abs(currentDistance - lastDistance) < 3) {
                                break;
                            }
                            if (Math.abs(scale_distance - 1f) < 0.01f) {
                                break;
                            }

                            // Zoom keeps the centre of drawableDst fixed; the height always
                            // follows from the width through drawableRatio, so the image keeps its
                            // aspect.
                            final int drawableDstWidth = drawableDst.width();
                            final int drawableDstCenterX = drawableDst.centerX();
                            final int drawableDstCenterY = drawableDst.centerY();

                            int scaleWidth = (int) (drawableDstWidth * scale_distance);
                            int scaleHeight = (int) (scaleWidth / this.drawableRatio);


                            if (scale_distance < 1) { // 缩小
                                // ensure at least cropRect fits in
                                final float imageRatio = (float) cropRect.width() / (float) cropRect.height();
                                // On shrink the image is held no smaller than the crop box on its
                                // limiting axis: with a 300x300 box and drawableRatio 1.5 the
                                // image is relatively wider, so height stops at 300 and width
                                // becomes 450.
                                if (drawableRatio > imageRatio) {
                                    if (scaleHeight < cropRect.height()) {
                                        scaleHeight = cropRect.height();
                                        scaleWidth = (int) (cropRect.height() * drawableRatio);
                                    }
                                } else {
                                    if (scaleWidth < cropRect.width()) {
                                        scaleWidth = cropRect.width();
                                        scaleHeight = (int) (scaleWidth / this.drawableRatio);
                                    }
                                }
                            }


                            // 最大缩放限制
                            float scaleX = (float) scaleWidth / (float) fitRect.width(); // 当前宽度相对于适配宽度的放大倍数
                            // Zoom is limited relative to the fitted width: with fitRect 600 px
                            // wide, width is held between 199 (600 × 0.333333, truncated) and 3000
                            // px.
                            if (scaleX >= this.maxScale) {//大于5倍
                                scaleWidth = (int) (fitRect.width() * this.maxScale);
                                scaleHeight = (int) (scaleWidth / this.drawableRatio);

                            } else if (scaleX <= this.minScale) {//小于最小倍数
                                scaleWidth = (int) (fitRect.width() * this.minScale);
                                scaleHeight = (int) (scaleWidth / this.drawableRatio);
                            }

                            // Rebuilt around the old centre; integer halving of odd sizes can
                            // shift the rect by a pixel.
                            int l = drawableDstCenterX - (scaleWidth / 2);
                            int t = drawableDstCenterY - (scaleHeight / 2);
                            int r = scaleWidth / 2 + drawableDstCenterX;
                            int b = scaleHeight / 2 + drawableDstCenterY;
                            drawableDst.set(l, t, r, b);

                            // Even after the min-scale clamp, the image is stretched or shifted
                            // here so cropRect stays inside it.
                            ensureCovers(drawableDst, cropRect);

                            // Redraw only when drawableDst differs from the last drawn rect.
                            if (updateLastDrawnRect()) {
                                invalidate();
                            }
                            // Baseline moves only after an applied step, pairing with the skip
                            // thresholds above.
                            last_x0 = x0;
                            last_y0 = y0;
                            last_x1 = x1;
                            last_y1 = y1;
                        }
                    } else if (touchMode == MODE_SINGLE) {
                        // Moves under 3 px are dropped without updating downX/downY, so small
                        // moves accumulate instead of being lost.
                        int dx = (int) (event.getX() - downX);
                        int dy = (int) (event.getY() - downY);
                        if (distance(dx, dy) < 3) {
                            break;
                        }
                        downX = event.getX();
                        downY = event.getY();
                        if (dx == 0 && dy == 0) {
                            break;
                        }
                        boolean updateDraw = false;
                        // validRect is the visible part of the image; crop edges are clamped
                        // inside it so the box never leaves the image or the padded view.
                        validRect.setIntersect(drawableDst, viewRect);
                        switch (currentEdge) {//移动cropRect
                            // Left and bottom sides move. Left may travel out to validRect.left
                            // and in until the width is minCropSize; with left 100, right 400,
                            // minCropSize 50 and validRect.left 60, dx is held to -40..250. Bottom
                            // may rise until the height is minCropSize or drop to
                            // validRect.bottom; for EDGE_BOTTOM constrainDelta zeroes dx.
                            case EDGE_BOTTOM:
                            case EDGE_BOTTOM_LEFT: {
                                int[] clamped = this.clampDelta(
                                        dx,
                                        dy,
                                        validRect.left - cropRect.left, cropRect.right - cropRect.left - minCropSize,
                                        -(cropRect.bottom - cropRect.top - minCropSize), validRect.bottom - cropRect.bottom
                                );
                                int deltaX = clamped[0];
                                int deltaY = clamped[1];
                                if (deltaX != 0 || deltaY != 0) {
                                    cropRect.set(cropRect.left + deltaX, cropRect.top, cropRect.right, cropRect.bottom + deltaY);
                                    updateDraw = true;
                                }
                                break;
                            }
                            // Right and bottom sides move: right between minCropSize width and
                            // validRect.right, bottom between minCropSize height and
                            // validRect.bottom.
                            case EDGE_BOTTOM_RIGHT:
                            case EDGE_RIGHT: {
                                // Est. ranges before clamping
                                int[] clamped = this.clampDelta(
                                        dx,
                                        dy,
                                        -(cropRect.right - cropRect.left - minCropSize), validRect.right - cropRect.right,
                                        -(cropRect.bottom - cropRect.top - minCropSize), validRect.bottom - cropRect.bottom
                                );
                                int deltaX = clamped[0];
                                int deltaY = clamped[1];
                                if (deltaX != 0 || deltaY != 0) {
                                    cropRect.set(cropRect.left, cropRect.top, cropRect.right + deltaX, cropRect.bottom + deltaY);
                                    updateDraw = true;
                                }
                                break;
                            }
                            // Left and top sides move, each between validRect and the minCropSize
                            // limit; for EDGE_LEFT constrainDelta zeroes dy.
                            case EDGE_TOP_LEFT:
                            case EDGE_LEFT: {
                                // Est. ranges before clamping
                                int[] clamped = this.clampDelta(
                                        dx,
                                        dy,
                                        validRect.left - cropRect.left, cropRect.right - cropRect.left - minCropSize,
                                        validRect.top - cropRect.top, cropRect.bottom - cropRect.top - minCropSize
                                );
                                int deltaX = clamped[0];
                                int deltaY = clamped[1];
                                if (deltaX != 0 || deltaY != 0) {
                                    cropRect.set(cropRect.left + deltaX, cropRect.top + deltaY, cropRect.right, cropRect.bottom);
                                    updateDraw = true;
                                }
                                break;
                            }
                            // Top and right sides move; for EDGE_TOP constrainDelta zeroes dx.
                            case EDGE_TOP_RIGHT:
                            case EDGE_TOP: {
                                // Est. ranges before clamping
                                int[] clamped = this.clampDelta(
                                        dx,
                                        dy,
                                        -(cropRect.right - cropRect.left - minCropSize), validRect.right - cropRect.right,
                                        validRect.top - cropRect.top, cropRect.bottom - cropRect.top - minCropSize
                                );
                                int deltaX = clamped[0];
                                int deltaY = clamped[1];
                                if (deltaX != 0 || deltaY != 0) {
                                    cropRect.set(cropRect.left, cropRect.top + deltaY, cropRect.right + deltaX, cropRect.bottom);
                                    updateDraw = true;
                                }
                                break;
                            }
                            // A drag inside or outside the box pans the image under a fixed crop
                            // box; moveBy pulls the image back if it would uncover part of the
                            // box.
                            case EDGE_OUTSIDE:
                            case EDGE_INSIDE:
                                if (moveEnabled) {
                                    moveBy(dx, dy);
                                    updateDraw = updateLastDrawnRect();
                                }
                                break;
                            // EDGE_NONE only occurs before any ACTION_DOWN has been seen.
                            case EDGE_NONE:
                            default:
                                break;
                        }

                        if (updateDraw) {
                            invalidate();
                        }
                    }
                    break;
                // Lifting any finger ends the gesture: later moves are ignored until a new
                // ACTION_DOWN, and the crop box is re-centred in the view.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchMode = MODE_IDLE;
                    centerCropRect();
                    break;
            }
        }
        return true;
    }


    /**
     * 移动图片绘制区域
     * @param dx
     * @param dy
     */
    private void moveBy(int dx, int dy) {
        // The offset is undone as far as needed to keep cropRect covered: with drawableDst.left
        // 100, crop left 150 and dx +80, left becomes 180, then ensureCovers shifts it back to
        // 150.
        drawableDst.offset(dx, dy);
        ensureCovers(drawableDst, cropRect);
    }


    /**
     * Returns true and stores a snapshot when drawableDst differs from the last snapshot;
     * crop-only changes do not pass through here.
     */
    private boolean updateLastDrawnRect() {
        boolean updateDraw = false;
        // 缓存逻辑，一样时不重置
        if (!lastDrawnRect.equals(drawableDst)) {
            lastDrawnRect.set(drawableDst);
            updateDraw = true;
        }
        return updateDraw;
    }

    /**
     * 获取当前触碰的节点
     * @param touchX 触点x
     * @param touchY 触点y
     * @return 节点类型
     */
    public int getEdgeAt(int touchX, int touchY) {
        // Corners are tested before sides, so a corner square wins where bands overlap. With frame
        // 100..400 and slop 40, (120,120) is TOP_LEFT, (120,250) is LEFT and (250,250) is INSIDE.
        // The comparisons are strict, so a point exactly on a band's boundary line falls through
        // to the later checks.
        final Rect frameRect = frame.getBounds();
        final int slop = frame.getCornerWidth();
        // 触点在 左上角的 方框区域
        if (touchX > frameRect.left && touchX < frameRect.left + slop && touchY > frameRect.top
                && touchY < frameRect.top + slop) {
            return EDGE_TOP_LEFT;
        }
        // 触点在 右上角的 方框区域
        if (touchX > frameRect.right - slop && touchX < frameRect.right && touchY > frameRect.top
                && touchY < frameRect.top + slop) {
            return EDGE_TOP_RIGHT;
        }
        // 触点在 左下角的 方框区域
        if (touchX > frameRect.left && touchX < frameRect.left + slop && touchY > frameRect.bottom - slop
                && touchY < frameRect.bottom) {
            return EDGE_BOTTOM_LEFT;
        }
        // 触点在 右下角的 方框区域
        if (touchX > frameRect.right - slop && touchX < frameRect.right && touchY > frameRect.bottom - slop
                && touchY < frameRect.bottom) {
            return EDGE_BOTTOM_RIGHT;
        }

        // 触点在 方框边框的 左边
        if (touchX > frameRect.left && touchX < frameRect.left + slop && touchY > frameRect.top + slop
                && touchY < frameRect.bottom - slop) {
            return EDGE_LEFT;
        }
        // 触点在 方框边框的 右边
        if (touchX > frameRect.right - slop && touchX < frameRect.right && touchY > frameRect.top + slop
                && touchY < frameRect.bottom - slop) {
            return EDGE_RIGHT;
        }
        // 触点在 方框边框的 上边
        if (touchY > frameRect.top && touchY < frameRect.top + slop && touchX > frameRect.left + slop
                && touchX < frameRect.right - slop) {
            return EDGE_TOP;
        }
        // 触点在 方框边框的 下边
        if (touchY > frameRect.bottom - slop && touchY < frameRect.bottom && touchX > frameRect.left + slop
                && touchX < frameRect.right - slop) {
            return EDGE_BOTTOM;
        }
        // 触点在 方框的 内部
        if (frameRect.contains(touchX, touchY)) {
            return EDGE_INSIDE;
        }
        return EDGE_OUTSIDE;
    }

    /**
     * Draws nothing until a non-empty bitmap is set; updateLayout must run first because touch
     * handling and getCropImage rely on the rects it sets.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.bitmap != null && bitmap.getWidth() !=0 && bitmap.getHeight() !=0) {
            updateLayout();

            // Moves the bitmap centre onto drawableDst's centre, scales by displayed width over
            // rotated bitmap width, then rotates about that centre. A 1000x500 bitmap at 90
            // degrees has drawableRect 500x1000; with drawableDst 300x600 the scale is 0.6, giving
            // 600x300, which rotates to 300x600.
            drawMatrix.reset();
            drawMatrix.postTranslate(drawableDst.centerX() - bitmap.getWidth() / 2,
                    drawableDst.centerY() - bitmap.getHeight() / 2);
            float baseScale = (float) drawableDst.width() / (float) drawableRect.width();
            drawMatrix.postScale(baseScale, baseScale, drawableDst.centerX(),
                    drawableDst.centerY());
            drawMatrix.postRotate(this.rotationAngle, drawableDst.centerX(), drawableDst.centerY());
            canvas.drawBitmap(this.bitmap, drawMatrix, null);
            // Clipping with DIFFERENCE darkens only what lies outside cropRect; save/restore
            // removes the clip so the frame is drawn in full.
            canvas.save();
            canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
            canvas.drawColor(this.maskColor);
            canvas.restore();
            this.frame.draw(canvas);
        }
    }


    /**
     * 刷新布局
     */
    private void updateLayout() {
        // Uses getWidth/getHeight at draw time, so the view must already be measured; viewRect is
        // rebuilt only after setBitmap raises needLayout.
        if (this.needLayout) {
            this.viewRect = new Rect(0, 0, getWidth() - viewPadding * 2, getHeight() - viewPadding * 2);
            this.viewRect.offset(this.viewPadding, this.viewPadding);
            this.viewWidth = this.viewRect.width();
            this.viewHeight = this.viewRect.height();

            this.needLayout = false;
        }
        // Refit centres fitRect in viewRect and resets image and crop box to it; with a crop ratio
        // the box is then shrunk to that ratio around the same centre.
        if (this.needFit) {
            calculateDrawableSize();
            fitRect.offset(viewRect.centerX() - fitRect.centerX(), viewRect.centerY() - fitRect.centerY());
            drawableDst.set(fitRect);
            cropRect.set(fitRect);
            if (hasCropRatio()) {
                fitRectToRatio(cropRect, cropRatio);
            }
            this.needFit = false;
        }
        // Bounds are refreshed on every draw, so cropRect changes from touch show on the next
        // invalidate.
        this.frame.setBounds(cropRect);
    }


    /**
     * 计算图片原始显示的图片大小
     */
    private void calculateDrawableSize() {
        // The fit is on the limiting axis: in a 600x800 view (ratio 0.75) a 2000x1000 image (ratio
        // 2) becomes 600x300.
        drawableRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        // Apply rotation
        rotateRectBy90(drawableRect, this.rotationAngle);
        // 设置图片的宽高比
        this.drawableRatio = (float) drawableRect.width() / (float) drawableRect.height();
        AppLogger.info(TAG, "caculateDrawableSize mDrawableSize:" + this.drawableRect);
        final float vratio = (float) this.viewWidth / (float) this.viewHeight;
        if (this.drawableRatio > vratio) {// 图片较宽，延宽进行适配图片缩放
            int w = this.viewWidth;
            int h = (int) (w / this.drawableRatio);
            fitRect.set(0, 0, w, h);
        } else {// 图片较高，延高进行适配图片缩放
            int h = this.viewHeight;
            int w = (int) (h * this.drawableRatio);
            fitRect.set(0, 0, w, h);
        }
        // If either fitted side is below minCropSize, the bitmap is padded and the fit repeated. A
        // 4000x100 image in a 600x800 view fits to 600x15; with minCropSize 150, min is ceil(150 ×
        // 4000 / 600) = 1000, the canvas becomes 4000x1000, and the refit gives 600x150.
        if (fitRect.width() < this.minCropSize || fitRect.height() < this.minCropSize) {
            int min = (int) Math.ceil((float) this.minCropSize * (float) drawableRect.width() / (float) fitRect.width());
            enlargeBitmap(min, min);
            calculateDrawableSize();
        }
    }

    /**
     * 使cropRect中心正正好在控件中心
     */
    private void centerCropRect() {
        // Both rects move by the same offset, so the selected part of the image is unchanged.
        int w = viewRect.centerX() - cropRect.centerX();
        int h = viewRect.centerY() - cropRect.centerY();
        if (w != 0 || h != 0) {
            cropRect.offset(w, h);
            drawableDst.offset(w, h);
            invalidate();
        }
    }


    /**
     * Ratios within 0.01 are left alone; otherwise the relatively longer side is cut, keeping the
     * centre: 600x300 at ratio 1 becomes 300x300.
     */
    private void fitRectToRatio(Rect rect, float ratio) {
        float currentRatio = (float) rect.width() / (float) rect.height();
        if (Math.abs(ratio - currentRatio) >= 0.01f) {
            int cx = rect.centerX();
            int cy = rect.centerY();
            if (currentRatio > ratio) {
                int w = (int) (rect.height() * ratio);
                rect.set(0, 0, w, rect.height());
            } else if (currentRatio < ratio) {
                int h = (int) (rect.width() / ratio);
                rect.set(0, 0, rect.width(), h);
            }
            rect.offset(cx - rect.centerX(), cy - rect.centerY());
        }
    }

    /**
     * sort() normalises inverted rects first. rc is trimmed at its right/bottom to fit inside
     * bounds, then shifted back in; in getCropImage this keeps the pixel crop within the bitmap.
     */
    private void clampToBounds(Rect bounds, Rect rc) {
        bounds.sort();
        rc.sort();
        if (bounds.width() < rc.width()) {//bitmapRect width小于 cropRect
            rc.right = rc.left + bounds.width();//就算cropRect width与bitmapRect width一致
        }
        if (bounds.height() < rc.height()) {
            rc.bottom = rc.top + bounds.height();
        }
        if (bounds.left > rc.left) {
            rc.offset(bounds.left - rc.left, 0);
        }
        if (bounds.top > rc.top) {
            rc.offset(0, bounds.top - rc.top);
        }
        if (bounds.right < rc.right) {
            rc.offset(bounds.right - rc.right, 0);
        }
        if (bounds.bottom < rc.bottom) {
            rc.offset(0, bounds.bottom - rc.bottom);
        }
    }

    /**
     * Reverse of clampToBounds: rc is grown at right/bottom to at least target's size, then
     * shifted until it contains target.
     */
    private void ensureCovers(Rect rc, Rect target) {
        rc.sort();
        target.sort();
        if (rc.width() < target.width()) {//bitmapRect width小于 cropRect
            rc.right = rc.left + target.width();//就算cropRect width与bitmapRect width一致
        }
        if (rc.height() < target.height()) {
            rc.bottom = rc.top + target.height();
        }
        if (rc.left > target.left) {
            rc.offset(target.left - rc.left, 0);
        }
        if (rc.top > target.top) {
            rc.offset(0, target.top - rc.top);
        }
        if (rc.right < target.right) {
            rc.offset(target.right - rc.right, 0);
        }
        if (rc.bottom < target.bottom) {
            rc.offset(0, target.bottom - rc.bottom);
        }
    }


    /**
     * @return 返回剪切后的图片
     */
    public Bitmap getCropImage() {
        // Returns null without a bitmap. On an empty crop or a failed createBitmap the uncropped
        // bitmap is returned, since resultBitmap starts as this.bitmap.
        Bitmap resultBitmap = this.bitmap;
        if (this.bitmap != null) {
            // 旋转需要得到的数据
            AppLogger.info(TAG, "getCropImage mDrawableFloat:" + this.cropRect);
            AppLogger.info(TAG, "mDrawableDst:" + this.drawableDst);
            AppLogger.info(TAG, "rotationAngle:" + this.rotationAngle);
            // 原始数据，有些已经经过旋转
            Rect drawableRect = new Rect(this.drawableRect);//图片宽高

            // Copies keep the view's own rects unchanged.
            Rect cropRect = new Rect(this.cropRect);//剪切的大小
            Rect dstRect = new Rect(this.drawableDst);//绘制的大小
            // 将裁剪框、目标绘制位置旋转会正常的状态
            // 旋转过的图片需要还原最初的状态，目的是为了得到正确的裁剪图片，因为我们旋转过依然是得到原始的图片
            this.rotateRectBy90(drawableRect, -this.rotationAngle);//图片回旋后的宽高

            // Crop and image rects are rotated about the same point, so their relative placement
            // matches the unrotated bitmap.
            this.rotateRectAround(cropRect, -this.rotationAngle, this.viewRect.centerX(), this.viewRect.centerY());//通过坐标点围绕圆心旋转矩阵rect
            this.rotateRectAround(dstRect, -this.rotationAngle, this.viewRect.centerX(), this.viewRect.centerY());//通过坐标点围绕圆心旋转矩阵rect

            Rect relativeRect = new Rect(cropRect);

            // 裁剪框相对于绘制位置得到坐标
            relativeRect.offset(-dstRect.left, -dstRect.top);
            // The crop is made relative to the image's top-left corner before scaling to bitmap
            // pixels.
            AppLogger.debug(TAG, "offset relativeRect:" + relativeRect);
            // 计算裁剪框在原始图片的坐标,drawableRect.width() / mDrawableDst.width() 得到缩放率
            float scale = (float) drawableRect.width() / (float) dstRect.width();
            // Scale is bitmap width over displayed width: with dstRect 600 wide and bitmap 3000
            // wide the factor is 5, so a crop at (50,20) sized 200x100 becomes (250,100) sized
            // 1000x500.
            scaleRect(relativeRect, scale);
            AppLogger.debug(TAG, "scale relativeRect:" + relativeRect);
            // Rounding and edge cases can spill past the bitmap; clamping keeps createBitmap's
            // source rect inside it.
            this.clampToBounds(drawableRect, relativeRect);
            AppLogger.info(TAG, "checkInRectBound relativeRect:" + relativeRect);

            // The matrix re-applies the view rotation to the cropped pixels. At 90 or 270 degrees
            // the output width is the crop's height; with ratioWidth 800 and outWidth 1000 the
            // output is scaled by 0.8.
            Matrix m = new Matrix();
            m.postRotate(rotationAngle);
            if (ratioWidth > 0 && ratioHeight > 0) {
                int outWidth = (rotationAngle / 90) % 2 != 0 ? relativeRect.height() : relativeRect.width();
                if (outWidth != ratioWidth) {
                    float s = (float) ratioWidth / (float) outWidth;
                    m.postScale(s, s);
                }
            }

            // Both OutOfMemoryError and other exceptions are caught, leaving resultBitmap as the
            // uncropped bitmap.
            try {
                if (!relativeRect.isEmpty()) {
                    resultBitmap = Bitmap.createBitmap(this.bitmap, relativeRect.left, relativeRect.top, relativeRect.width(), relativeRect.height(), m, true);
                } else {
                    resultBitmap = this.bitmap;
                }
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                AppLogger.warn(TAG, "createBitmap OutOfMemoryError:" + error.getMessage());
            } catch (Exception error) {
                error.printStackTrace();
                AppLogger.warn(TAG, "createBitmap Exception:" + error.getMessage());
            }
            if (resultBitmap != null) {
                AppLogger.info(TAG, "getCropImage Image size width:" + resultBitmap.getWidth() + ",height:" + resultBitmap.getHeight());
            }
        }
        return resultBitmap;
    }

    /**
     * Scales each coordinate about the origin and rounds it to the nearest pixel.
     */
    private void scaleRect(Rect rect, float scalar) {
        int _left = Math.round(rect.left * scalar);
        int _top = Math.round(rect.top * scalar);
        int _right = Math.round(rect.right * scalar);
        int _bottom = Math.round(rect.bottom * scalar);
        rect.set(_left, _top, _right, _bottom);
    }

    /**
     * 坐标点围绕圆心旋转指定角度的倍放
     *
     * @param rect       矩阵
     * @param deg        要旋转的角度。这里使用的是90度的倍放
     * @param px         圆心x
     * @param py         圆心y
     */
    private void rotateRectAround(Rect rect, int deg, int px, int py) {
        // Any multiple of 90 other than a full turn changes the rect; 0 leaves it as is. Negative
        // angles work as well: -90 % 360 is -90.
        if (deg % 360 != 0) {//仅在旋转90度的奇数倍时处理
            AppLogger.debug(TAG, "rotateRect before rect:" + rect);
            // mapRect returns the bounding box of the rotated corners, which for multiples of 90
            // is the rotated rect itself; rounding absorbs float error.
            Matrix m = new Matrix();
            m.postRotate(deg, px, py);//围绕(px,py)旋转deg度
            RectF rf = new RectF(rect);
            m.mapRect(rf);
            rect.set(Math.round(rf.left), Math.round(rf.top), Math.round(rf.right), Math.round(rf.bottom));
            AppLogger.debug(TAG, "rotateRect after rect:" + rect);
        }
    }

    /**
     * 这里使用的是90度的倍放
     *
     * @param rect
     * @param deg
     */
    private void rotateRectBy90(Rect rect, int deg) {
        // Only the size is kept; the result is placed at the origin. Negative angles also swap,
        // since -90 / 90 % 2 is -1.
        if ((deg / 90) % 2 != 0) {//旋转90度的奇数倍时交换宽高
            rect.set(0, 0, rect.height(), rect.width());
        }
    }

    /**
     * dp值转成像素值
     *
     * @param context
     * @param dpValue
     * @return
     */
    public int dpToPx(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: density 1.5 and 15 dp give 23.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (scale * dpValue + 0.5f);
    }

    /**
     * @param dx
     * @param dy
     * @return 返回直角三角形的斜边长
     */
    private double distance(double dx, double dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 扩大位图画布
     *
     * @param ew
     * @param eh
     */
    private void enlargeBitmap(int ew, int eh) {
        // The original is drawn at the top-left of a larger ARGB_8888 canvas and replaces
        // this.bitmap, so later crops are taken from the padded bitmap.
        Bitmap b = Bitmap.createBitmap(Math.max(ew, bitmap.getWidth()), Math.max(eh, bitmap.getHeight()), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        c.drawBitmap(this.bitmap, 0, 0, null);

        this.bitmap = b;
    }


    /**
     * 将角度规范到360度内并重新布局
     */
    private void applyRotation() {
        // Normalising gives 450 → 90 and -90 → 270.
        rotationAngle = ((rotationAngle % 360) + 360) % 360;
        int deltaAngle = rotationAngle - lastRotationAngle;

        AppLogger.debug(TAG, "rotationAngle:" + rotationAngle);
        AppLogger.debug(TAG, "lastRotationAngle:" + lastRotationAngle);

        lastRotationAngle = rotationAngle;

        // needFit resets zoom, pan and crop box to the new orientation on the next draw; viewRect
        // is kept because needLayout is not raised.
        this.needFit = true;
        this.invalidate();
    }

    /**
     * Ignored while a finger is down, so the rects are not refitted mid-gesture; each call adds 90
     * degrees.
     */
    public void rotate() {
        if (touchMode == MODE_IDLE) {
            rotationAngle += 90;
            applyRotation();
        }
    }

    /**
     * @param ratio 裁剪比例
     */
    public void setCropRatio(float ratio) {
        // The ratio takes effect at the next fit (needFit) and on the next edge drags through
        // constrainDelta and clampDelta.
        cropRatio = ratio;
        if (hasCropRatio()) {
            clamp(ratio, 0.1f, 10f);
        }
    }

    /**
     * Zero or negative means no fixed ratio.
     */
    private boolean hasCropRatio() {
        return cropRatio > 0;
    }

    /**
     * Limit a value within the given min/max range
     *
     * @param value    value to limit
     * @param minValue range min
     * @param maxValue range max
     * @return value if between min/max, or either min/max if its out of range
     */
    private float clamp(float value, float minValue, float maxValue) {
        if (value < minValue) {
            return minValue;
        } else if (value > maxValue) {
            return maxValue;
        }
        return value;
    }

    /**
     * Reset non-applicable sides and apply the crop ratio to the clamped deltas
     *
     * @param dx delta x already clamped
     * @param dy delta y already clamped
     * @return delta array
     */
    private int[] constrainDelta(int dx, int dy) {
        // First zeroes the axis an edge handle cannot move, then with a ratio derives the smaller
        // delta from the dominant one.
        final int[] result = new int[2];
        // Reset non-applicable sides
        switch (currentEdge) {
            case EDGE_LEFT:
            case EDGE_RIGHT:
                dy = 0;
                break;
            case EDGE_TOP:
            case EDGE_BOTTOM:
                dx = 0;
                break;
        }

        // Apply ratio
        if (hasCropRatio()) {
            // sign keeps both sides growing or shrinking together. For TOP_RIGHT, growing means dx
            // > 0 and dy < 0, so the sign is -1; for TOP_LEFT both are negative, so it is +1.
            int sign;
            switch (currentEdge) {
                case EDGE_TOP:
                case EDGE_TOP_RIGHT:
                case EDGE_BOTTOM_LEFT:
                case EDGE_BOTTOM:
                    sign = -1;
                    break;
                default:
                    sign = 1;
                    break;
            }

            // Example with ratio 1.5 on TOP_RIGHT: dx 30 and dy -10 give |30| ≥ 15, so dy becomes
            // -20; the box gains 30 in width and 20 in height, keeping 1.5.
            if (Math.abs(dx) >= Math.abs(dy * cropRatio)) {
                dy = sign * (int) (dx / cropRatio);
            } else {
                dx = sign * (int) (dy * cropRatio);
            }
        }

        result[0] = dx;
        result[1] = dy;
        return result;
    }

    /**
     * Clamp drag/movement deltas to ensure valid crop region IN photoRect bounds
     */
    private int[] clampDelta(int dx, int dy,
                             int dxMin, int dxMax,
                             int dyMin, int dyMax) {//比例关系映射
        // Each delta is clamped to its own range before the ratio is applied, so a derived delta
        // can still fall outside its range.
        int[] deltas = constrainDelta(
                (int) clamp(dx, dxMin, dxMax),
                (int) clamp(dy, dyMin, dyMax));

        // Rather than break the ratio, an out-of-range result cancels the whole step: with ratio
        // 1, dx clamped to 30 gives dy 30, and if dyMax is 10 both become 0.
        if (hasCropRatio()) {

            if (deltas[0] < dxMin || deltas[0] > dxMax
                    || deltas[1] < dyMin || deltas[1] > dyMax) {
                deltas[0] = 0;
                deltas[1] = 0;
            }
        }
        return deltas;
    }


}
