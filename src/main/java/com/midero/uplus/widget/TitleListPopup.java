/*
 * Popup menu that lists MenuItem entries as single-line centred text rows next to an anchor view.
 * addItem marks the adapter dirty, and show rebuilds it only then. show sizes the list to the item
 * count and either places the menu below or above the anchor depending on space, or, with
 * clampToScreen, drops it down shifted left to stay on screen. A row tap dismisses the popup and
 * reports the item and its position.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.ContextUtils;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;

public class TitleListPopup extends PopupWindow {
	private Context context;
	private Rect anchorRect = new Rect();
	private final int[] anchorLocation = new int[2];
	private int gravity = Gravity.NO_GRAVITY;

	private LinearLayout contentLayout;
	private ListView listView;
	private OnMenuItemClickListener itemClickListener;
	/**为true时表明items中增加了新的数据项，显示前需要重新设置适配器*/
	private boolean adapterDirty;

	private ArrayList<MenuItem> items = new ArrayList<>();
	/**
	 * Sizes in pixels after conversion. A non-positive width or height is kept as given, so layout
	 * constants such as MATCH_PARENT pass through to the window unchanged.
	 */
	private float listWidth, popupWidth, popupHeight;
	
	float itemHeight;//单个item的高度
	private float textSize = 18.0f;
	private float screenWidth;
	private float screenHeight;
	/**
	 * When true, show skips the above/below choice and only shifts the drop-down left so it stays
	 * within the screen.
	 */
	private boolean clampToScreen;
	private boolean offsetEnabled;
	private float offset;
	private boolean showingAbove;
	private boolean dropDownMode = true;//默认下拉模式
	
	public void setDropDownMode(boolean dropDownMode){
		this.dropDownMode = dropDownMode;
	}

	/**
	 * Converts the list row dimension back to dp so the main constructor can turn it into pixels
	 * again. It uses 18sp text, no clamping and a 10dp offset.
	 */
	public TitleListPopup(final Context context, int width,
			int height) {
		this(context, R.layout.litview_popup, width, height, UplusUtils.pxToDp(context, context.getResources().getDimension(R.dimen.v_list_heiht)), 18, false, true, 10f);
	}
	
	public TitleListPopup(Context context, int customLayout, int width, int height,
			int itemHeight, float textSizeSp, boolean clampToScreen, boolean offsetEnabled, float offsetDp) {
		super();
		this.context = context;
		
		this.itemHeight = toPixels(itemHeight);
		// Example at density 2: a width of 150dp gives a 300px popup and a 280px list, 10dp
		// narrower.
		if(width<=0){
			listWidth = width;
			popupWidth = width;
		}else{
			listWidth = (toPixels(width)- UplusUtils.dpToPx(context,10));
			popupWidth = toPixels(width);
		}
		if(height<=0){
			popupHeight = height;
		}else{
			popupHeight = toPixels(height);
		}
		
		this.textSize = textSizeSp;
		this.clampToScreen = clampToScreen;
		this.offsetEnabled = offsetEnabled;
		this.offset = toPixels(offsetDp);
		
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);

		
		// The screen size is read once here, so later changes to AppConfig do not reach this
		// popup.
		screenWidth = AppConfig.screenWidth;
		screenHeight = AppConfig.screenHeight;
		
		setWidth((int)popupWidth);

		setHeight((int)popupHeight);

		setBackgroundDrawable(new BitmapDrawable());

		contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				customLayout, null);
		setContentView(contentLayout);

		initListView();
	}
	
	private float toPixels(float dpValue){
		return UplusUtils.dpToPx(context, dpValue);
	}

	private void initListView() {
		listView = (ListView) getContentView().findViewById(R.id.title_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dismisses first, then reports the clicked entry from items along with its
				// position.
				dismiss();
				if (itemClickListener != null)
					itemClickListener.onMenuItemClick(items.get(position), position);
			}
		});
	}

	/**
	 * Must be called after the items are added, since the list height and the adapter are derived
	 * from items at this point.
	 */
	public void show(View anchorView) {
		anchorView.getLocationOnScreen(anchorLocation);
		final int anchorLeft = anchorLocation[0];
		final int anchorTop = anchorLocation[1];
		anchorRect.set(anchorLeft, anchorTop, anchorLeft + anchorView.getWidth(),
				anchorTop + anchorView.getHeight());
		if (adapterDirty)
			refreshAdapter();
		// Each row takes itemHeight plus one pixel, so 3 rows of 40px give a 123px list.
		int contentHeight = (int)(items.size()*(itemHeight+1));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listView.getLayoutParams();
		params.width = (int)listWidth;
		params.height = (int)contentHeight;
		listView.setLayoutParams(params);
		
		// A non-positive height is replaced by the content height here. That value then stays in
		// popupHeight for later calls.
		if(popupHeight<=0)
			popupHeight = contentHeight;

		if(!clampToScreen){
			// Example: on a 1920px screen with the anchor at 1700, 220px remain. A 123px popup
			// plus a 40px row needs 163px, so it goes below the anchor.
			float spaceBelow = screenHeight - anchorTop;
			if (spaceBelow  > popupHeight+itemHeight){//空间足够，显示在按钮之下
				showingAbove = true;
				if(dropDownMode){
					setAnimationStyle(R.style.popwindow_anim_top_center_style);
					// The x offset centres the popup on the anchor: a 300px popup under a 100px
					// anchor shifts by -100.
					showAsDropDown(anchorView,(int)(-(popupWidth-anchorView.getWidth())/2),0);
				}else{
					setAnimationStyle(R.style.popwindow_anim_top_right_style);
					showAtLocation(anchorView,gravity, (int)(screenWidth - popupWidth - anchorView.getWidth()/2), anchorRect.bottom);
				}
				
			} else {
				showingAbove = false;
				if(dropDownMode){
					setAnimationStyle(R.style.popwindow_anim_buttom_center_style);
					// Moving up by the anchor height plus the popup height lifts the popup from
					// the anchor's bottom edge to just above its top.
					showAsDropDown(anchorView,(int)(-(popupWidth-anchorView.getWidth())/2),(int) (-(anchorView.getHeight()+popupHeight)));
				}else{
					setAnimationStyle(R.style.popwindow_anim_buttom_right_style);
					showAtLocation(anchorView,gravity, (int)(screenWidth - popupWidth - anchorView.getWidth()/2),(int) (anchorTop-popupHeight));
				}
				
			}
		}else{
			
			int xoff = 0;
			int localLeft = anchorLocation[0];
			// Example: with a 1080px screen, the anchor at 900 and a 300px popup, the overflow is
			// 120px, so xoff is -120 minus 8dp, ending the popup 8dp inside the right edge.
			if(localLeft+popupWidth>screenWidth){
				xoff = (int)(screenWidth - (localLeft+popupWidth) + -UplusUtils.dpToPx(context,8));
			}
			showAsDropDown(anchorView,xoff,0);
		}
		
		
	}

	/**
	 * Clears the dirty flag first, then installs a fresh adapter that reads items live for its
	 * count and rows.
	 */
	private void refreshAdapter() {
		adapterDirty = false;
		listView.setAdapter(new BaseAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView menuItem = null;
				// New rows are created only when there is no recycled view, and the per-item text,
				// height, size and colours are set on every call.
				if (convertView == null) {
					menuItem = new TextView(context);
					menuItem.setTextColor(context.getResources().getColor(android.R.color.white));
					menuItem.setGravity(Gravity.CENTER);
					if(offsetEnabled){
						int leftAndRight = (int)offset;
					}
					menuItem.setSingleLine(true);
				} else {
					menuItem = (TextView) convertView;
				}

				MenuItem item = (MenuItem) items.get(position);
				// An icon is drawn at the left with 3dp padding; items without one get no drawable
				// set here.
				if (item.icon != null) {
					menuItem.setCompoundDrawablePadding(ContextUtils.dpToPx(3));
					menuItem.setCompoundDrawablesWithIntrinsicBounds(
							item.icon, null, null, null);
				}
				menuItem.setText(item.text);
				menuItem.setHeight((int) itemHeight);
				// setTextSize with a bare float uses sp units.
				menuItem.setTextSize(textSize);
				menuItem.setTextColor(context.getResources().getColor(R.color.black_text_selector));
				menuItem.setTextColor(UplusUtils
						.createTextColorStateList(context.getResources().getColor(
								R.color.text_color_gray4), context.getResources()
								.getColor(R.color.text_color0), context.getResources()
										.getColor(R.color.text_color_gray4), context.getResources()
								.getColor(R.color.text_color_gray4)));

				return menuItem;
			}

			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return items.get(position);
			}

			public int getCount() {
				return items.size();
			}
		});
	}

	/**
	 * Null items are ignored. Others mark the adapter for a rebuild on the next show.
	 */
	public void addItem(MenuItem item) {
		if (item != null) {
			items.add(item);
			adapterDirty = true;
		}
	}

	/**
	 * Returns the live list. Adding to it directly does not set adapterDirty, so only addItem
	 * triggers the rebuild.
	 */
	public ArrayList<MenuItem> getItems() {
		return this.items;
	}

	/**
	 * An inner non-static class, so instances are created through a popup instance, as popup.new
	 * MenuItem(icon, text).
	 */
	public class MenuItem {
		public Drawable icon;
		public CharSequence text;

		public CharSequence getText() {
			return text;
		}

		public MenuItem(Drawable icon, CharSequence text) {
			this.icon = icon;
			this.text = text;
		}
	}

	public static abstract interface OnMenuItemClickListener {
		public abstract void onMenuItemClick(MenuItem menuItem, int position);
	}

	public void setOnItemClickListener(OnMenuItemClickListener listener) {
		itemClickListener = listener;
	}
}
