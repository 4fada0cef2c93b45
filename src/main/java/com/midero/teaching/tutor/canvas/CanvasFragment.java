/*
 * Hosts the drawing canvas inside a scroll container, wires the page arrows and a page indicator,
 * and feeds the canvas with items. Items arrive as canvas_data XMPP events on the EventBus or
 * through setItems and appendItems. Incoming items are handed to the canvas at once, and each type
 * 3021 item with a URL is then fetched through ImageLoader; on success the bitmap is attached and
 * the item is applied again. EventBus registration spans onCreate to onDestroy, while the scroll
 * listener spans onCreateView to onDestroyView. Most public methods do nothing while the canvas
 * view has not been created yet.
 */
package com.midero.teaching.tutor.canvas;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.tutor.TutorManager;
import com.midero.uplus.event.XmppMessageEvent;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CanvasFragment extends BaseFragment implements View.OnClickListener{
	
	private CanvasView canvasView;
	
	private CanvasScrollView scrollView;
	
	private View pageArrowUp;
	private View pageArrowDown;
	
	private TextView pageIndicator;
	
	private int toolType;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Recomputes the indicator from the canvas on every scroll change of the container.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		
		@Override
		public void onScrollChanged() {
			AppLogger.debug(tag,  "onScrollChanged getScrollY : " + scrollView.getScrollY());
			updatePageIndicator();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflated without a parent, so the root's layout attributes from a parent are not
		// applied; the fragment framework attaches the returned view itself.
		View view = inflater.inflate(R.layout.canvas_fragment, null);
		this.canvasView = (CanvasView) view.findViewById(R.id.black_view);
		this.scrollView = (CanvasScrollView) view.findViewById(R.id.scroll_view);
		
		// The canvas and the container hold references to each other; the container forwards
		// touches straight to the canvas whenever it is not scrollable.
		canvasView.setScrollView(scrollView);
		scrollView.setContentView(canvasView);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		
		// Applies a tool type stored by setToolType before the view existed; without these two
		// calls an early setToolType would be lost.
		canvasView.setToolType(toolType);
		canvasView.setScrollable(toolType == 3011);
		
		pageArrowUp = view.findViewById(R.id.page_arrow_up);
		pageArrowDown = view.findViewById(R.id.page_arrow_down);
		pageIndicator = (TextView) view.findViewById(R.id.page_indicator);
		
		pageArrowUp.setOnClickListener(this);
		pageArrowDown.setOnClickListener(this);

		updatePageIndicator();

		initDefaults();

		// Both arrows start disabled and are enabled only by resetCanvas.
		UplusUtils.setViewEnabled((ImageView)pageArrowUp,false);
		UplusUtils.setViewEnabled((ImageView)pageArrowDown,false);
		
		return view;
	}

	private void initDefaults() {

	}

	/**
	 * Always stores the type so onCreateView can apply it; the canvas itself is updated only while
	 * the fragment is added, so a call made earlier is deferred to view creation.
	 */
	public void setToolType(int toolType){
		this.toolType = toolType;
		if(isAdded()){
			canvasView.setToolType(toolType);
			// only tool 3011 lets the canvas scroll
			canvasView.setScrollable(toolType == 3011);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Pairs with unregister in onDestroy, covering the whole fragment lifetime rather than
		// just the view's.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onDestroyView() {
		// Removes the listener only while the observer is alive, because ViewTreeObserver throws
		// IllegalStateException when used after it has died.
		ViewTreeObserver observer = scrollView.getViewTreeObserver();
		if(observer.isAlive()){
			observer.removeOnScrollChangedListener(scrollListener);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus finds this method by its name and runs it on the main thread; only events with id
	 * canvas_data and non-empty content are parsed, and all others are ignored.
	 */
	public void onEventMainThread(XmppMessageEvent event){
		if("canvas_data".equals(event.getId())
				&& !TextUtils.isEmpty(event.getContent())){
			setItems(TutorManager.getInstance().parseCanvasData(event.getContent()));
		}
	}
	
	/**
	 * Hands the whole list to the canvas first, then starts picture downloads; each downloaded
	 * picture is applied again through addItem once its bitmap arrives.
	 */
	public void setItems(List<CanvasItem> items) {
		if(canvasView != null){
			canvasView.receiveCanvasData(items);
			loadPictures(items);
		}
	}

	/**
	 * Only type 3021 items with a non-null URL are fetched, and loadPicture filters out an empty
	 * URL as well.
	 */
	private void loadPictures(List<CanvasItem> items) {
		if(!UplusUtils.isCollectionEmpty(items)){
			for(CanvasItem item : items){
				if(item.getType() == 3021){
					AppLogger.debug(tag, "loadBm PictureTool:" + item);
					if(item.getUrl() != null){
						loadPicture(item);
					}
				}
			}
		}
	}
	
	private void loadPicture(final CanvasItem item) {
		final String imageUrl = item.getUrl();
		AppLogger.debug(tag, "loadBm " + imageUrl);
		if(!TextUtils.isEmpty(imageUrl)){
			// Callbacks may fire after the fragment is detached, which is why showMessage checks
			// isAdded; the item is captured final so the loaded bitmap lands on the item that was
			// passed in.
			imageLoader.loadImage(imageUrl, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
                    showMessage("正在下载图片");
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
                    showMessage("下载图片失败");
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						final Bitmap loadedImage) {
                    // The bitmap is set before addItem so the canvas applies the item with its
                    // image attached.
                    showMessage("下载图片成功");
                    item.setBitmap(loadedImage);
                    addItem(item);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
                   showMessage("取消下载图片");
				}
			});
		}
	}
	
	private void showMessage(String message){
		if(isAdded()){
			showToast(message);
		}
	}

	public void appendItems(List<CanvasItem> canvasDataPacket){
		if(canvasView != null){
			canvasView.playStart(canvasDataPacket);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.page_arrow_up:{
			if(canvasView != null){
				canvasView.previousPage();
			}
			break;
		}
		case R.id.page_arrow_down:{
			if(canvasView != null){
				canvasView.nextPage();
			}
			break;
		}
		}
	}
	
	private void updatePageIndicator(){
		// The current page is zero-based, so the first page reads as 1/N.
		pageIndicator.setText((canvasView.getCurrentPage() + 1) + "/" + canvasView.getCurrentPageCount());
	}

	/**
	 * Without a canvas the item comes back unchanged, so callers always get an item back.
	 */
	public CanvasItem adjustItem(CanvasItem item, int emptyPage) {
		if(canvasView != null){
			return canvasView.placeNewPicture(item, emptyPage);
		}
		return item;
	}

	public void addItem(CanvasItem item) {
		if(canvasView != null){
			canvasView.applyItem(item);
		}
	}

	public void resetCanvas() {
		canvasView.showEmptyPictureTip();
		UplusUtils.setViewEnabled((ImageView)pageArrowUp,true);
		UplusUtils.setViewEnabled((ImageView)pageArrowDown,true);
	}

	public void undo() {
		canvasView.release();
	}

	/**
	 * -1 signals that no canvas exists yet; otherwise the canvas decides the index.
	 */
	public int getEmptyPageIndex() {
		if(canvasView != null)
			return canvasView.getEmptyPicturePage();
		return -1;
	}

	public void prepareClearScreen(){
		if(canvasView != null){
			canvasView.prepareClearScreen();
		}
	}

	public void clearCurrentPage(){
		if(canvasView != null){
			canvasView.clearCurrentPage();
		}
	}
}
