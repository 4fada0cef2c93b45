// Stands in for the share panel of the Umeng social SDK (QQ, WeChat, Sina Weibo), which is not
// part of this build: share() hands the text of the share to the system's ACTION_SEND chooser.
package com.midero.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class ShareHandler {

	private final String descriptor;

	/**
	 * @param descriptor the name of the share service ("com.midero.share.operation")
	 */
	public ShareHandler(String descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * The bundle holds "type" (0 = text and link, else image only), "tittle", "content",
	 * "targetUrl" and the image under "imageObj". Only the text fields are passed on; an
	 * image-only share opens nothing.
	 */
	public void share(Activity activity, Bundle args) {
		if (activity == null || args == null) {
			return;
		}
		String title = args.getString("tittle");
		StringBuilder text = new StringBuilder();
		if (!TextUtils.isEmpty(args.getString("content"))) {
			text.append(args.getString("content"));
		}
		String targetUrl = args.getString("targetUrl");
		if (!TextUtils.isEmpty(targetUrl)) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(targetUrl);
		}
		if (TextUtils.isEmpty(title) && text.length() == 0) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		activity.startActivity(Intent.createChooser(intent, title != null ? title : descriptor));
	}
}
