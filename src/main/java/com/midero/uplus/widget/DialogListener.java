/*
 * Callbacks through which the dialogs report confirm, cancel and dismiss, each with an untyped
 * argument.
 */
package com.midero.uplus.widget;

public interface DialogListener {
	public void onConfirm(Object object);
	
	public void onCancel(Object object);
	
	public void onDismiss(Object object);
	
}
