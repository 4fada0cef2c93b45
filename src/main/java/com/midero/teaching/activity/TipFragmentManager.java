/*
 * Shows one of three status tips (network error, no data, loading) in a given container of a
 * FragmentActivity, swapping it in through a support-library fragment transaction. showTip first
 * removes every tip currently recorded in the map. It then builds three fresh TipFragment
 * instances, stores them under fixed keys, and puts the one whose key matches into the container.
 * An optional listener can adjust each tip as it is built, and an optional callback receives the
 * whole map afterwards. Both must be set before showTip to affect the next set of tips.
 */
package com.midero.teaching.activity;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.midero.teaching.R;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.util.AppLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class TipFragmentManager {
	//持有的变量
	private Context context;
	/**
	 * Taken from the activity in the constructor; setFragmentManager can replace it later, and
	 * addFragment and removeFragment both use whatever is set at call time.
	 */
	private FragmentManager fragmentManager;
	private int containerId;
	private TipFragmentListener listener;
	private TipMapCallback callback;
	private TipFragment noDataFragment;
	private TipFragment netErrorFragment;
	private TipFragment loadingFragment;
	//存储所创建的fragment
	private Map<String,TipFragment> fragments = new HashMap<>();
	
	/**
	 * Only a FragmentActivity can supply the support FragmentManager, so any other Context fails
	 * at once with a RuntimeException instead of failing later on the first transaction.
	 */
	public TipFragmentManager(Context context,int containerId){
		if(context instanceof FragmentActivity){
			this.context = context;
			this.containerId = containerId;
			fragmentManager = ((FragmentActivity)this.context).getSupportFragmentManager();
		}else{
			throw new RuntimeException("TipFragmentManger Exception : context is not instanceof FragmentActivity");
		}
	}
	//根据key显示提示窗口
	private void showFragmentByKey(final String key) throws Exception{
		// All three tips are rebuilt on every call, so the matched fragment is always a new, not
		// yet added instance. A key other than "NetWorkError", "No_Data" or "OnLoading" matches
		// nothing, which leaves the container empty after showTip's removal.
		createAllTips();
		for(Entry<String, TipFragment> entry : this.fragments.entrySet()){
			if(entry.getKey().equals(key)){
				addFragment(entry.getValue());
			}
		}
	}

	
	//创建所有类型的提示框，提供回调方法
	private void createAllTips() {
		createNetErrorTip();
		createNoDataTip();
		createLoadingTip();
		// put overwrites the previous instances, so the map only ever holds the latest three;
		// removeAllFragments depends on this to find what is currently shown.
		fragments.put("NetWorkError", netErrorFragment);
		fragments.put("No_Data", noDataFragment);
		fragments.put("OnLoading", loadingFragment);
		// The callback gets the same map object that showFragmentByKey iterates next, so entries
		// it changes or adds are what the key lookup will see.
		if(callback != null){
			callback.onTipsCreated(fragments);
		}
	}
	//网络失败对应 的fragment
	public void createNetErrorTip(){
		netErrorFragment = new TipFragment();
		netErrorFragment.setUpTextVisibility(View.VISIBLE);
		netErrorFragment.setUpText(context.getString(R.string.net_error_occur));
		netErrorFragment.setDownTextVisibility(View.GONE);
		netErrorFragment.setRightVisibility(View.GONE);
		netErrorFragment.setTopTextVisibility(View.GONE);
		netErrorFragment.setImageRes(R.drawable.icon_data_empty_or_net_error);
		// The listener runs after the defaults are applied, so it can override the text,
		// visibilities or image.
		if(listener != null){
			listener.onNetErrorTip(netErrorFragment);
		}
	};
	//数据为空对应的fragment
	public void createNoDataTip(){
		noDataFragment = new TipFragment();
		noDataFragment.setUpTextVisibility(View.VISIBLE);
		noDataFragment.setDownTextVisibility(View.GONE);
		noDataFragment.setRightVisibility(View.GONE);
		noDataFragment.setTopTextVisibility(View.GONE);
		noDataFragment.setUpText(context.getResources().getString(R.string.no_teaching_history_detail));
		noDataFragment.setImageRes(R.drawable.icon_data_null);
		if(listener != null){
			listener.onNoDataTip(noDataFragment);
		}
	}
	//等待刷新数据对应的Fragment
	public void createLoadingTip(){
		loadingFragment = new TipFragment();
		loadingFragment.setUpText(context.getResources().getString(R.string.bottom_refreshing));
		loadingFragment.setUpTextVisibility(View.VISIBLE);
		loadingFragment.setDownTextVisibility(View.GONE);
		loadingFragment.setRightVisibility(View.GONE);
		loadingFragment.setTopTextVisibility(View.GONE);
		// The loading tip reuses the same image as the network-error tip.
		loadingFragment.setImageRes(R.drawable.icon_data_empty_or_net_error);
		if(listener != null){
			listener.onLoadingTip(loadingFragment);
		}
	}
	
	public void showTip(final String key){
		AppLogger.debug("\u4f7f\u7528Fragment\u663e\u793a\u4fe1\u606f", "" + key);
		try{
			// Removal must come before showFragmentByKey: createAllTips overwrites the map
			// entries, and the references to the fragments already shown would be lost if they
			// were replaced first.
			removeAllFragments();//在显示之前将以前的tip清除
			showFragmentByKey(key);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/**
	 * The isAdded check keeps the same instance from being committed twice. replace swaps out
	 * whatever the container holds, and commitAllowingStateLoss lets the commit go through even
	 * after the activity has saved its state.
	 */
	private void addFragment(TipFragment fragment) {
	    if(fragment != null && !fragment.isAdded()){
	        FragmentTransaction transaction = fragmentManager.beginTransaction();
	        transaction.replace(containerId, fragment);
	        transaction.commitAllowingStateLoss();
	    }
	}
	
	/**
	 * Fragments that were never added, or are already removed, are skipped, so calling this on
	 * stale entries does nothing.
	 */
	private void removeFragment(TipFragment fragment){
		if(fragment != null && fragment.isAdded()){
			AppLogger.debug("TipFragmentManger", "\u6b63\u5728\u79fb\u9664");
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(fragment);
			transaction.commitAllowingStateLoss();
		}
	}
	
	public void removeAllFragments(){
		for(Entry<String, TipFragment> entry : fragments.entrySet()){
			AppLogger.debug("TipFragmentManger", "\u79fb\u9664\uff1a" + entry.getKey());
			removeFragment(entry.getValue());
		}
	}
	
	public void setCallback(TipMapCallback callback) {
		this.callback = callback;
	}



	/**
	 * 创建tip的结果回调
	 *
	 */
	public interface TipMapCallback{
		/**
		 * Called once per createAllTips with the complete three-entry map.
		 */
		public void onTipsCreated(Map<String, TipFragment> fragments);
	}
	
	/**
	 * Must be set before showTip to take effect, because each tip is configured only while it is
	 * being created.
	 */
	public void setListener(TipFragmentListener listener) {
		this.listener = listener;
	}



	/**
	 * 外部类实现此接口，可以获取所创建的完整的tip信息
	 *
	 */
	public interface TipFragmentListener{
		/**
		 * Each method receives a tip after its defaults are set and before it is shown.
		 */
		public void onNoDataTip(TipFragment fragment);
		public void onNetErrorTip(TipFragment fragment);
		public void onLoadingTip(TipFragment fragment);
	}
}
