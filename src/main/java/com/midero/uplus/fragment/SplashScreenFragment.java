/*
 * Shows a splash screen whose logo row depends on the distribution channel, and which can overlay
 * an ad that is fetched in the background. onCreateView picks the share logo from the channel id,
 * then starts an AsyncTask that reads the first stored link and hands it to showAd on the main
 * thread. showAd loads the ad image only when ads are enabled, a link exists and the network is
 * up. The image loader's callbacks then decide whether the ad block and its detail text appear.
 * The hosting code drives the loading bar, the ad switch and the click listener through the public
 * setters.
 */
package com.midero.uplus.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.uplus.manager.OperationActionManager;
import com.midero.uplus.model.LinkBean;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Arrays;
import java.util.List;

public class SplashScreenFragment extends BaseFragment implements OnClickListener {

	private ImageView shareLogo;
	private ImageView hjLaoshiLogo;
	private View loadingBar;
	/**
	 * Read once in onCreateView and reused by both logo decisions, so the share logo and the logo
	 * choice made when an ad appears both use the same channel.
	 */
	private String channelId;

	private View adLayout;
	private ImageView adImage;
	private TextView toDetailText;
	/**
	 * Written by the background task and read on the main thread in showAd and onClick. It stays
	 * null until that task finishes, or when no link is stored.
	 */
	private LinkBean adLink;
	private AdClickListener adClickListener;
	/**
	 * Defaults to false, so no ad is shown unless setAdEnabled(true) runs before the background
	 * task reaches onPostExecute.
	 */
	private boolean adEnabled;
	private View adLoadingBar;
	/**
	 * Kept apart from the view so that a value set before the view exists is applied later by
	 * onResume.
	 */
	private boolean loadingVisible;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.splash_screen_fragment, container,
				false);
		shareLogo = (ImageView) view.findViewById(R.id.share_platform_logo);
		hjLaoshiLogo = (ImageView) view.findViewById(R.id.hjlaoshi_logo);
		loadingBar = view.findViewById(R.id.loadbar);
		channelId = UplusUtils.getChannelId();
		// Needs channelId assigned on the line above, because the logo choice compares against it.
		updateShareLogo();

		// 关于广告
		initAdViews(view);

		return view;
	}

	/**
	 * 初始化广告控件
	 */
	private void initAdViews(View view) {
		adLayout = view.findViewById(R.id.ad_rl);
		adImage = (ImageView) view.findViewById(R.id.ad_iv);
		toDetailText = (TextView) view.findViewById(R.id.to_detail_tv);
		adLoadingBar = view.findViewById(R.id.ad_loading_bar);
		// The link lookup runs off the main thread. showAd waits for onPostExecute because it
		// touches views.
		UplusUtils.executeAsyncTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				adLink = loadAdLink();
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				showAd();
			}
		}, new Object[] {});
	}

	/**
	 * 显示广告
	 */
	private void showAd() {
		// If any condition is missing, the whole ad block is hidden and the splash keeps its plain
		// layout.
		if (!adEnabled || adLink == null || !NetworkUtils.isNetworkAvailable()) {
			AppLogger.debug("不显示广告");
			adLayout.setVisibility(View.GONE);
			return;
		}
		if (adLink != null) {
			DisplayImageOptions options = UplusUtils.getNoDefaultImageOptions();
			// Only the loader callbacks decide visibility, so the ad block stays as laid out until
			// the image either arrives or fails.
			ImageLoader.getInstance().displayImage(adLink.getImageUrl(),
					adImage, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							updateAdVisibility(adLink, false);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							updateAdVisibility(adLink, true);
						}
					});
		}
	}

	private void updateAdVisibility(final LinkBean link,
			final boolean isSuccess) {
		if (isSuccess) {
			adLayout.setVisibility(View.VISIBLE);
			// With an ad on screen, first-release channels drop the main logo. Other channels show
			// it again, even if updateShareLogo had hidden it.
			if (isFirstReleaseChannel(channelId)) {
				hjLaoshiLogo.setVisibility(View.GONE);
			} else {
				hjLaoshiLogo.setVisibility(View.VISIBLE);
			}
			// The detail text and its click handler appear only when the link has a non-blank
			// action URL, so onClick is never wired up for a link with nowhere to go.
			if (UplusUtils.isStringBlank(link.getActionUrl())) {
				toDetailText.setVisibility(View.GONE);
			} else {
				toDetailText.setVisibility(View.VISIBLE);
				toDetailText.setOnClickListener(this);
			}
		} else {
			adLayout.setVisibility(View.GONE);
		}
	}

	public void onResume() {
		super.onResume();
		updateLoadingBar();
	}

	public void setLoadingVisible(boolean isVisible) {
		this.loadingVisible = isVisible;
		updateLoadingBar();
	}

	private void updateLoadingBar() {
		// The bar is null until onCreateView runs. In that case the stored flag is applied later
		// by onResume.
		if (this.loadingBar != null) {
			if (loadingVisible) {
				loadingBar.setVisibility(View.VISIBLE);
			} else {
				loadingBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 是否是首发渠道
	 */
	private boolean isFirstReleaseChannel(String chanelId) {
		// The list is rebuilt from the string array resource on every call, and matching is exact
		// string equality on the channel id.
		List<String> chanelIdFirstReleaseList = Arrays
				.asList(ResourceCache
						.getStringArray(R.array.channel_id_first_release));
		AppLogger.info(tag, "chanelIdFirstReleaseList:"
				+ chanelIdFirstReleaseList);
		return chanelIdFirstReleaseList.contains(chanelId);
	}

	/**
	 * 设置分享logo
	 */
	private void updateShareLogo() {
		// Resource ids are positive, so -1 marks "no channel logo" and leads to the else branch
		// below.
		int imageId = -1;
		if (UplusUtils.isYiKaoCustomization()) {
			imageId = R.drawable.shanxi_customization_splash_des;
		} else if (isFirstReleaseChannel(channelId)) {
			// A first-release channel that matches none of these ids keeps -1 and gets no share
			// logo.
			if ("002".equals(channelId)) {
				imageId = R.drawable.loading_logo_360;
			} else if ("012".equals(channelId)) {
				imageId = R.drawable.loading_logo_yingyongbao;
			} else if ("014".equals(channelId)) {
				imageId = R.drawable.loading_baidu_tag_black;
			} else if ("051".equals(channelId)) {
				imageId = R.drawable.loading_logo_sogo;
			} else if ("080".equals(channelId)) {
				imageId = R.drawable.loading_logo_pp;
			}
		}
		if (imageId > 0) {
			// A channel logo replaces the main logo. updateAdVisibility may later change the main
			// logo's visibility again.
			hjLaoshiLogo.setVisibility(View.GONE);
			shareLogo.setVisibility(View.VISIBLE);
			shareLogo.setImageResource(imageId);
		} else {
			shareLogo.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.to_detail_tv:
			// Clicks are ignored until the link has loaded and a listener is set. The loading bar
			// shown next is never hidden again by this fragment.
			if (adLink == null || adClickListener == null) {
				return;
			}
			adLoadingBar.setVisibility(View.VISIBLE);
			adClickListener.onAdClick(adLink);
			break;
		}
	}

	public void setAdClickListener(AdClickListener adClickListener) {
		this.adClickListener = adClickListener;
	}

	/**
	 * Called on the background thread from initAdViews. It returns the first stored link, or null
	 * when the manager's list is reported empty.
	 */
	public LinkBean loadAdLink() {
		LinkBean link = null;
		List<LinkBean> links = OperationActionManager.getInstance()
				.loadLinks();
		if (!UplusUtils.isCollectionEmpty(links)) {
			link = links.get(0);
		}
		return link;
	}

	public void setAdEnabled(boolean enabled) {
		adEnabled = enabled;
	}

	public interface AdClickListener {
		public void onAdClick(LinkBean value);
	}
}
