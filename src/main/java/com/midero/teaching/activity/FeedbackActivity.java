/*
 * Shows the user's feedback thread and lets them post new feedback. The list starts from records
 * cached by FeedbackManager. A pull-to-refresh then runs fetchRecords, and its result is handed to
 * handleMessage through the handler, which rebuilds the adapter. Submitting checks the text and
 * optional QQ number and sends them through commitFeedback. The record the server returns is
 * appended, and the list scrolls to it. Focus and touch listeners move focus off the edit fields
 * so the soft keyboard does not stay up.
 */
package com.midero.teaching.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.constants.Constants;
import com.midero.teaching.R;
import com.midero.uplus.adapter.ValidCharTextWatcher;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.player.FeedbackManager;
import com.midero.uplus.model.FeedbackRecord;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UnreadManager;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.IdGenerator;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.widget.refreshlistview.KJListView;
import com.midero.uplus.widget.refreshlistview.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * 反馈产看列表和新增界面
 */
public class FeedbackActivity extends BaseActivity {
	private View backView; // 返回按钮
	private TextView titleText; // 标题
	private TextView submitButton;

	private KJListView listView;
	private EditText contentEdit;
	private EditText qqEdit; // qq号编辑框
	
	private String accountId;
	private FeedbackRecordAdapter adapter;

	private String lessonId;

	/**
	 * The list the adapter shows. fetchRecords may point this field at a new list, which is why
	 * refreshAdapter builds a new adapter instead of only notifying the old one.
	 */
	private List<FeedbackRecord> records = new ArrayList<FeedbackRecord>();
	/**
	 * Built on each valid submit; commitFeedback sends only its text, and the list shows the
	 * server's record instead.
	 */
	FeedbackRecord pendingRecord;
	/**
	 * 0 by default and 1 when a lesson was passed in; it is sent with lessonId so the feedback can
	 * be tied to that lesson.
	 */
	private int sourceType = 0;
	/**
	 * True until refreshAdapter first runs. While true, a fetched list replaces records instead of
	 * being added to the front.
	 */
	private boolean firstLoad = true;
	private RelativeLayout rootLayout;

	Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes a logged-in user, since the result is used without a null check.
		UserInfo user = UserInfoManager.getInstance().getUserInfo();
		accountId = user.getAccountId();
		setContentView(R.layout.feedback_receive);
		initViews();

		if (!TextUtils.isEmpty(user.getQq())) {
			qqEdit.setText(user.getQq());
		}
		
