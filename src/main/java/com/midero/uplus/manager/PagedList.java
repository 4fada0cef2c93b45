/*
 * Collects items loaded page by page. items holds everything merged so far, and pageItems holds
 * only the latest page. isThresholdReached compares the latest page's size with the threshold (20
 * unless changed). For example, a last page of 12 gives false, which lets a caller judge that no
 * further page is likely.
 */
package com.midero.uplus.manager;

import java.util.ArrayList;
import java.util.List;

public class PagedList<T> {
    private final int pageSize = 20;
    private List<T> items;
    private List<T> pageItems;
    private int threshold = pageSize;

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean isThresholdReached() {
        return getPageItemCount() >= threshold;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Stores the caller's list without copying and uses it as both the full list and the page, so
     * the page count equals the full size.
     */
    public void setItems(List<T> items) {
        this.items = items;
        this.pageItems = items;
    }

    public void appendItems(List<T> moreItems) {
        // The page is copied before duplicates are removed, so it still counts them. With items
        // [a,b] and moreItems [b,c], the page count is 2 and items becomes [a,b,c]. The caller's
        // moreItems is also changed to [c].
        pageItems = moreItems != null ? new ArrayList<T>(moreItems) : new ArrayList<T>();
        if (items == null) {
            items = new ArrayList<T>();
        }
        if (moreItems != null) {
            moreItems.removeAll(items);
            items.addAll(moreItems);
        }
    }

    public void removeItem(T key) {
        if (items != null) {
            items.remove(key);
        }
    }

    public int size() {
        return sizeOf(items);
    }

    public T last() {
        return get(size() - 1);
    }

    public T get(int index) {
        // Out-of-range indexes give null instead of throwing, so last() on an empty list gives
        // null.
        if (size() <= 0 || index < 0 || index > size() - 1) {
            return null;
        } else {
            return getItems().get(index);
        }
    }

    public boolean contains(T key) {
        if (items == null || key == null) {
            return false;
        } else {
            return items.contains(key);
        }
    }

    public int indexOf(T key) {
        if (items == null || key == null) {
            return -1;
        } else {
            return items.indexOf(key);
        }
    }

    public int getPageItemCount() {
        return sizeOf(pageItems);
    }

    private int sizeOf(List<?> itemList) {
        int count = 0;
        if (itemList != null) {
            count = itemList.size();
        }
        return count;
    }
}
