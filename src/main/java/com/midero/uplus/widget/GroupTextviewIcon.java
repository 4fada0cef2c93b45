/*
 * Input-row widget that builds its content from the group_textview_icon layout, filling the
 * description, icon, edit-text and bottom-line fields that it shares with InputItemView, plus one
 * extra text view of its own.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;

public class GroupTextviewIcon extends InputItemView {

	private TextView newFansNumText;

	public GroupTextviewIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GroupTextviewIcon(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GroupTextviewIcon(Context context) {
		this(context, null);
	}

	@Override
	public void initView(Context context) {
		// The inflated root is attached first so that the findViewById lookups below can search
		// it. Every lookup except the last assigns a field that the base class declares.
		View view = View.inflate(context, R.layout.group_textview_icon, null);
		addView(view);
		descView = (TextView) findViewById(R.id.tv_desc);
		leftIcon = (ImageView) findViewById(R.id.iv_left_image);
		rightIcon = (ImageView) findViewById(R.id.iv_rightImage);
		editText = (EditText) findViewById(R.id.et_information);
		bottomLine = findViewById(R.id.line_buttom);
		newFansNumText = (TextView) findViewById(R.id.new_fans_num_text);
	}

}