		//设置listview能否得到焦点，否则，自动弹出键盘
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listView.requestFocus();
			}
		});
		listView.setOnTouchListener(touchListener);

		// 设置Listview的下拉属性
		listView.setOnRefreshListener(refreshListener);
		
		backView.setOnClickListener(clickListener); // 返回
		submitButton.setOnClickListener(clickListener); // 提交
		rootLayout.setOnClickListener(clickListener);

		// Must run before initData: handleMessage rebuilds the list only when adapter is non-null,
		// so refresh results that arrive earlier would be dropped.
		initAdapter();
		
		//读取上个界面传入的课程信息并刷新列表
		initData();
	}

	//加载本地缓存的反馈记录
	private void initAdapter() {
		// The cached records are shown at once, before any network reply comes back.
		records = loadCachedRecords();
		adapter = new FeedbackRecordAdapter(getApplicationContext(), records);
		listView.setAdapter(adapter);
		scrollToBottom();
	}

	//获取从上个界面传过来的课程id，然后触发下拉刷新
	public void initData() {
		Intent intent = getIntent();
		ReserveLessonInfo lessonInfo = (ReserveLessonInfo) intent.getSerializableExtra(Constants.IntentExtras.reserveLessonInfo);
        if(lessonInfo != null){
        	lessonId = lessonInfo.getId();
        	sourceType = 1;
        }

		// Runs after lessonId and sourceType are set, so a refresh started here already sees the
		// lesson context.
		listView.triggerRefresh();
	}


	// 初始化布局
	private void initViews() {
		backView = findViewById(R.id.back_view);
		titleText = (TextView) findViewById(R.id.tittle_text);
		titleText.setText(getString(R.string.feedback));
		qqEdit = (EditText) findViewById(R.id.qq_num_txt);

		listView = (KJListView) findViewById(R.id.feedback_server_lin);
		listView.setDivider(null);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(false);

		contentEdit = (EditText) findViewById(R.id.feedback_word2);
		submitButton = (TextView) findViewById(R.id.submit_btn);
		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		
		//给EditText设置焦点监听，焦点变化时隐藏软键盘
		contentEdit.setOnFocusChangeListener(focusListener);
		contentEdit.addTextChangedListener(new ValidCharTextWatcher(this, contentEdit));
		qqEdit.setOnFocusChangeListener(focusListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	private OnRefreshListener refreshListener = new OnRefreshListener() {
		public void onRefresh() {// 下拉刷新
			fetchRecords();
		}

		// 上拉刷新
		public void onLoadMore() {
		}
	};

	private void refreshAdapter() {
		// The new adapter is built on the current records field, which fetchRecords may have
		// replaced with a different list.
		adapter = null;
		adapter = new FeedbackRecordAdapter(getApplicationContext(), records);
		listView.setAdapter(adapter);
		adapter.notifyDataSetInvalidated();

			// Jumps to the newest entry only after the first load; later refreshes put records at
			// the front and leave the position alone.
			if (firstLoad) {
				firstLoad = false;
				scrollToBottom();
			}
		
	}

	/**
	 * 0 for the first request; after each non-empty reply it holds the time of the record at index
	 * 0, and it is sent with the next fetch.
	 */
	private long lastTime = 0;
	private void fetchRecords() {
		OnResponseListener listener = new OnResponseListener(){
			@Override
			public void onResponse(NetResponse response) {
				if(NetResponse.isSucess(response)){
					UnreadManager.getInstance().setNewFeed(false);
					Object data = response.getData("result");
					List<FeedbackRecord> list = null;
					// The result is cast without a check. A null or empty result leaves records
					// and lastTime unchanged, but the refresh indicator is still stopped below.
					if(data != null && (list = (List<FeedbackRecord>)data) != null && list.size() > 0){
						// 如果是第一次加载，替换数组，否则向数组前方添加。
						if (firstLoad) {
							records = list;
						} else {
							records.addAll(0, list);
						}
						// For example, if the first reply holds 20 records, they replace the cache
						// and lastTime becomes the time of the first of them.
						lastTime = records.get(0).getDateTime();
						// 通知刷新列表
						handler.sendEmptyMessage(1044872);
					}
				}else{
					// On failure the server's description is shown, or the default load-failed
					// text if there is none.
					listView.setListViewState(KJListView.ListViewState.LOAD_MORE_ERR);
					String desc = NetResponse.getDesc(response, getString(R.string.data_loaded_failed));
					showToast(desc);
				}
				// Runs on success and failure alike, so the pull-refresh indicator always ends.
				listView.stopAll();
			}
		};
		
		// Asks for at most 20 records per request.
		FeedbackManager.getInstance().fetchFeedbackList(lastTime, 20, listener);
	};

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 1044872:
			// Drops list updates that arrive after the screen has started finishing.
			if (isFinishing()) {
				return;
			}
			if (adapter != null) {
				AppLogger.debug(TAG, "handle msg");
				refreshAdapter();
			}
			break;
		}
	}


	/**
	 * 以下为按钮事件
	 */
	// 事件监听器
	protected OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.submit_btn:
			    AppLogger.info("uplus", "feedback submit btn clicked!");
				// 获取编辑框的内容及qq号
				String text = contentEdit.getText().toString().trim();
				String qqNum = qqEdit.getText().toString();
                // The checks run in order: empty text, then text longer than 250 characters after
                // trimming, then a QQ number of 1 to 4 characters. An empty QQ number is allowed.
                final int FEEDBACK_WORD_COUNT = 250;
                if (TextUtils.isEmpty(text)) {// 提交内容为空
					showToast(getString(R.string.toast_feedback_null));
				} else if (text.length() > FEEDBACK_WORD_COUNT) {
					showToast(getString(R.string.feedback_content_limite));
				} else if (!TextUtils.isEmpty(qqNum)
						&& qqNum.length() > 0 && qqNum.length() < 5) {
					showToast(getString(R.string.toast_reight_qq));
					qqEdit.requestFocus();
				} else {
					if (!TextUtils.isEmpty(qqNum)) {
						// For example, "hello" with QQ "12345" is sent as "hello  QQ:12345".
						text = text + "  QQ:" + qqNum;
					}
				
					pendingRecord = new FeedbackRecord();
					pendingRecord.setText(text);
					pendingRecord.setDateTime(ClockTimer.getClockMillis());
					pendingRecord.setId("ID-" + IdGenerator.generate(ClockTimer.getClockMillis()));
					pendingRecord.setFlag(1);
					// When offline, only a toast is shown; the request is not sent and the input
					// stays as typed.
					boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
					if(!isNetworkAvailable){
						showToast(getString(R.string.submit_feedback_failed_tip));
					}else{
						commitFeedback();
					}
				}
				break;
			case R.id.back_view:
				FeedbackActivity.this.finish();
				break;
			case R.id.root_layout:
				//点击其他区域时，EditText失去焦点(方便进入activity时，获得不自动弹出键盘)
				v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
				break;
			}
		}
	};

	/**
	 * 焦点变化时隐藏软键盘
	 */
	protected View.OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			InputMethodManager imm = (InputMethodManager) FeedbackActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Runs on both gaining and losing focus, since hasFocus is not checked.
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Moves focus to the list's parent so an edit field loses focus. Returning false
			// leaves the touch to the list, so scrolling and item clicks still work.
			View parent = (View) v.getParent();
			if (parent != null) {
				parent.requestFocus();
			}
			return false;
		}
	};

	private void commitFeedback() {
		AppLogger.info(TAG, "commitFeedback " + pendingRecord.getText());
		// The button stays disabled while the request is in flight, so repeated taps send nothing
		// more. The callback enables it again only if the screen is not finishing.
		submitButton.setEnabled(false);
		showProgress(getString(R.string.submit_feedback_tip));
		
		FeedbackManager.getInstance().commitFeedback(pendingRecord.getText(), sourceType, lessonId, new OnResponseListener() {
			@Override
			public void onResponse(NetResponse response) {
				if (!FeedbackActivity.this.isFinishing()) {
					submitButton.setEnabled(true);
					dismissProgress();
					if(NetResponse.isSucess(response)){
						FeedbackRecord commit = (FeedbackRecord) response.getData("commit_record");
						// The record comes from the server reply, not from pendingRecord.
						addRecord(commit);
					}else{
						String desc = NetResponse.getDesc(response, ResourceCache.getString(R.string.submit_feedback_failed_tip), true);
						showToast(desc);
					}
				}
			}
		});
	}

	/**
	 * Clears the input, adds the record at the end of the list, where the newest entries sit, and
	 * scrolls to it.
	 */
	private void addRecord(FeedbackRecord record) {
		contentEdit.setText(null);
		contentEdit.clearFocus();
		records.add(record);
		adapter.notifyDataSetInvalidated();
		scrollToBottom();
	}
	
	private List<FeedbackRecord> loadCachedRecords(){
		
		return FeedbackManager.getInstance().getFeedbackRecords();
	}
	
	private void scrollToBottom() {
		if (records.size() > 0) {
			// Delayed by 300 ms so the list can lay out its new content first; the index is read
			// from records when the Runnable runs, not when it is posted.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(records.size() - 1);
				}
			}, 300);
		}
	}
}
