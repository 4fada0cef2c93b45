/*
 * Presents one wheel of arbitrary items inside the shared button dialog and reports the item
 * chosen on confirm. The wheel listener keeps selectedItem and the adapter's highlighted index in
 * step, and selectItem can preselect an entry by equality.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midero.teaching.R;
import com.midero.uplus.widget.wheel.WheelView;
import com.midero.uplus.widget.wheel.adapter.ListWheelAdapter;
import com.midero.uplus.widget.wheel.OnWheelChangedListener;

import java.util.List;

public class SingleWheelDialog<T> extends CommonDialog {

	/**
	 * 回调接口
	 * 
	 */
	public interface WheelSelectListener<T> {

		void onItemSelected(T item);
	}

	private WheelView wheel;

	private ListWheelAdapter<T> adapter;

	private List<T> items;// 可选的数据

	private T selectedItem;

	private WheelSelectListener<T> listener;

	/**
	 * @param context
	 * @param text 标题、左按钮、右按钮的文字
	 * @param items
	 */
	public SingleWheelDialog(Context context, String[] text, List<T> items) {
		// Layout mode 0 means text must hold the title, left button and right button, in that
		// order.
		super(context, null, text, 0);
		this.items = items;
		buildDialog();
	}

	private void buildDialog() {
		View ll = LayoutInflater.from(context).inflate(R.layout.single_wheel_view_layout, null);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		wheel = (WheelView) ll.findViewById(R.id.wheel_view);
		adapter = new ListWheelAdapter<T>(context, this.items);
		wheel.setViewAdapter(adapter);
		wheel.highlightSelection = true;
		wheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedItem = adapter.getItemAt(newValue);
				adapter.setSelectedIndex(newValue);
			}
		});
		wheel.setVisibleItems(5);
		// The first item is preselected, so the list must not be empty.
		selectedItem = items.get(0);
		wheel.setCurrentItem(0);
		this.setCustomView(ll);
		this.setCallback(dialogListener);

	}

	/**
	 * Finds the first item equal to the argument; if none matches, the current selection stays as
	 * it is.
	 */
	public void selectItem(T item) {
		int index = -1;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).equals(item)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			selectedItem = items.get(index);
			wheel.setCurrentItem(index);
		}
	}

	public void setOnSelectListener(WheelSelectListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Dismissing through cancel, back or an outside touch never calls the listener; only the
	 * right-hand button delivers a selection.
	 */
	private DialogListener dialogListener = new DialogListener() {

		@Override
		public void onConfirm(Object data) {
			if (listener != null) {
				listener.onItemSelected(selectedItem);
			}
			dismiss();
		}

		@Override
		public void onCancel(Object data) {
			dismiss();
		}

		@Override
		public void onDismiss(Object data) {
		}
	};
}
