/*
 * Asks the server for a present, shows a scratch-card dialog on the current top activity when one
 * is returned, and reports whether the user claimed it. queryPresent's parser turns a state-1
 * payload into a Present, and its response listener calls showLotteryDialog. In the dialog,
 * finishing a scratch gesture calls confirmPresent with true and shows the outcome in the dialog;
 * dismissing it without a finished scratch calls confirmPresent with false. The singleton's
 * receivedPresent flag links the touch handler to the dismiss handler; it is shared by every
 * dialog and reset each time one is shown.
 */
package com.midero.teaching.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppActivityManager;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.ErasableView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赠品管理类(包括抽奖)
 */
public class PresentManager {

	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls still get one
	 * instance.
	 */
	private static PresentManager instance;

	private static final String TAG = PresentManager.class.getSimpleName();

	/**
	 * Set when a scratch completes and read on dismiss to decide whether to report the present as
	 * declined; as one field on the singleton it is shared by all dialogs.
	 */
	private boolean receivedPresent = false;

	private PresentManager() {

	}

	public static synchronized PresentManager getInstance() {
		if (instance == null) {
			instance = new PresentManager();
		}
		return instance;
	}

	/**
	 * 查询有效的赠品信息，查到后在当前界面弹出抽奖对话框
	 */
	public void queryPresent(String bussId, final OnResponseListener listener) {
		AppLogger.debug(TAG, "queryPresent");
		// The body is the business id plus request_location 1, wrapped in a ParamEntity and
		// serialized to one JSON string that is sent as the param value next to the serviceId.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("buss_id", bussId);
		data.put("request_location", 1);
		ParamEntity parm = new ParamEntity();
		parm.setParamters(data);
		String param = UplusUtils.entityToJson(parm);
		RequestParams params = new RequestParams();
		params.put("serviceId", "push_spread_present");
		params.put("param", param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject json, NetResponse response) throws JSONException {
				// Only a successful code is parsed, and state defaults to 0 when absent, so any
				// state other than 1 leaves no result and no dialog appears; a missing
				// _APP_RESULT_OPT_DATA object makes getJSONObject throw JSONException.
				if (response.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject parm = json.getJSONObject("_APP_RESULT_OPT_DATA");
					int state = parm.optInt("state", 0);
					if (state == 1) {
						// The whole payload object is mapped, so present_id and the other keys sit
						// at the same level as state.
						Present present = JsonUtils.fromJsonSafe(parm.toString(), Present.class);
						response.putData("result", present);
					}
				}
				return response;
			}
		});

		request.setOnResponseListener(new OnResponseListener() {

			@Override
			public void onResponse(NetResponse response) {
				AppLogger.debug(TAG, "queryPresent:" + response);
				if (NetResponse.isSucess(response)) {
					// The dialog needs a successful response, a top activity that is not finishing
					// and a parsed Present.
					Activity topActivity = AppActivityManager.getInstance().getTopActivity();
					Present present = (Present) response.getData("result");
					if (topActivity != null && !topActivity.isFinishing() && present != null) {
						showLotteryDialog(topActivity, present);
					}
				}
				// The caller's listener is optional and runs after the dialog step, on success and
				// on failure alike.
				if (listener != null) {
					listener.onResponse(response);
				}
			}
		});
		NetManager.getInstance().send(request);
	}

	/**
	 * 确认赠品是否被领取
	 */
	public void confirmPresent(String activityId, String presentId, boolean isReceivePresent, OnResponseListener listener) {
		AppLogger.debug(TAG, "confirmPresent isReceivePresent:" + isReceivePresent);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("activity_id", activityId);
		data.put("present_id", presentId);
		// The claim is sent as the integer 1 for received and 0 for declined.
		if (isReceivePresent) {
			data.put("receive_present", 1);
		} else {
			data.put("receive_present", 0);
		}
		ParamEntity parm = new ParamEntity();
		parm.setParamters(data);
		String param = UplusUtils.entityToJson(parm);
		RequestParams params = new RequestParams();
		params.put("serviceId", "confirm_present");
		params.put("param", param);
		NetRequest request = NetRequestFactory.getHttpNetRequest();
		request.setParams(params);
		request.setOnResponseListener(listener);
		// The parser returns the response unchanged, so the listener sees its code but no parsed
		// data.
		request.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject json, NetResponse response) throws JSONException {
				return response;
			}
		});
		NetManager.getInstance().send(request);
	}

	/**
	 * 显示刮奖对话框
	 */
	public void showLotteryDialog(final Activity activity, final Present present) {
		AppLogger.info(TAG, "showLotteryDialog " + activity);
		AppLogger.info(TAG, "showLotteryDialog present:" + present);
		// A null present shows nothing.
		if (present != null) {
			// Cleared before this dialog's listeners are wired, so a claim made in an earlier
			// dialog cannot stop this one from reporting a decline.
			receivedPresent = false;
			final String activityId = present.getActivityId();
			final String presentId = present.getPresentId();
			final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
			View contentView = LayoutInflater.from(activity).inflate(R.layout.lottery_dialog, null);
			// Outside touches leave the dialog open, so it closes through the close button or the
			// tip action.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(contentView);

			View closeButton = contentView.findViewById(R.id.close_btn);
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			Window window = dialog.getWindow();
			WindowManager.LayoutParams attr = window.getAttributes();
			attr.width = LayoutParams.MATCH_PARENT;
			TextView presentNameView = (TextView) contentView.findViewById(R.id.present_name);
			final TextView presentTipPlaceView = (TextView) contentView.findViewById(R.id.present_tip_place);
			final TextView presentTipOptView = (TextView) contentView.findViewById(R.id.present_tip_opt);
			final TextView presentTypeView = (TextView) contentView.findViewById(R.id.present_type_name);
			presentNameView.setText(present.getPresentName());
			presentTypeView.setText(present.getPresentTypeName());
			// Both tips start hidden: the place tip appears when a scratch ends, and the action
			// tip appears only after the claim succeeds.
			presentTipPlaceView.setVisibility(View.GONE);
			presentTipOptView.setVisibility(View.GONE);
			presentTipOptView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AppLogger.debug(TAG, "setOnClickListener onClick ");
					// Type 1 opens the preferential screen and any other type opens the
					// figure-and-pay screen; the same split picks the tip texts in the confirm
					// listener.
					if (present.getPresentType() == 1) {
						ActivityNavigator.openMyPreferential(activity);
					} else {
						ActivityNavigator.openStudentFigureAndPay(activity);
					}
					dialog.dismiss();
				}
			});
			final View lotteryTipView = contentView.findViewById(R.id.lottery_dialog_tip);
			final ErasableView erasableView = (ErasableView) contentView.findViewById(R.id.erasable_view);
			// The eraser stroke is 0.046875 of the screen width, truncated to int; a
			// 720-pixel-wide screen gives 33.75, so 33.
			erasableView.setEraserStokeWidth((int) (0.046875F * AppConfig.screenWidth));
			// Handles the result of the claim sent when a scratch ends: success shows a toast and
			// the type-specific action tip, and failure shows an error message both as a toast and
			// in the place tip.
			final OnResponseListener listener = new OnResponseListener() {

				@Override
				public void onResponse(NetResponse response) {
					AppLogger.debug(TAG, "confirmPresent:" + response);
					if (NetResponse.isSucess(response)) {
						UplusUtils.showCenterToast(ResourceCache.getString(R.string.lottery_sucuess_tip));
						// The request can finish after the dialog was dismissed, so its views
						// change only while it is still showing; the toast appears either way.
						if (dialog.isShowing()) {
							presentTipOptView.setVisibility(View.VISIBLE);
							if (present.getPresentType() == 1) {
								presentTipPlaceView.setText(R.string.present_tip_place_ticket);
								presentTipOptView.setText(R.string.present_tip_opt_ticket);
							} else {
								presentTipPlaceView.setText(R.string.present_tip_place_card);
								presentTipOptView.setText(R.string.present_tip_opt_card);
							}
						}
					} else {
						// errorTip stays null for a null response and for codes other than the two
						// network ones, so the empty check below replaces it with the generic
						// failure text.
						String errorTip = null;
						if (response != null) {
							int retCode = response.getCode();
							switch (retCode) {
							case NetResponse.CODE_NET_ERROR:
							case NetResponse.CODE_NO_NET:
								errorTip = ResourceCache.getString(R.string.lottery_failed_tip_net);
								break;
							default:
								errorTip = null;
								break;
							}

						}
						if (TextUtils.isEmpty(errorTip)) {
							errorTip = ResourceCache.getString(R.string.lottery_failed_tip);
						}
						UplusUtils.showCenterToast(errorTip);
						if (dialog.isShowing()) {
							presentTipPlaceView.setText(errorTip);
						}
					}
				}
			};

			erasableView.setOnTouchListener(new OnTouchListener() {

				// Becomes true after the first move made while erasing is enabled and never
				// resets, so it marks a completed scratch for this dialog.
				private boolean erasable = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// Without a network before any scratch, erasing is switched off, a toast
						// explains why and the event is consumed; once a scratch has registered,
						// the network check is skipped.
						if (!erasable && !NetworkUtils.isNetworkAvailable()) {
							erasableView.setErasable(false);
							UplusUtils.showCenterToast(ResourceCache.getString(R.string.lottery_tip_no_net));
							return true;
						}
						erasableView.setErasable(true);
						lotteryTipView.setVisibility(View.GONE);
						break;
					case MotionEvent.ACTION_MOVE:
						// A move counts as scratching only if the view accepted erasing on the
						// press.
						if (!erasable && erasableView.isErasable()) {
							erasable = true;
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Releasing after a scratch claims the present: the flag stops the dismiss
						// handler from sending a decline, and hiding the view stops further
						// touches, so the claim is sent once.
						if (erasable) {
							receivedPresent = true;
							v.setVisibility(View.INVISIBLE);
							presentTipPlaceView.setVisibility(View.VISIBLE);
							presentTipPlaceView.setText(R.string.lottery_ing_tip);
							confirmPresent(activityId, presentId, true, listener);
						}
						AppLogger.debug(TAG, "onTouch isErasabled:" + erasable);
						break;

					}
					// Returning false lets the view's own touch handling run, which performs the
					// erasing.
					return false;
				}
			});

			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					AppLogger.debug(TAG, "onTouch isReceivePresent:" + receivedPresent);
					// A dialog closed without a completed scratch reports the present as not
					// received, with no listener for the reply.
					if (!receivedPresent) {
						confirmPresent(activityId, presentId, false, null);
					}
				}
			});
			dialog.show();
		}
	}
}
