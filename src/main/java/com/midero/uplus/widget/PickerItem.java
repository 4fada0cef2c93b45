/*
 * A plain holder pairing a display label with an ItemType. Both stay null until set.
 */
package com.midero.uplus.widget;

public class PickerItem {
	private String label;
	private ItemType type;
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public ItemType getType() {
		return type;
	}
	public void setType(ItemType type) {
		this.type = type;
	}
	
}
