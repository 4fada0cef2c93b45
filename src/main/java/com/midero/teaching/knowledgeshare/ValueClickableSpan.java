/*
 * A ClickableSpan carrying a value of type T, which it passes with the clicked view to an optional
 * listener on click.
 */
package com.midero.teaching.knowledgeshare;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 自定义Span,针对clickablespan假如包含一些其他属性的情况,捕获到span选中时内部的选中对象
 */
public class ValueClickableSpan<T> extends ClickableSpan {
    /**
     * 自定义点击
     */
    public interface OnSpanClickListener<T> {
        public void onSpanClick(View widget, T value);
    }

    private T value;

    private OnSpanClickListener<T> listener;

    public ValueClickableSpan(T value, OnSpanClickListener<T> listener) {
        this.value = value;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onSpanClick(widget, value);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super is not called, so ClickableSpan's default link color and underline are not
        // applied.
        ds.bgColor = Color.WHITE;// 背景颜色
    }

}
