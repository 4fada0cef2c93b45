/*
 * Holds the central drawing constants: pen colors read once from resources, and page, pen, eraser
 * and picture sizes. Every size is a fixed fraction of PAGE_WIDTH, so the sizes keep the same
 * proportions across screens.
 */
package com.midero.teaching.tutor.canvas;

import com.midero.teaching.R;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.ResourceCache;

public class CanvasConfig {

    /**
     * These finals are computed when the class first loads, so ResourceCache and
     * AppConfig.sScreenHeight must already be usable by then; changes to those values afterwards
     * are never picked up here.
     */
    public static final int PAGE_BG_COLOR = ResourceCache.getColor(R.color.teaching_page_bg_color);

    public static final int PEN_STU_ONE_COLOR = ResourceCache.getColor(R.color.teaching_pen_stu_one_color);
    public static final int PEN_STU_TWO_COLOR = ResourceCache.getColor(R.color.teaching_pen_stu_two_color);
    public static final int PEN_STU_THREE_COLOR = ResourceCache.getColor(R.color.teaching_pen_stu_three_color);
    public static final int PEN_TEA_ONE_COLOR = ResourceCache.getColor(R.color.teaching_pen_tea_one_color);
    public static final int PEN_TEA_TWO_COLOR = ResourceCache.getColor(R.color.teaching_pen_tea_two_color);
    public static final int PEN_TEA_THREE_COLOR = ResourceCache.getColor(R.color.teaching_pen_tea_three_color);

    /**
     * Page width is the screen height less the toolbar dimension. Example with a 1000 px result:
     * pen 3.39, eraser 33.9, picture 508 by 381 after int truncation, offset 16 by 81.
     */
    public static final float PAGE_WIDTH = AppConfig.sScreenHeight
            - ResourceCache.getDimension(R.dimen.canvas_tool_bar_width);
    public static final float PEN_WIDTH = PAGE_WIDTH * 0.0033898305f;
    public static final float ERASER_WIDTH = PAGE_WIDTH * 0.033898305f;
    public static final int PICTURE_DISPLAY_WIDTH = (int) (PAGE_WIDTH * 0.5084746f);
    public static final int PICTURE_DISPLAY_HEIGHT = (int)(PICTURE_DISPLAY_WIDTH * 0.75f);

    public static final int PICTURE_OFFSET_X = (int) (PAGE_WIDTH * 0.016949153f);
    public static final int PICTURE_OFFSET_Y = (int) (PAGE_WIDTH * 0.08135593f);

    /**
     * Mutable page count shared by every reader, 20 until setPageCount changes it.
     */
    private static int pageCount = 20;

    public static int getPageCount() {
        return pageCount;
    }

    public static void setPageCount(int pageCount) {
        CanvasConfig.pageCount = pageCount;
    }
}
