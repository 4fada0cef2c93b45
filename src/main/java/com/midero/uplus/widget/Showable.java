/*
 * Contract for objects that can report whether they are currently shown.
 */
package com.midero.uplus.widget;

public abstract interface Showable{
	public boolean isShowing() ;
}
