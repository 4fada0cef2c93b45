/*
 * Forces a TextView to break lines exactly where the measured width runs out, by inserting a space
 * at every point where a line fills up. setText keeps the caller's text and shows the wrapped copy
 * built in wrapText. onSizeChanged rebuilds that copy from the kept text whenever the width
 * changes, since the break points depend on the width.
 */
package com.midero.uplus.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 功能：自动换行TextView
 */


public class AutoWrapTextView extends TextView {

    public AutoWrapTextView(Context context) {
        super(context);
    }

    public AutoWrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoWrapTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoWrapTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The unwrapped text is kept so that a later width change rewraps from the original rather
        // than from a copy that already holds inserted spaces.
        this.text = text;
        super.setText(wrapText(text), type);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw && text != null)
            setText(text);
    }

    /**
     * Reused for every wrap and cleared each time; the value handed to super.setText is this same
     * builder.
     */
    private SpannableStringBuilder builder = new SpannableStringBuilder();
    private final String separator = " ";
    private CharSequence text;

    // 在每个断行位置插入分隔符
    private CharSequence wrapText(CharSequence text) {
        int len;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before the view has a width, such as during construction, or for null or empty text,
        // nothing is inserted and the text goes through unchanged.
        if (width <= 0 || text == null || (len = text.length()) <= 0) {
            return text;
        }
        builder.clear();
        builder.append(text);
        copySpans(text, builder);
        int start = 0;
        while (start < len) {
            // breakText returns how many characters from start fit within width. Example where
            // exactly four characters fit per line: abcdefghij becomes abcd efghij, then abcd efg
            // hij, and the walk stops at length 12.
            int next = getPaint().breakText(builder, start, len, true, width, null);
            // Zero means not even one character fits, so the loop stops instead of spinning.
            if (next <= 0)
                break;
            start += next;
            if (start < len) {
                builder.insert(start, separator);
                // len follows the builder's growing length, so the loop also covers the text
                // pushed right by each inserted space.
                len = builder.length();
            }
        }
        return builder;
    }

    /**
     * Copies each span of a Spanned source, except NoCopySpan ones, onto dest with the same range
     * and flags; dest must be Spannable. offset stays 0, so the clamping only keeps each range
     * inside 0..sourceLen.
     */
    private void copySpans(CharSequence source, CharSequence dest) {
        if (source instanceof Spanned) {
            Spanned spanned = ( Spanned ) source;
            int sourceLen = source.length();
            int offset = 0;
            Object[] origSpans = spanned.getSpans(0, sourceLen, Object.class);

            for (int i = 0; i < origSpans.length; i++) {
                Object span = origSpans[i];
                int prio = spanned.getSpanFlags(span);
                if (!( span instanceof NoCopySpan )) {
                    int st = spanned.getSpanStart(span);
                    int en = spanned.getSpanEnd(span);
                    st -= offset;
                    en -= offset;
                    if (st < 0) {
                        st = 0;
                    }
                    if (st > sourceLen - offset) {
                        st = sourceLen - offset;
                    }
                    if (en < 0) {
                        en = 0;
                    }
                    if (en > sourceLen - offset) {
                        en = sourceLen - offset;
                    }
                    (( Spannable ) dest).setSpan(span, st, en, prio);
                }
            }

        }
    }


}
