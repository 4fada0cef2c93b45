/*
 * Provides a multi-page drawing surface for a tutoring session: it turns touch input into
 * CanvasItem strokes and commands, and also draws items received from elsewhere or replayed over
 * time. Finished items go through startNewItem into pendingItems, then flushPendingItems moves
 * them into cacheItems, draws them and saves them on a background HandlerThread. Content is drawn
 * in layers: cachePicture holds pictures and page markers, historyPicture plus cacheItems hold
 * strokes, and cacheBitmap is a copy of just the visible window that is rebuilt when scrolling
 * stops. Repaints are requested only through scheduleDraw, which posts drawRunnable to the main
 * thread, and drawRunnable paints nothing until surfaceCreated sets surfaceReady. Scrolling uses
 * the private scrollY, clamped by setCanvasScrollY to the range that setPageHeight computes, not
 * the View's own scroll offset.
 */
package com.midero.teaching.tutor.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import com.midero.teaching.R;
import com.midero.teaching.activity.AppContext;
import com.midero.teaching.tutor.TutorManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.BitmapUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.ThreadUtils;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * SurfaceView whose holder callbacks only toggle surfaceReady and repaint; onDraw is empty, so all
 * painting happens in drawContent, which drawRunnable calls.
 */
public class CanvasView extends SurfaceView implements SurfaceHolder.Callback {
    protected final String tag = getClass().getSimpleName();

    private final long fastIntervalMs = 1000L;
    private final long slowIntervalMs = 2000L;

    /**
     * Ratio of cacheBitmap size to view size; resetCache halves it after an OutOfMemoryError, and
     * every write through drawCanvas scales by it first so content coordinates still line up.
     */
    private float mBitmapScale = 1.0f; // 位图缩放系数
    private SurfaceHolder surfaceHolder; //SurfaceHolder
    /**
     * Holds only the currently visible window of strokes, not the whole multi-page canvas;
     * drawCanvas below is bound to it and is replaced whenever resetCache creates a new bitmap.
     */
    private Bitmap cacheBitmap;//图片对象
    private Canvas drawCanvas;//对象
    private Paint toolPaint;
    private int mViewWidth = 0;//view宽度
    private int mViewHeight = 0;//view高度
    /**
     * canvasWidth, totalHeight and maxScrollY are all derived in setPageHeight from the view
     * width.
     */
    private int canvasWidth; //画布宽度
    private int totalHeight; //所有页面总高度
    private int maxScrollY;
    private Handler backgroundHandler; //后台handler
    private Context context;
    /**
     * Created while the view is being constructed, so it posts to the thread that built the view;
     * drawRunnable and mDetectScrollRunnable run there.
     */
    private Handler uiHandler = new Handler(); //主线程handler
    private float lastTouchX = 0, lastTouchY = 0; // 当前event.getX(),event.getY()
    private int currentPage; //当前显示的页面页码
    private int toolType; //正在使用的画笔
    private Paint textPaint = new Paint();
    /**
     * Holds one region per page that is still free of pictures and highlight strokes;
     * removeCoveredRegions deletes entries permanently, and insertion order keeps keys ascending,
     * so getEmptyPicturePage returns the lowest free page.
     */
    private Map<Integer, Region> pageRegions = new LinkedHashMap<Integer, Region>(); //记录页面上存放区域情况,key:页码，value:存放范围
    /**
     * Item currently collecting touch points; startNewItem moves it to pendingItems once it has
     * content and replaces it, so after the first startNewItem it is never null.
     */
    private CanvasItem currentItem;//当前存放绘画数据
    private List<CanvasItem> playList;
    /**
     * Recent items not yet folded into historyPicture; appendItems moves them there in batches
     * once 30 have built up.
     */
    private List<CanvasItem> cacheItems = new ArrayList<CanvasItem>(); //存放以及渲染在位图的画布对象
    /**
     * Items that startNewItem finished but that have not been drawn or saved yet;
     * flushPendingItems drains this list only while the session is started.
     */
    private List<CanvasItem> pendingItems = new ArrayList<CanvasItem>(); //准备存放画布的对象
    /**
     * Picture items (type 3021) shown on the canvas; drawPictures, drawPictureButtons and touch
     * hit-testing all go through this list.
     */
    private List<CanvasItem> pictureItems = new ArrayList<CanvasItem>();//存放图片画布对象
    private Picture cachePicture;//存放图片
    /**
     * Recorded drawing of all item batches flushed from cacheItems, re-recorded on top of itself
     * each time another batch is flushed.
     */
    private Picture historyPicture; //已经存储在位图上的画布对象渲染过的位图
    private CanvasSettings config = TutorManager.getInstance().getCanvasContext(); //画布配置类
    /**
     * Most recently received stroke whose tip icon drawPenTip shows; hidePenTipRunnable clears it
     * about one second after the last update.
     */
    private CanvasItem penTipItem;
    private Rect clickedRect; //被点击的图片画布坐标位置
    private CanvasItem clickedItem; //被点击的图片画布对象
    /**
     * Destination rectangle for cacheBitmap, kept at full view size so a bitmap shrunk by
     * mBitmapScale is stretched back over the view.
     */
    private Rect cacheRect = new Rect();//位图坐标
    /**
     * Playback state: playElapsed is measured from playStartTime, and playIndex marks the first
     * item of playList not yet delivered.
     */
    private long playStartTime; //回放开始时间
    private long playElapsed = 0; //回放时间
    private int playIndex = 0; //play到的下标
    private boolean playFinished = false;//是否结束play
    private HandlerThread handlerThread;
    private int pageHeight;
    private boolean initialized = false;
    private int pageCount = CanvasConfig.getPageCount(); //总页面
    private Rect zoomButtonRect;
    private Bitmap emptyPhotoBitmap;
    private Bitmap largeZoomBitmap;  //放大按钮位图
    private Bitmap smallZoomBitmap;//缩小按钮位图
    private float textMargin = UplusUtils.dpToPx(AppContext.sharedContext, 13.0f); //(居中)页码和下划线之比留下距离
    private Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>(); //资源对应的bitmap集合,key:resId value:bitmap
    private Map<String, Bitmap> urlBitmapMap = new HashMap<String, Bitmap>();
    private Path path = new Path();//路径画笔
    private boolean showEmptyTip = false;//是否显示位图指南
    /**
     * True when cacheBitmap matches the visible window; drawContent then draws the bitmap instead
     * of replaying historyPicture and cacheItems, and any scroll start sets it back to false.
     */
    private boolean cacheValid;
    private int scrollY;
    /**
     * Page chosen by prepareClearScreen for the next clearCurrentPage; -1 means none, and
     * clearCurrentPage ignores any value outside 0..pageCount-1.
     */
    private int prepareClearPage = -1;//准备清除页面的页码
    /**
     * Minimum gap in milliseconds between coalesced draws and between scroll-to-write reschedules,
     * set by updateRefreshInterval.
     */
    private int refreshInterval;
    /**
     * Holds UplusUtils.getCurrentIdentityType(); startNewItem stamps it on every new item as its
     * identity, and isLeftAligned later reads it back.
     */
    private int strokeWidth = UplusUtils.getCurrentIdentityType();
    private CanvasScrollView.OnTouchDownListener touchDownListener;
    private boolean touchingDown;
    private OnScrollStateListener scrollStateListener;
    private CanvasScrollView scrollView;
    private boolean scrolling;
    /**
     * A scroll is treated as finished once 200 ms pass with no further change to scrollY;
     * mDetectScrollRunnable then calls endScroll.
     */
    private static long scrollStopDelay = 200L; // 200ms延迟判断是否停止滑动
    private int lastScrollY = 0;
    /**
     * Set by release so that playRunnable stops posting itself again.
     */
    private boolean released = false;

