/*
 * First-run welcome pager with one page per image in welcomeImages, a dot indicator under the
 * pager, and a start button only on the last page. initViews builds all pages up front into pages,
 * which the inline PagerAdapter serves by adding and removing those same views. onPageSelected
 * redraws the dots and logs a stat event numbered from 1; the last page hides the dots, and its
 * button opens login and finishes the activity.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midero.teaching.R;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.List;

public class FirstTipFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private LinearLayout tipsLayout;
	/**
	 * Page count and order come from this array; each image adds one page and one dot.
	 */
	private int[] welcomeImages = new int[] { R.drawable.welcom0,
			R.drawable.welcom1, R.drawable.welcom2 };

	/**
	 * Filled once in initViews; the adapter hands out these views rather than creating new ones.
	 */
	private List<View> pages = new ArrayList<View>();
	private PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return pages == null ? 0 : pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are pre-built, so this only attaches the stored view and returns it as the key
			// that isViewFromObject compares.
			View view = pages.get(position);
			container.addView(view);
			return view;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.first_tip, null);
		initViews(v);
		return v;
	}

	private void initViews(View v) {
		viewPager = (ViewPager) v.findViewById(R.id.viewpager);
		tipsLayout = (LinearLayout) v.findViewById(R.id.tips_layout);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		for (int i = 0; i < welcomeImages.length; i++) {
			pages.add(createPage(i));
		}
		// Notifies after the pages are filled, because the adapter was attached while the list was
		// still empty.
		pagerAdapter.notifyDataSetChanged();
		// Draws the dots for the first page, since ViewPager does not call onPageSelected for the
		// initial page.
		updateIndicator(0);
	}

	private View createPage(int position) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.tip_page_layout, null);
		ImageView image = (ImageView) view.findViewById(R.id.welcome_image);
		image.setImageResource(welcomeImages[position]);
		View btn = view.findViewById(R.id.start_btn);
		// Only the last page shows the start button; the others keep it INVISIBLE, so it still
		// takes up its space in the layout.
		if (position == (welcomeImages.length - 1)) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens login, then finishes so the welcome screen leaves the back stack.
					ActivityNavigator.openLoginActivity(getActivity(), true);
					getActivity().finish();
				}
			});
		} else {
			btn.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	/**
	 * Rebuilds every dot on each call; with three images, position 1 shows the dots with the
	 * second one selected, while position 2 hides the row.
	 */
	private void updateIndicator(int position) {
		// Reset to visible first, because the last page may have hidden it.
		tipsLayout.setVisibility(View.VISIBLE);
		if (position == welcomeImages.length - 1) {
			tipsLayout.setVisibility(View.GONE);
		} else {
			tipsLayout.removeAllViews();
			for (int i = 0; i < welcomeImages.length; i++) {
				ImageView indicator = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				// Each dot gets a 10 dp right margin, converted to pixels.
				params.rightMargin = UplusUtils.dpToPx(getActivity(),
						10);
				indicator.setLayoutParams(params);

				indicator
						.setImageResource(i == position ? R.drawable.circle_first_tip_select
								: R.drawable.circle_first_tip_no_select);
				tipsLayout.addView(indicator);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		updateIndicator(position);
		// Page numbers start at 1; for example, position 0 sends "1" and "page_welcom_1".
		String page = "page_welcom_" + (position + 1);
		StatTracker.sendEvent(""+(position + 1), page, "");
	}
}
