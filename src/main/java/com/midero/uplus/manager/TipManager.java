/*
 * Shows one-time guide tips over the current screen as PopupWindows. Most showXxxIfNeeded methods
 * read a flag from AppPreferences, clear it, and call a builder; the builder inflates a layout or
 * builds a TextView, places it using the anchor's on-screen rectangle, shows it and wires a tap
 * that dismisses it. Full-screen overlays use PiercedView to cut see-through holes around the
 * views being explained, while small text bubbles are stored in the shared dropDownPopup field.
 * One manager is shared through getInstance, and all its work uses the context captured when that
 * manager was built.
 */
package com.midero.uplus.manager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.AppContext;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.data.AppPreferences;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.PiercedView;

public class TipManager {
	/**
	 * Lazily created by getInstance and cleared by release; it is the only instance in use.
	 */
	private static TipManager instance;
	private boolean enabled;
	/**
	 * Holds the bubble most recently built by the take-picture, sign-in, balance or reserve-chat
	 * builders; each build overwrites it, so only the latest bubble is referenced here.
	 */
	private PopupWindow dropDownPopup;
	/**
	 * Created on the first showTeachingHistoryPopup call and reused afterwards; each call replaces
	 * its content view with a newly inflated layout.
	 */
	public PopupWindow historyPopup;
	/**
	 * Assigned only by showTeachingHistoryTipIfNeeded and read by the history popup's tap handler,
	 * so that handler depends on the IfNeeded method having run first on this instance; the other
	 * methods use their own local prefs.
	 */
	AppPreferences prefs ;
	
	private TipManager(){
		
	}
	
	/**
	 * Synchronized so that concurrent first calls still create a single manager.
	 */
	public static synchronized TipManager getInstance(){
		if(instance==null){
			instance = new TipManager();
		}
		return instance;
	}
	
	/**
	 * Drops only the static reference: callers holding the old manager keep using it, and the next
	 * getInstance builds a fresh one that reads AppContext.sharedContext again.
	 */
	public synchronized void release(){
		instance = null;
	}
	/**
	 * Field initializers run during construction, so the context in AppContext.sharedContext at
	 * that moment is used for every later inflation and preference read.
	 */
	private Context context = AppContext.sharedContext;
	
