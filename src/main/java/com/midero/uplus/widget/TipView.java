/*
 * Builds a tip panel from an inflated layout: an upper and a lower text, a top text, two extra
 * texts, an image and a background colour. Each setter stores its value in a field and, once the
 * child views exist, applies it at once. initViews applies every stored value when it inflates, so
 * a value takes effect whichever comes first. getView hands out the inflated view for the caller
 * to place, and getRoot exposes the layout that setBgColor colours.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.util.ContextUtils;
import com.midero.uplus.util.ResourceCache;

public class TipView extends FrameLayout{
	/**
	 * initViews runs after the field initialisers, so it applies the defaults: all five texts
	 * visible, no content, bgColor 0 and no size or colour overrides.
	 */
	public TipView(Context context) {
		super(context);
		initViews();
	}
	
	private void initViews(){
		view = ContextUtils.inflateView(R.layout.tip_fragment);
		upText = (TextView)view.findViewById(R.id.tip_text_up);
		downText = (TextView)view.findViewById(R.id.tip_text_down);
		tipImage = (ImageView)view.findViewById(R.id.tip_img);
		rootLayout = view.findViewById(R.id.tip_parent);
		emptyTipParent = view.findViewById(R.id.empty_tip_parent);
		
		oneText = (TextView)view.findViewById(R.id.tip_one_tv);
		twoText = (TextView)view.findViewById(R.id.tip_two_tv);
		topText = (TextView)view.findViewById(R.id.tip_top_tv);
		
		// A stored value of 0 means no override, so the sizes and colour from the layout stay in
		// place.
		if(upTextSize!=0){
			upText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceCache.getDimension(upTextSize));
		}
		if(downTextSize!=0){
			downText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceCache.getDimension(downTextSize));
		}
		if(downTextColor!=0){
			downText.setTextColor(downTextColor);
		}
		// LinkMovementMethod makes clickable spans in the upper text respond to taps.
		upText.setMovementMethod(LinkMovementMethod.getInstance());
		upText.setText(upTextContent);
		downText.setText(downTextContent);
		topText.setText(topTextContent);
		oneText.setText(oneTextContent);
		twoText.setText(twoTextContent);
		upText.setVisibility(upVisibility);
		downText.setVisibility(downVisibility);
		oneText.setVisibility(oneVisibility);
		twoText.setVisibility(twoVisibility);
		topText.setVisibility(topVisibility);
		tipImage.setImageDrawable(ResourceCache.getCachedDrawable(imgeResId));
		// With the default bgColor of 0, the background is fully transparent.
		rootLayout.setBackgroundColor(bgColor);
		// l is still null here, so no listener is attached. The setter called later attaches
		// the value.
		downText.setOnClickListener(l);
		// Layout parameters are replaced only when some were stored; otherwise the layout's own
		// parameters stay.
		if(emptyLayoutParams!=null){
			emptyTipParent.setLayoutParams(emptyLayoutParams);
		}
	}
	
	/**
	 * These take View constants such as View.VISIBLE or View.GONE and start as visible.
	 */
	private int upVisibility = View.VISIBLE,downVisibility = View.VISIBLE,topVisibility=View.VISIBLE;
	private int oneVisibility = View.VISIBLE,twoVisibility = View.VISIBLE;

	private int bgColor;

	private int imgeResId;

	private CharSequence upTextContent;

	private CharSequence downTextContent;

	private int upTextSize;

	private int downTextSize;

	private int downTextColor;

	private OnClickListener l;
	private CharSequence topTextContent;

	private CharSequence oneTextContent;

	private CharSequence twoTextContent;
	public void setTipUpVisibility(int upVisibility) {
		this.upVisibility = upVisibility;
		if(upText != null)upText.setVisibility(upVisibility);
	}
	
	public void setTipDownVisibility(int downVisibility) {
		this.downVisibility = downVisibility;
		if(downText != null)downText.setVisibility(downVisibility);
	}
	
	public void setTipTopVisibility(int topVisibility) {
		this.topVisibility = topVisibility;
		if(topText != null)topText.setVisibility(topVisibility);
	}
	
	public void setTipOneVisibility(int visible){
		oneVisibility = visible;
		if(oneText!=null){
			oneText.setVisibility(visible);
		}
	}
	
	public void setTipTwoVisibility(int visible){
		twoVisibility = visible;
		if(twoText!=null){
			twoText.setVisibility(visible);
		}
	}
	
	public void setTexttipTop(CharSequence text){
		topTextContent = text;
		if(topText!=null){
			topText.setText(text);
		}
	}
	
	public void setTexttipOne(CharSequence text){
		oneTextContent = text;
		if(oneText!=null){
			oneText.setText(text);
		}
	}
	
	public void setTexttipTwo(CharSequence text){
		twoTextContent = text;
		if(twoText!=null){
			twoText.setText(text);
		}
	}
	
	/**
	 * Package-private holder of the inflated layout, which getView returns.
	 */
	View view;
	private TextView upText,downText,topText,oneText,twoText;
	private ImageView tipImage;
	private View rootLayout;
	private View emptyTipParent;
	public View getView(){
		return view;
	}
	public View getRoot() {
		return rootLayout;
	}
	public void setImgId(int imgId) {
		this.imgeResId = imgId;
		if(tipImage!=null){
			tipImage.setImageDrawable(ResourceCache.getCachedDrawable(imgId));
		}
	}
	public void setTextUp(CharSequence upTextContent) {
		this.upTextContent = upTextContent;			
		if(upText!=null){
			upText.setText(upTextContent);
		}
	}
	public void setTextDown(CharSequence downTextContent) {
		this.downTextContent = downTextContent;
		if(downText!=null){
			downText.setText(downTextContent);
		}
	}
	
	/**
	 * The size and color setters store values and apply them once the views exist. A value of 0
	 * means unset.
	 */
	public void setTextUpSize(int dimensionResId) {
		this.upTextSize = dimensionResId;
		if(upText!=null && dimensionResId!=0){
			upText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceCache.getDimension(dimensionResId));
		}
	}
	
	public void setTextDownSize(int dimensionResId) {
		this.downTextSize = dimensionResId;
		if(downText!=null && dimensionResId!=0){
			downText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceCache.getDimension(dimensionResId));
		}
	}
	public void setTextDownColor(int color) {
		this.downTextColor = color;
		if(downText!=null && color!=0){
			downText.setTextColor(color);
		}
	}
	/**
	 * Changes made directly on the returned view are not recorded in the stored fields.
	 */
	public TextView getTipTextDownView() {
		return downText;
	}
	public void setTextDownOnClickListener(OnClickListener l) {
		this.l = l;
		if(downText!=null)downText.setOnClickListener(l);
	}
	
	private RelativeLayout.LayoutParams emptyLayoutParams;
	
	public int getBgColor() {
		return bgColor;
	}
	/**
	 * Recolours the layout returned by getRoot; the value is also kept for getBgColor.
	 */
	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
		if(rootLayout!=null)rootLayout.setBackgroundColor(bgColor);
	}
}
