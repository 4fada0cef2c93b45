/*
 * Displays a configurable tip panel made of an image, several text lines, a right-hand link text
 * and an optional top-margin placement. Each text and visibility setter stores its value and
 * applies it at once if the view already exists. bindViews replays every stored value when the
 * view is created, so these setters may be called before or after onCreateView. Text sizes, the
 * down-text color, both click listeners and the top margin are only stored and read in bindViews,
 * so they must be set before the view is created.
 */
package com.midero.uplus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

/**
 * 提示fragment
 * 
 */
public class TipFragment extends BaseFragment {

	private View emptyParentView;
	private View parentView;
	private ImageView image;
	private TextView downRightText;
	private TextView upText;
	private TextView downText;
	private CharSequence upContent;
	private CharSequence downContent;
	private CharSequence rightText;
	private TextView twoText;
	private TextView oneText;
	private TextView topText;
	private CharSequence twoContent;
	private CharSequence oneContent;
	private CharSequence topContent;

	private int topTextVisibility;
	private int upTextVisibility;
	private int downTextVisibility;
	/**
	 * The only visibility with a non-zero default; the others start at 0, which is View.VISIBLE.
	 */
	private int rightVisibility = View.GONE;
	private int twoVisibility;
	private int oneVisibility;

	private int imageRes;
	private int backgroundColor;
	private OnClickListener downClickListener;
	private LayoutParams emptyLayoutParams;
	private int topMargin;
	/**
	 * Dimension resource ids, not pixel sizes, resolved through ResourceCache in bindViews. A
	 * value of 0 keeps the layout's size.
	 */
	private int upTextSize;
	private int downTextSize;
	/**
	 * A value of 0 keeps the layout's color, so a color value of 0 can never be applied.
	 */
	private int downTextColor;
	private OnClickListener rightClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tip_fragment, container, false);
		bindViews(view);
		return view;
	}

	private void bindViews(View rootView) {
		upText = (TextView) rootView.findViewById(R.id.tip_text_up);
		downText = (TextView) rootView.findViewById(R.id.tip_text_down);
		downRightText = (TextView) rootView
				.findViewById(R.id.tip_text_down_right);
		image = (ImageView) rootView.findViewById(R.id.tip_img);
		parentView = rootView.findViewById(R.id.tip_parent);
		emptyParentView = rootView.findViewById(R.id.empty_tip_parent);
		oneText = (TextView) rootView.findViewById(R.id.tip_one_tv);
		twoText = (TextView) rootView.findViewById(R.id.tip_two_tv);
		topText = (TextView) rootView.findViewById(R.id.tip_top_tv);
		// The resolved dimension is passed as raw pixels, so no further scaling is applied.
		if (upTextSize != 0) {
			upText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ResourceCache.getDimension(upTextSize));
		}
		if (downTextSize != 0) {
			downText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ResourceCache.getDimension(downTextSize));
		}
		if (downTextColor != 0) {
			downText.setTextColor(downTextColor);
		}
		// Lets link spans in upContent respond to taps.
		upText.setMovementMethod(LinkMovementMethod.getInstance());

		upText.setText(upContent);
		downText.setText(downContent);
		// Every stored value is pushed here, including null texts and listeners and the default
		// visibilities. Anything set before creation appears, and anything never set replaces what
		// the layout declared.
		downRightText.setVisibility(rightVisibility);
		downRightText.setText(rightText);
		downRightText.setOnClickListener(rightClickListener);

		topText.setText(topContent);
		oneText.setText(oneContent);
		twoText.setText(twoContent);

		upText.setVisibility(upTextVisibility);
		downText.setVisibility(downTextVisibility);
		oneText.setVisibility(oneVisibility);
		twoText.setVisibility(twoVisibility);
		topText.setVisibility(topTextVisibility);

		// The same cached-drawable lookup as setImageRes, so both paths show the same image for a
		// given id.
		image.setImageDrawable(ResourceCache.getCachedDrawable(imageRes));
		parentView.setBackgroundColor(backgroundColor);
		downText.setOnClickListener(downClickListener);
		// Without setTopMargin, the empty-tip container keeps the layout params from its XML.
		if (emptyLayoutParams != null) {
			emptyParentView.setLayoutParams(emptyLayoutParams);
		}
	}

	public void setTopMargin(Context context, int topMargin) {
		// Creates new params on every call, replacing earlier ones, and they are applied only in
		// bindViews. For example, 20 gives a 20 dp top margin converted to pixels plus horizontal
		// centering, while a negative value gives wrap-content params with neither.
		emptyLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (topMargin >= 0) {
			this.topMargin = UplusUtils.dpToPx(context, topMargin);
			emptyLayoutParams.setMargins(0, this.topMargin, 0, 0);
			emptyLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
		}
	}

	/**
	 * The visibility and text setters share one pattern: store the value for bindViews, and push
	 * it to the view when the view is already bound.
	 */
	public void setUpTextVisibility(int visibility) {
		upTextVisibility = visibility;
		if (upText != null) {
			upText.setVisibility(visibility);
		}
	}

	public void setDownTextVisibility(int visibility) {
		downTextVisibility = visibility;
		if (downText != null) {
			downText.setVisibility(visibility);
		}
	}

	public void setRightVisibility(int visibility) {
		rightVisibility = visibility;
		if (downRightText != null) {
			downRightText.setVisibility(visibility);
		}
	}

	public void setTopTextVisibility(int visibility) {
		topTextVisibility = visibility;
		if (topText != null) {
			topText.setVisibility(visibility);
		}
	}

	public void setOneVisibility(int visibility) {
		oneVisibility = visibility;
		if (oneText != null) {
			oneText.setVisibility(visibility);
		}
	}

	public void setTwoVisibility(int visibility) {
		twoVisibility = visibility;
		if (twoText != null) {
			twoText.setVisibility(visibility);
		}
	}

	public void setTopText(CharSequence content) {
		topContent = content;
		if (topText != null) {
			topText.setText(content);
		}
	}

	public void setOneText(CharSequence content) {
		oneContent = content;
		if (oneText != null) {
			oneText.setText(content);
		}
	}

	public void setTwoText(CharSequence content) {
		twoContent = content;
		if (twoText != null) {
			twoText.setText(content);
		}
	}

	public void setImageRes(int resId) {
		imageRes = resId;
		if (image != null) {
			image.setImageDrawable(ResourceCache.getCachedDrawable(imageRes));
		}
	}

	public void setUpText(CharSequence content) {
		upContent = content;
		if (upText != null) {
			upText.setText(content);
		}
	}

	public void setDownText(CharSequence content) {
		downContent = content;
		if (downText != null) {
			downText.setText(content);
		}
	}

	public void setRightText(CharSequence content) {
		rightText = content;
		if (downRightText != null) {
			downRightText.setText(rightText);
		}
	}

	/**
	 * Only stored, so it takes effect at the next bindViews and must be called before the view is
	 * created.
	 */
	public void setUpTextSize(int sizeId) {
		upTextSize = sizeId;
	}

	public void setDownTextSize(int sizeId) {
		downTextSize = sizeId;
	}

	public void setDownTextColor(int color) {
		downTextColor = color;
	}

	/**
	 * Like the size and color setters, only stored and attached in bindViews.
	 */
	public void setDownClickListener(OnClickListener listener) {
		downClickListener = listener;
	}

	public void setRightClickListener(OnClickListener listener) {
		rightClickListener = listener;
	}
}
