/*
 * Lets the user compose a knowledge-share topic from text, three picture slots, a content type, a
 * subject and exam points, and sends it through KnowledgeShareManager. Exam points live per
 * subject in examPointsBySubject, and getExamPoints returns the list for the current subjectId, so
 * each subject keeps its own points. Pictures arrive in contentBitmaps through an ImagePicker
 * whose result comes back via onActivityResult, and refreshImages redraws the three slots from
 * that list. Adding a point opens KnowledgeShareSearchPointActivity and merges its result into the
 * current list.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.common.GuideManager;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.image.ImagePicker;
import com.midero.uplus.knowledgeshare.KnowledgeShareManager;
import com.midero.uplus.knowledgeshare.LinkSpan;
import com.midero.uplus.knowledgeshare.Topic;
import com.midero.uplus.util.ActivityHelper;
import com.midero.uplus.util.ListUtils;
import com.midero.uplus.util.LogUtils;
import com.midero.uplus.util.ScreenUtils;
import com.midero.uplus.model.ExamPointInfo;
import com.midero.uplus.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KnowledgeShareAddActivity extends BaseActivity
{

	/**
	 * Three image slots are fixed here and contentBitmaps is sized to match; subjectId starts at
	 * -1, so points added before subjectId changes are stored under key -1.
	 */
	public KnowledgeShareAddActivity()
	{
		contentImages = new ImageView[3];
		contentImageDeletes = new View[3];
		contentImageParents = new View[3];
		contentBitmaps = new ArrayList<Bitmap>(contentImages.length);
		subjectId = -1;
		contentType = 0;
		examPointsBySubject = new HashMap<Integer, List<ExamPointInfo>>();
		visibleRect = new Rect();
		sendListener = new SendTopicResponseListener(this);
		selectedExamPoint = null;
	}

	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.knowledge_share_add_activity);
		loadingDialog = new LoadingDialog(this, 111);
		initViews();
	}

	protected void onPostCreate(Bundle bundle)
	{
		super.onPostCreate(bundle);
		ActivityHelper.onPostCreate(this);
	}

	@Override
	protected void onLoadData()
	{
	}

	private void initViews()
	{
		contentText = (TextView) findViewById(R.id.content_text);
		contentTypeLayout = findViewById(R.id.content_type_layout);
		subjectTypeLayout = findViewById(R.id.subject_type_layout);
		contentImages[0] = (ImageView) findViewById(R.id.content_img1);
		contentImages[1] = (ImageView) findViewById(R.id.content_img2);
		contentImages[2] = (ImageView) findViewById(R.id.content_img3);
		contentImageDeletes[0] = findViewById(R.id.content_img1_delete);
		contentImageDeletes[1] = findViewById(R.id.content_img2_delete);
		contentImageDeletes[2] = findViewById(R.id.content_img3_delete);
		contentImageParents[0] = findViewById(R.id.content_img1_parent);
		contentImageParents[1] = findViewById(R.id.content_img2_parent);
		contentImageParents[2] = findViewById(R.id.content_img3_parent);
		int imgSize = computeImageSize(3);
		for (int i = 0; i < contentImages.length; i++)
		{
			ImageView imageView = contentImages[i];
			android.view.ViewGroup.LayoutParams params = contentImages[i].getLayoutParams();
			params.width = imgSize;
			params.height = imgSize;
			imageView.setOnClickListener(new ContentImageClickListener(this, i));
			contentImageDeletes[i].setOnClickListener(new ContentImageDeleteClickListener(this, i));
		}
		
		sendButton = findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);
		addPointButton = findViewById(R.id.add_point_btn);
		addPointButton.setOnClickListener(this);
		knowledgeText = (TextView) findViewById(R.id.knowledge_text);
		knowledgeText.setMovementMethod(LinkMovementMethod.getInstance());
		knowledgeLayout = findViewById(R.id.knowledge_layout);
		contentTypeGroup = (RadioGroup) findViewById(R.id.content_type_group);
		contentTypeGroup.setOnCheckedChangeListener(new ContentTypeCheckedListener(this));
		subjectGroup = (RadioGroup) findViewById(R.id.subject_radio_group);
		subjectGroup.setOnCheckedChangeListener(new SubjectCheckedListener(this));
		initMenu();
		refreshImages();
	}

	public void onClick(View view)
	{
		super.onClick(view);
		switch (view.getId())
		{
		case R.id.cancel_btn: 
			onBackPressed();
			break;

		case R.id.send_btn: 
			sendTopic();
			break;

		case R.id.add_point_btn: 
			// Five points is the cap, counted for the current subjectId only, so another subject
			// can hold its own five.
			if (getExamPoints().size() < 5)
				openSearchPoint();
			else
				ListUtils.showToast(this, getString(R.string.knowledge_share_add_knowledge_count_tip), 17);
			break;
		}
	}

	private void sendTopic()
	{
		LogUtils.debug(tag, "sendTopic");
		String content = contentText.getText().toString();
		// Text over 500 characters is refused before anything else is checked, so a long text with
		// pictures is still rejected.
		if (content.length() > 500)
		{
			ListUtils.showToast(this, getString(R.string.max_content_length), 17);
		} else
		{
			// A topic needs text or at least one picture; pictures alone pass this check.
			if (ListUtils.isEmpty(content) && ListUtils.isEmpty(contentBitmaps))
			{
				ListUtils.showToast(this, getString(R.string.knowledge_share_add_content_empty_tip), 17);
				return;
			}
			List<ExamPointInfo> points = getExamPoints();
			List<String> examPointIds = new ArrayList<String>(points.size());
			List<String> examPointNames = new ArrayList<String>(points.size());
			for (Iterator<ExamPointInfo> iterator = points.iterator(); iterator.hasNext();)
			{
				ExamPointInfo examPointInfo = iterator.next();
				examPointIds.add(examPointInfo.getExamPointId());
				examPointNames.add(examPointInfo.getExamPoint());
			}

			Topic topic = new Topic();
			topic.setSubjectId(subjectId);
			topic.setContentType(contentType);
			topic.setContent(content);
			topic.setImages(contentBitmaps);
			topic.setExamPointIds(examPointIds);
			topic.setExamPointNames(examPointNames);
			// The dialog is shown and send disabled before the request goes out, so a second tap
			// cannot start a duplicate send while sendListener is pending.
			loadingDialog.show();
			sendButton.setEnabled(false);
			LogUtils.debug(tag, "sendTopic " + topic);
			KnowledgeShareManager.getInstance().sendTopic(sendListener, topic);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		boolean handled = false;
		// The picker is offered the result first; only results it does not claim reach the switch
		// below.
		if (imagePicker != null)
			handled = imagePicker.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK, so a cancelled search leaves the point list untouched.
		if (!handled && resultCode == -1)
			switch (requestCode)
			{
			case 1025: 
				ExamPointInfo pointInfo = (ExamPointInfo) data.getSerializableExtra("DATA_KEY_EXAM_POINT");
				LogUtils.debug(tag, (new StringBuilder("onActivityResult pointInfo = ")).append(pointInfo).toString());
				List<ExamPointInfo> points = getExamPoints();
				// Removing before adding keeps one entry per point (by ExamPointInfo equality) and
				// moves a re-picked point to the end: with [A, B] and A returned, the list becomes
				// [B, A].
				points.remove(pointInfo);
				points.add(pointInfo);
				refreshKnowledgeText();
				break;
			}
	}

	/**
	 * Maps the bitmap count onto the three slots (0 and 8 are View.VISIBLE and View.GONE): slots
	 * below the count show a picture with its delete button, the slot equal to the count shows the
	 * add-picture placeholder, later slots are hidden. With one bitmap, slot 0 shows it, slot 1 is
	 * the add button and slot 2 is gone; with three, no add slot appears.
	 */
	final void refreshImages()
	{
		LogUtils.debug(tag, (new StringBuilder("contentImageBitmaps.size() = ")).append(contentBitmaps.size()).toString());
		for (int i = 0; i < contentImages.length; i++)
		{
			ImageView iv = contentImages[i];
			if (i < contentBitmaps.size())
			{
				iv.setImageBitmap(contentBitmaps.get(i));
				contentImageDeletes[i].setVisibility(0);
				contentImageParents[i].setVisibility(0);
			} else
			if (i == contentBitmaps.size())
			{
				iv.setImageResource(R.drawable.add_picture);
				contentImageDeletes[i].setVisibility(8);
				contentImageParents[i].setVisibility(0);
			} else
			{
				contentImageParents[i].setVisibility(8);
			}
		}

	}

	/**
	 * Splits the screen width, minus both edge margins and the gaps between items, into perCount
	 * equal parts and truncates to int; with a 1080 px screen, 32 px edges and 16 px gaps,
	 * perCount 3 gives (1080 - 64 - 32) / 3 = 328.
	 */
	private int computeImageSize(int perCount)
	{
		float screenHorizontalMargin = getResources().getDimension(R.dimen.general_edge_horizontal_margin);
		float marginLeft = getResources().getDimension(R.dimen.general_content_left_margin_small);
		float width = (ScreenUtils.screenWidth - 2F * screenHorizontalMargin - (float)(perCount - 1) * marginLeft) / (float)perCount;
		return (int) width;
	}

	private void openSearchPoint()
	{
		Intent intent = new Intent(this, KnowledgeShareSearchPointActivity.class);
		intent.putExtra("DATA_KEY_SUBJECT_ID", subjectId);
		// The cast holds because getExamPoints only ever stores ArrayList instances in
		// examPointsBySubject.
		intent.putExtra("DATA_KEY_EXAM_POINT_LIST", (ArrayList<ExamPointInfo>)getExamPoints());
		// 1025 is the request code onActivityResult matches to take the chosen point back.
		startActivityForResult(intent, 1025);
	}

	final void refreshKnowledgeText()
	{
		List<ExamPointInfo> examPoints = getExamPoints();
		List<String> pointNames = new ArrayList<String>(examPoints.size());
		List<LinkSpan.OnLinkClickListener<ExamPointInfo>> listeners = new ArrayList<LinkSpan.OnLinkClickListener<ExamPointInfo>>();
		// One ExamPointLinkClickListener is added after each iteration, so listeners line up index
		// for index with examPoints when the text is built.
		for (Iterator<ExamPointInfo> iterator = examPoints.iterator(); iterator.hasNext(); listeners.add(new ExamPointLinkClickListener(this)))
		{
			ExamPointInfo pointInfo = iterator.next();
			pointNames.add(pointInfo.getExamPoint());
		}

		knowledgeText.setText(KnowledgeShareManager.getInstance().buildExamPointText(examPoints, listeners));
	}

	/**
	 * Creates and stores an empty list the first time a subjectId is seen, then returns that same
	 * list; callers mutate it in place, which is how onActivityResult and the size check in
	 * onClick share state.
	 */
	final List<ExamPointInfo> getExamPoints()
	{
		List<ExamPointInfo> points = examPointsBySubject.get(Integer.valueOf(subjectId));
		if (points == null)
		{
			points = new ArrayList<ExamPointInfo>();
			examPointsBySubject.put(Integer.valueOf(subjectId), points);
		}
		return points;
	}

	private void initMenu()
	{
		menuView = findViewById(R.id.menu_view);
		menuView.setVisibility(8);
		View okButton = menuView.findViewById(R.id.ok_btn);
		View btn = findViewById(R.id.cancel_btn);
		menuTitleText = (TextView) menuView.findViewById(R.id.title_text);
		menuView.setOnClickListener(new MenuClickListener(this));
		okButton.setOnClickListener(new MenuOkClickListener(this));
		btn.setOnClickListener(new MenuCancelClickListener(this));
	}

	final void showMenu(String title)
	{
		menuTitleText.setText(title);
		menuView.setVisibility(0);
	}

	public void onBackPressed()
	{
		// Back closes the menu overlay first when it is visible; only a second back leaves the
		// screen.
		if (menuView.getVisibility() == 0)
			menuView.setVisibility(8);
		else
			super.onBackPressed();
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			GuideManager.getInstance().showGuide(contentTypeLayout, subjectTypeLayout);
		}
	}

	private void selectPicture(int index)
	{
		// A new picker per tap carries the slot index to PictureSelectedListener, and the field is
		// kept so onActivityResult can hand results back to it.
		imagePicker = new ImagePicker(this, new PictureSelectedListener(this, index));
		imagePicker.show(getString(R.string.knowledge_share_add_select_picture_title));
	}

	// Hides the soft keyboard when a touch starts outside the content text
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// 0 is MotionEvent.ACTION_DOWN, so the check runs once per gesture rather than on every
		// move.
		if (ev.getAction() == 0)
		{
			float x = ev.getRawX();
			float y = ev.getRawY();
			contentText.getGlobalVisibleRect(visibleRect);
			if (!visibleRect.contains((int)x, (int)y))
			{
				hideSoftInput();
				LogUtils.debug(tag, "ACTION_DOWN contains xy");
			}
		}
		// The event is always passed on, so hiding the keyboard never swallows the touch.
		return super.dispatchTouchEvent(ev);
	}

	private ImageView contentImages[];
	private View[] contentImageDeletes;
	private View[] contentImageParents;
	private TextView contentText;
	private TextView knowledgeText;
	List<Bitmap> contentBitmaps;
	View knowledgeLayout;
	private ImagePicker imagePicker;
	private RadioGroup contentTypeGroup;
	private RadioGroup subjectGroup;
	private View addPointButton;
	View sendButton;
	LoadingDialog loadingDialog;
	private TextView menuTitleText;
	View menuView;
	int subjectId;
	int contentType;
	private Map<Integer, List<ExamPointInfo>> examPointsBySubject;
	private Rect visibleRect;
	private OnResponseListener sendListener;
	ExamPointInfo selectedExamPoint;
	private View contentTypeLayout;
	private View subjectTypeLayout;

}
