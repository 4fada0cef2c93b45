/*
 * Shows a card list screen: a title bar with a back control and MyCardListFragment placed into
 * R.id.content.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.fragment.MyCardListFragment;

public class MyCardPackageActivity extends BaseActivity {
	private ImageView backView;
	private TextView titleText;

	private MyCardListFragment cardListFragment;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_card_package_layout);
		this.initViews();
	}
	
	private void initViews(){
		backView=(ImageView)this.findViewById(R.id.back_view);
		titleText=(TextView)this.findViewById(R.id.title_txt);
		titleText.setText(this.getString(R.string.my_card_package));
		backView.setOnClickListener(this);
		
		FragmentTransaction ft=this.getSupportFragmentManager().beginTransaction();
		// The field is still null on the call from onCreate, so a new fragment is made; replace
		// drops any fragment already in the container.
		if(cardListFragment==null){
			cardListFragment=new MyCardListFragment();
		}
		ft.replace(R.id.content, cardListFragment);
		// Unlike commit, this does not throw if the activity state has already been saved.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			this.onBackPressed();
			break;
		default:
			break;
		}
		// The base class also receives every click, after the back case is handled here.
		super.onClick(v);
	}
}
