/*
 * Displays a fixed list of lesson playbacks passed in through the intent extra play_back_list; no
 * further data is fetched, and the back view closes the screen through onBackPressed.
 */
package com.midero.teaching.reservelesson.activity;

import android.os.Bundle;
import android.view.View;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.ReservePlayBackAdapter;
import com.midero.uplus.model.ReservePlayBackBean;
import com.midero.uplus.widget.refreshlistview.KJListView;

import java.util.ArrayList;

public class StudentReservePlayBackListActivity extends BaseActivity implements View.OnClickListener{

    private KJListView listView;
    private ReservePlayBackAdapter adapter;
    private ArrayList<ReservePlayBackBean> playBackList;

    private View backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list arrives serialized in the intent and is cast back to an ArrayList.
        playBackList = (ArrayList<ReservePlayBackBean>) getIntent().getSerializableExtra("play_back_list");
        initViews();
        setupAdapter();
    }

    private void initViews() {
        setContentView(R.layout.reserve_play_back_layout);
        this.listView = (KJListView) findViewById(R.id.load_more_data_list_view);
        this.backView = findViewById(R.id.back_view);
        this.backView.setOnClickListener(this);
        // The list is static, so both pull-to-refresh and load-more are turned off.
        this.listView.setPullRefreshEnable(false);
        this.listView.setPullLoadEnable(false);
    }

    private void setupAdapter() {
        bindAdapter();
    }

    private void bindAdapter() {
        // Binds only once; a later call keeps the existing adapter.
        if (adapter == null) {
            adapter = new ReservePlayBackAdapter(this, playBackList);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                onBackPressed();
                break;

            default:
                break;
        }
    }
}
