/*
 * AsyncTask base whose result is a NetResponse; when the task finishes, onPostExecute hands the
 * result, which may be null, to the optional listener on the main thread.
 */
package com.midero.uplus.httpservice;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.midero.uplus.util.UplusUtils;

public abstract class NetAsyncTask<Params, Progress> extends AsyncTask<Params, Progress, NetResponse> {
	private OnResponseListener listener = null;

	public NetAsyncTask() {
	}

	public NetAsyncTask(OnResponseListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(NetResponse result) {
		super.onPostExecute(result);
		if (listener != null)
			listener.onResponse(result);
	}

	public OnResponseListener getListener() {
		return listener;
	}

	public void setListener(OnResponseListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Starts the task through UplusUtils.executeAsyncTask rather than execute, and casts the
	 * returned task back to this type.
	 */
	@SuppressLint("NewApi")
	public final NetAsyncTask<Params, Progress> executeMultiThread(Params... params)
	{
		return (NetAsyncTask<Params, Progress>) UplusUtils.executeAsyncTask(this, params);
	}
}