    /**
     * Wires two listeners: a touch-down cancels any pending automatic scroll to the writer's
     * position; a scroll start marks cacheBitmap stale, and a scroll stop redraws it for the new
     * window.
     */
    public void setScrollView(CanvasScrollView scrollView) {
        this.scrollView = scrollView;
        this.setOnTouchDownListener(new CanvasScrollView.OnTouchDownListener() {
            @Override
            public void onInTouchChanged(boolean touchingDown) {
                if (touchingDown) {
                    cancelScrollToWrite();
                }
            }
        });
        this.setOnScrollStateListener(new OnScrollStateListener() {
            @Override
            public void onScrollStopped() {
                writeHistoryToBitmap();
            }

            @Override
            public void onScrollStarted() {
                cacheValid = false;
            }
        });
    }

    private final int getCanvasScrollY() {
        return scrollY;
    }

    public interface OnScrollStateListener {
        void onScrollStopped();

        void onScrollStarted();
    }

    public void setOnScrollStateListener(OnScrollStateListener listener) {
        scrollStateListener = listener;
    }

    /**
     * setCanvasScrollY calls this listener directly after each change; it is never registered with
     * a ViewTreeObserver. It recomputes currentPage and, while a finger is down, records the new
     * offset as a scroll item so the scroll is saved with the strokes.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            int newY = getCanvasScrollY();
            // Comparing against lastScrollY drops repeated calls that report the same offset, so
            // no duplicate scroll items are recorded.
            if (newY != lastScrollY) {
                lastScrollY = newY;
                updatePageIndex();
                if (isTouchingDown()) {
                    addScrollCommand(newY);
                }
            }
        }
    };

    private void beginScroll() {
        AppLogger.debug(tag, "startScroll");
        scrolling = true;
        if (scrollStateListener != null) {
            scrollStateListener.onScrollStarted();
        }
    }


    private void endScroll() {
        AppLogger.debug(tag, "stopScroll");
        scrolling = false;
        if (scrollStateListener != null) {
            scrollStateListener.onScrollStopped();
        }
    }

    /**
     * The page whose band contains the vertical middle of the view counts as current; with scrollY
     * 1500, view height 800 and pageHeight 1000, (1500 + 400) / 1000 gives page 1.
     */
    private void updatePageIndex() {
        currentPage = (getCanvasScrollY() + mViewHeight / 2) / pageHeight;
    }

    /**
     * Posted to backgroundHandler two seconds after a remote stroke arrives off screen. If nobody
     * is touching and the point is still hidden, it scrolls so the point sits half a page below
     * the top: last y 2600 with pageHeight 800 gives 2200, which setCanvasScrollY then clamps.
     */
    private class ScrollToWriteTask implements Runnable {
        private CanvasItem item;

        public ScrollToWriteTask(CanvasItem scrollItem) {
            this.item = scrollItem;
        }

        @Override
        public void run() {
            AppLogger.debug(tag, "ScrollToWritePlaceRunnable");
            if (item != null) {
                if (!isTouchingDown()) {
                    if (!isPointVisible(item.getLastPoint())) {
                        int scrollY = (int) (item.getLastPoint().y - pageHeight / 2);
                        setCanvasScrollY(scrollY);
                    }
                }
            }
        }
    }

