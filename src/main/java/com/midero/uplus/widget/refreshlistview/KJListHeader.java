/*
 * Pull-to-refresh header: a 60dp row above the list, hidden by a negative top margin equal to its
 * height and revealed as the list raises that margin. setState moves between the normal, ready,
 * refreshing and stopped states. Each state sets the hint text, shows either the arrow or the
 * progress bar, and rotates the arrow 180 degrees when entering or leaving ready. currentState
 * blocks repeated calls with the same state and decides whether the arrow animates back or snaps
 * back. The three hint strings can be replaced through setNormal, setReady and setRefreshing, and
 * each new text takes effect on the next matching state change.
 */
package com.midero.uplus.widget.refreshlistview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.util.UplusUtils;

public class KJListHeader extends LinearLayout {

	RelativeLayout contentLayout;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	
	private TextView pullText;
	TextView timeText;
	/**
	 * Full header height in pixels. The hidden position is a top margin of minus this value.
	 * getVisibleHeight returns this fixed number, not the part currently on screen.
	 */
	private int headerHeight;

	private HeaderState currentState = HeaderState.STATE_NORMAL;
	HeaderState state;
	private RotateAnimation rotateUp;
	private RotateAnimation rotateDown;

	/**
	 * True while the arrow is in its resting orientation. It turns false after rotateUp, which
	 * tells the next change to STATE_NORMAL to rotate the arrow back.
	 */
	private boolean arrowFlipped = true;
	
	private AnimationDrawable loadingAnimation;

	private String normalText = "下拉刷新";
	private String readyText = "释放更新";
	private String refreshingText = "加载中...";

	public static enum HeaderState {
		STATE_NORMAL, STATE_READY, STATE_REFRESHING,STATE_STOP_REFERESH;
	}

	public KJListHeader(Context context) {
		super(context);
		initView(context);
		initAnimations();
	}

	private void initView(Context context) {
		headerHeight = UplusUtils.dpToPx(context, 60.0F);
		contentLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
		// The header starts with its whole height above the list's top edge, so nothing shows
		// until a drag raises the margin.
		lp.topMargin = -headerHeight;
		
		contentLayout =(RelativeLayout) LayoutInflater.from(context).inflate(R.layout.list_head_kjlistview, null);
		
		pullText =(TextView)contentLayout.findViewById(R.id.pull_to_refresh_text);
		pullText.setText(normalText);
		timeText =(TextView) contentLayout.findViewById(R.id.time_text);
		
		progressBar =(ProgressBar) contentLayout.findViewById(R.id.refresh_loading_pb);
		arrowImage =(ImageView) contentLayout.findViewById(R.id.pull_to_refresh_image);
		
		addView(contentLayout, lp);
		setGravity(Gravity.BOTTOM);
	}

	private void initAnimations() {
		loadingAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.loading_anim);

		// Both rotations turn about the image centre over 250 ms. setFillAfter keeps the final
		// angle after the animation ends, so the arrow stays flipped for as long as the header is
		// in READY.
		rotateUp = new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		rotateUp.setInterpolator(new LinearInterpolator());
		rotateUp.setDuration(250L);
		rotateUp.setFillAfter(true);

		rotateDown = new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		rotateDown.setInterpolator(new LinearInterpolator());
		rotateDown.setDuration(250L);
		rotateDown.setFillAfter(true);
	}

	public void setState(HeaderState newState) {
		// An unchanged state returns early, so the arrow is not re-animated on each move event
		// while the user keeps dragging.
		if (newState == currentState)
			return;
		this.state = newState;
		arrowImage.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		switch (newState) {
		case STATE_NORMAL:
			 arrowImage.setVisibility(View.VISIBLE);
			 arrowImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			pullText.setText(normalText);
			progressBar.setVisibility(View.GONE);
			if (!arrowFlipped) {
				// animate the arrow back only when leaving the ready state
				if (currentState == HeaderState.STATE_READY) {
					rotateDown.setDuration(250L);
				} else {
					// Zero duration resets the kept rotation at once, for example when leaving the
					// refreshing state, where the arrow was hidden.
					rotateDown.setDuration(0L);
				}
				arrowFlipped = true;
				arrowImage.startAnimation(rotateDown);
			}
			break;
		case STATE_READY:
			 arrowImage.setVisibility(View.VISIBLE);
			 arrowImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			progressBar.setVisibility(View.GONE);
		    if (currentState != HeaderState.STATE_READY) {
		        pullText.setText(readyText);
		        arrowImage.startAnimation(rotateUp);
		        // Marking the arrow as flipped makes the next STATE_NORMAL rotate it back down.
		        arrowFlipped = false;
		    }
			break;
		case STATE_REFRESHING:
			pullText.setText(refreshingText);
			arrowImage.setVisibility(View.GONE);
			// Clearing the animation drops the kept rotation, so the arrow sits in its plain
			// orientation while it is hidden.
			arrowImage.clearAnimation();
			progressBar.setVisibility(View.VISIBLE);
			break;
		case STATE_STOP_REFERESH:
			arrowImage.setVisibility(View.GONE);
			arrowImage.clearAnimation();
			progressBar.setVisibility(View.GONE);
			break;
		}

		// currentState is updated only after the switch, so the cases above can still compare
		// against the previous state.
		currentState = newState;
	
	}

	public void setTopMargin(int margin) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) contentLayout
				.getLayoutParams();
		lp.topMargin = margin;
		contentLayout.setLayoutParams(lp);
	}

	public int getTopMargin() {
		android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) contentLayout
				.getLayoutParams();
		return lp.topMargin;
	}

	/**
	 * Callers use this as the hidden offset, for example setTopMargin(-getVisibleHeight()) to hide
	 * the header.
	 */
	public int getVisibleHeight() {
		return headerHeight;
	}

	public void setNormal(String text) {
		normalText = text;
	}

	public void setReady(String text) {
		readyText = text;
	}

	public void setRefreshing(String text) {
		refreshingText = text;
	}
}