	/**
	 * 显示课堂答疑房间内添加按钮Tip
	 */
	private PopupWindow showAddBtnTipPopup(View anchor){
		// Builds a full-screen overlay whose tip image and copy of the add button are placed from
		// the anchor's global rectangle measured against the root view's rectangle.
		View layout = LayoutInflater.from(context).inflate(R.layout.knowlege_share_topic_list_add_btn_tip_popup,null);
		
		View tipImg = layout.findViewById(R.id.tip_img);
		View addView = layout.findViewById(R.id.add);
		MarginLayoutParams tipImgMLP = (MarginLayoutParams) tipImg.getLayoutParams();
		MarginLayoutParams addViewMLP = (MarginLayoutParams) addView.getLayoutParams();
		Rect rect = new Rect();
		anchor.getGlobalVisibleRect(rect);		
		Rect rootRect = new Rect();
		View rootView = anchor.getRootView();
		rootView.getGlobalVisibleRect(rootRect);		
		AppLogger.info("TipManager", "showKnoledgeShareTopicListAddBtnTipView rect:"+rect);
		AppLogger.info("TipManager", "showKnoledgeShareTopicListAddBtnTipView rootRect:"+rootRect);
		// Sets the tip image's bottom edge 8dp below the anchor's top, measured up from the root's
		// bottom; e.g. root bottom 1920, anchor top 1700, 8dp = 24px at density 3 gives
		// 1920-1700-24 = 196.
		tipImgMLP.bottomMargin = rootRect.bottom - rect.top - UplusUtils.dpToPx(context, 8);
		// Sets the add view's bottom margin to the gap between the anchor's bottom and the root's
		// bottom (e.g. 1920-1800 = 120), which lines the copy up with the real button when the
		// overlay fills the root.
		addViewMLP.bottomMargin= rootRect.bottom - rect.bottom;
		final PopupWindow tipPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		tipPopup.setFocusable(true);
		// With a non-null background, PopupWindow can dismiss itself on the back key on older
		// platform versions; the focusable full-screen window also takes every touch away from the
		// screen beneath.
		tipPopup.setBackgroundDrawable(new BitmapDrawable());
		
		tipPopup.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, 0, 0);
		// A tap anywhere on the overlay closes it; the returned popup lets callers close it
		// sooner.
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipPopup.dismiss();;
			}
		});
		return tipPopup;
	}
	
	
	/**
	 * 显示课堂答疑房间及推广领课币弹窗
	 */
	public boolean showTopicListTipIfNeeded(View anchor, TipActionListener listener) {
		boolean tipShown = false;
		// A fresh AppPreferences reads the stored flag, and the flag is cleared before the popup
		// is built, so the promotion appears at most once for each time the flag is set.
		AppPreferences prefs = new AppPreferences(context);
		if(prefs.hasShowPromotion()){
			prefs.setShowPromotion(false);
			// Requests the new-message count of followed users with no response listener, so this
			// method takes nothing from the reply.
			StudentManager.getInstance().getFocusUserNewMessageCount((OnResponseListener) null);
			showPromotionInfoPopup(anchor, listener);
			tipShown = true;
		}

		AppLogger.debug("TipManager", "showKnoledgeShareTopicListTip");
		// Returns true only when the promotion popup was shown; the debug log is written in either
		// case.
		return tipShown;
	}
	
	/**
	 * Callback for the promotion popup's confirm button; it runs before the popup is dismissed.
	 */
	public interface TipActionListener
	{
		public void onConfirm();
	}
	
	/**
	 * Full-screen promotion dialog with an animated sunshine view behind its content; only the OK
	 * button is wired to close it.
	 */
	public PopupWindow showPromotionInfoPopup(View anchor, final TipActionListener listener)
	{
		//将布局文件转换为View对象
		View layout = LayoutInflater.from(context).inflate(R.layout.tip_main_promotion_info,null);
		
		View okBtn = layout.findViewById(R.id.ok_btn);
		
		View sunshineV = layout.findViewById(R.id.sunshine_v);
		
		// With false, each child animation keeps its own interpolator and repeat settings inside
		// the set.
		AnimationSet animation = new AnimationSet(false);
		// Turns a full circle around the view's center every 20 seconds at constant speed,
		// restarting without end.
		RotateAnimation rotateAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setRepeatCount(RotateAnimation.INFINITE);
		rotateAnim.setRepeatMode(RotateAnimation.RESTART);
		rotateAnim.setDuration(20*1000L);
		rotateAnim.setInterpolator(new LinearInterpolator());
		animation.addAnimation(rotateAnim);
		// Pulses between 80% and 100% size about the center; with REVERSE and a 1 second duration,
		// one grow-and-shrink cycle takes 2 seconds.
		ScaleAnimation scaleAnim = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnim.setRepeatCount(ScaleAnimation.INFINITE);
		scaleAnim.setDuration(1*1000L);
		scaleAnim.setRepeatMode(ScaleAnimation.REVERSE);
		animation.addAnimation(scaleAnim);
		sunshineV.startAnimation(animation);
		final PopupWindow tipPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		
		tipPopup.setFocusable(true);
		tipPopup.setBackgroundDrawable(new BitmapDrawable());
		// The anchor only supplies a window, through its root view; the popup always covers that
		// window from the top-left corner.
		tipPopup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.LEFT, 0, 0);
		
		okBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null listener is allowed, and then the button only closes the popup.
				if(listener != null)
				{
					listener.onConfirm();
				}
				tipPopup.dismiss();
			}
		});
		return tipPopup;
	}

	/**
	 * 进入历史记录页面的提示框
	 */
	public boolean showTeachingHistoryTipIfNeeded(View anchor) {
		boolean tipShown = false;
		// The flag is not cleared here but in the popup's tap handler, so this tip keeps returning
		// until the user taps it; the field prefs is set so that handler can clear the flag.
		prefs = new AppPreferences(context);
		if(prefs.isMainTeachingHistoryTip()){
			showTeachingHistoryPopup(anchor);
			tipShown = true;
		}

		AppLogger.debug("TipManager", "showTeachingHistroyTip");
		return tipShown;
	}

	/**
	 * Full-screen overlay with a hole over the anchor and the tip image directly below it.
	 */
	public PopupWindow showTeachingHistoryPopup(View anchor) {
		View layout = LayoutInflater.from(context).inflate(R.layout.teaching_history_tip_popup,null);
		
		//控制布局，调整好图的位置
		View tipImg = layout.findViewById(R.id.tip_img);
		MarginLayoutParams tipImgMLP = (MarginLayoutParams) tipImg.getLayoutParams();
		Rect rect = new Rect();
		anchor.getGlobalVisibleRect(rect);
		PiercedView peircedView = (PiercedView) layout.findViewById(R.id.pierced_view);
		peircedView.punchRect(rect);
		// Top margin equals the anchor's bottom edge, e.g. top 200 and height 96 gives 296.
		tipImgMLP.topMargin = rect.top + rect.height() ;
		if (null == historyPopup) {
			historyPopup = new PopupWindow(layout,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		}
		// Needed because a reused popup would otherwise keep the layout inflated by an earlier
		// call.
		historyPopup.setContentView(layout);
		historyPopup.setFocusable(true);
		historyPopup.setBackgroundDrawable(new BitmapDrawable());
		historyPopup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.LEFT, 0, 0);

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the flag here, on tap, is what finally stops
				// showTeachingHistoryTipIfNeeded from showing this tip again.
				prefs.setMainTeachingHistoryTip(false);
				historyPopup.dismiss();
			}
		});
		return historyPopup;
	}

	public boolean showTeachingInfoTipIfNeeded(View anchor) {
		boolean tipShown = false;
		// The flag is cleared before showing, so this info screen appears once per flag setting.
		AppPreferences prefs = new AppPreferences(context);
		if(prefs.isTeachingInfoTip()){
			prefs.setTeachingInfoTip(false);
			showTeacherHistoryInfoPopup(anchor);
			tipShown = true;
		}
		AppLogger.debug("TipManager", "showTeachingInfoTip");
		return tipShown;
	}

	/**
	 * Full-screen info overlay; only the OK button is given a tap handler that closes it.
	 */
	public PopupWindow showTeacherHistoryInfoPopup(View anchor) {
		View layout = LayoutInflater.from(context).inflate(R.layout.tip_teacher_history_info_activity,null);
		
		View okBtn = layout.findViewById(R.id.ok_btn);
		
		final PopupWindow tipPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		
		tipPopup.setFocusable(true);
		tipPopup.setBackgroundDrawable(new BitmapDrawable());
		tipPopup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.LEFT, 0, 0);
		

		okBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipPopup.dismiss();
			}
		});
		return tipPopup;
	}

	/**
	 * Returns the shown bubble, or null when the flag has already been cleared, so callers must
	 * check for null.
	 */
	public PopupWindow showTakePictureTipIfNeeded(View anchor) {
		AppPreferences prefs = new AppPreferences(context);
		if(prefs.isTakePicture()){
			prefs.setTakePicture(false);
			return showTakePictureTipPopup(anchor);
		}
		return null;
	}
	/**
	 * Builds the bubble in code instead of inflating a layout: white 15sp text on the shared tip
	 * background, with padding given in raw pixels.
	 */
	private PopupWindow showTakePictureTipPopup(View anchor) {
		TextView layout = (TextView) UplusUtils.createLeftTextView(context.getString(R.string.take_picture_tip),context);
		layout.setTextColor(context.getResources().getColor(R.color.white));
		layout.setTextSize(15);
		layout.setMinHeight(0);
		layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.common_tip_pop_bg));
		layout.setPadding(20,8,20,8);
		//注意，如果使用layoutparams的宽高，这里就要使用子容器的宽高
		dropDownPopup = new PopupWindow(layout,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		final PopupWindow tipPopup = dropDownPopup;
		// Not focusable and not closed by outside touches, so the screen beneath stays usable
		// while the bubble stays until it is tapped or dismissed by the caller.
		dropDownPopup.setFocusable(false);
		dropDownPopup.setTouchable(true);
		dropDownPopup.setOutsideTouchable(false);
		
		int [] position = new int[2];	
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipPopup.dismiss();
			}
		});
		anchor.getLocationOnScreen(position);
		// showAsDropDown measures from the anchor's bottom-left. With anchor width 100, height 60
		// and density 2, the offsets are x = 100+20 = 120 and y = -(30+26) = -56, which puts the
		// bubble 10dp right of the anchor with its top 13dp above the anchor's vertical center.
		dropDownPopup.showAsDropDown(anchor,anchor.getWidth()+UplusUtils.dpToPx(context, 10),-(anchor.getHeight()/2+UplusUtils.dpToPx(context, 13)));
		return dropDownPopup;
	}

	/**
	 * 显示课堂答疑房间内添加按钮Tip
	 */
	public boolean showTopicListAddTipIfNeeded(View anchor) {
		// Clears the flag first, then shows the add-button tip once; returns whether it was shown.
		boolean tipShown = false;
		AppPreferences prefs = new AppPreferences(context);
		if(prefs.isShowKnowledgeShareTopicListAddBtnTip()){
			prefs.setShowKnowledgeShareTopicListAddBtnTip(false);
			showAddBtnTipPopup(anchor);
			tipShown = true;
		}
		AppLogger.debug("TipManager", "showKnoledgeShareTopicListAddTip");
		return tipShown;
	}

	/**
	 * 显示键入问题及上传答案功能介绍
	 */
	private PopupWindow showAddTypeTipPopup(View anchor, View questionBtn,View substitusionBtn) {
		// Overlay with three holes, over the anchor, the question button and the substitution
		// button, and a tip image above the anchor.
		View layout = LayoutInflater.from(context).inflate(R.layout.knowlege_share_topic_add_type_tip_popup,null);
		PiercedView peircedView = (PiercedView) layout.findViewById(R.id.pierced_view);
		View tipImg = layout.findViewById(R.id.tip_img);
		Rect rect = new Rect();
		anchor.getGlobalVisibleRect(rect);
		MarginLayoutParams tipImgMLP = (MarginLayoutParams) tipImg.getLayoutParams();
		// Puts the tip image's bottom at the anchor's top when the overlay spans
		// AppConfig.screenHeight, e.g. 1920-1500 = 420.
		tipImgMLP.bottomMargin = AppConfig.screenHeight - rect.top;
		peircedView.punchRect(rect);
		// One Rect is refilled for each button, so each punchRect call comes right after its
		// getGlobalVisibleRect and before the next fill.
		questionBtn.getGlobalVisibleRect(rect);
		peircedView.punchRect(rect);
		substitusionBtn.getGlobalVisibleRect(rect);
		peircedView.punchRect(rect);
		final PopupWindow tipPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		tipPopup.setFocusable(true);
		tipPopup.setBackgroundDrawable(new BitmapDrawable());
		tipPopup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.LEFT, 0, 0);
		
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipPopup.dismiss();
			}
		});
		return tipPopup;
	}

	/**
	 * Same flag-then-show pattern; all three views must be laid out, since their global rectangles
	 * set the holes.
	 */
	public boolean showAddTypeTipIfNeeded(View anchor, View questionBtn, View substitusionBtn) {
		boolean tipShown = false;
		AppPreferences prefs = new AppPreferences(context);
		if(prefs.isShowKnowledgeShareAddTypeTip()){
			prefs.setShowKnowledgeShareAddTypeTip(false);
			showAddTypeTipPopup(anchor, questionBtn, substitusionBtn);
			tipShown = true;
		}
		AppLogger.debug("TipManager", "showKnoledgeShareAddTypeTip");
		return tipShown;
	}
	
	/**
	 * Shows the given image resource on a full-screen overlay with no preference check, so it
	 * appears on every call; the anchor itself, not its root, is the parent view.
	 */
	public PopupWindow  showImageTipPopup(View anchor,int tapimg){
		View layout = LayoutInflater.from(context).inflate(R.layout.img_tip,null);
		PiercedView peircedView = (PiercedView) layout.findViewById(R.id.pierced_view);
		ImageView tipImg = (ImageView) layout.findViewById(R.id.tip_img);
		tipImg.setImageResource(tapimg);
		final PopupWindow tipPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		tipPopup.setFocusable(true);
		tipPopup.setBackgroundDrawable(new BitmapDrawable());
		tipPopup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, 0, 0);
		
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipPopup.dismiss();
			}
		});
		return tipPopup;
	}

	/**
	 * 晚辅导界面底部动态显示
	 */
	public boolean showTutorOverFocusTeacherTipIfNeeded(View anchor){
		// Shows the tutor tip once, clearing its flag before building the popup.
		boolean tipShown = false;
		AppPreferences prefs = new AppPreferences(context);
		if(prefs.isTutorOverFocusTeacherTip()==true){
			prefs.setTutorOverFocusTeacherTip(false);
			showTutorOverFocusTeacherPopup(anchor);
			tipShown = true;
		}
		AppLogger.debug("TipManager", "showTutorOverFocusTeacherTip");
		return tipShown;
	}

	/**
	 * Cuts a rounded hole with 12px corner radii around the anchor and places the tip image 10px
	 * below the anchor's bottom and 40px right of its left edge, e.g. left 30, bottom 800 gives
	 * margins 70 and 810.
	 */
	public PopupWindow showTutorOverFocusTeacherPopup(View anchor){		
		View layout = LayoutInflater.from(context).inflate(R.layout.tip_tutor_over_focus_teacher_pop, null);
		View tipImgBot = layout.findViewById(R.id.tip_img);
		MarginLayoutParams tipImgAttributeBot= (MarginLayoutParams) tipImgBot.getLayoutParams();
		Rect rectBot = new Rect();
		anchor.getGlobalVisibleRect(rectBot);
		PiercedView peircedViewBot = (PiercedView) layout.findViewById(R.id.pierced_view);
		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		paint.setColor(Color.TRANSPARENT);
		paint.setStrokeWidth(0.5f);
		paint.setStyle(Style.STROKE);
		peircedViewBot.punchRoundRect(new RectF(rectBot), 12, 12);
		int[] locationBot = new int[2];
		anchor.getLocationInWindow(locationBot);
		tipImgAttributeBot.topMargin=rectBot.bottom+10;
		tipImgAttributeBot.leftMargin= rectBot.left+40;
		final PopupWindow tipPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		tipPopup.setFocusable(true);
		tipPopup.setBackgroundDrawable(new BitmapDrawable());
		tipPopup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.LEFT, 0, 0);
		layout.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				tipPopup.dismiss();				
			}
		});
		AppLogger.debug("TipManager", "showTutorOverFocusTeacherView");
		return tipPopup;
	}
	
	/**
	 * Does nothing unless the anchor is visible. It reads and clears the same flag as
	 * showTutorOverFocusTeacherTipIfNeeded, so whichever of the two runs first uses it up.
	 */
	public boolean showSettingMyFansTipIfNeeded(View anchor){
		boolean tipShown = false;
		if(anchor.getVisibility()==View.VISIBLE){
			AppPreferences prefs=new AppPreferences(context);
			if(prefs.isTutorOverFocusTeacherTip()==true){
				prefs.setTutorOverFocusTeacherTip(false);
				showSettingMyFansPopup(anchor);
				tipShown=true;
			}
			AppLogger.debug("TipManager", "showSettingMyFansTip");
		}
		return tipShown;
	}
	
	/**
	 * Overlay with a square hole over the anchor; the tip image's bottom sits at the anchor's top,
	 * measured from AppConfig.screenHeight.
	 */
	public PopupWindow showSettingMyFansPopup(View anchor){
		View layout = LayoutInflater.from(context).inflate( R.layout.tip_setting_my_fans_pop,null);
		View tipImgBot = layout.findViewById(R.id.tip_img);
		View tipTextview = layout.findViewById(R.id.tipone_tv);
		MarginLayoutParams tipImgAttributeBot= (MarginLayoutParams) tipImgBot.getLayoutParams();
		Rect rectBot = new Rect();
		anchor.getGlobalVisibleRect(rectBot);
		PiercedView peircedViewBot = (PiercedView) layout.findViewById(R.id.pierced_view);
		int[] locationBot = new int[2];
		anchor.getLocationInWindow(locationBot);
		peircedViewBot.punchRect(rectBot);
		tipImgAttributeBot.bottomMargin = AppConfig.screenHeight-rectBot.top;
		final PopupWindow tipPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		tipPopup.setFocusable(true);
		tipPopup.setBackgroundDrawable(new BitmapDrawable());
		tipPopup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.LEFT, 0, 0);
		layout.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				tipPopup.dismiss();				
			}
		});
		AppLogger.debug("TipManager", "showSettingMyFansTipView");
		return tipPopup;
	}
	
	/**
	 * Shown with no preference check. The listener is called without a null check, after the popup
	 * is dismissed, and receives the OK button as its view, so callers must pass a non-null
	 * listener.
	 */
	public PopupWindow showAuthSuccessPopup(View anchor, final View.OnClickListener listener) {
		//将布局文件转换为View对象
		View layout = LayoutInflater.from(this.context).inflate(R.layout.auth_sucess_tip_pop,null);
		final View okBtn = layout.findViewById(R.id.ok_btn);	
		
		View sunshineV = layout.findViewById(R.id.sunshine_v);
		AnimationSet animation = new AnimationSet(false);
		RotateAnimation rotateAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setRepeatCount(RotateAnimation.INFINITE);
		rotateAnim.setRepeatMode(RotateAnimation.RESTART);
		rotateAnim.setDuration(20*1000L);
		rotateAnim.setInterpolator(new LinearInterpolator());
		animation.addAnimation(rotateAnim);
		ScaleAnimation scaleAnim = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnim.setRepeatCount(ScaleAnimation.INFINITE);
		scaleAnim.setDuration(1*1000L);
		scaleAnim.setRepeatMode(ScaleAnimation.REVERSE);
		animation.addAnimation(scaleAnim);
		sunshineV.startAnimation(animation);
		final PopupWindow tipPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		tipPopup.setFocusable(true);
		tipPopup.setBackgroundDrawable(new BitmapDrawable());
		tipPopup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.LEFT, 0, 0);
		okBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {				
				tipPopup.dismiss();
				listener.onClick(okBtn);				
			}
		});	
		return tipPopup;
	}
	
	/**
	 * Same bubble construction as the take-picture tip, but its offsets are raw pixels: width 100
	 * and height 60 give x 105 and y -50, putting the bubble's top 10px below the anchor's top and
	 * 5px past its right edge.
	 */
	private PopupWindow showSignInTipPopup(View anchor) {
		TextView layout = (TextView) UplusUtils.createLeftTextView(context.getString(R.string.sign_in_point_tip),context);
		layout.setTextColor(context.getResources().getColor(R.color.white));
		layout.setTextSize(15);
		layout.setMinHeight(0);
		layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.common_tip_pop_bg));
		layout.setPadding(20,8,20,8);
		dropDownPopup = new PopupWindow(layout,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		final PopupWindow tipPopup = dropDownPopup;
		dropDownPopup.setFocusable(false);
		dropDownPopup.setTouchable(true);
		dropDownPopup.setOutsideTouchable(false);
		
		int [] position = new int[2];
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipPopup.dismiss();
			}
		});
		anchor.getLocationOnScreen(position);
		dropDownPopup.showAsDropDown(anchor,anchor.getWidth()+5,-anchor.getHeight()+10);
		return dropDownPopup;
	}
	
	/**
	 * Returns the bubble, or null once the sign-in flag has been cleared; the log line runs either
	 * way.
	 */
	public PopupWindow showSignInTipIfNeeded(View anchor) {
		PopupWindow tipPopup = null;
		AppPreferences prefs = new AppPreferences(context);
		if(prefs.isSigninTip()){
			prefs.setSigninTip(false);
			tipPopup = showSignInTipPopup(anchor);
		}
		AppLogger.debug("TipManager", "showSingInTip");
		return tipPopup;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Returns the balance bubble once, or null once the flag has been cleared.
	 */
	public PopupWindow showBalanceTipIfNeeded(View anchor){
		AppPreferences prefs = new AppPreferences(context);
		if(prefs.isIfShowBalanceAndTeachingHistory()){
			prefs.setIfShowBalanceAndTeachingHistory(false);
			return showBalancePopup(anchor);
		}
		return null;
	}
	private PopupWindow showBalancePopup(View anchor){
		TextView layout = (TextView) UplusUtils.createLeftTextView(context.getString(R.string.balance_and_teaching_history_tip),context);
		layout.setTextColor(context.getResources().getColor(R.color.white));
		layout.setTextSize(15);
		layout.setMinHeight(0);
		layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.common_tip_pop_bg));
		layout.setPadding(20,8,20,8);
		//注意，如果使用layoutparams的宽高，这里就要使用子容器的宽高
		dropDownPopup = new PopupWindow(layout,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		final PopupWindow tipPopup = dropDownPopup;
		dropDownPopup.setFocusable(false);
		dropDownPopup.setTouchable(true);
		dropDownPopup.setOutsideTouchable(false);
		
		int [] position = new int[2];	
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipPopup.dismiss();
			}
		});
		anchor.getLocationOnScreen(position);
		// With Gravity.RIGHT, x is measured from the right edge, so the bubble's right side sits
		// 10dp in from the screen edge. y is the anchor's screen top plus its height, e.g. 200+80
		// = 280, just below the anchor.
		dropDownPopup.showAtLocation(anchor,Gravity.TOP|Gravity.RIGHT,UplusUtils.dpToPx(context, 10),position[1]+anchor.getHeight());
		return dropDownPopup;
	}
	
	/**
	 * Returns the reserve-chat bubble once, or null once the flag has been cleared.
	 */
	public PopupWindow showReserveChatTipIfNeeded(View anchor){
		AppPreferences prefs = new AppPreferences(context);
		if(prefs.isIfShowReserveToMessageChat()){
			prefs.setIfShowReserveToMessageChat(false);
			return showReserveChatPopup(anchor);
		}
		return null;
	}
	
	private PopupWindow showReserveChatPopup(View anchor){
		String text;
		// The text depends on the current user's role, so user info must already be loaded when
		// this runs.
		if(UserInfoManager.getInstance().getUserInfo().isStudent()){
			text = context.getString(R.string.reserve_to_message_chat_student_tip);
		}else{
			text = context.getString(R.string.reserve_to_message_chat_teacher_tip);
		}
		TextView layout = (TextView) UplusUtils.createLeftTextView(text,context);
		layout.setTextColor(context.getResources().getColor(R.color.white));
		// The dimension comes in pixels and is converted back with pxToDp before setTextSize,
		// while the pixel value itself is kept for the width estimate below.
		float textSizePx= context.getResources().getDimension(R.dimen.general_text_size_small);
		layout.setTextSize(UplusUtils.pxToDp(context, textSizePx));
		layout.setMinHeight(0);
		layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.common_tip_pop_bg));
		layout.setPadding(20,8,20,8);
		//注意，如果使用layoutparams的宽高，这里就要使用子容器的宽高
		dropDownPopup = new PopupWindow(layout,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		final PopupWindow tipPopup = dropDownPopup;
		dropDownPopup.setFocusable(false);
		dropDownPopup.setTouchable(true);
		dropDownPopup.setOutsideTouchable(false);
		
		int [] position = new int[2];	
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipPopup.dismiss();
			}
		});
		anchor.getLocationOnScreen(position);
		// The estimate treats every character as textSizePx wide and adds one extra character of
		// slack plus 20dp for padding.
		int length = text.length()+1;
		AppLogger.debug("TipManager", "textSizePx :"+ textSizePx+" text.length() "+text.length());
		// Shift the tip left so its estimated width ends at the anchor's right edge
		float xOff = length*textSizePx+UplusUtils.dpToPx(context, 20)-anchor.getWidth();
		// Example: 9 characters, textSizePx 36, 20dp = 60px and anchor width 120 give xOff =
		// 10*36+60-120 = 300. The bubble starts 300px left of the anchor's left edge, and its
		// estimated 420px width ends at x = 120, the anchor's right edge.
		dropDownPopup.showAsDropDown(anchor,(int)(-xOff),0);
		return dropDownPopup;
	}
}
