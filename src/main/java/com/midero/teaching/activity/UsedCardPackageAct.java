/*
 * Shows a history of used cards. initViews sets the title, wires the back button to finish, and
 * places a CardPackageListViewFragment created with argument 1 into the content container. The
 * activity registers itself for the fragment's content-state callbacks, whose handler here has an
 * empty body.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.fragment.CardPackageListViewFragment;
import com.midero.uplus.util.ResourceCache;

public class UsedCardPackageAct extends BaseActivity implements
		CardPackageListViewFragment.ContentStateListener {
	private  TextView titleText;
	private ImageView backView;
	private CardPackageListViewFragment cardFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_fragment_act);
		initViews();
	}
	
	private void initViews(){
		titleText = (TextView)findViewById(R.id.title_txt);
		backView = (ImageView)findViewById(R.id.back_view);
		titleText.setText(ResourceCache.getString(R.string.card_used_history));
		backView.setOnClickListener(this);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		cardFragment = CardPackageListViewFragment.newInstance(1);
		cardFragment.setContentStateListener(this);
		trans.replace(R.id.content, cardFragment);
		// replace leaves only this fragment in the container; commitAllowingStateLoss lets the
		// commit go ahead even after state has been saved.
		trans.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back_view:
			this.finish();
			break;

		default:
			break;
		}
	}

	/**
	 * An empty or non-empty list changes nothing on this screen.
	 */
	@Override
	public void onContentChanged(boolean isEmpty) {
	}

}
