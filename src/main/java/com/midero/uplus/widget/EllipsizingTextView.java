/*
 * A TextView that cuts its text to the max line count itself and appends an ellipsis, optionally
 * followed or replaced by a suffix the caller gives. The uncut text is kept in fullText from
 * onTextChanged; changes to text or max lines mark it dirty, and onDraw recomputes the shortened
 * text from fullText before drawing. Its own setText call runs with settingText raised, so the
 * shortened text never overwrites fullText. Built-in ellipsizing is ignored and turned off, and
 * listeners hear only when the ellipsized state flips.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：省略号控制的TextView
 */


public class EllipsizingTextView extends TextView {

    private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();
    /**
     * -1 means no limit; getMaxLines returns this field.
     */
    private int maxLines = -1;
    /**
     * These two fields mirror the line spacing so that buildLayout measures lines the same way the
     * view draws them.
     */
    private float spacingMultiplier = 1.0f;
    private float spacingAdd = 0.0f;
    private CharSequence fullText;
    private boolean ellipsized;
    /**
     * Set when the text or the max lines change, and cleared once ellipsize has run.
     */
    private boolean textDirty;
    private boolean settingText;
    private String ellipsizeStr="";//省略号后追加的文本
    /**
     * When true the suffix is appended even if the text fits.
     */
    private boolean appendEndStr;//是否追加文本

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxLines = readMaxLines(context, attrs, android.R.attr.textViewStyle);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxLines = readMaxLines(context, attrs, defStyle);
    }

    /**
     * The maxLines that the layout gives, or -1. The super constructor hands it to setMaxLines
     * before this class's field initializer runs and resets maxLines, so it is read again here.
     */
    private static int readMaxLines(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines }, defStyle, 0);
        int lines = a.getInt(0, -1);
        a.recycle();
        return lines;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        // The next draw recomputes the cut for the new limit.
        textDirty = true;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.spacingAdd = add;
        this.spacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        if (!settingText) {
            fullText = text;
            textDirty = true;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (textDirty) {
            // Turns off the platform ellipsizing through super, since this class's own
            // setEllipsize ignores every call.
            super.setEllipsize(null);
            ellipsize();
        }
        super.onDraw(canvas);
    }

    public void setEllipsizesStr(String ellipsisStr){
        this.ellipsizeStr=ellipsisStr;
    }
    public void setIfAppendEndStr(boolean appendEndStr){
        this.appendEndStr=appendEndStr;
    }

    @Override
    public void setEllipsize(final TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    /**
     * Interface definition for a callback to be invoked when the ellipsized
     * state changes.
     */
    public static interface EllipsizeListener {
        /**
         * This method is invoked when the ellipsized state has changed.
         *
         * @param ellipsized whether the text is currently ellipsized.
         */
        void onEllipsizeChanged(boolean ellipsized);
    }

    //显示省略号
    private void ellipsize() {
        String ellipsisString = "...";
        int maxLines=getMaxLines();
        CharSequence textForTest = fullText;
        boolean ellipsized = false;
        // With no limit the cut is skipped and fullText is put back unchanged below.
        if (maxLines != -1) {
            Layout layout = buildLayout(textForTest.toString());
            if (layout.getLineCount() > maxLines||appendEndStr) {

                // Overflow with appendEndStr gives the dots followed by ellipsizeStr, appendEndStr
                // alone gives ellipsizeStr in place of the dots, and overflow alone keeps the
                // dots.
                if(layout.getLineCount() > maxLines&&appendEndStr){
                    ellipsisString=ellipsisString+ellipsizeStr;
                }else if(appendEndStr){
                    ellipsisString=ellipsizeStr;
                }
                // Each pass drops the last character plus as many more as the suffix is long,
                // until text plus suffix fits. Example: 50 characters with a three-character
                // suffix go to 46, then 42, and so on; once fewer characters remain than the
                // suffix length plus one, the loop stops with the text as it is.
                while (buildLayout(textForTest.toString() + ellipsisString).getLineCount() > maxLines) {
                    int lastSpace = textForTest.length() - 1;
                    if (lastSpace == -1||lastSpace-ellipsisString.length()<0) {
                        break;
                    }
                    try {
                        textForTest = textForTest.subSequence(0, lastSpace-ellipsisString.length());

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // When the text has maxLines lines and the result is positive and shorter than the
                // loop's, it replaces the loop's result. Example: if the last allowed line ends at
                // 60 and the suffix is "...", 57 characters are kept and "..." is appended.
                final int lineEnd = layout.getLineCount() < maxLines ? -1
                        : layout.getLineEnd(maxLines - 1)-ellipsisString.length();
                if (lineEnd > 0 && lineEnd < textForTest.length()) {
                    textForTest = fullText.subSequence(0, lineEnd);
                }
                // The suffix is appended after the kept text, so with appendEndStr set it shows
                // even when nothing was cut.
                SpannableStringBuilder ellipsisetStr=new SpannableStringBuilder(ellipsisString);
                SpannableStringBuilder spannableStringBuilder =new SpannableStringBuilder(textForTest);
                spannableStringBuilder.append(ellipsisetStr);
                textForTest = spannableStringBuilder;
                ellipsized = true;
            }
        }

        // Only a changed result goes to setText, which avoids a new text change and layout when
        // the result is the same.
        if (!textForTest.equals(getText())) {
            try {
                settingText = true;
                setText(textForTest);
            } finally {
                settingText = false;
            }
        }

        textDirty = false;
        // Listeners are told only when the state flips, not on every redraw.
        if (ellipsized != this.ellipsized) {
            this.ellipsized = ellipsized;
            for (final EllipsizeListener listener : listeners) {
                listener.onEllipsizeChanged(ellipsized);
            }
        }
    }

    //创建文本显示布局
    private Layout buildLayout(final String text) {
        // Laid out at the content width between the paddings with the stored spacing, so line
        // counts match what the view shows once it has a width.
        return new StaticLayout(text, getPaint(), getWidth()
                - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd,
                false);
    }
}
