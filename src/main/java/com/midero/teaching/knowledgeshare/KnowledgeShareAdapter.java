/*
 * Binds a list of knowledge-share topics into one of two row layouts: a full row with author,
 * counts, a tag line, up to three images and praise/favor toggles, or a compact pinned row with
 * avatar and clipped text. getItemViewType picks the layout for each topic, and it can mark a
 * pinned topic as formerly pinned, which getView later reads to show a tag. Row taps and the pull
 * button become named events passed to the EventReporter given through setListener. Praise and
 * favor toggles revert the box, call KnowledgeShareManager, and apply the new state only when the
 * response callback reports success.
 */
package com.midero.teaching.knowledgeshare;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.activity.ShowMultiplePicturesAct;
import com.midero.teaching.activity.TeacherInfoActivity;
import com.midero.uplus.fragment.EventReporter;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.MultiplePicGroup;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.EllipsizingTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KnowledgeShareAdapter extends BaseAdapter {
	static final String TAG = KnowledgeShareAdapter.class.getSimpleName();
	private List<KnowledgeShareTopic> items;
	/**
	 * When true, tapping the avatar opens the author's info page, but only if the current user is
	 * a student at the time of the tap.
	 */
	private boolean canJumpToInfo = true;
	/**
	 * When set, every pinned topic is drawn with the normal layout instead of the compact pinned
	 * one.
	 */
	private Context context;private boolean normalOnly = false;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	@SuppressWarnings("deprecation")
	private ClipboardManager clipboardManager ;
	private DisplayImageOptions contentImageOptions = UplusUtils.getKnowledgeShareImageOptions();
	private DisplayImageOptions headImageOptions = UplusUtils.getAvatarOptions(false);
	/**
	 * Read once when the adapter is built; compared with each author id to choose between the
	 * delete and report events on the pull button.
	 */
	private String accountId = UserInfoManager.getInstance().getUserInfo()
			.getAccountId();
	private EventReporter listener;
	/**
	 * Holds the most recent copy popup so that its own click handlers can dismiss it.
	 */
	PopupWindow popupWindow;
	
	public KnowledgeShareAdapter(Context context, List<KnowledgeShareTopic> items, boolean canJumpToInfo) {
		super();
		this.context = context;
		this.items = items;
		this.canJumpToInfo = canJumpToInfo;
		initClipboardManager();
	}
	
	public void setNormalOnly(boolean normalOnly) {
		this.normalOnly = normalOnly;
	}
	
	@SuppressWarnings("deprecation")
	private void initClipboardManager() {
		clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
	}

	/**
	 * Only swaps the list reference; the list view shows the new rows after the caller triggers a
	 * refresh such as notifyDataSetChanged.
	 */
	public void setItems(List<KnowledgeShareTopic> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list is shown as zero rows, so getItem is never asked for a row while the list is
		// null.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow a topic when the list is reordered.
		return position;
	}

	// 增加一种itemViewType,用于置顶帖
	@Override
	public int getViewTypeCount() {
		// Type 0 is the normal layout and type 1 the pinned layout; getItemViewType must only
		// return values below this count, because the list view keeps one recycle pool per type.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		int itemViewType = 0;
		KnowledgeShareTopic topic = (KnowledgeShareTopic) getItem(position);
		boolean onTop = topic.isOnTop();
		if (onTop) {
			int categoryType = topic.getCategoryType();
			boolean isStudent = UserInfoManager.getInstance().getUserInfo().isStudent();
			// A pinned topic falls back to the normal layout when normalOnly is set or its
			// category type is one of the three listed. It is then flagged as formerly pinned so
			// the normal row shows the sticky tag. For example, a pinned topic with category 10012
			// gets type 0 and a visible stickyTag.
			if (normalOnly || categoryType == 10014 || categoryType == 10012 || categoryType == 10016) {
				topic.setHadOnTop(true);
				itemViewType = 0;
			} else {
				// Any other pinned topic uses the compact layout; unpinned topics keep the default
				// 0.
				itemViewType = 1;
			}
		}

		return itemViewType;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The type is computed first because it decides which layout to inflate and which binding
		// branch runs. A recycled convertView always belongs to the same type.
		int itemViewType = getItemViewType(position);	
		final ViewHolder holder;//初始化holder
		KnowledgeShareTopic localTopic = (KnowledgeShareTopic) getItem(position);
		if (convertView == null){
			if(itemViewType == 1){//置顶帖的item
				convertView = LayoutInflater.from(context).inflate(R.layout.sticky_post_item_layout, null);
				holder = createStickyHolder(convertView);
			}else{
				convertView = LayoutInflater.from(context).inflate(R.layout.knowledge_share_topic_list_item_layout, null);
				holder = createTopicHolder(convertView);
			}
			// The holder is kept in the view tag so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		final KnowledgeShareTopic topic = localTopic;
		final UserInfoMini userInfo = topic.getUserInfo();
		// A plain row tap reports the click event carrying the topic. The map key is the same one
		// used by the delete and report events.
		View.OnClickListener itemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.debug(TAG, "no event click");
				if (listener != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("data_knowledge_share_topic_list_delete_topic", topic);
					listener.reportEvent("action_knowledge_share_topic_list_click_topic", map);
				}
			}
		};
		// Sends the same click event as itemListener but records a statistics event first; it is
		// attached to the comment count.
		View.OnClickListener addBaiduListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					AppLogger.debug(TAG, "send baidu event click");
					Statistics.getInstance().trackEvent(2103, "师说列表");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("data_knowledge_share_topic_list_delete_topic", topic);
					listener.reportEvent("action_knowledge_share_topic_list_click_topic", map);
				}
			}
		};
		if(itemViewType == 0){
			holder.discussCountText.setText(UplusUtils.formatCount(topic.getCommentCount()));
			holder.praiseCheckBox.setText(UplusUtils.formatCount(topic.getPraiseCount()));
			holder.favorCheckBox.setText(UplusUtils.formatCount(topic.getFavorCount()));
			// Customer-service accounts show their full name; everyone else shows the last name
			// followed by the teacher suffix string.
			if(userInfo.isCustomerServiceFlag()) {
				holder.nameText.setText(userInfo.getFullName());
			}else {
				 holder.nameText.setText(userInfo.getLastName() + ResourceCache.getString(R.string.teacher));
			}
			// Type 1 shows the recommend header, type 2 the hot-topic header, and anything else
			// hides the header and divider. Every branch sets visibility because a recycled row
			// keeps the state of its previous topic.
			switch (topic.getRecommendType()) {
			case 1:
				holder.contentTypeIcon.setImageResource(R.drawable.icon_recommend);
				holder.contentTypeText.setText(R.string.recommend);
				holder.contentTypeText.setTextColor(context.getResources().getColor(R.color.signin_points_yellow_color));
				holder.topTitleLayout.setVisibility(View.VISIBLE);
				holder.firstDivider.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.contentTypeIcon.setImageResource(R.drawable.icon_hot_topic);
				holder.contentTypeText.setText(R.string.hot_topic);
				holder.contentTypeText.setTextColor(context.getResources().getColor(R.color.red));
				holder.topTitleLayout.setVisibility(View.VISIBLE);
				holder.firstDivider.setVisibility(View.VISIBLE);
				break;
			default:
				holder.topTitleLayout.setVisibility(View.GONE);
				holder.firstDivider.setVisibility(View.GONE);
				break;
			}
			
			// The insert time is divided by 1000 with integer division before relative formatting,
			// so a stored 1999 becomes 1.
			String time = UplusUtils.formatRelativeTime(topic.getInsertTime() / 1000L);
			// System-account topics show the source label and the time with an orange name. Other
			// topics show location and time in the normal name color.
			if (topic.isSystemUser()) {
				if (itemViewType == 0) {
					holder.dateText.setText(ResourceCache.getString(R.string.come_from_ztmomo) + UplusUtils.getDoubleSpace() + time);
					holder.nameText.setTextColor(ResourceCache
							.getColor(R.color.text_color_orange));
				}
			} else {
				if (itemViewType == 0) {
					// City and phase are joined with no separator, so city "A" and phase "B" give
					// "AB"; if both are empty the date line holds only the time.
					StringBuilder location = new StringBuilder();
					if (!TextUtils.isEmpty(userInfo.getCity())) {
						location.append(userInfo.getCity());
					}
					if (!TextUtils.isEmpty(userInfo.getPhase())) {
						location.append(userInfo.getPhase());
					}

					String source = "";
					if (location.length() > 0) {
						// 地区+时间
						source = location.toString() + UplusUtils.getDoubleSpace();
					}
					holder.dateText.setText(source + time);
					holder.nameText.setTextColor(ResourceCache
							.getColor(R.color.text_color2));
				}
			}
			// Builds the tag line: an optional colored content-type chip, then grade, subject and
			// knowledge text, separated by double spaces.
			SpannableStringBuilder knowledgeBuilder = new SpannableStringBuilder();
			int typeId = topic.getContentType();
			// A content type of -1 means none, so no chip is drawn.
			String type = typeId == -1 ? "" : KnowledgeShareManager.getInstance().getContentTypeName(typeId);
			if (!TextUtils.isEmpty(type)) {

				// The padding on both sides makes the colored background reach past the type name,
				// so the chip looks like a label.
				type = UplusUtils.getDoubleSpace() + type + UplusUtils.getDoubleSpace();
				knowledgeBuilder.append(type);
				int colorId = KnowledgeShareManager.getInstance().getContentTypeColor(typeId);
				// Both spans cover only the chip range, from 0 to its padded length, so the
				// segments appended later keep the default colors.
				knowledgeBuilder.setSpan(new BackgroundColorSpan(ResourceCache.getColor(colorId)), 0, type.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				knowledgeBuilder.setSpan(new ForegroundColorSpan(ResourceCache.getColor(R.color.text_color_white)), 0, type.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			appendSegment(knowledgeBuilder, topic.getGradeName());
			appendSegment(knowledgeBuilder, UplusUtils.getSubjectName(topic.getSubjectId()));
			appendSegment(knowledgeBuilder, KnowledgeShareManager.getInstance().buildKnowledgeText(topic).toString());
			holder.knowledgeText.setText(knowledgeBuilder);
			// The view is hidden when the chip and all three segments are empty.
			if (knowledgeBuilder.length() > 0) {
				holder.knowledgeText.setVisibility(View.VISIBLE);
			} else {
				holder.knowledgeText.setVisibility(View.GONE);
			}
			bindImages(holder, topic);
			// The old listener is removed before the checked state is restored. Otherwise
			// restoring a recycled box would fire the previous topic's listener and send a praise
			// request.
			holder.praiseCheckBox.setOnCheckedChangeListener(null);
			holder.praiseCheckBox.setChecked(topic.isPraised());
			// The tag links the box to this topic so the response handler can tell whether the box
			// still shows the same topic when the reply arrives.
			holder.praiseCheckBox.setTag(topic);
			holder.praiseCheckBox
					.setOnCheckedChangeListener(new PraiseCheckListener(this,
							topic));
			// Same detach, restore and reattach order as the praise box, for the same reason.
			holder.favorCheckBox.setOnCheckedChangeListener(null);
			holder.favorCheckBox.setChecked(topic.isFavorite());
			holder.favorCheckBox.setTag(topic);
			holder.favorCheckBox
					.setOnCheckedChangeListener(new FavorCheckListener(this, topic));
			// The topic counts as the user's own only when the account id is non-empty and equals
			// the author's id.
			final boolean ownTopic = !TextUtils.isEmpty(accountId)
					&& accountId.equals(userInfo.getUserId());
			final boolean student = UserInfoManager.getInstance().getUserInfo().isStudent();
			// Identity 0 hides teacherAddView; any other value shows it. The pinned branch repeats
			// this rule.
			if(topic.getUserInfo().getIdentity()==0){
				holder.teacherAddView.setVisibility(View.GONE);
			}else{
				holder.teacherAddView.setVisibility(View.VISIBLE);
			}
			final String userId = topic.getUserInfo().getUserId();	
			final boolean fansMe = topic.getUserInfo().isFansMe();
			if(fansMe){
				holder.focusLogo.setVisibility(View.VISIBLE);	
			}else {
				holder.focusLogo.setVisibility(View.GONE);	
			}
			// The pull button reports the delete event for the user's own topic and the report
			// event for other topics. Both carry the topic, the author's follow flag and the
			// author id.
			holder.pullButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(listener!=null){
					AppLogger.debug(TAG, "pullBtn has been clicked and isStudent: " + student);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("data_knowledge_share_topic_list_delete_topic", topic);
					map.put("mIfFocused", fansMe);
					map.put("toAccuntId", userId);
					if(ownTopic){
						listener.reportEvent("action_knowledge_share_topic_list_delete_topic", map);
					}else{
						listener.reportEvent("action_knowledge_share_topic_list_inform_topic", map);
					}
										
					}	
				}				
			});
			// A system-account topic that is not the user's own hides the pull button but keeps
			// its space in the layout.
			if (topic.isSystemUser() && !ownTopic) { // 是系统运营账号
				holder.pullButton.setVisibility(View.INVISIBLE);
			} else {
				holder.pullButton.setVisibility(View.VISIBLE);// 不是系统运营的账号
				holder.systemTag.setVisibility(View.INVISIBLE);
			}
			holder.discussCountText.setOnClickListener(addBaiduListener);
			holder.browsedCountText.setText(context.getString(R.string.knowledge_browsed_count, "" + topic.getViewCount()));
			// This flag is set in getItemViewType when a pinned topic is pushed into the normal
			// layout.
			if (topic.isHadOnTop()) {
				holder.stickyTag.setVisibility(View.VISIBLE);
			} else {
				holder.stickyTag.setVisibility(View.GONE);
			}
		}else{
			if(topic.getUserInfo().getIdentity()==0){
				holder.teacherAddView.setVisibility(View.GONE);
			}else{
				holder.teacherAddView.setVisibility(View.VISIBLE);
			}
			// The gray separator shows only when a next row exists and that next row uses the
			// normal layout.
			if(items.size() > position+1){
				if(getItemViewType(position+1) == 0){//置顶帖下面是正常帖，增加一条灰色线用于区别
					holder.grayLine.setVisibility(View.VISIBLE);
				}else{
					holder.grayLine.setVisibility(View.GONE);
				}
			}else{
				// The last row never shows the separator, because there is no row below it.
				holder.grayLine.setVisibility(View.GONE);
			}
		}
		// The system tag is decided here for both layouts, after the branch above.
		if(topic.isSystemUser()){
			holder.systemTag.setVisibility(View.VISIBLE);
		}else {
			holder.systemTag.setVisibility(View.INVISIBLE);
		}
		String message = topic.getContentText();
		if(TextUtils.isEmpty(message)){
			holder.contentText.setVisibility(View.GONE);
		}else{
			holder.contentText.setVisibility(View.VISIBLE);
			// Every run of whitespace, including line breaks, becomes one space, so "a\n\n b"
			// turns into "a b" and the clipped lines are used for text.
			Pattern pattern = Pattern.compile("\\s+|\n");
			Matcher matcher = pattern.matcher(message);
			message = matcher.replaceAll(" ");
		}
		// Pinned rows are clipped to two lines. With no text, the row shows only the image-count
		// tip. With text and images, the tip is passed as the ellipsis string with appending on.
		// With text and no images, no suffix is used.
		if(itemViewType == 1){// 置顶帖
			holder.contentText.setMaxLines(2);
			String imageSize= topic.getContentImages()!=null?""+topic.getContentImages().size():"没有";
			AppLogger.debug(TAG, "ImageListSize:"+imageSize);
			if(TextUtils.isEmpty(message)){
				holder.contentText.setVisibility(View.VISIBLE);
				holder.contentText.setEllipsizesStr("");
				holder.contentText.setIfAppendEndStr(false);//没有文字就不加后缀
				// safeListSize makes a null image list count as 0 in the tip.
				holder.contentText.setText(context.getString(R.string.sticky_post_item_img_counts_tip, "" + UplusUtils.safeListSize(topic.getContentImages())));
			}else {

				holder.contentText.setVisibility(View.VISIBLE);
				if( topic.getContentImages()!=null && topic.getContentImages().size() > 0){
					holder.contentText.setIfAppendEndStr(true);
					holder.contentText.setEllipsizesStr(context.getString(R.string.sticky_post_item_img_counts_tip, "" + topic.getContentImages().size()));
					holder.contentText.setText(message);
				} else{
					holder.contentText.setIfAppendEndStr(false);
					holder.contentText.setEllipsizesStr("");
					holder.contentText.setText(message);
				}
				}
		}else{
			// Normal rows show up to four lines of content.
			holder.contentText.setMaxLines(4);
			holder.contentText.setText(message);
		}
		
		imageLoader.displayImage(userInfo.getPhotoPath(), holder.headImage,
				headImageOptions);
		holder.headImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AppLogger.debug(TAG, "the headImg clicked and canJumpToInfo: " + canJumpToInfo);
				boolean student = UserInfoManager.getInstance().getUserInfo().isStudent();
				// The student check runs at tap time, so it uses the session's user as it is when
				// the avatar is tapped.
				if(canJumpToInfo && student){
					Statistics.getInstance().trackEvent(2104, "师说列表");
					jumpToTeacherInfo(userInfo);
				}
				
			}		
		});
		convertView.setOnClickListener(itemListener);
		final ViewHolder finalHolder = holder;
		// Each long press would inflate a new copy popup and store it in popupWindow. Returning
		// false leaves the long press unconsumed.
		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {
	        	View view = View.inflate(context, 
	        			 R.layout.common_copy_pop_layout, null);
	        	view.findViewById(R.id.copy_tv).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
					
						 // Copies the text currently shown in the content view as plain text, then
						 // dismisses the popup.
						 ClipData clip = ClipData.newPlainText("text", (String)finalHolder.contentText.getText());
						 clipboardManager.setPrimaryClip(clip);
						 UplusUtils.showCenterToast(context.getResources().getString(R.string.has_copy_content));
						 popupWindow.dismiss();
					}
	        		
	        	} );
	        	// Tapping anywhere on the popup's own layout also dismisses it.
	        	view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {						
						popupWindow.dismiss();
					}
				});
	        	popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, 
	        			ViewGroup.LayoutParams.WRAP_CONTENT, true);
	        	
	        	// A background drawable is set; older platform versions need one before outside
	        	// touches or the back key can dismiss a popup.
	        	popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
	        	popupWindow.showAsDropDown(finalHolder.contentText, 0,  0-finalHolder.contentText.getHeight() - finalHolder.contentText.getLineHeight()
	        			 - UplusUtils.dpToPx(context, 17.0F));
	            return false;
	        }
	    };
		return convertView;
	}
	
	/**
	 * Shared by both layouts. The pinned holder fills only headImage, contentText, systemTag,
	 * grayLine and teacherAddView, so pinned binding must touch only those fields.
	 */
	class ViewHolder{
		private TextView nameText;
		private TextView dateText;
		private TextView discussCountText;
		private TextView browsedCountText;
		private EllipsizingTextView contentText;
		private TextView knowledgeText;
		private View grayLine;//置顶帖和下面的正常贴之间距离
		private CheckBox praiseCheckBox;
		private CheckBox favorCheckBox;
		private ImageView headImage;
		private ImageView teacherAddView;
		private View pullButton;
		private ImageView systemTag;
		private ImageView stickyTag;
		private TextView focusLogo;
		/**
		 * Three fixed image slots; bindImages shows at most this many images and hides the unused
		 * slots.
		 */
		private ImageView[] contentImages = new ImageView[3];
		private View topTitleLayout;
		private ImageView contentTypeIcon;
		private TextView contentTypeText;
		private View firstDivider;
	}
	
	private ViewHolder createTopicHolder(View view){
		ViewHolder holder = new ViewHolder();
		holder.nameText = (TextView) view.findViewById(R.id.name_text);
		holder.dateText = (TextView) view.findViewById(R.id.date_text);
		holder.contentText = (EllipsizingTextView) view
				.findViewById(R.id.content_text);
		holder.discussCountText = (TextView) view
				.findViewById(R.id.discuss_count_text);
		holder.knowledgeText = (TextView) view
				.findViewById(R.id.knowledge_text);
		holder.praiseCheckBox = (CheckBox) view.findViewById(R.id.praise_btn);
		holder.favorCheckBox = (CheckBox) view.findViewById(R.id.favor_btn);
		holder.pullButton = view.findViewById(R.id.pull_btn);
		holder.teacherAddView = (ImageView)view.findViewById(R.id.t_add_view);
		UplusUtils.delegateClickToParent(holder.favorCheckBox);
		UplusUtils.delegateClickToParent(holder.praiseCheckBox);
		UplusUtils.delegateClickToParent((View) holder.discussCountText);
		holder.headImage = (ImageView) view.findViewById(R.id.head_img);
		holder.contentImages[0] = (ImageView) view
				.findViewById(R.id.content_img1);
		holder.contentImages[1] = (ImageView) view
				.findViewById(R.id.content_img2);
		holder.contentImages[2] = (ImageView) view
				.findViewById(R.id.content_img3);
		holder.systemTag = (ImageView) view.findViewById(R.id.is_system);
		holder.browsedCountText = (TextView)view.findViewById(R.id.browsed_count_text);
		holder.stickyTag = (ImageView) view.findViewById(R.id.used_to_be_sticky_post_tag);
		holder.focusLogo = (TextView) view.findViewById(R.id.focus_logo_tv);
		holder.topTitleLayout = view.findViewById(R.id.top_title_ll);
		holder.firstDivider = view.findViewById(R.id.first_divider);
		holder.contentTypeIcon = (ImageView) view.findViewById(R.id.content_type_iv);
		holder.contentTypeText = (TextView) view.findViewById(R.id.content_type_des_tv);
		return holder;
	}
	
	/**
	 * Looks up only the views that the compact pinned layout binds; every other holder field stays
	 * null.
	 */
	private ViewHolder createStickyHolder(View view){
		ViewHolder holder = new ViewHolder();
		holder.headImage = (ImageView)view.findViewById(R.id.head_img);
		holder.contentText = (EllipsizingTextView) view.findViewById(R.id.content_text);
		holder.systemTag = (ImageView)view.findViewById(R.id.is_system);
		holder.grayLine = view.findViewById(R.id.gray_line);
		holder.teacherAddView = (ImageView) view.findViewById(R.id.t_add_view);
		return holder;
	}

	/**
	 * Sizes and loads the image slots. A single image keeps its aspect ratio within a width and
	 * height bound; several images are shown as equal squares.
	 */
	private void bindImages(ViewHolder holder, KnowledgeShareTopic topic) {
		final List<String> items = topic.getContentImages();
		List<ImageSize> imageSizes = topic.getContentImageSizes();
		final int imageCount = UplusUtils.safeListSize(items);
		// With no images, the float division by zero gives infinity, which casts to
		// Integer.MAX_VALUE. The loop then hides every slot, so that value is never used.
		int imageSize = computeImageWidth(imageCount);
		int maxHeight = (int)(context.getResources().getDimension(R.dimen.knowledge_share_topic_list_img_max_height));
		// rate2 is the width-to-height ratio of the bounding box that a single image must fit in.
		float rate2 = imageSize * 1.0f / maxHeight;
		for (int i = 0; i < holder.contentImages.length; i++) {
			if (i < imageCount) {
				imageLoader.displayImage(UplusUtils.appendViewSuffix(items.get(i)),
						holder.contentImages[i], contentImageOptions);
				holder.contentImages[i].setVisibility(View.VISIBLE);
				int width = imageSize;
				int height = imageSize;
				if (imageCount == 1) {
					// 只有一个采用原尺寸显示，但不超过固定尺寸
					ImageSize size = UplusUtils.getItemSafely(imageSizes, 0);
					if (size != null) {
						// If the box is relatively wider than the image, the height is capped and
						// the width follows; otherwise the width is capped. With imageSize 600 and
						// maxHeight 400 (rate2 1.5), a 300x600 image becomes 200x400, and a
						// 1200x400 image becomes 600x200.
						float rate = size.getWidth() * 1.0f / size.getHeight();
						if (rate2 >= rate) {
							height = Math.min(size.getHeight(), maxHeight);
							width = (int)(height * rate);
						} else {
							width = Math.min(size.getWidth(), imageSize);
							height = (int)(width / rate);
						}
					}
				} else if (imageCount > 1) {
					width = imageSize;
					height = imageSize;
				}
				ViewGroup.LayoutParams params = holder.contentImages[i]
						.getLayoutParams();
				// The existing layout params object is changed in place, so the new size applies
				// when the row is next laid out.
				params.width = width;
				params.height = height;
				ImageView image = holder.contentImages[i];
				String url = items.get(i);
				// The listener gets the whole URL list and this slot's index, so a tap can open a
				// gallery at the right picture.
				View.OnClickListener listener = new ImageClickListener(i , image, items);
				image.setOnClickListener(listener);
			}else {
				holder.contentImages[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Width per image is the screen width minus both edge margins and the gaps between images,
	 * divided by the count. For example, screen 1080, edge 30, gap 10 and 3 images give
	 * (1080-60-20)/3 = 333.
	 */
	private int computeImageWidth(int imageCount) {
		float sidesMargin = context.getResources().getDimension(R.dimen.general_edge_horizontal_margin);
		float horizontalMargin = context.getResources().getDimension(R.dimen.general_content_left_margin_small);
		return (int) ((AppConfig.screenWidth - sidesMargin * 2.0F - horizontalMargin * (imageCount - 1)) / imageCount);
	}

	public void setListener(EventReporter listener) {
		this.listener = listener;
	}

	/**
	 * Turns a praise toggle into a request. The box stays in its old state and disabled until the
	 * server answers, and the handling flag blocks nested calls.
	 */
	private class PraiseCheckListener implements CompoundButton.OnCheckedChangeListener {

		final KnowledgeShareAdapter adapter;
		final KnowledgeShareTopic topic;
		boolean handling;

		PraiseCheckListener(KnowledgeShareAdapter adapter,
				KnowledgeShareTopic topic) {
			this.adapter = adapter;
			this.topic = topic;
			this.handling = false;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			AppLogger.debug(TAG, "onCheckedChanged start isHandle:" + handling);
			if (!handling) {
				handling = true;
				// Reverting the box fires this same listener again at once. Because handling is
				// already true, that nested call returns without sending a second request.
				buttonView.setChecked(!isChecked);
				buttonView.setEnabled(false);
				PraiseResponseListener listener = new PraiseResponseListener(this, isChecked, buttonView);
				KnowledgeShareManager.getInstance().praiseMessage(listener, topic, isChecked);
			}
		}
	}

	private class PraiseResponseListener extends OnResponseListener {

		final PraiseCheckListener owner;
		final boolean checked;
		final CompoundButton button;

		PraiseResponseListener(PraiseCheckListener owner,
				boolean checked, CompoundButton button) {
			this.owner = owner;
			this.checked = checked;
			this.button = button;
		}

		@Override
		public void onResponse(NetResponse response) {
			if (NetResponse.isSucess(response)) {
				// The count moves by one and is clamped at zero, so removing a praise at a count
				// of 0 leaves 0.
				int count = checked ? owner.topic.getPraiseCount() + 1 : owner.topic.getPraiseCount() - 1;
				if (count < 0) {
					count = 0;
				}
				owner.topic.setPraised(checked);
				owner.topic.setPraiseCount(count);
				// Only the box still bound to this topic is updated; a recycled box that now shows
				// another topic is left alone, and the topic's new values appear when it is next
				// bound.
				if (button.getTag() == owner.topic) {
					button.setChecked(checked);
					button.setText(UplusUtils.formatCount(count));
				}
				// Keeps the topic's list of praising users' avatars in step with the new praise
				// state.
				owner.adapter.updatePraiseList(owner.topic, checked);
			} else {
				String desc = NetResponse.getDesc(response, ResourceCache
						.getString(R.string.knowledge_share_opt_topic_failed));
				owner.adapter.showToast(desc);
			}
			// Both the success and failure paths re-enable the box and clear handling, so the next
			// toggle can send a request.
			button.setEnabled(true);
			owner.handling = false;
			AppLogger.debug(TAG, "onCheckedChanged end isHandle:" + owner.handling);
		}

	}

	/**
	 * Works like PraiseCheckListener but sends a favorite request through collectMessage.
	 */
	private class FavorCheckListener implements CompoundButton.OnCheckedChangeListener {

		final KnowledgeShareAdapter adapter;
		final KnowledgeShareTopic topic;
		boolean handling;

		FavorCheckListener(KnowledgeShareAdapter adapter,
				KnowledgeShareTopic topic) {
			this.adapter = adapter;
			this.topic = topic;
			this.handling = false;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			AppLogger.debug(TAG, "onCheckedChanged start isHandle:" + handling);
			if (!handling) {
				handling = true;
				buttonView.setChecked(!isChecked);
				buttonView.setEnabled(false);
				FavorResponseListener listener = new FavorResponseListener(this, isChecked, buttonView);
				KnowledgeShareManager.getInstance().collectMessage(listener, topic, isChecked);
			}
		}
	}

	private class FavorResponseListener extends OnResponseListener {

		final FavorCheckListener owner;
		final boolean checked;
		final CompoundButton button;

		FavorResponseListener(FavorCheckListener owner,
				boolean checked, CompoundButton button) {
			this.owner = owner;
			this.checked = checked;
			this.button = button;
		}

		@Override
		public void onResponse(NetResponse response) {
			// On success the count moves by one and a toast confirms adding or removing the
			// favorite. On failure the server's description, or a default message, is shown.
			if (NetResponse.isSucess(response)) {
				int count = 0;
				if (checked) {
					count = owner.topic.getFavorCount() + 1;
					owner.adapter.showToast(ResourceCache.getString(R.string.knowledge_share_favor_sucess));
				} else {
					count = owner.topic.getFavorCount() - 1;
					owner.adapter.showToast(ResourceCache.getString(R.string.knowledge_share_cancel_favor_sucess));
				}
				if (count < 0) {
					count = 0;
				}
				owner.topic.setFavorite(checked);
				owner.topic.setFavorCount(count);
				if (button.getTag() == owner.topic) {
					button.setChecked(checked);
					button.setText(UplusUtils.formatCount(count));
				}
			} else {
				String desc = NetResponse.getDesc(response, ResourceCache
						.getString(R.string.knowledge_share_opt_topic_failed));
				owner.adapter.showToast(desc);
			}
			button.setEnabled(true);
			owner.handling = false;
			AppLogger.debug(TAG, "onCheckedChanged end isHandle:" + owner.handling);
		}

	}

	/**
	 * Adding puts the current user's resolved avatar URL first; removing deletes the first equal
	 * entry. A topic with a null list is left unchanged.
	 */
	private void updatePraiseList(KnowledgeShareTopic topic, boolean add) {
		List<String> list = topic.getPraiseUserLogos();
		if (list != null) {
			String logo = UrlHelper.resolveUrl(UserInfoManager.getInstance()
					.getUserInfo().getHeadPortraitUrl());
			if (add) {
				list.add(0, logo);
			} else {
				list.remove(logo);
			}
		}

	}

	/**
	 * Empty segments are skipped, and the double-space separator goes only between segments, so a
	 * single segment has no leading gap.
	 */
	private void appendSegment(SpannableStringBuilder builder, String segment) {
		if (!UplusUtils.isTextEmpty(segment)) {
			if (builder.length() > 0) {
				builder.append(UplusUtils.getDoubleSpace() + segment);
			} else {
				builder.append(segment);
			}
		}
	}

	/**
	 * Opens the author's info page. REORDER_TO_FRONT brings an existing instance forward, and
	 * false is passed under flag_can_jump_to_info.
	 */
	private void jumpToTeacherInfo(final UserInfoMini info){
		AppLogger.debug(TAG, "to teachingInfo infoMini: " + info);
		UserInfo userInfo = UplusUtils.convertToUserInfo(info);
		Intent intent =  new Intent(context, TeacherInfoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("DATA_USER_INFO", userInfo);
		intent.putExtra("flag_can_jump_to_info", false); 
		context.startActivity(intent);
	}

	private void showToast(String msg) {
		UplusUtils.showCenterToast(msg);
	}
	
	private class ImageClickListener implements View.OnClickListener {
		private int position;
		private ImageView image ;
		private List<String> urls;
		
		public ImageClickListener(int position, ImageView image, List<String> urls) {
			super();
			this.position = position;
			this.image = image;
			this.urls = urls;
		}

		@Override
		public void onClick(View v) {
			Drawable drawable = image.getDrawable();
			// Taps are ignored until the slot holds a loaded bitmap, so an image still loading or
			// failed opens nothing.
			if (drawable == null || ! (drawable instanceof BitmapDrawable) || ((BitmapDrawable)drawable).getBitmap() ==null) {
				return;
			}
			// With several URLs a gallery opens at the tapped index; with one, the single-image
			// viewer gets both the raw URL and its suffixed form.
			if (urls.size() > 1) {
				Intent intent = new Intent(context, ShowMultiplePicturesAct.class);
				MultiplePicGroup pictureGroup = new MultiplePicGroup();
				pictureGroup.setCurrentPosition(position);
				pictureGroup.setUrls(urls);
				pictureGroup.setCount(urls.size());
				intent.putExtra("multi_pic", pictureGroup);
				context.startActivity(intent);
			}else {
				ActivityNavigator.openImageViewer(context, urls.get(position), UplusUtils.appendViewSuffix(urls.get(position)));
			}
		}
	}
}