    public boolean isTouchingDown() {
        return touchingDown;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * Runs on backgroundHandler; clearing penTipItem and asking for a draw removes the tip icon
     * from the next frame.
     */
    private Runnable hidePenTipRunnable = new Runnable() {
        @Override
        public void run() {
            penTipItem = null;
            scheduleDraw();
            AppLogger.debug(tag, "mHidePenTipRunnable");
        }
    };

    private long lastScrollTime = 0;
    private Runnable scrollToWriteTask;
    private boolean scrollable;
    /**
     * surfaceReady gates drawRunnable; touchingButton is true while the current gesture started on
     * a picture zoom button; touchStartY is the last raw touch y used for finger panning.
     */
    private boolean surfaceReady = false;
    private boolean touchingButton;
    private int touchStartY;

    /**
     * 构造函数
     *
     * @param context 上下文
     */


    public CanvasView(Context context) {
        super(context);
        init(context);
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    private void init(Context context) {
        // The dedicated HandlerThread backs backgroundHandler, which does saving, exporting,
        // playback ticks and the delayed pen-tip and scroll tasks; onDetachedFromWindow quits it.
        handlerThread = new HandlerThread("CanvasView");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
        this.context = context;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        textPaint.setAntiAlias(true);
        textPaint.setColor(ResourceCache.getColor(R.color.page_indicator_text_color));
        textPaint.setTextSize(ResourceCache.getDimension(R.dimen.general_text_size_middle));
        textPaint.setStrokeWidth(UplusUtils.dpToPx(AppContext.sharedContext, 0.5f));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // refreshInterval must be set before anything calls scheduleDraw or scheduleScrollToWrite,
        // because both throttle against it.
        updateRefreshInterval();
        largeZoomBitmap = loadResourceBitmap(R.drawable.picture_zoom_large_normal);//放大按钮位图
        smallZoomBitmap = loadResourceBitmap(R.drawable.picture_zoom_small_normal);//缩小按钮位图
        // Template rectangle sized to the large zoom icon; layoutPictureButton copies it into each
        // picture that has no button rectangle yet.
        zoomButtonRect = new Rect(0, 0, largeZoomBitmap.getWidth(), largeZoomBitmap.getHeight());
    }

    /**
     * Treats the value from config.getPageCount() as frames per second; zero or negative falls
     * back to 25, giving a 40 ms interval, and 50 would give 20 ms.
     */
    private void updateRefreshInterval() {
        int fps = config.getPageCount();
        if (fps <= 0) {
            fps = 25;
        }
        refreshInterval = 1000 / fps;
    }

    /**
     * 设置当前绘画类型
     *
     * @param type 画笔类型
     */
    public void setToolType(final int type) {
        // Setting the tool commits the current item: if it holds points it is queued and flushed,
        // otherwise the same empty item is just re-typed and re-timestamped.
        toolType = type;
        commitTool();
    }

    /**
     * 获取当前绘画工具类型
     *
     * @return 当前绘画工具类型
     */
    public int getType() {
        return toolType;
    }

    /**
     * 重写onDraw方法
     */
    @Override
    protected void onDraw(Canvas canvas) {
    }

    private void drawContent(Canvas canvas) {
        // Fills the background with the colour value config.getCurrentPage() returns, then shifts
        // the canvas by -scrollY so every later draw uses content coordinates.
        canvas.drawColor(config.getCurrentPage());
        int y = getCanvasScrollY();
        canvas.translate(0, -y);
        // Layer order: pictures and page markers first, then strokes, then the item still being
        // drawn, then zoom buttons and the pen tip on top.
        if (cachePicture != null) {
            //绘制 图片以及 指示器
            canvas.drawPicture(cachePicture);
        }
        if (cacheValid && cacheBitmap != null) {
            //绘制已经存储在位图上的画布内容
            cacheRect.offsetTo(0, getCanvasScrollY());
            canvas.drawBitmap(cacheBitmap, null, cacheRect, null);
        } else {
            // Without a valid bitmap, strokes are replayed into a layer limited to the visible
            // window: historyPicture first, then the items added since it was last recorded.
            canvas.saveLayer(0, y, mViewWidth, y + mViewHeight, null, 4);
            if (historyPicture != null) {
                canvas.drawPicture(historyPicture);
            }
            //绘制 未存储在位图上的画布内容
            drawItems(cacheItems, canvas);
        }
        // The live item is drawn directly on the screen canvas so strokes in progress appear
        // before they are committed; type 3001 items are left out here.
        if (currentItem.getType() != 3001) {
            drawItem(currentItem, canvas);
        }
        drawPictureButtons(canvas);
        drawPenTip(canvas);
    }

    /**
     * Draws a right-aligned label such as "- 2/3 -" near the top of each page, and a separator
     * line just above the bottom of every page except the last; for pageCount 3 lines go under
     * pages 0 and 1 only.
     */
    private void drawPageMarkers(Canvas canvas) {
        for (int page = 0; page < pageCount; page++) {
            String text = "- " + (page + 1) + "/" + pageCount + " -";
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            float strokeWidth = textPaint.getStrokeWidth();
            float b = (pageHeight) * (page + 1) - strokeWidth; //下划线y坐标
            float y = (pageHeight) * page;//页码y坐标
            canvas.drawText(text, canvasWidth - textMargin, y + textBounds.height() * 2, textPaint);
            if (page < pageCount - 1) {
                canvas.drawLine(0 + textMargin, b, canvasWidth - textMargin, b, textPaint);//绘制下划线
            }
        }
    }

    private Rect textBounds = new Rect();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppLogger.info(tag, "onSizeChanged w:" + w + ",h:" + h + ",oldw:" + oldw + ",oldh:" + oldh);
        // Rebuilds layout only when both width and height change, and once initialized only while
        // the previous width was less than the previous height; any other size change just
        // repaints.
        if (!(initialized && mViewWidth >= mViewHeight) && w != oldw && h != oldh) {
            setPageHeight(w);
            this.mViewWidth = w;
            this.mViewHeight = h;
            resetCache(mViewWidth, mViewHeight);
            updatePageRegions();
            // Keeps the same relative position after a width change: scrollY 600 with old width
            // 800 and new width 1200 becomes 900.
            if (oldw > 0 && scrollY > 0) {
                scrollY = (int) ((float) scrollY * w / oldw);
            }
            // On later resizes, commits the current item, refreshes the picture cache and redraws
            // cacheBitmap at the new size; on the first resize cacheValid simply stays false.
            if (initialized) {
                commitTool();
                refresh();
                writeHistoryToBitmap();
            }
            initialized = true;
        } else {
            this.refresh();
        }
    }

    /**
     * 更新页面数据
     */
    private void updatePageRegions() {
        // The first call creates one region per page; later calls only resize the regions still in
        // the map, so pages already taken by pictures or highlights stay excluded.
        if (pageRegions.isEmpty()) {
            for (int page = 0; page < pageCount; page++) {
                int top = page * pageHeight;
                int bottom = pageHeight * (page + 1);
                Region region = new Region(0, top, canvasWidth, bottom);
                pageRegions.put(page, region);
            }
        } else {
            Set<Entry<Integer, Region>> entrySet = pageRegions.entrySet();
            for (Entry<Integer, Region> entry : entrySet) {
                Region region = entry.getValue();
                int page = entry.getKey();
                int top = page * pageHeight;
                int bottom = pageHeight * (page + 1);
                region.set(0, top, canvasWidth, bottom);
            }
        }
    }

    private Bitmap createCacheBitmap(int viewWidth, int viewHeight) {
        AppLogger.info(tag, "getCacheBitmap mBitmapScale:" + mBitmapScale);
        // With view 1200x800 and mBitmapScale 0.5 the bitmap is 600x400 ARGB_8888.
        return Bitmap.createBitmap(Math.round(viewWidth * mBitmapScale), Math.round(viewHeight * mBitmapScale), Bitmap.Config.ARGB_8888);
    }

    /**
     * Marks the cache stale and recycles the old bitmap before allocating the new one, so both
     * bitmaps are never held at once.
     */
    private void resetCache(int viewWidth, int viewHeight) {
        cacheValid = false;
        BitmapUtils.recycleBitmap(cacheBitmap);
        cacheBitmap = null;
        Bitmap temp;
        try {
            temp = createCacheBitmap(viewWidth, viewHeight);
        } catch (OutOfMemoryError e) {
            AppLogger.warn(tag, "OutOfMemoryError:" + e.getMessage());
            e.printStackTrace();
            //位图宽高缩小
            mBitmapScale = mBitmapScale / 2;
            temp = createCacheBitmap(viewWidth, viewHeight);
            AppLogger.info(tag, "bitmap.getWidth():" + temp.getWidth() + ",bitmap.getHeight():" + temp.getHeight());
        }
        cacheBitmap = temp;
        drawCanvas = new Canvas(cacheBitmap);
        cacheRect.set(0, 0, viewWidth, viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Converts y to content coordinates so hit tests and stroke points match positions on the
        // full multi-page canvas.
        y += getCanvasScrollY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchingDown = true;
                if (touchDownListener != null) {
                    touchDownListener.onInTouchChanged(touchingDown);
                }
                // Checks whether the finger landed on a picture zoom button; on a hit,
                // touchingButton stops this gesture from drawing or panning.
                selectPictureAt(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // A tap that starts and ends on the same zoom button toggles that picture's zoom;
                // the case then falls through into ACTION_CANCEL to clear touchingDown.
                if (touchingButton) {// 按住是放大按钮区域，维持touchingButton为true
                    if (clickedRect != null) {
                        if (clickedItem != null) {
                            handleItemClick(clickedItem);
                        }
                    }
                }
            case MotionEvent.ACTION_CANCEL:
                touchingDown = false;
                if (touchDownListener != null) {
                    touchDownListener.onInTouchChanged(touchingDown);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                // Moves under half a pixel on both axes return early, before lastTouchX/lastTouchY
                // are updated, so tiny moves add up until one passes the threshold.
                if (Math.abs(dx) < 0.5f && Math.abs(dy) < 0.5f) {
                    return true;
                }
                if (touchingButton) {
                    // Once the finger leaves the button, the gesture turns into a pan (resetting
                    // touchStartY) or into a stroke started at the current point.
                    touchingButton = stillInClickRect(x, y);
                    if (touchingButton) {
                        break;
                    }
                    AppLogger.info(tag, "checkClickRect mDownButton:" + touchingButton);
                    if (scrollable) {
                        touchStartY = (int) event.getY();
                        break;
                    }

                    startStroke(x, y);
                }
                break;
        }

        // Second dispatch for gestures not on a button: in scrollable mode drags pan the canvas;
        // otherwise, only while the session is started, they draw.
        if (!touchingButton) {
            if (scrollable) {
                switch (event.getActionMasked()) {
                    case (MotionEvent.ACTION_MOVE):
                        int nowY = (int) event.getY();
                        // Finger movement maps one-to-one to scrolling: touchStartY 500 and
                        // current y 480 give deltaY 20, scrolling content up by 20.
                        int deltaY = touchStartY - nowY;
                        if (Math.abs(deltaY) >= 1) {
                            touchStartY = nowY;
                            setCanvasScrollY(scrollY + deltaY);
                        }
                        break;
                    case (MotionEvent.ACTION_DOWN):
                        touchStartY = (int) event.getY();
                        break;
                }
            } else if (TutorManager.getInstance().isStarted()) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startStroke(x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveStroke(x, y);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        endStroke(x, y);
                        break;
                }
            }
        }
        lastTouchX = x;
        lastTouchY = y;
        return true;
    }

    /**
     * Starting and ending a stroke both just commit the current item, closing any earlier stroke
     * and opening a fresh item of the current tool.
     */
    private void startStroke(float x, float y) {
        commitTool();
    }

    private void moveStroke(float x, float y) {
        // Long strokes are split into items of at most five points each; the first move on an
        // empty item already gives two points, the previous touch and the current one.
        if (appendPoint(x, y)) {
            // 点数达到上限时提交当前笔画
            if (currentItem.getPointCount() >= 5) {
                commitTool();
            } else {
                scheduleDraw();
            }
        }
    }

    private void endStroke(float x, float y) {
        commitTool();
    }

    private boolean appendPoint(float x, float y) {
        // An empty item is seeded with the previous touch position so the first segment starts
        // where the finger was, not at the first move point.
        if (currentItem.isContentEmpty()) {
            currentItem.addPoint(lastTouchX, lastTouchY);
        }
        currentItem.addPoint(x, y);
        return true;
    }

    /**
     * Clears the earlier selection, then picks the first picture in pictureItems whose zoom button
     * contains the point; only pictures with a bitmap, position and button rectangle qualify.
     */
    private void selectPictureAt(float x, float y) {
        clickedItem = null;
        clickedRect = null;
        boolean hit = false;
        for (CanvasItem item : pictureItems) {
            if (item.getType() == 3021) {
                Rect buttonPosition = item.getZoomButtonPosition();
                if (item.getBitmap() != null && item.getPosition() != null && buttonPosition != null) {
                    if (buttonPosition.contains((int) x, (int) y)) {
                        clickedItem = item;
                        clickedRect = buttonPosition;
                        hit = true;
                        break;
                    }
                }
            }
        }
        touchingButton = hit;
    }

    /**
     * Once the finger leaves the clicked rectangle the selection is dropped, so returning to the
     * button in the same gesture does not restore it.
     */
    private boolean stillInClickRect(float x, float y) {
        boolean result = false;
        if (clickedRect != null) {
            result = clickedRect.contains((int) x, (int) y);
            if (!result) {
                clickedItem = null;
                clickedRect = null;
            }
        }
        return result;
    }

    private void handleItemClick(CanvasItem clickItem) {
        // Toggles the picture's zoom state, then records a zoom item with the same URL, state and
        // new position so the change is saved and can be replayed.
        if (clickItem.getType() == 3021) {
            Rect buttonPosition = clickItem.getZoomButtonPosition();
            if (clickItem.getBitmap() != null && clickItem.getPosition() != null && buttonPosition != null) {
                AppLogger.debug(tag, "onClick data:" + clickItem);
                clickItem.toggleZoomStatus();
                // 3023: 图片缩放指令
                startNewItem(3023);
                currentItem.setUrl(clickItem.getUrl());
                currentItem.setZoomStatus(clickItem.getZoomStatus());
                Bitmap bitmap = clickItem.getBitmap();
                Rect tmpRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                int scaleX = CanvasConfig.PICTURE_OFFSET_X;
                if (clickItem.isZoomed()) {
                    // Zoomed pictures are fitted into the page width minus the x offset on both
                    // sides and the page height minus both offsets; unzoomed ones go back into the
                    // fixed display size.
                    CanvasUtils.scaleProblemPicture(tmpRect, canvasWidth - scaleX * 2, pageHeight - scaleX - CanvasConfig.PICTURE_OFFSET_Y);
                } else {
                    CanvasUtils.scaleProblemPicture(tmpRect, CanvasConfig.PICTURE_DISPLAY_WIDTH, CanvasConfig.PICTURE_DISPLAY_HEIGHT);
                }
                // Left-aligned pictures sit at the x offset; others are placed against the right
                // edge, so with a page width of 1000, a picture width of 400 and an offset of 20,
                // x is 580.
                scaleX = isLeftAligned(clickItem) ? scaleX : (int) (CanvasConfig.PAGE_WIDTH - tmpRect.width() - scaleX);
                tmpRect.offsetTo(scaleX, clickItem.getPosition().top);
                clickItem.setPosition(tmpRect);
                currentItem.setPosition(tmpRect);
                layoutPictureButton(clickItem);
                layoutPictureButton(currentItem);
                // Committing queues the zoom item and restores the user's tool; refresh then
                // re-records the picture layer with the moved picture and button.
                commitTool();
                refresh();
            }
        }
    }

    private boolean hasPendingItems() {
        return !pendingItems.isEmpty();
    }

    /**
     * Does nothing while the session is not started, so pending items stay queued until a later
     * flush.
     */
    public void flushPendingItems() {
        if (TutorManager.getInstance().isStarted() && hasPendingItems()) {
            // The copy is handed to the background save, so clearing pendingItems afterwards
            // cannot change what gets saved.
            final List<CanvasItem> Items = new ArrayList<CanvasItem>(pendingItems);
            pendingItems.clear();
            appendItems(Items);
            scheduleDraw();
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    TutorManager.getInstance().saveCanvasData(Items);
                }
            });
        }
    }

    /**
     * 接收CanvasDataItem数据
     *
     * @param items canvasDataInfo 标准序列化对象
     */
    public void receiveCanvasData(final List<CanvasItem> items) {
        // The list is handled on the UI thread and exported on backgroundHandler; when the session
        // is not started the items are dropped.
        if (TutorManager.getInstance().isStarted()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePictureData(items);
                    appendItems(items);
                    // Integer.MIN_VALUE marks that no text position has been found yet.
                    int scrollY = Integer.MIN_VALUE;
                    CanvasItem lastScrollItem = null;
                    if (!UplusUtils.isCollectionEmpty(items)) {
                        // Scans from newest to oldest so the most recent text item and the most
                        // recent highlight or marker stroke are found, stopping once both are
                        // known.
                        for (int i = items.size() - 1; i >= 0; i--) {
                            CanvasItem eachData = items.get(i);
                            CanvasTool tool = getTool(eachData.getType());
                            if (scrollY == Integer.MIN_VALUE) {
                                if (tool instanceof CanvasTextItem) {
                                    if (!eachData.isContentEmpty()) {
                                        scrollY = Math.round(eachData.getLastPoint().y);
                                    }
                                }
                            }
                            if (lastScrollItem == null) {
                                if (tool instanceof CanvasHighlightStroke || tool instanceof CanvasMarkerStroke) {
                                    if (!eachData.isContentEmpty()) {
                                        lastScrollItem = eachData;
                                    }
                                }
                            }
                            if (scrollY != Integer.MIN_VALUE && lastScrollItem != null) {
                                break;
                            }
                        }
                        // In student mode the view follows the newest text item unless the user is
                        // touching the screen.
                        if (isStudentMode()) {
                            if (!isTouchingDown() && scrollY != Integer.MIN_VALUE) {
                                setCanvasScrollY(scrollY);
                            }
                        }
                        // The newest stroke gets a pen-tip icon for one second, and if its last
                        // point is off screen a delayed scroll to it is scheduled.
                        if (lastScrollItem != null) {
                            penTipItem = lastScrollItem;
                            scheduleHidePenTip();
                            if (!isTouchingDown()) {
                                PointF point = lastScrollItem.getLastPoint();
                                if (!isPointVisible(point)) {
                                    scheduleScrollToWrite(lastScrollItem);
                                }
                            }
                        }
                    }
                    scheduleDraw();
                }
            });
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    TutorManager.getInstance().exportCanvasData(items);
                }
            });
        } else {
            AppLogger.debug(tag, "onReiceveCanvasData isTutoring():false");
        }
    }

    private void appendItems(List<CanvasItem> items) {
        // Pages covered by new pictures or highlight strokes are removed from the free list before
        // the items are cached.
        removeCoveredRegions(items);
        cacheItems.addAll(items);
        // After 30 cached items, all of them are folded into a new historyPicture recorded on top
        // of the old one, and cacheItems starts empty again.
        if (cacheItems.size() >= 30) {
            List<CanvasItem> cacheCopies = cacheItems;
            cacheItems = new ArrayList<CanvasItem>();
            Picture writePicture = new Picture();
            Canvas writeCanvas = writePicture.beginRecording(mViewWidth, mViewHeight);
            if (historyPicture != null) {
                AppLogger.debug(tag, "mWriteHolder != null");
                writeCanvas.drawPicture(historyPicture);
            }
            drawItems(cacheCopies, writeCanvas);
            writePicture.endRecording();
            historyPicture = writePicture;
        }
        // While scrolling, the bitmap is already stale and is rebuilt at scroll stop, so only the
        // non-scrolling case draws new items onto it straight away.
        if (!isScrolling()) {
            drawItemsToBitmap(items);
        }
    }


    /**
     * Rebuilds cacheBitmap for the current window: clear it, scale by mBitmapScale, shift by
     * -scrollY, then draw historyPicture and the pending cacheItems.
     */
    private void writeHistoryToBitmap() {
        AppLogger.debug(tag, "writeHitoryCanvasDataToBitmap");
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawCanvas.save();
        drawCanvas.scale(mBitmapScale, mBitmapScale);
        drawCanvas.translate(0, -getCanvasScrollY());
        if (historyPicture != null) {
            drawCanvas.drawPicture(historyPicture);
        }
        if (!UplusUtils.isCollectionEmpty(cacheItems)) {
            AppLogger.debug(tag, "mCacheCanvasData not null");
            drawItems(cacheItems, drawCanvas);
        }
        drawCanvas.restore();
        cacheValid = true;
    }

    /**
     * 绘制CanvasDataItem集合中的内容到图片
     *
     * @param items CanvasDataItem集合
     */
    private void drawItemsToBitmap(List<CanvasItem> items) {
        // Adds items to the existing bitmap without clearing it; this is correct only while the
        // bitmap matches the current scroll position.
        drawCanvas.save();
        drawCanvas.scale(mBitmapScale, mBitmapScale);
        drawCanvas.translate(0, -getCanvasScrollY());
        drawItems(items, drawCanvas);
        drawCanvas.restore();
        cacheValid = true;
    }

    /**
     * 绘制CanvasDataItem集合中的内容到画布上
     *
     * @param items CanvasDataItem集合
     * @param canvas 绘制位图
     */
    private void drawItems(List<CanvasItem> items, Canvas canvas) {
        if (!UplusUtils.isCollectionEmpty(items)) {
            for (CanvasItem eachData : items) {
                drawItem(eachData, canvas);
            }
        }
    }


    /**
     * 绘制CanvasDataItem中的内容到画布上
     *
     * @param item CanvasDataItem
     * @param canvas 绘制位图
     */
    private void drawItem(CanvasItem item, Canvas canvas) {
        // Only highlight and marker strokes with points and plain items with a position produce
        // output; any other tool type draws nothing.
        CanvasTool tool = getTool(item.getType());
        if ((tool instanceof CanvasMarkerStroke || tool instanceof CanvasHighlightStroke) && !item.isContentEmpty()) {
            // toolPaint is shared by every draw call and reconfigured by applyToolPaint each time,
            // so no style from an earlier item carries over.
            toolPaint = CanvasUtils.applyToolPaint(tool, toolPaint);
            toolPaint.setStrokeWidth(item.getWidth());
            canvas.drawPath(item.getPath(), toolPaint);
        } else if (tool instanceof CanvasPlainItem) {//只绘制矩形
            if (item.getPosition() != null) {
                toolPaint = CanvasUtils.applyToolPaint(tool, toolPaint);
                canvas.drawRect(item.getPosition(), toolPaint);
            }
        }
    }


    /**
     * 提交canvasItem
     */
    private void commitTool() {
        startNewItem(toolType);
    }

    /**
     * 开始新canvasItem
     *
     * @param type 数化工具类型
     */
    private void startNewItem(int type) {
        // An item with content is queued and flushed immediately; an empty one is reused, so
        // switching tools never queues empty items.
        if (currentItem == null) {//第一个道具
            currentItem = new CanvasItem();
        } else if (!currentItem.isContentEmpty()) {//道具有数据
            pendingItems.add(currentItem);
            currentItem = new CanvasItem();
            flushPendingItems();
        }
        currentItem.setType(type);
        CanvasTool tool = getTool(type);
        // Only timed-stroke tools set a pen width on the item; drawItem later uses that width for
        // the stroke.
        if (tool instanceof CanvasTimedStroke) {
            currentItem.setWidth(((CanvasTimedStroke) tool).getPenWidth());
        }
        // The session time stored here is what updatePlayback compares against playElapsed when
        // deciding whether an item is due.
        currentItem.setTime(TutorManager.getInstance().getElapsedTime());//获取当前时间
        currentItem.setIdentity(strokeWidth);
    }

    /**
     * 设置页面高度
     *
     * @param width 画布宽度
     */
    private void setPageHeight(int width) {
        // Page height follows from the width and the configured aspect ratio: width 1200 with
        // scale 1.5 gives pageHeight 800, then 5 pages give totalHeight 4000 and maxScrollY 3200.
        canvasWidth = width;
        pageHeight = Math.round(width / config.getScale());
        AppLogger.info(tag, "setPageHeight mPageHeight:" + pageHeight);
        config.setWidth(canvasWidth);
        config.setHeight(pageHeight);
        totalHeight = pageCount * pageHeight;
        maxScrollY = (pageCount - 1) * pageHeight;
    }

    /**
     * 记录准备清除的页面并滚动到该页
     */
    public void prepareClearScreen() {
        // Stores the page currently shown and scrolls to its top, so clearCurrentPage later clears
        // the page the user was looking at.
        prepareClearPage = currentPage;
        AppLogger.info(tag, "prepareClearScreen page:" + prepareClearPage);
        setCurrentPage(prepareClearPage);
    }

    /**
     * 确认清除准备清除的屏幕内容
     */
    public void clearCurrentPage() {
        // Records a clear item covering the whole prepared page; page 2 with pageHeight 800 and
        // width 1200 gives the rectangle 0,1600,1200,2400.
        int page = prepareClearPage;
        if (page >= 0 && page < pageCount) {
            // 3031: 清屏
            startNewItem(3031);
            int x = 0;
            int y = page * pageHeight;
            int r = canvasWidth;
            int b = pageHeight * (page + 1);
            Rect rect = new Rect(x, y, r, b);
            currentItem.setPosition(rect);
            AppLogger.debug(tag, "clear:" + currentItem.getPosition());
            commitTool();
        }
    }

    /**
     * 滚动屏幕
     *
     * @param pageCount 滚动页码
     */
    private void scrollPages(int pageCount) {
        // Moves relative to currentPage; setCurrentPage clamps the result to the valid page range.
        setCurrentPage(currentPage + pageCount);
    }

    /**
     * 上一页
     */
    public void previousPage() {
        scrollPages(-1);
    }

    /**
     * 下一页
     */
    public void nextPage() {
        scrollPages(1);
    }

    /**
     * 指定的某一页
     *
     * @param page 指定页码
     */
    public void setCurrentPage(int page) {
        // Clamps to the valid range; going past the last page also shows a toast. The view then
        // scrolls to the top of the resulting page.
        if (page < 0) {
            page = 0;
        } else if (page >= pageCount) {
            page = pageCount - 1;
            UplusUtils.showCenterToast(ResourceCache.getString(R.string.last_page_tip));
        }
        if (currentPage != page) {
            currentPage = page;
        }
        scrollToY(currentPage * pageHeight);
    }

    private void scrollToY(int y) {
        // A scroll item is recorded before scrolling, and only when the offset changes by at least
        // one pixel.
        int delta = Math.abs(getCanvasScrollY() - y);
        if (delta >= 1) {
            addScrollCommand(y);
            setCanvasScrollY(y);
        }
    }

    /**
     * Stores the offset as the only point of a scroll item; commitTool then queues it and opens a
     * fresh item for the user's tool.
     */
    private void addScrollCommand(int scrollY) {
        // 3011: 滚动指令
        startNewItem(3011);
        currentItem.addPoint(0, scrollY);
        commitTool();
    }

    /**
     * 获取当前页
     *
     * @return 当前页码
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * 获取总页码
     *
     * @return 总页数
     */
    public int getCurrentPageCount() {
        return pageCount;
    }

    /**
     * 开始回放
     *
     * @param list 回放数据
     */

    public void playStart(List<CanvasItem> list) {
        // Empty or null lists are ignored; the first tick comes one refreshInterval later on
        // backgroundHandler.
        if (!UplusUtils.isCollectionEmpty(list)) {
            playList = list;
            playStartTime = TutorManager.getInstance().getElapsedRealtime();
            backgroundHandler.postDelayed(playRunnable, refreshInterval);
        }
    }

    /**
     * 播放
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick measures time since playStart, delivers the items now due and posts itself
            // again until playback ends or release is called.
            playElapsed = TutorManager.getInstance().getElapsedRealtime() - playStartTime;
            updatePlayback();
            if (!released && !playFinished) {
                backgroundHandler.postDelayed(playRunnable, refreshInterval);
            }
        }
    };

    /**
     * Delivers every item whose time has passed: with times 0, 50 and 120 and playElapsed 100,
     * items 0 and 1 go out and playIndex becomes 2; once no items remain, playback is marked
     * finished.
     */
    private void updatePlayback() {
        int startIndex = playIndex;
        int currentIndex = startIndex;
        int count = playList.size();
        while (currentIndex < count && playList.get(currentIndex).getTime() <= playElapsed) {
            currentIndex++;
        }
        if (currentIndex > playIndex) {
            // subList is a view of playList handed to receiveCanvasData, which moves handling onto
            // the UI thread.
            List<CanvasItem> list = playList.subList(playIndex, currentIndex);
            playIndex = currentIndex;
            receiveCanvasData(list);
        } else if (currentIndex >= count) {
            AppLogger.info(tag, "play stop");
            playFinished = true;
            backgroundHandler.removeCallbacks(playRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppLogger.info(tag, "onDetachedFromWindow");
        // Recycles the bitmap of every picture item and quits the HandlerThread, so nothing posted
        // to backgroundHandler runs after detaching.
        for (CanvasItem canvasDataItem : pictureItems) {
            if (canvasDataItem.getType() == 3021) {
                BitmapUtils.recycleBitmap(canvasDataItem.getBitmap());
            }
        }
        pictureItems.clear();
        handlerThread.quit();
        System.gc();
    }

    /**
     * 加载新的Bitmap
     *
     * @param old CanvasDataItem
     * @param oldPage 原页码
     * @return 新的canvasItem
     */
    public CanvasItem placeNewPicture(CanvasItem old,int oldPage) {
        AppLogger.debug(tag, "loadNewBitmap old page:" + oldPage);
        // Uses the lowest page still free of pictures and highlights; when none is left the
        // caller's item comes back unchanged and a toast is shown.
        int page = getEmptyPicturePage();
        AppLogger.debug(tag, "loadNewBitmap new page:" + page);
        if (page >= 0 && page < pageCount) {
            int y = page * pageHeight;
            Bitmap bitmap = old.getBitmap();
            AppLogger.info(tag, "loadNewBitmap data:" + old);
            // 3021: 图片
            startNewItem(3021);
            currentItem.setBitmap(bitmap);
            Rect oldRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            AppLogger.debug(tag, "loadNewBitmap old position:" + oldRect);
            CanvasUtils.scaleProblemPicture(oldRect, CanvasConfig.PICTURE_DISPLAY_WIDTH,
                    CanvasConfig.PICTURE_DISPLAY_HEIGHT);
            // Left-aligned pictures take the left edge of the standard display rectangle; the
            // others are aligned to the right edge of the teacher display rectangle, both offset
            // down to the chosen page.
            if (isLeftAligned(currentItem)) {
                Rect originRect = CanvasUtils.getPictureDisplayRect();
                oldRect.offsetTo(originRect.left, y + originRect.top);
            } else {
                Rect originRect = CanvasUtils.getTeacherPictureDisplayRect();
                oldRect.offsetTo(originRect.right - oldRect.width(), y + originRect.top);
            }
            currentItem.setPosition(oldRect);
            layoutPictureButton(currentItem);
            AppLogger.debug(tag, "loadNewBitmap new position:" + oldRect);
            currentItem.setUrl(old.getUrl());
            // Added to pictureItems before commitTool queues it, so the picture layer includes it
            // even before handlePictureData sees it.
            pictureItems.add(currentItem);
            old = currentItem;
            commitTool();
            // applyItem re-records the picture layer and scrolls to the top of the new picture's
            // page.
            applyItem(old);
        } else {
            UplusUtils.showCenterToast(ResourceCache.getString(R.string.no_empty_picture_page_tip));
        }
        return old;
    }

    /**
     * 移除image以及highlighter所在的page
     *
     * @param list CanvasDataItem集合
     */
    private void removeCoveredRegions(List<CanvasItem> list) {
        if (!UplusUtils.isMapEmpty(pageRegions)) {
            // A page is removed as soon as any point of a highlight stroke or picture item lies in
            // it; the inner break stops a second remove on the same entry.
            for (Iterator<Entry<Integer, Region>> itMap = pageRegions.entrySet().iterator(); itMap.hasNext(); ) {
                Entry<Integer, Region> entry = itMap.next();
                Region region = entry.getValue();
                int key = entry.getKey();
                for (CanvasItem canvasDataItem : list) {
                    CanvasTool tool = getTool(canvasDataItem.getType());
                    if (tool instanceof CanvasHighlightStroke || canvasDataItem.getType() == 3021) {
                        List<PointF> points = canvasDataItem.getPoints();
                        if (points != null) {
                            boolean shouldBreak = false;
                            for (PointF point : points) {
                                if (region.contains((int) point.x, (int) point.y)) {
                                    itMap.remove();
                                    AppLogger.info(tag, "remove key= " + key + " and value= " + region);
                                    shouldBreak = true;
                                    break;
                                }
                            }
                            if (shouldBreak) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取空白图片区域
     *
     * @return 空白图片区域
     */
    public int getEmptyPicturePage() {
        // Returns the first key still in pageRegions, which is the lowest free page because pages
        // are inserted in ascending order; -1 when every page is taken.
        if (!UplusUtils.isMapEmpty(pageRegions)) {
            return pageRegions.entrySet().iterator().next().getKey();
        } else {
            return -1;
        }
    }

    /**
     * 绘制图片，若做题图片为空时显示提示信息；老师总是显示，学生仅在showEmptyTip为true时显示
     *
     * @param canvas 绘制位图
     */
    private void drawPictures(Canvas canvas) {
        // Pictures need both a bitmap and a position to be drawn; if none is drawn, a placeholder
        // tip fills the standard display rectangle.
        boolean hasDrawn = false;
        for (CanvasItem item : pictureItems) {
            if (item.getType() == 3021) {
                AppLogger.debug(tag, "drawPictureData PictureTool:" + item);
                if (item.getBitmap() != null && item.getPosition() != null) {
                    Rect position = item.getPosition();
                    canvas.drawBitmap(item.getBitmap(), null, position, textPaint);
                    hasDrawn = true;
                }
            }
        }
        if (!hasDrawn) {
            if ((isStudentMode() && showEmptyTip) || !isStudentMode()) {
                Rect displayRect = CanvasUtils.getPictureDisplayRect();
                canvas.drawBitmap(getEmptyPhoteBitmap(), null, displayRect, textPaint);
            }
        }
    }

    /**
     * The placeholder is picked once from student or teacher mode and lesson type, then kept in
     * emptyPhotoBitmap for later calls.
     */
    private Bitmap getEmptyPhoteBitmap() {
        if (emptyPhotoBitmap == null) {
            if (isStudentMode()) {
                if (TutorManager.getInstance().isInstantLesson()) {
                    emptyPhotoBitmap = loadResourceBitmap(R.drawable.student_photo_tip_real_time);
                } else {
                    emptyPhotoBitmap = loadResourceBitmap(R.drawable.student_photo_tip_reserve);
                }
            } else {
                emptyPhotoBitmap = loadResourceBitmap(R.drawable.teacher_photo_tip);
            }
        }
        return emptyPhotoBitmap;
    }

    /**
     * 绘制图片按钮的位置
     *
     * @param canvas 绘制位图
     */
    private void drawPictureButtons(Canvas canvas) {
        // Zoomed pictures show the small (zoom out) icon and unzoomed ones the large (zoom in)
        // icon, each stretched into the picture's button rectangle.
        for (CanvasItem item : pictureItems) {
            if (item.getType() == 3021) {
                if (item.getBitmap() != null && item.getZoomButtonPosition() != null) {
                    Bitmap buttonBitmap = item.isZoomed() ? smallZoomBitmap : largeZoomBitmap;
                    canvas.drawBitmap(buttonBitmap, null, item.getZoomButtonPosition(), textPaint);
                }
            }
        }
    }

    /**
     * 刷新批注图片位图
     */
    private void refreshPictureCache() {
        // Re-records pictures and page markers into a new Picture and swaps it in whole, so
        // drawContent always sees a finished recording.
        Picture indicatorPicture = new CanvasPicture();
        Canvas pictureCanvas = indicatorPicture.beginRecording(mViewWidth, mViewHeight);
        drawPictures(pictureCanvas);
        drawPageMarkers(pictureCanvas);
        indicatorPicture.endRecording();
        cachePicture = indicatorPicture;
    }

    /**
     * 处理传入的coords中的图片信息
     *
     * @param items CanvasDataItem集合
     */
    private void handlePictureData(List<CanvasItem> items) {
        // New 3021 pictures are added once each and get a zoom button; 3023 items update the first
        // stored picture with the same URL. The last one with a bitmap is passed to applyItem,
        // which scrolls to its page.
        if (!UplusUtils.isCollectionEmpty(items)) {
            boolean hasData = false;
            CanvasItem hasDraw = null;
            for (CanvasItem item : items) {
                CanvasTool tool = getTool(item.getType());
                if (tool instanceof CanvasShapeItem) {
                    if (!item.isContentEmpty() && item.getPosition() != null) {
                        if (item.getType() == 3021) {
                            if (!pictureItems.contains(item)) {
                                pictureItems.add(item);
                                layoutPictureButton(item);
                                if (item.getBitmap() != null) {
                                    hasDraw = item;
                                    hasData = true;
                                }
                                AppLogger.debug(tag, "handlePictureData add data:" + item);
                            }
                        } else if (item.getType() == 3023) {
                            for (CanvasItem temp : pictureItems) {
                                if (temp.getUrl().equals(item.getUrl())) {
                                    temp.setZoomStatus(item.getZoomStatus());
                                    temp.setPosition(item.getPosition());
                                    layoutPictureButton(temp);
                                    if (temp.getBitmap() != null) {
                                        hasDraw = temp;
                                        hasData = true;
                                    }
                                    AppLogger.debug(tag, "handlePictureData zoom data:" + item);
                                    break;
                                }
                            }
                        }
                    }
                }

            }
            if (hasData) {
                applyItem(hasDraw);
            }
        }
    }

    /**
     * Anchors the button at the picture's top-right corner: a picture with right 800 and top 1600
     * and a 48 px icon gets its button at x 752, y 1600.
     */
    private void layoutPictureButton(CanvasItem item) {
        Rect buttonRect = item.getZoomButtonPosition();
        if (buttonRect == null) {
            buttonRect = new Rect(zoomButtonRect);
            item.setZoomButtonPosition(buttonRect);
        }
        Rect rect = item.getPosition();
        buttonRect.offsetTo(rect.right - smallZoomBitmap.getWidth(), rect.top);
    }

    /**
     * 刷新view
     */
    public void refresh() {
        applyItem(null);
    }

    /**
     * 更新view
     *
     * @param item 需要显示在界面上的item 可以为null，
     */
    public void applyItem(CanvasItem item) {
        // The picture layer is re-recorded on every call; scrolling to the item's page happens
        // only when it has a bitmap and a position and no finger is down.
        refreshPictureCache();
        if (!isTouchingDown()) {
            if (item != null) {
                if (item.getBitmap() != null && item.getPosition() != null) {
                    int y = item.getPosition().top;
                    setCanvasScrollY(alignToPage(y));
                }
            }
        }
        scheduleDraw();
    }

    /**
     * Integer division snaps to the top of the containing page: y 2350 with pageHeight 1000 gives
     * 2000.
     */
    private int alignToPage(int y) {
        return y / pageHeight * pageHeight;
    }

    /**
     * 绘制笔尖
     *
     * @param canvas 绘制位图
     */
    private void drawPenTip(Canvas canvas) {
        // Shows a pen icon for pen types 1001 to 1003 and 2001 to 2003 and an eraser icon for
        // marker strokes, with the icon's bottom placed at the stroke's last point.
        CanvasItem item = penTipItem;
        if (item != null) {
            if (!item.isContentEmpty()) {
                CanvasTool tool = getTool(item.getType());
                Bitmap penTipBitmap = null;
                float dx = 0f;
                float dy = 0f;
                if (tool instanceof CanvasHighlightStroke) {
                    int resId = -1;
                    switch (item.getType()) {
                        case 1001:
                        case 2001:
                            resId = R.drawable.pen_black_normal;
                            break;
                        case 1002:
                        case 2002:
                            resId = R.drawable.pen_blue_normal;
                            break;
                        case 1003:
                        case 2003:
                            resId = R.drawable.pen_red_normal;
                            break;
                    }
                    // Pen icons are moved 6 dp to the left and 6 dp down, so a point at x 300, y
                    // 500 with a 48 px icon and 6 dp = 18 px gives left 282 and top 470.
                    float offset = -UplusUtils.dpToPx(context, 6);
                    dx = offset;
                    dy = -offset;
                    if (resId > 0) {
                        penTipBitmap = loadResourceBitmap(resId);
                    }
                } else if (tool instanceof CanvasMarkerStroke) {
                    int resId = R.drawable.eraser_writing_tip;
                    if (resId > 0) {
                        penTipBitmap = loadResourceBitmap(resId);
                    }
                }
                if (penTipBitmap != null) {
                    dy += (item.getLastPoint().y - penTipBitmap.getHeight());
                    canvas.drawBitmap(penTipBitmap, item.getLastPoint().x + dx, dy, textPaint);
                }
            }
        }
    }

    /**
     * Decoded resources are kept in bitmapCache by resource id; ids of zero or below return null
     * without decoding.
     */
    private Bitmap loadResourceBitmap(int resourceId) {
        Bitmap result = bitmapCache.get(resourceId);
        if (result == null) {
            if (resourceId > 0) {
                result = BitmapFactory.decodeResource(context.getResources(), resourceId);
                bitmapCache.put(resourceId, result);
            }
        }
        return result;
    }

    private Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            // Drawing only while the surface exists; lockCanvas can still return null, and
            // unlockCanvasAndPost runs in finally so the surface is released even if drawContent
            // throws.
            if (surfaceReady) {
                Canvas canvas = null;
                try {
                    canvas = surfaceHolder.lockCanvas();
                    if (canvas != null) {
                        drawContent(canvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    };
    private long lastDrawTime = 0;

    /**
     * Coalesces requests: a call within refreshInterval of the last recorded draw removes the
     * pending post before posting again, e.g. with 40 ms, calls at 100 and 120 leave one queued
     * draw.
     */
    private void scheduleDraw() {
        if (drawRunnable != null) {
            long now = TutorManager.getInstance().getElapsedRealtime();
            if (now - lastDrawTime < refreshInterval) {
                uiHandler.removeCallbacks(drawRunnable);
            } else {
                lastDrawTime = now;
            }
        }
        uiHandler.post(drawRunnable);
    }

    /**
     * 显示空图片提示
     */
    public void showEmptyPictureTip() {
        // Lets students see the empty-picture tip, flushing pending items first so the repaint
        // includes them.
        showEmptyTip = true;
        flushPendingItems();
        refresh();
    }

    /**
     * 释放位图资源并停止回放
     */
    public void release() {
        // Stops playback rescheduling, hands the picture URLs to TutorManager, detaches the scroll
        // listener, switches to scroll mode and frees cacheBitmap.
        released = true;
        setCurrentPageItems();
        setOnScrollStateListener(null);
        setScrollable(true);
        BitmapUtils.recycleBitmap(cacheBitmap);
        cacheBitmap = null;
    }

    private void scheduleHidePenTip() {
        // Each new stroke restarts the one-second timer, so the tip stays visible while strokes
        // keep arriving.
        backgroundHandler.removeCallbacks(hidePenTipRunnable);
        backgroundHandler.postDelayed(hidePenTipRunnable, 1000);
    }

    /**
     * A request within refreshInterval of the last recorded one replaces the pending task; in
     * every case a new task is posted for two seconds later.
     */
    private void scheduleScrollToWrite(CanvasItem item) {
        if (scrollToWriteTask != null) {
            long now = TutorManager.getInstance().getElapsedRealtime();
            if (now - lastScrollTime < refreshInterval) {
                backgroundHandler.removeCallbacks(scrollToWriteTask);
            } else {
                lastScrollTime = now;
            }
        }
        scrollToWriteTask = new ScrollToWriteTask(item);
        backgroundHandler.postDelayed(scrollToWriteTask, 2000);
    }

    private void cancelScrollToWrite() {
        if (scrollToWriteTask != null) {
            backgroundHandler.removeCallbacks(scrollToWriteTask);
        }
    }

    /**
     * Visibility is checked against the vertical window only, with both edges inclusive; x is not
     * considered.
     */
    private boolean isPointVisible(PointF point) {
        int scrollY = getCanvasScrollY();
        int bottom = scrollY + mViewHeight;
        return point.y >= scrollY && point.y <= bottom;
    }

    /**
     * 获取CanvasTool
     *
     * @param toolType 当前工具类型
     * @return 当前工具类型
     */
    public CanvasTool getTool(int toolType) {
        return config.getTool(toolType);
    }

    /**
     * 将所有图片的地址集合交给TutorManager
     */
    private void setCurrentPageItems() {
        // Collects the URL of every picture item in display order and passes the list to
        // TutorManager.
        List<String> list = new ArrayList<String>();
        for (CanvasItem item : pictureItems) {
            if (item.getType() == 3021) {
                list.add(item.getUrl());
            }
        }
        TutorManager.getInstance().setDataInfoList(list);
    }

    /**
     * 判断当前是否是学生模式
     *
     * @return 是学生返回true，反之亦然
     */
    public boolean isStudentMode() {
        return UplusUtils.isCurrentUserStudent();
    }

    /**
     * 图片是否显示在屏幕上的左边
     *
     * @param item CanvasDataItem
     * @return 在屏幕左侧返回true，反之亦然
     */
    public boolean isLeftAligned(CanvasItem item) {
        // Items whose identity is 1 are aligned right; null items and every other identity are
        // aligned left.
        return item == null || item.getIdentity() != 1;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLogger.debug(tag, "surfaceCreated");
        // The surface can be drawn on from here on, so the picture layer is rebuilt and a repaint
        // is requested.
        surfaceReady = true;
        refresh();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLogger.debug(tag, "surfaceChanged width:" + width + ",height:" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogger.debug(tag, "surfaceDestroyed");
        surfaceReady = false;
    }

    /**
     * When true, single-finger drags pan the canvas instead of drawing.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Clamps to 0..maxScrollY and acts only on a real change: it repaints, starts a scroll if none
     * is running, restarts the 200 ms stop timer and notifies scrollListener.
     */
    public void setCanvasScrollY(int y) {
        if (y < 0) {
            y = 0;
        } else if (y > maxScrollY) {
            y = maxScrollY;
        }
        if (scrollY != y) {
            scrollY = y;
            scheduleDraw();
            if (!scrolling) {
                beginScroll();
            }
            if (mDetectScrollRunnable != null) {
                uiHandler.removeCallbacks(mDetectScrollRunnable);
            }
            uiHandler.postDelayed(mDetectScrollRunnable, scrollStopDelay);
            if (scrollListener != null) {
                scrollListener.onScrollChanged();
            }
        }
    }

    /**
     * Fires only after 200 ms with no scroll change, because each change removes and re-posts it;
     * endScroll then lets the listener rebuild cacheBitmap.
     */
    private Runnable mDetectScrollRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogger.debug(tag, "mDetectScrollRunnable run");
            if (scrolling) {
                endScroll();
            }
        }
    };

    public CanvasScrollView.OnTouchDownListener getOnTouchDownListener() {
        return touchDownListener;
    }

    public void setOnTouchDownListener(CanvasScrollView.OnTouchDownListener touchDownListener) {
        this.touchDownListener = touchDownListener;
    }
}
