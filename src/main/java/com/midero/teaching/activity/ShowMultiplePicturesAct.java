/*
 * Full-screen picture viewer that shows one ShowPicFragment per image in a ViewPager. A serialized
 * MultiplePicGroup supplies a list of URLs and a start page; without it, single-image extras
 * produce one fragment. The adapter writes each fragment it instantiates back into the shared
 * list, so the page and touch listeners reach the live fragment at an index. A page change refits
 * the newly shown image. Touches go straight to the only fragment, or, with several images, only
 * multi-finger moves go to the current one.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.midero.teaching.R;
import com.midero.uplus.fragment.ShowPicFragment;
import com.midero.uplus.model.MultiplePicGroup;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.List;

public class ShowMultiplePicturesAct extends BaseActivity {

    private ViewPager viewPager;
    private MyPagerAdapter<Fragment> pagerAdapter;
    private List<Fragment> fragments;
    private MultiplePicGroup picGroup;
    private int currentPosition;
    private String imagePath;
    private String imageUrl;
    private String imageThumbUrl;
    private int imageRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fill_parent_view_pager);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            picGroup = (MultiplePicGroup) extras.getSerializable("multi_pic");
            if (picGroup == null) {
                // The key is read exactly as written, so the caller has to store the path under
                // this same string.
                imagePath = extras.getString("iamgePath", null);
                // Defaults to -1 when absent and is handed to ShowPicFragment unchanged.
                imageRes = extras.getInt("imageRes", -1);
                imageUrl = extras.getString("imageUrl", null);
                imageThumbUrl = extras.getString("imageThumbUrl", null);
            }
        }
        initViews();
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        fragments = new ArrayList<Fragment>();
        initFragments();
        pagerAdapter = new MyPagerAdapter<Fragment>(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        if(picGroup != null){
            // A group gives its own start page, while the single-image path always opens page 0.
            currentPosition = picGroup.getCurrentPosition();
        }else{
            currentPosition = 0;
        }
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                AppLogger.debug(TAG, "page selected:" + position);
                // The cast requires every list element to be a ShowPicFragment, which
                // initFragments guarantees; fragments that are not attached yet are skipped.
                ShowPicFragment frag = (ShowPicFragment) fragments.get(position);
                currentPosition = position;
                if (frag != null && frag.isAdded()) {
                    AppLogger.debug(TAG, "the " + position + " frag isAdded");
                    frag.fitImageToScreen();
                    frag.refreshMatrix();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // Returning true consumes the event so the ViewPager does not see it; with a
                // single image, every event goes to the fragment.
                if (fragments != null && fragments.size() == 1) {
                    handled = ((ShowPicFragment)fragments.get(0)).forwardTouchEvent(event);
                } else {
                    // 多张图片
                    int capacity = event.getPointerCount();
                    // ACTION_MASK strips the pointer-index bits, so a move made with several
                    // fingers still matches ACTION_MOVE.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        // Only moves with two or more pointers are forwarded; one-finger drags
                        // return false, so the ViewPager still pages.
                        if (capacity > 1) {
                            //双手放大
                            handled =  ((ShowPicFragment)fragments.get(currentPosition)).
                                    forwardTouchEvent(event);
                        }
                        break;
                    }
                }
                return handled;
            }
        });
    }

    private void initFragments() {
        if (picGroup != null) {
            int size = picGroup.getCount();
            for (int i = 0; i < size; i++) {
                String url = (String) picGroup.getUrls().get(i);
                // Each URL gets a thumbnail URL derived through appendViewSuffix, with no local
                // path and -1 as the resource.
                ShowPicFragment frag = ShowPicFragment.newInstance(null, -1, url,
                        UplusUtils.appendViewSuffix(url));
                fragments.add(frag);
            }
        } else {
            ShowPicFragment frag = ShowPicFragment.newInstance(imagePath, imageRes, imageUrl,
                    imageThumbUrl);
            fragments.add(frag);
        }
    }

    public class MyPagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {

        private FragmentManager fm;
        private List<T> items;

        public MyPagerAdapter(FragmentManager fm,
                List<T> list) {
            super(fm);
            this.fm = fm;
            this.items = list;
        }

        @Override
        public Fragment getItem(int position) {
            return items.get(position);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter may restore a saved fragment instead of calling getItem;
            // writing the returned object back keeps the list pointing at the fragment actually on
            // screen.
            Object obj = super.instantiateItem(container, position);
            items.set(position, (T) obj);
            return obj;
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }
}
