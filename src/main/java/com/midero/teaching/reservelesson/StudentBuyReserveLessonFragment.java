/*
 * Lets the user pick time slots offered by the account passed in the arguments, add them to a cart
 * and send them to BuyCardActivity for payment. onCreateView builds the views and then calls
 * loadData. loadData builds a month of CalendarDay cells and draws them first from lessons cached
 * by ReserveLessonManager, then asks for the next 30 days of lessons. A successful reply sets the
 * banner and discount fields and redraws everything. The adapters read calendarDays,
 * reserveLessonInfos and cartItems directly, so each refresh must update the list before it
 * notifies. Day cells use bit flags: 4 is the selected day, 8 is set from cached lessons and makes
 * a day clickable, and 0x20 is set from cart items.
 */
package com.midero.teaching.reservelesson;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BuyCardActivity;
import com.midero.teaching.calendar.CalendarDay;
import com.midero.teaching.calendar.CalendarUtils;
import com.midero.teaching.calendar.GridLineView;
import com.midero.uplus.fragment.BaseFragment;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * 学生端-购买预约课
 */
public class StudentBuyReserveLessonFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Read from the arguments in onCreate. getAccountId dereferences it without a check, so the
	 * fragment has to be built through newInstance.
	 */
	private UserInfo userInfo;
	/** 当前选择的日期 */
	private CalendarDay selectedDay;
	
	private TextView lessonCountTv;
	private GridView dayGrid;
	private CalendarDayAdapter dayAdapter;
	private List<CalendarDay> calendarDays;
	/**
	 * The lessons of selectedDay, rebuilt by refreshLessons. Time-grid positions and selectList
	 * index into this list.
	 */
	private List<ReserveLessonInfo> reserveLessonInfos;
	private TimeSlotAdapter timeAdapter;
	private GridView timeGrid;
	
	private CartAdapter cartAdapter;
	private View okBtn;
	private ListView cartListView;
	private View cartPopLayout;

	/**
	 * The cart. addToCart keeps it sorted with ReserveLessonManager.sortLessons. The badge, total
	 * price, cart list and the 0x20 day marks are all derived from it.
	 */
	private List<ReserveLessonInfo> cartItems = new ArrayList<ReserveLessonInfo>();
	private TextView lessonCountRedTv;
	private TextView totalPriceTv;
	private CheckBox cartBox;
	
	/**
	 * Passed to startActivityForResult in goToBuyCard and matched again in onActivityResult.
	 */
	private final int buyRequestCode = 1;
	/**
	 * showBanner, bannerText and privilegePrice come from the last successful reply. While
	 * showBanner is true, privilegePrice is subtracted from the cart total and is also forwarded
	 * to BuyCardActivity.
	 */
	private boolean showBanner;
	private String bannerText;
	private float privilegePrice;
	private TextView newUserWarnTipTv;
	
	private View loadingLayout;
	private View loadBar;
	private View emptyContentLayout;
	private TipFragment emptyTipFragment;
	
	/**
	 * Reused buffer holding the selected flag of each slot, in grid order, for timeGridLine.
	 */
	private List<Boolean> selectList = new ArrayList<Boolean>();
	private GridLineView timeGridLine;
	
	private TextView originalPriceTv;//原价
	
	private CommonDialog conflictDialog;
	/**
	 * Set once the user confirms the conflict dialog. After that a phase mismatch is no longer
	 * reported while this fragment lives, but a clash with a live lesson still is.
	 */
	private boolean phaseConflictIgnored = false;
	
	/**
	 * Stores the user under "data_user_info", the key onCreate reads back.
	 */
	public static final StudentBuyReserveLessonFragment newInstance(UserInfo userinfo) {
		StudentBuyReserveLessonFragment fragment = new StudentBuyReserveLessonFragment();
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("data_user_info", userinfo);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			userInfo = (UserInfo) bundle.getSerializable("data_user_info");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.student_buy_reserve_lesson_fragment, null);
		// initViews must run before loadData, because loadData notifies the adapters and may touch
		// the loading views.
		initViews(view);
		loadData();
		return view;
	}
	
	private void initViews(View parentView) {
		okBtn = parentView.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(this);
		lessonCountTv = (TextView)parentView.findViewById(R.id.lesson_count);
		dayGrid = (GridView)parentView.findViewById(R.id.calendar_day_layout);
		// Fixes the calendar height at five rows of the day item height.
		dayGrid.getLayoutParams().height = (int)(ResourceCache.getDimension(R.dimen.calendar_item_day_height) * 5);
		dayAdapter = new CalendarDayAdapter(getActivity());
		dayGrid.setAdapter(dayAdapter);
		dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Type 0 marks a blank cell and is ignored without feedback. Only days with bit 8
				// can be chosen. Choosing one re-marks the selection, redraws the calendar and
				// rebuilds the slots for that day.
				int dayType = calendarDays.get(position).getDayType();
				if(dayType != 0) {
					if((dayType & 8) > 0) {
						CalendarDay calendarDay = calendarDays.get(position);
						selectedDay = calendarDay;
						markSelectedDay(calendarDays);
						refreshDayGrid();
						refreshLessons();
					}else {
						showToast(getString(R.string.student_buy_reserve_lesson_not_open_time));	
					}
				}
			}
		});
		
		timeGrid = (GridView) parentView.findViewById(R.id.reserve_lesson_time_grid);
		timeGridLine = (GridLineView) parentView.findViewById(R.id.lesson_grid_line);
		// Sizes the time grid for zero lessons before the adapter has any data.
		setTimeGridColumns(0);
		timeAdapter = new TimeSlotAdapter(getActivity());
		timeGrid.setAdapter(timeAdapter);
		timeGrid.setOnItemClickListener(new OnItemClickListender());
		
		cartPopLayout = parentView.findViewById(R.id.cart_pop_rl);
		// Tapping the overlay unchecks cartBox, and the change listener below then hides the
		// overlay.
		cartPopLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cartBox.setChecked(false);
			}
		});
		cartAdapter = new CartAdapter(getActivity());
		cartListView = (ListView)parentView.findViewById(R.id.cart_list_view);
		cartListView.setAdapter(cartAdapter);

		// The overlay's visibility follows the checked state, so callers can open or close the
		// cart through setCartChecked.
		cartBox = (CheckBox)parentView.findViewById(R.id.cart_box);
		cartBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					cartPopLayout.setVisibility(View.VISIBLE);
				}else {
					cartPopLayout.setVisibility(View.GONE);
				}
			}
		});
		lessonCountRedTv = (TextView)parentView.findViewById(R.id.lesson_count_red_tv);
		totalPriceTv = (TextView)parentView.findViewById(R.id.total_price_tv);
		originalPriceTv = (TextView)parentView.findViewById(R.id.reserve_original_price);
		loadingLayout = parentView.findViewById(R.id.loading_layout);
		loadBar = parentView.findViewById(R.id.loadbar);
		emptyContentLayout = parentView.findViewById(R.id.empty_content_ll);
		newUserWarnTipTv = (TextView)parentView.findViewById(R.id.new_reserve_user_warn_tip_tv);
		// Runs last because it touches views found above. With the cart still empty, it disables
		// both okBtn and cartBox.
		refreshCartView();
	}


	/**
	 * Cached lessons are drawn right away. The spinner is shown only when nothing is cached, and a
	 * fresh request is always sent.
	 */
	private void loadData() {
		calendarDays = loadCalendarDays();//处理天状态
		refreshDayGrid();
		refreshLessons();//处理时间段、课程状态
		String accountId = getAccountId();
		boolean hasCachedData = ReserveLessonManager.getInstance().hasCachedLessons(accountId);
		if (!hasCachedData) {
			showLoading();
		}
		requestReserveState();
	}
	
	private void refreshCartCount() {
		if(cartItems.size() > 0) {
			lessonCountRedTv.setVisibility(View.VISIBLE);					
			// For example, 5 items shows " 5 ", and 120 items shows " 99+ ".
			String countStr = cartItems.size() > 99 ? " 99+ " : " " + cartItems.size() + " ";
			lessonCountRedTv.setText(countStr);
		}else {
			lessonCountRedTv.setVisibility(View.GONE);					
		}
	}
	
	/**
	 * Sums the cart prices. With the banner on, the discount is taken off and the result is
	 * clamped at zero. Example: three items at 50 give 150. A privilegePrice of 30 shows 120 with
	 * 150 struck through, and a privilegePrice of 200 shows 0.
	 */
	private void refreshTotalPrice() {
		float originalPrice = 0;
		float totalPrice = 0;
		if(cartItems != null) {
			for(ReserveLessonInfo item : cartItems) {
				originalPrice += item.getPrice();
			}
		}
		if(showBanner) {
			float blacement = originalPrice - privilegePrice;//防止出现负数
			totalPrice = (blacement <= 0) ? 0 : blacement;
			totalPriceTv.setText(NumberFormatUtils.formatTwoDecimals(totalPrice));
			originalPriceTv.setVisibility(View.VISIBLE);
			UplusUtils.setStrikePriceText(originalPriceTv, originalPrice, R.string.reserve_lesson_original_price2);
		}else {
			totalPrice = originalPrice;
			totalPriceTv.setText(NumberFormatUtils.formatTwoDecimals(totalPrice));
			originalPriceTv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Picks a default day only on the first build. It then applies the cart, selection and lesson
	 * marks to the new cells before they are shown.
	 */
	private List<CalendarDay> loadCalendarDays() {
		List<CalendarDay> days = CalendarUtils.buildMonthDays();
		if (selectedDay == null) {
			selectedDay = ReserveLessonManager.findDefaultDay(days);
		}
		refreshCalendarState(days);
		AppLogger.debug(tag, "getDays days:" + days);
		return days;
	}
	
	/**
	 * The window runs from CalendarUtils.getToday to 30 days later. The callback does nothing once
	 * the fragment is detached, so it never touches views of a removed fragment.
	 */
	private void requestReserveState() {
		Calendar nowCal = CalendarUtils.getToday();
		String accountId = getAccountId();
		long beginTime = nowCal.getTimeInMillis();
		nowCal.add(Calendar.DATE, 30);//取720个小时
		long endTime = nowCal.getTimeInMillis();
		ReserveLessonManager.getInstance().fetchLessonsBetween(accountId,
				beginTime, endTime, new OnResponseListener() {
					@Override
					public void onResponse(NetResponse response) {
						if (isAdded()) {
							if (NetResponse.isSucess(response)) {
								showBanner = (Boolean) response.getData("show_banner");
								bannerText = (String) response.getData("show_text");
								// privilegePrice is read before refreshTotalPrice runs below, so
								// the total uses the new discount. Bit 8 marks are reapplied from
								// the refreshed cache before the grids redraw.
								privilegePrice = (Float) response.getData("privilege_price");
								refreshBanner();
								markOwnedDays(calendarDays);
								refreshDayGrid();
								refreshLessons();
								refreshTotalPrice();
								hideLoading();
							} else {
								// On failure with data already cached, the cached view stays and
								// only the spinner is hidden. With nothing cached, the error tip
								// and a toast appear, using the reply's description or the
								// fallback string.
								boolean hasCachedData = ReserveLessonManager.getInstance().hasCachedLessons(getAccountId());
								if (!hasCachedData) {
									showNetError();
									showToast(NetResponse.getDesc(
											response,
											getString(R.string.teacher_reserve_lesson_time_setting_get_time_failed_tip)));
								}else {
									hideLoading();
								}
							}
						}
					}
					
		});
	}

	
	
	
	
	private class OnItemClickListender implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A buyState of 1 is the only state that can be bought, and the slot adapter draws the
			// label for every other state. Tapping a slot already in the cart (matched by
			// indexOfSameLesson) removes it. Otherwise selectLesson runs and may first ask for
			// confirmation.
			ReserveLessonInfo lesson = reserveLessonInfos.get(position);
			if(lesson.getBuyState() == 1) {
				int lessonIndex = ReserveLessonManager.indexOfSameLesson(cartItems, lesson);
				if (lessonIndex >= 0) {
					lesson.setBuySelected(false);
					// 取消选中
					cartItems.remove(lessonIndex);
					refreshCart();
				} else {
					selectLesson(lesson);
				}
			}else {
				showToast(getString(R.string.student_buy_reserve_lesson_has_sold));
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			onOkClick();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing on an empty cart. refreshCartView also disables the button in that case.
	 */
	private void onOkClick() {
		if(!cartItems.isEmpty()) {
			goToBuyCard(cartItems);
		}
	}

	/**
	 * Filters the cached lessons down to selectedDay. It then resizes the grid for that count and
	 * re-derives the selected flags from the cart before redrawing.
	 */
	private void refreshLessons() {
		String accountId = getAccountId();
		List<ReserveLessonInfo> lessons = ReserveLessonManager.getInstance().getCachedLessons(accountId);
		reserveLessonInfos = ReserveLessonManager.getLessonsOfDay(lessons, selectedDay);
		setTimeGridColumns(reserveLessonInfos.size());
		syncSelection(reserveLessonInfos);
		refreshTimeGrid();
		AppLogger.debug(tag, "refreshLesson reserveLessonInfos:" + reserveLessonInfos);
	}
	
	/**
	 * A lesson in the given list is flagged selected when some cart item matches it by
	 * ReserveLessonManager.isSameLesson. Every other lesson is cleared, so these flags always follow
	 * cartItems.
	 */
	private void syncSelection(List<ReserveLessonInfo> list) {
		if (cartItems != null) {
			for (ReserveLessonInfo info : list) {
				boolean selected = false;
				for (ReserveLessonInfo reserveInfo : cartItems) {
					if (ReserveLessonManager.isSameLesson(reserveInfo, info)) {
						selected = true;
						break;
					}
				}
				info.setBuySelected(selected);
			}
			//统一价格
			if(list.size() > 0) {
				// Every cart item, including items from other days, takes the price of the first
				// slot of the shown day. For example, if that slot costs 80, all cart items become
				// 80 before refreshTotalPrice sums them.
				ReserveLessonInfo firstInfo = list.get(0);
				float price = firstInfo.getPrice();
				for (ReserveLessonInfo reserveInfo : cartItems) {
					reserveInfo.setPrice(price);
				}
			}
		}
	}

	/**
	 * Applies cart marks, then the selection, then lesson marks. It is skipped for a null or empty
	 * list.
	 */
	private void refreshCalendarState(List<CalendarDay> calendarDays) {
		if (!UplusUtils.isCollectionEmpty(calendarDays)) {
			markCartDays(calendarDays);
			markSelectedDay(calendarDays);
			markOwnedDays(calendarDays);
		}
	}
	
	private String getAccountId() {
		return userInfo.getAccountId();
	}

	private void refreshCartView() {
		refreshCartCount();
		refreshTotalPrice();
		// Both buttons stay disabled while the cart is empty.
		lessonCountTv.setText(getString(R.string.student_buy_reserve_lesson_num_tip, cartItems.size()));
		if(UplusUtils.isCollectionEmpty(cartItems)) {
			okBtn.setEnabled(false);
			cartBox.setEnabled(false);
		}else {
			okBtn.setEnabled(true);
			cartBox.setEnabled(true);
		}
		// The list is notified only while it is visible.
		if (cartListView.getVisibility() == View.VISIBLE) {
			cartAdapter.notifyDataSetChanged();
		}
		// The height is capped at 3.5 rows. With 2 items the list is 2 item heights tall, and with
		// 6 items it is 3.5 item heights and scrolls.
		float num = Math.min(cartItems.size(), 3.5f);
		int height = (int) (num * ResourceCache.getDimension(R.dimen.lesson_cart_item_height));
		cartListView.getLayoutParams().height = height;
	}
	
	/**
	 * Turns each cart lesson into a Product of type 2 whose description is its time range. The
	 * name and image come from userInfo when it is set. The list, the banner flag and the discount
	 * go to BuyCardActivity, and the result comes back through buyRequestCode.
	 */
	private void goToBuyCard(List<ReserveLessonInfo> lessons) {
		Intent intent = new Intent(getActivity(), BuyCardActivity.class);
		Bundle bundle = new Bundle();
		List<Product> mProducts = new ArrayList<Product>();		
		for(ReserveLessonInfo reserveInfo : lessons) {
			Product product = new Product();
			product.setProduct_id(reserveInfo.getId());
			product.setPrice(reserveInfo.getPrice());
			product.setProductTpye(2);
			product.setDescription(UplusUtils.formatTimeRangeSimple(reserveInfo.getBeginTime(), reserveInfo.getEndTime()));
			if(userInfo != null) {
				String phase = UplusUtils.getSchoolStageName(userInfo.getStudyPhase());
				String subject = UplusUtils.getSubjectName(userInfo.getTeachingSubject());
				String lastName = userInfo.getLastName();
				String name = lastName + getString(R.string.teacher) + UplusUtils.getDoubleSpace() + phase + subject + UplusUtils.getDoubleSpace() + getString(R.string.reserve_lesson_name);
				product.setProduct_name(name);
				product.setImg_path(userInfo.getHeadPortraitUrl());
			}
			mProducts.add(product);
		}
		bundle.putSerializable("serializable_product", (Serializable)mProducts);
		bundle.putBoolean("if_reserve_promotion", showBanner);
		bundle.putFloat("if_reserve_promotion_limit", privilegePrice);
		intent.putExtras(bundle);
		startActivityForResult(intent, buyRequestCode);
		AppLogger.debug(tag, "toBuyCardActivity mProducts:" + mProducts);
	}
	
	private void markCartDays(List<CalendarDay> calendarDays) {
		// Sets flag 32, the 0x20 bit the day adapter draws as the cart dot, for days holding cart
		// lessons.
		ReserveLessonManager.markDaysWithLessons(calendarDays, cartItems, 32, true);
	}
	
	private void markOwnedDays(List<CalendarDay> calendarDays) {
		List<ReserveLessonInfo> lessonInfos = ReserveLessonManager.getInstance().getCachedLessons(getAccountId());
		// Sets flag 8 from the cached lessons. This is the bit that makes a day clickable.
		ReserveLessonManager.markDaysWithLessons(calendarDays, lessonInfos, 8, false);
	}

	private void markSelectedDay(List<CalendarDay> calendarDays) {
		ReserveLessonManager.markSelectedDay(calendarDays, selectedDay);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == buyRequestCode) {
			// 1000 returns the product list that removeOrderedLessons works from, and it reads
			// data without a null check. 1001 and 1002 only ask the server again for fresh state.
			// Any other code leaves the cart as it is.
			if(resultCode == 1000) {
				ArrayList<Product> products = (ArrayList<Product>) data.getSerializableExtra("serializable_sucess_product_back");
				removeOrderedLessons(products);
			}else if(resultCode == 1001) {
				AppLogger.info(tag, "RESULT_CODE_ORDER_FAILED_PRICE_CONFLICT");
				requestReserveState();
			} else if(resultCode == 1002) {
				AppLogger.info("RESULT_CODE_RESERVE_NO_PROMOTION");
				requestReserveState();
			}
		}
	}

	/**
	 * An empty or null list clears the cart. Otherwise only cart items whose id equals some
	 * returned product id are kept. For example, cart A, B, C with A and B returned drops C. If
	 * nothing is removed, no refresh or request follows.
	 */
	private void removeOrderedLessons(List<Product> orderedProducts) {
		boolean needRefresh = false;//一样，跳过，不做操作
		if (UplusUtils.isCollectionEmpty(orderedProducts)) {
			cartItems.clear();
			needRefresh = true;
		} else {
			Iterator<ReserveLessonInfo> infoIterator = cartItems.iterator();
			while(infoIterator.hasNext()) {
				ReserveLessonInfo info = infoIterator.next();
				boolean hasFind = false;
				for(Product product : orderedProducts) {
					if(product.getProduct_id().equals(info.getId())) {
						hasFind = true;
						break;
					}
				}
				if(!hasFind) {
					infoIterator.remove();
					needRefresh = true;
				}
			}
		}
		if(needRefresh) {
			// Flags on the shown day are re-derived first, so removed lessons stop drawing as
			// selected. The state is then fetched again.
			syncSelection(reserveLessonInfos);
			refreshCart();
			requestReserveState();
		}
	}

	/**
	 * Pushes a cart change to the badge, price and buttons, to the 0x20 day marks and to both
	 * grids. Both add and remove paths call it after changing cartItems.
	 */
	private void refreshCart() {
		refreshCartView();
		markCartDays(calendarDays);
		refreshDayGrid();
		refreshTimeGrid();
	}

	/**
	 * loadingLayout holds both the spinner and the error area. showLoading shows only the spinner,
	 * and showNetError shows only the error area.
	 */
	private void showLoading() {
		this.loadingLayout.setVisibility(View.VISIBLE);
		this.loadBar.setVisibility(View.VISIBLE);
		this.emptyContentLayout.setVisibility(View.GONE);
	}
	
	private void hideLoading() {
		this.loadingLayout.setVisibility(View.GONE);
	}
	
	private void showNetError() {
		showNetErrorTip();
		this.loadingLayout.setVisibility(View.VISIBLE);
		this.loadBar.setVisibility(View.GONE);
		this.emptyContentLayout.setVisibility(View.VISIBLE);
	}

	private void refreshDayGrid() {
		dayAdapter.notifyDataSetChanged();
	}

	private void refreshTimeGrid() {
		timeAdapter.notifyDataSetChanged();
		updateGridLine();
	}
	
	private void setTimeGridColumns(int lessonsSize) {
		ReserveLessonManager.setTimeItemHeight(timeGrid, lessonsSize);
	}
	
	/**
	 * Copies each slot's selected flag into selectList in grid order and redraws the line view. It
	 * does nothing until reserveLessonInfos is set.
	 */
	private void updateGridLine() {
		if(reserveLessonInfos != null) {
			selectList.clear();
			for(ReserveLessonInfo info : reserveLessonInfos) {
				selectList.add(info.isBuySelected());
			}
			timeGridLine.setSelectList(selectList);
			timeGridLine.invalidate();
		}
	}

	/**
	 * Rows come straight from cartItems, so any cart change must be followed by
	 * notifyDataSetChanged. getItem and getItemId are not used.
	 */
	private class CartAdapter extends BaseAdapter {
		private Context context;

		private TimeFormatter timeFormatter = TimeFormatter.getInstance();

		class CartViewHolder {
			private TextView lessonText;
			private View dividerView;
		}

		public CartAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return UplusUtils.safeListSize(cartItems);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CartViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.lesson_cart_item, null);
				viewHolder = new CartViewHolder();
				viewHolder.lessonText = (TextView)convertView.findViewById(R.id.lesson);
				viewHolder.dividerView = convertView.findViewById(R.id.line_divider_full_view);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CartViewHolder) convertView.getTag();
			}
			
			ReserveLessonInfo item = cartItems.get(position);
			
			// Phase and subject come from userInfo, so every row starts with the same prefix,
			// followed by the full date and the begin-end time.
			String phase = UplusUtils.getSchoolStageName(userInfo.getStudyPhase());
			String subject = UplusUtils.getSubjectName(userInfo.getTeachingSubject());
			StringBuilder sb = new StringBuilder();
			sb.append(timeFormatter.formatChineseFullDate(item.getBeginTime())).append(UplusUtils.getDoubleSpace());
			sb.append(timeFormatter.formatHourMinuteShort(item.getBeginTime())).append("-").append(timeFormatter.formatHourMinuteShort(item.getEndTime()));
			int  duration = (int) ((item.getEndTime() - item.getBeginTime()) / (60 * 1000));
			String lessonDescFull = phase + subject + UplusUtils.getDoubleSpace() + sb.toString() + UplusUtils.getDoubleSpace();
			viewHolder.lessonText.setText(lessonDescFull);
			
			// The last row's divider is INVISIBLE rather than GONE, so every row keeps the same
			// height.
			if (position == getCount() - 1) {
				viewHolder.dividerView.setVisibility(View.INVISIBLE);
			}else {
				viewHolder.dividerView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	
	private class CalendarDayAdapter extends BaseAdapter {
		/**
		 * todayCal is one Calendar reused by every row and reset to the cell's time. endCal is
		 * today. Both feed CalendarUtils.formatDayLabel.
		 */
		private Calendar todayCal = CalendarUtils.createWeekCalendar();
		private Calendar endCal = CalendarUtils.getToday();
		private Context context;

		class CalendarDayViewHolder {
			private TextView dayText;
			private ImageView recordTip;
			private View dayParent;
		}

		public CalendarDayAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return UplusUtils.safeListSize(calendarDays);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CalendarDayViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.calendar_day_item, null);
				viewHolder = new CalendarDayViewHolder();
				viewHolder.dayText = (TextView)convertView.findViewById(R.id.day);
				viewHolder.recordTip = (ImageView)convertView.findViewById(R.id.record_tip);
				viewHolder.dayParent = convertView.findViewById(R.id.day_parent);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CalendarDayViewHolder) convertView.getTag();
			}
			CalendarDay calendarDay = calendarDays.get(position);
			long time = calendarDay.getTime();
			todayCal.setTimeInMillis(time);
			int dayType = calendarDay.getDayType();
			// A blank cell only hides its text, but the label is still set below from the cell's
			// time.
			if(dayType == 0) {
				viewHolder.dayText.setVisibility(View.INVISIBLE);
			}else {
				viewHolder.dayText.setVisibility(View.VISIBLE);
				//选中
				if((dayType & 4) > 0) {
					viewHolder.dayParent.setBackgroundDrawable(ResourceCache.getCachedDrawable(R.drawable.calendar_view_select_bg));
				}else {
					viewHolder.dayParent.setBackgroundDrawable(null);
				}
				//开放
				if((dayType & 4) > 0) {
					viewHolder.dayText.setTextColor(ResourceCache.getColor(R.color.text_color_white));
				}else if((dayType & 8) > 0) {
					viewHolder.dayText.setTextColor(ResourceCache.getColor(R.color.text_color0));
				}else {
					viewHolder.dayText.setTextColor(ResourceCache.getColor(R.color.text_color4));
				}

				Drawable drawable = null;
				//购物车中有课
				if((dayType & 0x20) > 0) {
					//白色：已选中
					if((dayType & 4) > 0) {
						drawable = ResourceCache.getCachedDrawable(R.drawable.calendar_view_has_lesson_white);						
					}else {
						drawable = ResourceCache.getCachedDrawable(R.drawable.calendar_view_has_lesson_green);						
					}
				}
				viewHolder.recordTip.setImageDrawable(drawable);
			}
			
			String dateStr = CalendarUtils.formatDayLabel(todayCal, endCal);
			viewHolder.dayText.setText(dateStr);
			return convertView;
		}

	}

	/**
	 * A selected slot draws in text_color0. An unselected slot draws in text_color2 when buyState
	 * is 1 and in text_color4 otherwise. The label is shown on any slot whose buyState is not 1.
	 */
	private class TimeSlotAdapter extends BaseAdapter {
		private Context context;

		class TimeSlotViewHolder {
			private TextView timeText;
			private TextView statusText;
			private View itemView;
			private View labelView;
		}

		public TimeSlotAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return UplusUtils.safeListSize(reserveLessonInfos);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TimeSlotViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.reserve_lesson_time_item,
						null);
				viewHolder = new TimeSlotViewHolder();
				viewHolder.timeText = (TextView)convertView.findViewById(R.id.time);
				viewHolder.statusText = (TextView)convertView.findViewById(R.id.lesson_status);
				viewHolder.labelView = convertView.findViewById(R.id.label);
				viewHolder.itemView = convertView;
				// statusText is hidden once when the row is inflated and never shown again here.
				viewHolder.statusText.setVisibility(View.GONE);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (TimeSlotViewHolder) convertView.getTag();
			}
			ReserveLessonInfo reserveLessonInfo = reserveLessonInfos.get(position);
			StringBuilder lessonBuilder = new StringBuilder();
			lessonBuilder.append(TimeFormatter.getInstance().formatHourMinuteShort(reserveLessonInfo.getBeginTime()));
			lessonBuilder.append("\n");
			lessonBuilder.append(TimeFormatter.getInstance().formatHourMinuteShort(reserveLessonInfo.getEndTime()));
			viewHolder.timeText.setText(lessonBuilder.toString());
			//选中
			if(reserveLessonInfo.isBuySelected()) {
				viewHolder.timeText.setTextColor(ResourceCache.getColor(R.color.text_color0));
			}else {
				//空闲
				if(reserveLessonInfo.getBuyState() == 1) {
					viewHolder.timeText.setTextColor(ResourceCache.getColor(R.color.text_color2));				
				}else {
					viewHolder.timeText.setTextColor(ResourceCache.getColor(R.color.text_color4));												
				}
			}
		
			if(reserveLessonInfo.getBuyState() == 1) {
				viewHolder.labelView.setVisibility(View.INVISIBLE);
			}else {
				viewHolder.labelView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}
	
	/**
	 * Two conflicts are checked: a study phase that differs between the signed-in user and
	 * userInfo (unless already accepted), and a clash with a live lesson. When both apply the
	 * message becomes "1.<phase>\n2.<live>". When neither applies, the lesson goes straight into
	 * the cart.
	 */
	private void selectLesson(ReserveLessonInfo lesson) {
		UserInfo myUserInfo = UserInfoManager.getInstance().getUserInfo();
		String phaseConflictDesc = null; 
		if((myUserInfo.getStudyPhase() != userInfo.getStudyPhase()) && !phaseConflictIgnored) {
			phaseConflictDesc = getString(R.string.reserve_lesson_conflict_with_phase_desc);
		}
		boolean conflictWithLive = lesson.isConflictWithLiveLesson();
		String conflictDescFull = null;
		if(conflictWithLive) {
			String conflictLiveDesc = getString(R.string.reserve_lesson_conflict_with_live_lesson_desc);
			if(phaseConflictDesc != null) {
				conflictDescFull = "1." + phaseConflictDesc + "\n2." + conflictLiveDesc;
			}else {
				conflictDescFull = conflictLiveDesc;
			}
		}else {
			conflictDescFull = phaseConflictDesc;
		}
		if(conflictDescFull != null) {
			// The dialog is built once and then only gets new text. The callback is replaced on
			// every call, so confirming adds the lesson tapped last.
			if(conflictDialog == null) {
				String[] btns = new String[]{
						getString(R.string.reserve_lesson_conflict_dialog_btn_cancel), 
						getString(R.string.reserve_lesson_conflict_dialog_btn_ok)
				};
				TextView textLayout = UplusUtils.createLeftTextView(conflictDescFull, getActivity());
				conflictDialog = new CommonDialog(getActivity(), textLayout, btns, 1);
				conflictDialog.setRightTextColor(ResourceCache.getColor(R.color.text_color0));
			}else {
				conflictDialog.setCustomText(conflictDescFull);
			}
			conflictDialog.setCallback(new DialogListener() {
				
				@Override
				public void onCancel(Object bundle) {
					conflictDialog.dismiss();
				}

				@Override
				public void onConfirm(Object bundle) {
					conflictDialog.dismiss();
					addToCart(lesson);
					// Once accepted, the phase mismatch is left out of later messages.
					phaseConflictIgnored = true;
				}

				@Override
				public void onDismiss(Object bundle) {
				}
			});
			conflictDialog.show();
		}else {
			addToCart(lesson);
		}
	}

	/**
	 * Flags the lesson, adds it to the cart, re-sorts the cart and redraws all cart-driven views.
	 */
	private void addToCart(ReserveLessonInfo lesson) {
		lesson.setBuySelected(true);
		cartItems.add(lesson);
		ReserveLessonManager.sortLessons(cartItems);
		refreshCart();
	}
	
	/**
	 * Builds the tip once. showFragment skips the transaction while the tip is already added, and
	 * commitAllowingStateLoss lets the commit run even after state is saved.
	 */
	private void showNetErrorTip() {
		if(emptyTipFragment == null) {
			emptyTipFragment = new TipFragment();
			emptyTipFragment.setImageRes(R.drawable.icon_data_null);
			emptyTipFragment.setUpText(getString(R.string.reserve_net_err));
		}
		showFragment(emptyTipFragment);
	}
	
	private void showFragment(Fragment fragment) {
		if(fragment != null && !fragment.isAdded()) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.empty_content_ll, fragment);
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * These public calls check for null because the host may call them before onCreateView has
	 * built the views.
	 */
	public boolean isCartChecked() {
		return cartBox != null && cartBox.isChecked();
	}
	
	public void setCartChecked(boolean state) {
		if(cartBox != null) {
			cartBox.setChecked(state);
		}
	}
	
	public boolean isCartEmpty() {
		return UplusUtils.isCollectionEmpty(cartItems);
	}
	
	
	/**
	 * Shows the reply's banner text only while showBanner is true.
	 */
	private void refreshBanner() {
		if(showBanner) {
			newUserWarnTipTv.setVisibility(View.VISIBLE);
			newUserWarnTipTv.setText(bannerText);
		}else {
			newUserWarnTipTv.setVisibility(View.GONE);
		}
	}
}
