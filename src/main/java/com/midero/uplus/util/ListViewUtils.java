/*
 * Computes the full height a ListView needs to show every adapter item, measuring a freshly
 * created view per item.
 */
package com.midero.uplus.util;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {
	private static final String TAG=ListViewUtils.class.getSimpleName();
	public static int measureListViewHeight(ListView listView){
		int totalHeight = 0;
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listView);
                // measure(0, 0) is an UNSPECIFIED spec, so each item reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }
            // Dividers sit only between items: three 50 px rows with a 2 px divider give 150 + 2 ×
            // 2 = 154. No adapter gives 0.
            totalHeight += listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1); // 只计算边线高度
            
        }
        AppLogger.debug(TAG, "getListViewHeightBasedOnChildren totalHeight  = " + totalHeight);
        return totalHeight;
	}
	
}
