package com.midero.teaching.activity;

import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;

/**
 * Hands the answer of one request of the find-password-by-email screen back to its handler as a
 * message: {@code success} when it succeeded, 222 for a network error, 333 without network, else
 * {@code failure} after {@link #onFailure} has kept the server's description.
 */
abstract class EmailRequestAnswer extends OnResponseListener {
	private final FindPwdEmailActivity activity;
	private final int success;
	private final int failure;

	EmailRequestAnswer(FindPwdEmailActivity activity, int success, int failure) {
		this.activity = activity;
		this.success = success;
		this.failure = failure;
	}

	abstract void onFailure(String desc);

	@Override
	public void onResponse(NetResponse response) {
		int what;
		if (NetResponse.isSucess(response)) {
			what = success;
		} else if (response.getCode() == NetResponse.CODE_NET_ERROR) {
			what = 222;
		} else if (response.getCode() == NetResponse.CODE_NO_NET) {
			what = 333;
		} else {
			onFailure(response.getDesc());
			what = failure;
		}
		activity.handler.sendEmptyMessage(what);
	}
}
