/*
 * An EditText that shows a clear icon, taken from its right compound drawable, only while it has
 * focus and holds text, and empties itself when that icon area is tapped. The text watcher and the
 * focus handler both route through setClearDrawableVisible, which combines their request with the
 * tracked focus flag. The touch handler clears the text, and the text watcher then hides the icon.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 功能：带清除功能的EditText
 */


public class CleanableEditText extends EditText {
    protected final String className = getClass().getSimpleName();
    private Drawable clearDrawable;
    private OnFocusListener focusListener;
    private Rect bounds;
    private boolean hasFocus;

    public CleanableEditText(Context context) {
        super(context);
        initView();
    }

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CleanableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    //初始化相关控件
    private void initView() {
        // The right drawable is captured once, at construction and before it is hidden, so a right
        // drawable set later is not picked up.
        clearDrawable = getCompoundDrawables()[2];
        setOnFocusChangeListener(new FocusChangeHandler());
        addTextChangedListener(new ClearTextWatcher());
        // Starts hidden; hasFocus is still false at this point anyway.
        setClearDrawableVisible(false);
    }

    //输入内容改变时回调
    private class ClearTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String charSequence = getText().toString();
            boolean visible = !(charSequence.length() < 1);
            setClearDrawableVisible(visible);
        }

    }

    //处理点击清除文本
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearDrawable != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                bounds= clearDrawable.getBounds();
                // A release whose x lies within 1.2 times the icon width of the right edge counts
                // as a tap on the icon. Example: in a 400 px wide view with a 50 px icon, any x
                // over 340 clears the text.
                if (( ( int ) event.getX() > getWidth() - 1.2 * bounds.width() )) {
                    setText("");
                    // Turning the event into a cancel before super handles it keeps the release
                    // from acting as an ordinary tap on the text.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    //改变cleardrawable显示隐藏
    public void setClearDrawableVisible(boolean visible) {
        // The icon shows only when the caller asks for it and the view has focus, so a text change
        // while unfocused leaves it hidden; the other three drawables are kept as they are.
        Drawable right = visible && hasFocus ? clearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    //改变焦点响应
    private class FocusChangeHandler implements android.view.View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Kept in the field because setClearDrawableVisible reads it on every later text
            // change.
            CleanableEditText.this.hasFocus = hasFocus;
            if (CleanableEditText.this.hasFocus) {
                boolean visible = !( getText().toString().length() < 1 );
                setClearDrawableVisible(visible);
            } else {
                setClearDrawableVisible(false);
            }
            if (focusListener != null) {
                focusListener.onFocusChanged(v);
             }
            // Runs on every focus change, gained or lost, after the listener has been told.
            hideKeyboard(v);
        }
    }

    //焦点回调
    public interface OnFocusListener {
        public void onFocusChanged(View v);
    }

    public void setFocusListener(OnFocusListener listener) {
        this.focusListener = listener;
    }

    //隐藏软键盘
    private void hideKeyboard(View v) {
        InputMethodManager imm = ( InputMethodManager ) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
