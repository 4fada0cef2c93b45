/*
 * Replays a saved canvas file into a CanvasFragment and offers drawing tools. The path comes from
 * the "canvas_file" extra, and the activity finishes at once if the path is empty. onCreate adds
 * the fragment, wires the pen, eraser, hang and photograph buttons, and selects the first pen by a
 * simulated click. The saved items are loaded once, on the first window focus, and appended to the
 * fragment.
 */
package com.midero.teaching.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.midero.teaching.R;
import com.midero.teaching.tutor.TutorManager;
import com.midero.teaching.tutor.canvas.CanvasFragment;
import com.midero.teaching.tutor.canvas.CanvasJsonUtils;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;

import java.util.List;

public class TutorPlayerActivity extends BaseActivity {
	private View hangBtn;
	private View photographBtn;
	private ImageView[] penViews = new ImageView[3];
	private ImageView eraserBtn;
	private CanvasFragment canvasFragment;
	private String canvasFile;
	/**
	 * Taken once, when the activity is constructed; the pen tool codes depend on this snapshot.
	 */
	private UserInfo user = UserInfoManager.getInstance().getUserInfo();
	/**
	 * Ensures the file is replayed only on the first focus gain and not each time focus returns.
	 */
	private boolean canvasLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutor_player_activity);
		canvasFile = getIntent().getStringExtra("canvas_file");
		AppLogger.debug(TAG, "onCreate path:" + canvasFile);
		if (TextUtils.isEmpty(canvasFile)) {
			finish();
			return;
		}
		addCanvasFragment();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		penViews[0] = (ImageView) findViewById(R.id.pen_one);
		penViews[1] = (ImageView) findViewById(R.id.pen_two);
		penViews[2] = (ImageView) findViewById(R.id.pen_three);
		eraserBtn = (ImageView) findViewById(R.id.eraser_btn);
		hangBtn = findViewById(R.id.hang_btn);
		photographBtn = findViewById(R.id.photograph_btn);

		for (ImageView view : penViews)
			view.setOnClickListener(this);
		eraserBtn.setOnClickListener(this);

		hangBtn.setOnClickListener(this);
		photographBtn.setOnClickListener(this);

		// performClick goes through onClick, so pen one's tool code is sent to the fragment as the
		// initial tool.
		penViews[0].performClick();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.eraser_btn:
			// Eraser uses one code for every user; each pen uses a 1000-series code for students
			// and a 2000-series code for all other users.
			setTool(3001);
			break;
		case R.id.pen_one:
			if (user.isStudent())
				setTool(1001);
			else
				setTool(2001);
			break;
		case R.id.pen_two:
			if (user.isStudent())
				setTool(1002);
			else
				setTool(2002);
			break;
		case R.id.pen_three:
			if (user.isStudent())
				setTool(1003);
			else
				setTool(2003);
			break;
		}
	}

	private void addCanvasFragment() {
		canvasFragment = new CanvasFragment();
		FragmentTransaction trans = getSupportFragmentManager()
				.beginTransaction();
		trans.add(R.id.fragment_content, canvasFragment);
		// Allows the commit to go through even if the activity's state has already been saved.
		trans.commitAllowingStateLoss();
	}

	public void setTool(int toolType) {
		canvasFragment.setToolType(toolType);
	}

	/**
	 * Items are decoded with TutorManager's canvas context; when isCollectionEmpty reports the
	 * list empty, the canvas is left as it is.
	 */
	private void playCanvas(String savePath) {
		List dataList = CanvasJsonUtils.loadFromFile(savePath,
				TutorManager.getInstance().getCanvasContext(), null);
		if (!UplusUtils.isCollectionEmpty(dataList)) {
			AppLogger.debug(TAG, "playCanvasData:" + dataList.size());
			canvasFragment.appendItems(dataList);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !canvasLoaded) {
			canvasLoaded = true;
			playCanvas(canvasFile);
		}
	}
}
