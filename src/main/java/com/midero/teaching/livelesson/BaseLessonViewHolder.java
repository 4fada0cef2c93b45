package com.midero.teaching.livelesson;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.uplus.widget.EllipsizingTextView;

/**
 * Views of one live-lesson row. The published-lesson layout fills the price and count fields; the
 * my-lesson layout fills the status, open-soon and action fields.
 */
public abstract class BaseLessonViewHolder {
	public EllipsizingTextView lessonNameTv;
	public TextView dayDescTv;
	public TextView durTimeTv;
	public ImageView headImg;
	public TextView teacherDescTv;
	public View focusLogoView;

	public TextView rmbTv;
	public TextView priceOrInfoTipTv;
	public TextView buyNumTv;
	public TextView planNumTv;
	public View onShowView;

	public TextView lessonStatusOrLeftTv;
	public TextView openSoonTv;
	public TextView multiFunTv;
}
