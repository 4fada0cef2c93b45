/*
 * Banner carousel. setImageUrls inflates slideshow_layout, builds one indicator dot per URL and
 * gives the ViewPager an adapter that maps page positions onto the URL list by modulo. With two or
 * more URLs the adapter reports 20000 pages and the pager starts near page 200 on a multiple of
 * the URL count, so swiping seems endless both ways. startAutoScroll moves one page every 3
 * seconds through a Handler and turns back at either end. Touching an image pauses it and
 * releasing restarts it, and a short, still tap reports the image index to the click listener.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midero.teaching.R;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SlideShowView extends FrameLayout {

	private Context context;
	private ImageLoader imageLoader;
	private List<String> imageUrls;
	private ViewPager viewPager;
	private List<View> dotViews;
	private int selectedDotRes = R.drawable.icon_dot_selected;
	private int unselectedDotRes = R.drawable.icon_dot_disselected;
	private Handler autoScrollHandler;
	/**
	 * The page the pager opens at. 0 means it has not yet been computed for the current list.
	 */
	private int startPosition;
	/**
	 * Page near which the pager starts; the real start is rounded down to a multiple of the URL
	 * count.
	 */
	private final int centerIndex = 200;
	private boolean reverseScroll;
	/**
	 * Page count reported when there are two or more images.
	 */
	private final int maxPageCount = 20000;

	public void startAutoScroll() {

		// With no image or a single image there is nothing to cycle, so no timer is started.
		if (imageUrls != null && imageUrls.size() > 1) {
			if (autoScrollHandler == null) {
				autoScrollHandler = new Handler();
			}
			// Clearing the handler first keeps repeated calls from stacking several timers.
			autoScrollHandler.removeCallbacksAndMessages(null);
			autoScrollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int position = viewPager.getCurrentItem();
					// The direction flips only at the ends: page 19999 starts stepping backwards
					// and page 0 starts stepping forwards. In between, the last direction is kept.
					if (position >= maxPageCount- 1) {
						reverseScroll = true;
					} else if (position <= 0) {
						reverseScroll = false;
					}
					if (reverseScroll) {
						position -= 1;
					} else {
						position = position + 1;
					}
					viewPager.setCurrentItem(position);
					// The runnable re-posts itself, so the cycle runs until stopAutoScroll, or the
					// next startAutoScroll, clears the handler.
					autoScrollHandler.postDelayed(this, 3000);
				}
			}, 3000);
		}
	}

	public void stopAutoScroll() {
		if (autoScrollHandler != null) {
			autoScrollHandler.removeCallbacksAndMessages(null);
		}
	}

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		imageLoader = ImageLoader.getInstance();

	}

	public void setImageUrls(List<String> imageUrls) {
		// A fresh dot list and a reset startPosition make initViews compute the start again for
		// the new list.
		dotViews = new ArrayList<View>();
		this.imageUrls = imageUrls;
		startPosition = 0;
		initViews(this.context);

	}

	private void initViews(Context context) {
		// With no URLs the view is left without a pager, and any earlier pager loses its adapter.
		if (imageUrls == null || imageUrls.size() == 0) {
			removeAllViews();
			if (viewPager != null) {
				viewPager.setAdapter(null);
			}
			return;
		}
		// Inflating with attach set to true adds the layout's views directly as children of this
		// view.
		removeAllViews();
		LayoutInflater.from(context).inflate(R.layout.slideshow_layout, this, true);
		LinearLayout dotLayout = (LinearLayout) this.findViewById(R.id.dotLayout);
		dotLayout.removeAllViews();
		dotViews.clear();
		for (String url : imageUrls) {
			ImageView dotImg = new ImageView(context);
			dotImg.setBackgroundResource(unselectedDotRes);
			int height = UplusUtils.dpToPx(getContext(), 7.0F);
			int width = UplusUtils.dpToPx(getContext(), 7.0F);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.rightMargin = UplusUtils.dpToPx(getContext(), 10.0F);
			// The dot row is hidden when there is a single image. Setting it inside the loop gives
			// the same result on every pass.
			if(imageUrls.size() <=1){
				dotLayout.setVisibility(View.GONE);
			}else{
				dotLayout.setVisibility(View.VISIBLE);
			}
			dotLayout.addView(dotImg, params);
			dotViews.add(dotImg);
		}
		// The first dot starts selected. The start page below is a multiple of the URL count, so
		// it also shows image 0. With one image the adapter has a single page, and the pager
		// clamps the start to page 0.
		setDotSelected(0);
		this.invalidate();
		viewPager = (ViewPager) this.findViewById(R.id.viewPager);
		viewPager.setFocusable(true);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOnPageChangeListener(new PageChangeListener());

		// Example: 3 URLs give m = 2 and a start of 198, which is 66 × 3 and maps to image 0.
		int m = centerIndex % imageUrls.size();
		// startPosition is computed once per image list. Later calls reuse the stored value.
		if (startPosition == 0) {
			startPosition = centerIndex - m;
		}
		viewPager.setCurrentItem(startPosition);
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		// 拖动时为 false，松手后惯性滑动时为 true
		boolean userDragging = false;

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING:
				userDragging = false;
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				userDragging = true;
				break;
			default:
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Maps the page back to its image; for example, page 199 with 3 URLs is image 1.
			int index = position % imageUrls.size();
			setDotSelected(index);
		}

	}

	private void setDotSelected(int index) {
		// An index outside the dot list leaves every dot unselected.
		for (int i = 0; i < dotViews.size(); i++) {
			if (i == index) {
				dotViews.get(index).setBackgroundResource(selectedDotRes);
			} else {
				dotViews.get(i).setBackgroundResource(unselectedDotRes);
			}
		}

	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// A single image gets one page so it cannot be swiped. Otherwise the large count lets
			// the pager wrap through the images by modulo.
			return imageUrls.size() == 1 ? 1 : maxPageCount;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) {

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Whenever page 0 is built, the pager is sent to the start page. The startPosition
			// check repeats the one in initViews.
			if (position == 0) {
				int m = centerIndex % imageUrls.size();
				if (startPosition == 0) {
					startPosition =centerIndex - m;
				}
				viewPager.setCurrentItem(startPosition);
			}

			// The same image can appear on many pages. Each page gets its own ImageView, tagged
			// with its URL and loaded with the options from getRgb565ImageOptions.
			final int realPosition = position % imageUrls.size();
			final String url = imageUrls.get(realPosition);
			final ImageView imageView = new ImageView(context);
			imageView.setTag(url);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageLoader.displayImage(url, imageView, UplusUtils.getRgb565ImageOptions());
			container.addView(imageView);
			imageView.setOnTouchListener(new View.OnTouchListener() {
				float downX = 0f;
				float downY = 0f;
				long downTime = 0L;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					// Pressing pauses auto-scroll so the page does not move under the finger.
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						downY = event.getY();
						downTime = System.currentTimeMillis();
						stopAutoScroll();
						break;
					case MotionEvent.ACTION_UP:
						float upX = event.getX();
						float upY = event.getY();
						long upTime = System.currentTimeMillis();
						// A tap counts only if the finger moved less than 5 pixels on each axis
						// and was lifted within 500 ms.
						if (Math.abs(upX - downX) < 5 && Math.abs(upY - downY) < 5 && upTime - downTime < 500) {
							if (itemClickListener != null) {
								itemClickListener.onItemClick(realPosition);
							}
						}
					// ACTION_UP has no break and falls through to here, so both a release and a
					// cancelled gesture restart auto-scroll.
					case MotionEvent.ACTION_CANCEL:
						startAutoScroll();
						break;
					default:
						break;
					}
					// Returning true keeps the rest of the gesture coming to this listener. If the
					// pager takes over a drag, ACTION_CANCEL arrives here and auto-scroll
					// restarts.
					return true;
				}
			});

			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages outside the pager's retained range are removed, so only a few ImageViews exist
			// at any time.
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View view) {
		}
	}

	/**
	 * Optional listener; it receives the image index, not the page position.
	 */
	ItemClickListener itemClickListener;

	public interface ItemClickListener {
		public void onItemClick(int position);
	}

	public void setOnViewPagerItemClick(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

}
