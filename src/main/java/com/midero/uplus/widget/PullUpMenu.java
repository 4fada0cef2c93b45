/*
 * Shows a list of labelled menu rows in a popup that rises from the bottom of an Activity's
 * window. Construction inflates the popup, creates the adapter and sizes the popup to the summed
 * height of all rows, measured once. Row colour and divider depend on each item's type. The
 * caller's item-click listener is attached directly to the list, and closing the menu after a
 * click is left to the caller.
 */
package com.midero.uplus.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.teaching.R;

import java.util.List;

/**
 * 从底部向上弹窗口的菜单
 */
public class PullUpMenu {

	/** context */
	Context context;

	/** 布局 */
	View contentView;

	/** item click listener */
	private AdapterView.OnItemClickListener itemClickListener;

	/** adapter */
	MenuAdapter adapter;

	/** items */
	List<PickerItem> items;

	/** listView */
	ListView listView;
	
	/** popupWindow */
	PopupWindow popupWindow;
	
	/** contentHeight */
	int contentHeight;

	/**
	 * 
	 * @param context
	 */
	public PullUpMenu(Context context, List<PickerItem> items,
			final AdapterView.OnItemClickListener itemClickListener) {
		this.context = context;
		this.items = items;
		this.itemClickListener = itemClickListener;

		this.initPopup();
		this.initAdapter();
		// The menu does not dismiss itself on click; the listener has to call dismiss().
		this.listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * 初始化popup
	 */
	private void initPopup(){
		// The context must be an Activity; both this cast and show() depend on that.
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		this.contentView = inflater.inflate(
				R.layout.common_pull_up_menu_layout, null);
		this.listView = (ListView) this.contentView
				.findViewById(R.id.menu_lv);
		this.popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A transparent background, together with outside-touchable, lets taps outside the menu
		// close it.
		this.popupWindow.setBackgroundDrawable(new ColorDrawable(0));
	}
	
	/**
	 * 初始化适配器
	 */
	private void initAdapter(){
		adapter = new MenuAdapter();
		this.listView.setAdapter(adapter);
		
		// Each row is inflated and measured with unspecified specs (0, 0), and the heights are
		// added together, so three 48px rows give a 144px popup; the height is fixed here and does
		// not follow later changes to the list.
		for(int i=0; i<items.size(); i++){
			View listItem=adapter.getView(i, null, listView);
		    listItem.measure(0, 0);
		    contentHeight+=listItem.getMeasuredHeight();
		}
		
		this.popupWindow.setHeight(contentHeight);
	}

	/** 适配器 */
	class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		public PickerItem getItemAt(int pos) {
			return items.get(pos);
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so listeners should rely on the position rather than the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = View.inflate(context,
						R.layout.common_pull_up_menu_item_layout, null);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.item_tv);
				holder.dividerView = convertView.findViewById(R.id.block_v);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			PickerItem item = getItemAt(position);
			// Only cancel-type rows show the separator block above them; alert rows are red and
			// highlighted rows use the app's green.
			switch (item.getType()) {
			case NORMAL_ITEM_TYPE:
				holder.dividerView.setVisibility(View.GONE);
				holder.titleView.setTextColor(context.getResources().getColor(
						R.color.text_color2));
				break;
			case CANCEL_ITEM_TYPE:
				holder.dividerView.setVisibility(View.VISIBLE);
				holder.titleView.setTextColor(context.getResources().getColor(
						R.color.text_color2));
				break;
			case NEED_ALERT_ITEM_TYPE:
				holder.dividerView.setVisibility(View.GONE);
				holder.titleView.setTextColor(context.getResources().getColor(
						R.color.red));
				break;
			case NEED_HIGH_LIGHT_ITEM_TYPE:
				holder.dividerView.setVisibility(View.GONE);
				holder.titleView.setTextColor(context.getResources().getColor(
						R.color.app_green));
				break;
			default:
				break;
			}
			holder.titleView.setText(item.getLabel());
			return convertView;
		}
	}

	class ItemViewHolder {
		TextView titleView;
		View dividerView;
	}

	@SuppressLint("NewApi")
	public void show() {
		if (popupWindow != null) {
			// The decor view only supplies the window; the popup is placed at the bottom centre
			// with no offset.
			popupWindow.showAtLocation(((Activity) context).getWindow()
					.getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
}
