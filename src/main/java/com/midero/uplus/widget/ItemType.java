/*
 * Enumerates the kinds of item a PickerItem can carry.
 */
package com.midero.uplus.widget;

public enum ItemType {
	NORMAL_ITEM_TYPE,
	CANCEL_ITEM_TYPE,
	NEED_ALERT_ITEM_TYPE,
	NEED_HIGH_LIGHT_ITEM_TYPE
}
