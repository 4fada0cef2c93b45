/*
 * Shows the payment QR code for an order passed in the extras and checks the order's payment
 * state, either by polling every seven seconds while in the foreground or when the user asks. Both
 * paths call getOrderDetail with the same responseListener, and isRechecking tells them apart. A
 * paid result opens the status screen and stops polling; an unpaid result opens it only for a
 * manual check. EventBus registration spans onCreate to onDestroy so broadcast events can close
 * the screen.
 */
package com.midero.teaching.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.event.ValueEvent;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.ProductOrder;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

public class ShowQRImgActivity extends BaseActivity{
	
	private ProductOrder order;
	private Product product;
	private int productCount;
	private final int pollIntervalMillis = 7000;//7秒轮询一次
	private ImageView qrImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_qa_code_act);
		EventBus.getDefault().register(this);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			order = (ProductOrder) bundle.getSerializable("extra_order");
			product = (Product) bundle.getSerializable("extra_product");
			productCount = bundle.getInt("extra_count");
		}
		initViews();
	}

	@Override
	protected void onResume() {
		// Polling restarts on each resume until paid, and onPause removes every pending callback,
		// so nothing polls in the background.
		if(!paid){
			startPolling();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		pollHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	
	/**
	 * True for poll-triggered requests, false for the user's manual check; responseListener uses
	 * it to decide whether an unpaid result opens the status screen.
	 */
	private boolean isRechecking;
	private void startPolling(){
		pollHandler.postDelayed(pollRunnable, pollIntervalMillis);
	}
	private boolean paid = false;
	private Handler pollHandler = new Handler();
	/**
	 * Each run sends a request and reschedules itself, so polling continues until the handler's
	 * callbacks are removed.
	 */
	private Runnable pollRunnable = new Runnable() {
		
		@Override
		public void run() {
			isRechecking = true;
			StudentManager.getInstance().getOrderDetail(order.getOrder_id(), responseListener);
			pollHandler.postDelayed(this, pollIntervalMillis);
		}
	};
	
	private OnResponseListener responseListener = new OnResponseListener() {
		
		@Override
		public void onResponse(NetResponse response) {
			// Hides the progress shown by a manual check; for polls there may be nothing to
			// dismiss.
			dismissProgress();
			// Pay state 1 means paid and 0 means pending; any other state shows a failure toast.
			// Every non-success response also counts as unpaid, with a toast for the two
			// network-error codes.
			if (response != null && response.getCode() == NetResponse.CODE_SUCESS) {
				Object result = response.getData("result");
				if (result != null) {
					ProductOrder order = (ProductOrder) result;
					ShowQRImgActivity.this.order = order;
					if (order != null && order.getPayState() == 1) { // 充值成功
						AppLogger.debug(TAG, "period str when status recall: " + order.getPeriodStr());
						paid = true;
					} else if(order != null && order.getPayState() == 0){
						paid = false;
					}else {
						showToast(ResourceCache.getString(R.string.recharge_failed));
						paid = false;
					}
				}
			} else if(response != null && response.getCode() == NetResponse.CODE_NET_ERROR){
				// 网络错误
				showToast(ResourceCache.getString(R.string.net_error_tips));
				paid = false;
			}else if(response != null && response.getCode() == NetResponse.CODE_NO_NET){
				//网络异常
				showToast(ResourceCache.getString(R.string.chat_input_joined_failed_net_error));
				paid = false;
			} else {
				
				paid = false;
			}
				
			// Status screen result code: 0 for paid, 1 otherwise.
			int resultCode = paid ? 0 : 1;
			if (paid) {
				ActivityNavigator.openRechargeStatus(ShowQRImgActivity.this, resultCode, productCount, product, order);
				pollHandler.removeCallbacksAndMessages(pollRunnable);
			} else if(!isRechecking){// 只有手动查询时才跳转结果页
				ActivityNavigator.openRechargeStatus(ShowQRImgActivity.this, resultCode, productCount, product, order);
			}
			AppLogger.debug(TAG, "mIfAtoCheckReChagerState " + isRechecking
					+ " ifSuccess " + paid);
		}
	};
	
	private void initViews() {
		TextView tv = (TextView) findViewById(R.id.title_txt);
		tv.setText(ResourceCache.getString(R.string.parent_pay_title));

		ImageView backView = (ImageView) findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		
		TextView payTypeText = (TextView) findViewById(R.id.pay_type_txt);
		TextView payPrice = (TextView) findViewById(R.id.pay_price);
		TextView anotherPayGuide = (TextView) findViewById(R.id.another_pay_guide);
		TextView anotherPayWarning = (TextView) findViewById(R.id.another_pay_warning);
		qrImageView = (ImageView) findViewById(R.id.qr_img);
		if(order != null){
			payTypeText.setText(getString(R.string.another_choosen_pay_type,getPayTypeName(order.getPayType())));
			payPrice.setText(getString(R.string.cny_yuan,TimeFormatter.formatDecimal(order.getReal_pay())));
			anotherPayGuide.setText(getString(R.string.another_pay_guide,getPayTypeName(order.getPayType())));
			anotherPayWarning.setOnClickListener(this);
			loadQrCode();
		}
	}
	
	/**
	 * Maps the order's numeric pay type to a display name; unknown codes give null.
	 */
	private String getPayTypeName(int payType){
		String payTypeStr = null;
		switch (payType) {
		case 1:
			payTypeStr = getString(R.string.alipay);
			break;
		case 2:
			payTypeStr = getString(R.string.wechat);
			break;
		case 13:
			payTypeStr = getString(R.string.qq_qullet_pay);
			break;

		default:
			break;
		}
		return payTypeStr;
	}
	
	/**
	 * Loads the image at the order's code URL; only a successful load with a bitmap updates the
	 * view, other outcomes leave it unchanged.
	 */
	private void loadQrCode(){
		String QRCodeContent = order.getCodeUrl();
		ImageLoader.getInstance().loadImage(QRCodeContent, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if(loadedImage!=null)qrImageView.setImageBitmap(loadedImage);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.another_pay_warning:
				showProgress(ResourceCache.getString(R.string.checking));
				// A manual check cancels pending polls and clears isRechecking, so the status
				// screen opens whether or not the order is paid.
				isRechecking = false;
				pollHandler.removeCallbacksAndMessages(null);
				StudentManager.getInstance().getOrderDetail(order.getOrder_id(),responseListener);
				break;
			case R.id.back_view:
				finish();
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * Delivered on the main thread by EventBus; either of the two string values closes this
	 * screen.
	 */
	public void onEventMainThread(ValueEvent event) {
		if (event.getValue().equals("finish_activity")||event.getValue().equals("continue_recharge_condition") ) {
			finish();
		}
	}

}
