/*
 * Serves ViewPager pages from a list whose elements are themselves Views. instantiateItem adds the
 * element at a position to the container and returns that same object as the page key.
 * isViewFromObject matches the page by identity, and destroyItem removes the element at that
 * position again.
 */
package com.midero.uplus.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BasePagerAdapter<Data> extends PagerAdapter {
    private List<Data> items;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The element must be a View, because it is cast here and in instantiateItem.
        container.removeView((View) items.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView((View) items.get(position));
        return items.get(position);
    }
}
