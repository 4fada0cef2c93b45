/*
 * Shows a full-screen welcome pager of three images. All page views are built up front into
 * pageViews, and the adapter hands those same views to the ViewPager by position. Every page
 * except the last has a row of indicator dots with its own dot highlighted. The last page instead
 * shows a start button that sets RESULT_OK and finishes. Selecting a page sends a stat event
 * numbered from 1.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.midero.teaching.R;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.List;

public class FirstTipActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private int[] tipImages = new int[] { R.drawable.welcom0,R.drawable.welcom1,R.drawable.welcom2};
	List<View> pageViews=new ArrayList<View>();
	/**
	 * Each page view is its own key object, so isViewFromObject compares by identity; destroyItem
	 * only detaches the view, which stays in pageViews for reuse.
	 */
	private PagerAdapter pagerAdapter=new PagerAdapter(){
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view=pageViews.get(position);
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.first_tip);
		this.initPages(); 
	}
	
	private void initPages()
	{
		viewPager = (ViewPager) this.findViewById(R.id.viewpager);
		// The adapter is attached while pageViews is still empty; notifyDataSetChanged after the
		// loop makes the pager pick up the three pages.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		for(int i=0;i<tipImages.length;i++)
		{
			View pageView=this.createPageView(i);
			pageViews.add(pageView);
		}
		pagerAdapter.notifyDataSetChanged();
	}
	
	private View createPageView(int position) {
		View view=LayoutInflater.from(this).inflate(R.layout.tip_page_layout,null);
		//设置图片
		ImageView imageView=(ImageView)view.findViewById(R.id.welcome_image);
		imageView.setImageResource(tipImages[position]);
		//添加小点
		ViewGroup tipsLayout=(ViewGroup)view.findViewById(R.id.tips_layout);
		View startBtn = view.findViewById(R.id.start_btn);
		// The last page gets the start button and no dots.
		if(position==tipImages.length-1){
			startBtn.setVisibility(View.VISIBLE);
			startBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					setResult(RESULT_OK);
					finish();
				}
			});
		}else{
			for(int i=0;i<tipImages.length;i++)
			{
				// For position 1 of three images this adds unfocused, focused, unfocused dots.
				tipsLayout.addView(this.createIndicatorDot(position==i)); 
			}
			startBtn.setVisibility(View.INVISIBLE);
		}
		return view;
	}
	
	private ImageView createIndicatorDot(boolean focused) {
		ImageView dot= new ImageView(this);
		dot .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dot.setImageResource(focused ? 
				R.drawable.circle_first_tip_select : R.drawable.circle_first_tip_no_select);
		int padding=UplusUtils.dpToPx(this, 20.0F);
		dot.setPadding(padding, padding, padding, padding);
		return dot;
	}
	
	public void onPageScrollStateChanged(int arg0) {
		
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
 
	public void onPageSelected(int pos) {
		// Position 0 becomes the name "page_welcom_1" with the event label "1".
		String pageName="page_welcom_"+(pos+1);
		StatTracker.sendEvent( ""+(pos+1), pageName, "");
	}
}
