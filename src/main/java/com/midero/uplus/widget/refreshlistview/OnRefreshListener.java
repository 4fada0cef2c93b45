/*
 * Callbacks that KJListView fires when a refresh or a load-more starts.
 */
package com.midero.uplus.widget.refreshlistview;

public interface OnRefreshListener {
	/**
	 * 刷新
	 */
	public void onRefresh();

	/**
	 * 加载功能
	 */
	public void onLoadMore();
}
