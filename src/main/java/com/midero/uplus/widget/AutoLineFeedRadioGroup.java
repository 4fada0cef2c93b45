/*
 * Lays out its radio buttons left to right and wraps them onto new rows when a row runs out of
 * width, like a flow layout. onMeasure measures every child, then walks them in order, adding up
 * row widths and heights, and takes the widest row and the summed row heights as its content size.
 * onLayout repeats the same walk against its actual width to place each child. When a child fits
 * only without its horizontal margins, onMeasure zeroes those margins in the child's layout
 * params, so the layout pass and every later measure see them gone.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

/**
 * 功能：自动换行的单选框容器
 */


public class AutoLineFeedRadioGroup extends RadioGroup {
    private final String className = getClass().getName();

    public AutoLineFeedRadioGroup(Context context) {
        super(context);
    }

    public AutoLineFeedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);// 父容器给出的宽度
        int mode = MeasureSpec.getMode(widthMeasureSpec);// 父容器给出宽度的测量模式
        int height = MeasureSpec.getSize(heightMeasureSpec);// 父容器给出的高度
        int mode1 = MeasureSpec.getMode(heightMeasureSpec);// 父容器给出高度的测量模式

        /* 用于记录最终容器宽高的变量*/
        int finalwidth = 0;
        int finalheight = 0;

        /* 确定子View的大小        */
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        /* 子view当前最大宽高以及当前行的宽度与高度 */
        int childrenWidth = 0;
        int childrenHeight = 0;
        int line_width = 0;
        int line_height = 0;

        /* 遍历所有的子view */
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            // RadioGroup's layout params derive from MarginLayoutParams, so the cast holds for
            // children that use the group's own params; margins count toward both row width and
            // row height.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int childwidth_with_margins = view.getMeasuredWidth() + params.leftMargin + params.rightMargin;// 子view占据的宽度
            /* 换行 */
            if ((line_width + childwidth_with_margins + getPaddingLeft() + getPaddingRight()) > width) {// 换行
                // This second test ignores margins but keeps padding. If the bare child width still
                // fits, the child stays on this row and loses its horizontal margins.
                if (view.getMeasuredWidth() + line_width + getPaddingLeft() + getPaddingRight() > width) { /* 去掉外间距后仍放不下，另起一行 */
                    // New row: the finished row's width competes for the widest, its height is
                    // added to the total, and this child opens the next row. Example with width
                    // 300, padding 10 on each side and children 100 wide with margins of 10: after
                    // two children line_width is 240; the third gives 240+120+20=380 and, bare,
                    // 100+240+20=360, both over 300, so it starts row two with line_width 120 and
                    // childrenWidth 240.
                    childrenWidth = Math.max(line_width, childrenWidth);
                    line_width = childwidth_with_margins;
                    childrenHeight += line_height;
                    line_height = view.getMeasuredHeight() + params.topMargin + params.bottomMargin;
                } else {/* 去掉左右外间距后可放入当前行 */
                    /* 取消子View的左右外间距 */
                    params.setMargins(0, params.topMargin, 0, params.bottomMargin);
                    // The zeroed margins are written back to the child, so onLayout places it
                    // flush and later measures count it without margins.
                    view.setLayoutParams(params);
                    line_width += view.getMeasuredWidth();
                    line_height = Math.max(line_height, view.getMeasuredHeight()
                            + params.topMargin + params.bottomMargin);
                }
            } else {// 不换行 记录当前行最大宽高
                // The child fits, so the row grows by its full width and becomes as tall as its
                // tallest child, vertical margins included.
                line_width += childwidth_with_margins;
                line_height = Math.max(line_height, view.getMeasuredHeight()
                        + params.topMargin + params.bottomMargin);
            }
            // The last child has no following child to close its row, so its row is folded into
            // the totals here; with no children the loop never runs and only the padding is left.
            if (i == childCount - 1) {
                childrenWidth = Math.max(line_width, childrenWidth);// 获取最宽的
                childrenHeight += line_height;// 累加最后一行的高度
            }
        }
        /* 加上内间距  */
        childrenWidth += (getPaddingLeft() + getPaddingRight());
        childrenHeight += (getPaddingTop() + getPaddingBottom());


        // EXACTLY uses the parent's size; AT_MOST and UNSPECIFIED both use the measured content,
        // which can exceed the given width when one child alone is wider than a row.
        finalwidth = (mode == MeasureSpec.EXACTLY) ? width : childrenWidth;
        finalheight = (mode1 == MeasureSpec.EXACTLY) ? height : childrenHeight;
        setMeasuredDimension(finalwidth, finalheight);
    }

    /**
     * 对子View进行布局
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        // Running x position within the current row, starting at the left padding; onLayout
        // follows the same row-breaking walk as onMeasure, but against the laid-out width r - l.
        int line_widthwidthUsed = getPaddingLeft();
        int line_top = getPaddingTop();
        int line_height = 0;
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int childActureWidth = params.leftMargin + line_widthwidthUsed + view.getMeasuredWidth() + params.rightMargin + getPaddingRight();
            // The test counts left padding (held in line_widthwidthUsed), both margins and right
            // padding, which matches onMeasure's first test; children whose margins onMeasure
            // dropped are tested here at their bare width.
            if (childActureWidth > (r - l)) {//换行
                line_widthwidthUsed = getPaddingLeft();
                line_top += line_height;
                // A wrapped child opens a new row: x returns to the left padding and the previous
                // row's height moves the top down.
                line_height = getChildAt(i).getMeasuredHeight() + params.topMargin + params.bottomMargin;
            } else {// 不换行
                line_height = Math.max(line_height, view.getMeasuredHeight()
                        + params.topMargin + params.bottomMargin);
            }
            int left = line_widthwidthUsed + params.leftMargin;
            int top = line_top + params.topMargin;
            int right = left + view.getMeasuredWidth();
            int bottom = top + view.getMeasuredHeight();
            view.layout(left, top, right, bottom);
            // 累加当前行已占用的宽度
            line_widthwidthUsed += params.leftMargin + view.getMeasuredWidth() + params.rightMargin;
        }
    }
}
