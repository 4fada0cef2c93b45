/*
 * Public-field holder with no accessors, so callers read and write the fields directly; toString
 * prints all four.
 */
package com.midero.uplus.model;

public class MyFansTop {
	public long fansCount;
	public boolean hasMore;
	public String imagePrefix;
	public long currentTimeStamp;
	@Override
	public String toString() {
		return "MyFansTop [fansCount=" + fansCount + ", hasMore=" + hasMore + ", imagePrefix=" + imagePrefix
				+ ", currentTimeStamp=" + currentTimeStamp + "]";
	}
	
	
}
