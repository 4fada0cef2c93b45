package com.midero.uplus.widget.wheel.adapter;

import android.content.Context;

import java.util.List;

/**
 * Items of a WheelView taken from a list; each item is shown by its toString(). The selected
 * index is the item the dialog has taken as its choice and is drawn highlighted.
 */
public class ListWheelAdapter<T> {

	private List<T> items;
	private int selectedIndex = -1;

	public ListWheelAdapter(Context context, List<T> items) {
		this.items = items;
	}

	/**
	 * Replaces the items. A null list shows an empty wheel.
	 */
	public void setList(List<T> items) {
		this.items = items;
	}

	public void setItems(List<T> items) {
		setList(items);
	}

	public int getItemsCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public T getItem(int index) {
		if (items == null || index < 0 || index >= items.size()) {
			return null;
		}
		return items.get(index);
	}

	public T getItemAt(int index) {
		return getItem(index);
	}

	/**
	 * The label drawn for the item; an empty string for a missing or null item.
	 */
	public CharSequence getItemText(int index) {
		T item = getItem(index);
		return item == null ? "" : item.toString();
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		setSelectedIndex(currentIndex);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
