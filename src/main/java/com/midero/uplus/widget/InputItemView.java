/*
 * Provides a base layout for a form row with a description label, an edit box, optional left and
 * right icons and an underline. Subclasses create those child views in initView and assign the
 * protected fields, and the base class then configures whichever of them are non-null. When
 * inflated from XML it reads custom attributes from the resource-auto namespace and applies them
 * in order. When the row is not editable it intercepts every touch, so taps reach the row itself
 * rather than the edit box.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.constants.Constants;

/**
 * 功能描述：输入项，包括输入框的内容以及外层的一些其他控件
 */
public abstract class InputItemView extends RelativeLayout {
	/**表单额描述信息*/
	protected TextView descView;
	/**表单的输入框*/
	protected EditText editText;
	/**左侧图标，通常用于描述信息*/
	protected ImageView leftIcon;
	/**右侧图标，通常用于标示校验信息等*/
	protected ImageView rightIcon;
	/**这个值为true标示屏掉底按钮的点击事件和输入框的获得焦点，意味着只能在输入框展示内容，其他交互通过点事件实现*/
	protected boolean interceptTouch = true;
	/**下划线*/
	protected View bottomLine = null;

	private boolean editable = true;//是否可编辑
	private int inputType;//输入类型
	private String desc = "";//描述
	private String text = "";//输入框的文字
	private int leftIconRes = 0;//左侧图标
	private int rightIconRes = 0;//右侧图标
	private String hint = "";//输入框的提示
	private int textSize = 0;//文字大小
	private int maxLength;
	private boolean bottomLineShown = true;

	/**
	 * Without attributes only initView runs, so the defaults for hint, text size and length limit
	 * are not applied to the edit box.
	 */
	public InputItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(attrs != null){
			readAttributes(context,attrs);
		}else{
			initView(context);
		}
	}
	
	public InputItemView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public InputItemView(Context context) {
		this(context, null);
	}
	
	/**
	 * 从xml中读取配置，获取内部控件，然后进行配置
	 * @param context
	 * @param attrs
	 */
	private void readAttributes(Context context,AttributeSet attrs){
		// initView must run before anything else so that the child view fields exist for the
		// setters below.
		this.initView(context);
		// Defaults when an attribute is absent: editable true, plain text input, text size 16,
		// maxLength 18 and the underline shown; desc, text and hint become null.
		this.editable =  attrs.getAttributeBooleanValue(Constants.resAutoNamespace, "editable", true);
		this.inputType = attrs.getAttributeIntValue(Constants.resAutoNamespace, "inputType", InputType.TYPE_CLASS_TEXT);
		this.desc =  attrs.getAttributeValue(Constants.resAutoNamespace, "desc");
		this.text = attrs.getAttributeValue(Constants.resAutoNamespace, "text");
		this.hint =  attrs.getAttributeValue(Constants.resAutoNamespace, "hint");
		this.rightIconRes =  attrs.getAttributeResourceValue(Constants.resAutoNamespace, "drawableRight", 0);
		this.leftIconRes =  attrs.getAttributeResourceValue(Constants.resAutoNamespace, "drawableLeft", 0);
		// The value is passed to setTextSize(float), which treats it as scaled pixels, so 16 means
		// 16sp.
		this.textSize =  attrs.getAttributeIntValue(Constants.resAutoNamespace, "textSize", 16);
		this.maxLength = attrs.getAttributeIntValue(Constants.resAutoNamespace, "maxLength", 18);
		this.bottomLineShown = attrs.getAttributeBooleanValue(Constants.resAutoNamespace, "buttomLine", true);
		// The editable flag is passed as the enabled state, and it also sets interceptTouch
		// through the same rule as setEditable.
		applyInputConfig(hint,textSize,this.editable,inputType,maxLength);
		this.setEditable(editable);
		this.setDesc(desc);
		this.setText(text);
		this.setdrawableRight(rightIconRes);
		this.setdrawableLeft(leftIconRes);
		this.setButtomLineVisble(bottomLineShown);
	}
	
	/**
	 * 初始化控件，子类需要在这个方法中初始化内部的控件
	 * @param context
	 */
	public abstract void initView(Context context);
	
	/**
	 * 配置文字大小、输入框的提示、是否可编辑、输入类型和最大长度
	 * @param hint
	 * @param textSize
	 * @param disalbe
	 * @param inputType
	 * @param maxLenth
	 */
	protected void applyInputConfig(String hint,int textSize,boolean disalbe,int inputType,int maxLenth){
		if(this.descView != null){
			this.descView.setTextSize(textSize);
		}
		if(this.editText != null){
			this.editText.setTextSize(textSize);
			this.editText.setHint(hint);
			this.editText.setEnabled(disalbe);
			this.editText.setInputType(inputType);
			// The filter caps typed or pasted text at maxLenth characters, 18 by default, and
			// replaces any filters that were set earlier.
			InputFilter[] filters = {new InputFilter.LengthFilter(maxLenth)};
			this.editText.setFilters(filters);
		}
		// Interception is the inverse of editability: an editable row passes touches down to its
		// children, and a read-only row keeps them.
		this.interceptTouch = !disalbe;
	}
	
	/**
	 * 设置输入框是否可编辑
	 * @param disalbe
	 */
	public void setEditable(boolean disalbe){
		if(this.editText != null){
			this.editText.setEnabled(disalbe);
		}
		this.interceptTouch = !disalbe;
	}
	
	/**
	 * 设置内容变化的监听
	 * @param watcher
	 */
	public void setTextChangedListener(TextWatcher watcher){
		if(this.editText != null){
			this.editText.addTextChangedListener(watcher);
		}
	}
	
	/**
	 * 设置左侧图标
	 * @param res
	 */
	protected void setdrawableLeft(int res){
		if(this.leftIcon != null){
			if(res != 0){
				this.leftIcon.setVisibility(View.VISIBLE);
				this.leftIcon.setImageResource(res);
			}else{
				// The left icon is collapsed when there is no resource, while the right icon only
				// turns invisible and keeps its space.
				this.leftIcon.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 设置右侧图标
	 * @param res
	 */
	public void setdrawableRight(int res){
		if(this.rightIcon != null){
			if(res != 0){
				this.rightIcon.setVisibility(View.VISIBLE);
				this.rightIcon.setImageResource(res);
			}else{
				this.rightIcon.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * 设置文字
	 * @param text
	 */
	public void setText(String text){
		if(this.editText != null){
			this.editText.setText(text); 
		}
	}
	
	/**
	 * 设置描述
	 * @param desc
	 */
	public void setDesc(String desc){
		if(this.descView != null){
			this.descView.setText(desc);
		}

	}
	
	/**
	 * Returns trimmed text, so "  ab " gives "ab"; it returns an empty string when the subclass
	 * has no edit box.
	 */
	public String getText(){
		if(this.editText != null){
			return this.editText.getText().toString().trim();
		}
		return "";
	}
	
	public String getDesc(){
		if(this.descView != null){
			return this.descView.getText().toString().trim();
		}
		return "";
	}
	
	/**
	 * 设置是否显示底部黑线
	 * @param visib
	 */
	private void setButtomLineVisble(boolean visib){
		if(this.bottomLine != null){
			if(visib){
				this.bottomLine.setVisibility(View.VISIBLE);
			}else{
				this.bottomLine.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Returning true sends the whole gesture to this view's onTouchEvent and never to the
	 * children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return this.interceptTouch;
	}
}
