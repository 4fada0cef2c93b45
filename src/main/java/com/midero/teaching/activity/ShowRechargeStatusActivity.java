/*
 * Shows the result screen after a product purchase, using the status, quantity, product and order
 * passed in the launching Intent. onCreate binds the views, fills in the order details, then picks
 * a layout by product type: 1 gets the course layout, 0 the membership layout and 2 the result
 * layout. Each layout sets its texts, image and click handlers according to status 0 (purchase
 * done) or 1 (still in progress). The back view and the back key route by product type and status
 * much like the main button does. The activity listens on the default EventBus and finishes on a
 * "finish_activity" or "continue_recharge_condition" ValueEvent, so the "finish_activity" events
 * it posts close this screen too.
 */
package com.midero.teaching.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.statistics.Statistics;
import com.midero.teaching.R;
import com.midero.teaching.TeachingHelper;
import com.midero.teaching.api.PresentManager;
import com.midero.teaching.livelesson.LiveLessonManager;
import com.midero.teaching.reservelesson.activity.ReserveLessonActivity;
import com.midero.teaching.student.StudentManager;
import com.midero.teaching.web.ShareContent;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.event.TokenEvent;
import com.midero.uplus.event.ValueEvent;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.ProductOrder;
import com.midero.uplus.model.StudentPhaseBalance;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;

import de.greenrobot.event.EventBus;

/**
 * Some views register the activity itself as their click listener, so their clicks arrive in the
 * onClick override below.
 */
public class ShowRechargeStatusActivity extends BaseActivity{

    
    
    /**
     * Shown only for parent-paid membership orders, through showAnotherPayTip; the course and
     * result layouts hide it.
     */
    TextView anotherPayTipText;
    /**
     * Defaults to 1 when the extra is absent. Any value other than 0 or 1 leaves the
     * status-specific texts and main button handlers unset.
     */
    private int status; //0 is recharge success, 1 is in recharge progressing
    /**
     * Defaults to 0. It is shown after the product name and multiplies the product period in the
     * order summary.
     */
    private int quantity;//size of the product to be bought
    private Product product;
    private ProductOrder productOrder;
    private ImageView tipImg;
    private TextView tipTextUp;
    private TextView tipTextMiddle;
    private TextView currentRechargeText;
    private TextView dealOrderText;
    private TextView dealTimeText;
    private TextView consumeMoneyText;
    private TextView payWayText;
    private Button doneRechargeBtn;
    private TextView continueRechargeText;
    /**
     * Assigned only by responseListener when a successful response carries a "result" object.
     */
    private StudentPhaseBalance studentPhaseBalance;
    private ImageView backView;
    private TextView titleTxt;
    private View sharePromotionLayout;
    /**
     * Hides the progress indicator first. On a success code, it casts the "result" data to
     * StudentPhaseBalance, stores it and hands it to showPhaseBalance. A null response or any
     * other code falls through to the toast.
     */
    private OnResponseListener responseListener = new OnResponseListener() {
        @Override
        public void onResponse(NetResponse netResponse) {
            dismissProgress();
            // Get response with success
            if (netResponse != null && NetResponse.CODE_SUCESS == netResponse.getCode()) {
                Object responseObj = netResponse.getData("result");
                if (null != responseObj) {
                	studentPhaseBalance = (StudentPhaseBalance)responseObj;
                	showPhaseBalance(studentPhaseBalance);
                }
            }
            // Process failed response
            else {
                String message = NetResponse.getDesc(netResponse, getString(R.string.data_loaded_failed));
                showToast(message);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
    	setContentView(R.layout.show_recharge_status_fragment);
        // Registration must match the unregister in onDestroy. It happens before any handler can
        // post "finish_activity", so this screen receives its own finish request.
        EventBus.getDefault().register(this);
        
    	// Missing status is treated as in progress, the more cautious of the two screens.
    	status = getIntent().getIntExtra("status", 1);
    	quantity = getIntent().getIntExtra("quantity", 0);
    	
    	product = (Product)getIntent().getSerializableExtra("product");
    	productOrder = (ProductOrder)getIntent().getSerializableExtra("product_order");  	
    	// Must run before any show method, since they all write to the bound view fields.
    	bindViews();	
    	// Without a product, only the back listener gets bound, and the share layout keeps
    	// whatever visibility the layout file gives it.
    	if (null != product) {
    		// Runs before the type-specific method, which overwrites its progress title and, for
    		// course and result products, the summary line.
    		showOrderDetails();	  
    		if (product.getProductTpye() == 1) {
    		  showCourseStatus();
    		} else if (product.getProductTpye() == 0) {
    		  showMembershipStatus();
    		}else if (product.getProductTpye() == 2) {
    		   showResult();
    		}
    		// Offers the share entry only for a completed purchase whose order carries spread
    		// info. Every other case hides it.
    		if(status == 0)
    		{
    		    if(productOrder.getSpreadInfo() != null)
    		    {
    		        sharePromotionLayout.setVisibility(View.VISIBLE);
    		        // Clicks are handled by the share_get_promotion_ll case in onClick.
    		        sharePromotionLayout.setOnClickListener(this);
    		    }
    		    else
    		    {
    		        sharePromotionLayout.setVisibility(View.GONE);
    		    }
    		}
    		else
    		{
    		    sharePromotionLayout.setVisibility(View.GONE);
    		}
    	}
    	bindClickListeners();
    }
    
    /**
     * Layout for product type 2. It hides the tip and continue texts, then on success shows the
     * continue text again as a link to the reserve lesson tab, while the main button opens the
     * order's contact chat.
     */
    private void showResult(){
        this.anotherPayTipText.setVisibility(View.GONE);
        this.continueRechargeText.setVisibility(View.GONE);
        this.currentRechargeText.setText(getString(R.string.my_course_name)+product.getProduct_name());
        if (status==0) {
          UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
          // The new-reserve-user flag is cleared here, so only the first successful purchase sets
          // the helper flag keyed by the ReserveLessonActivity class name.
          if(userInfo.isNewReserveUser())
          {
              userInfo.setNewReserveUser(false);
              TeachingHelper.getInstance().setFlag(ReserveLessonActivity.class.getName(), true);
          }
          titleTxt.setText(ResourceCache.getString(R.string.buy_success));
          tipImg.setImageResource(R.drawable.sucess_tip);
          tipTextUp.setText(getString(R.string.buy_success));
          tipTextMiddle.setText(getString(R.string.buy_reservelesson_sucess_tips));
          doneRechargeBtn.setText(getString(R.string.order_reserve_content));
          continueRechargeText.setVisibility(View.VISIBLE);
          continueRechargeText.setText(getString(R.string.look_course));
          doneRechargeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Statistics.getInstance().trackEvent(2403, "\u652f\u4ed8\u5b8c\u6210\u72b6\u6001\u754c\u9762");
                // Opens the chat and broadcasts "finish_activity" before this screen finishes
                // itself directly.
                returnToContact();
                finish();
            }
          });
          
          continueRechargeText.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openRechargeRecord();
            }
          });
        } else if (status == 1) {
          titleTxt.setText(getString(R.string.recharge_progress));
          tipImg.setImageResource(R.drawable.wait_tip);
          tipTextMiddle.setTextColor(getResources().getColor(R.color.text_color_red));
          // Both branches give the main button the same action and differ only in the wait texts.
          if (productOrder.getIsAnotherPay() == 1) {
              tipTextUp.setText(getString(R.string.another_pay_recharge_wait));
              tipTextMiddle.setText(getString(R.string.if_buy_sucess_tv));
              doneRechargeBtn.setText(getString(R.string.done));
              doneRechargeBtn.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      openRechargeRecord();
                  }
              });
          } else {
              tipTextUp.setText(getString(R.string.recharge_wait));
              tipTextMiddle.setText(getString(R.string.recharge_wait_time));
              doneRechargeBtn.setText(getString(R.string.done));
              doneRechargeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                  openRechargeRecord();
                }
              });
          }
        }
       
    }
    
    /**
     * The posted event closes every registered screen that finishes on "finish_activity",
     * including this one.
     */
    private void returnToContact(){
        ActivityNavigator.openMessageChat(this,  productOrder.getContactId(), true);
        EventBus.getDefault().post(new ValueEvent("finish_activity"));
    }

    /**
     * Layout for product type 1. On success the main button goes through handleLookCourseClick,
     * which with status 0 opens the live lesson tab. While in progress the button opens that tab
     * directly.
     */
    private void showCourseStatus() {
    	anotherPayTipText.setVisibility(View.GONE);
    	this.continueRechargeText.setVisibility(View.GONE);
        currentRechargeText.setText(getString(R.string.my_course_name)+product.getProduct_name());
    	if (status==0) {
      		titleTxt.setText(ResourceCache.getString(R.string.buy_success));
      		tipImg.setImageResource(R.drawable.sucess_tip);
      		tipTextUp.setText(getString(R.string.buy_success));
      		tipTextMiddle.setText(getString(R.string.buy_course_sucess_tv));
      		doneRechargeBtn.setText(getString(R.string.look_course));
	        doneRechargeBtn.setOnClickListener(new OnClickListener() {
	          	@Override
	          	public void onClick(View v) {
	            	handleLookCourseClick(v);
	          	}
       		});
    	} else if (status == 1) {
    		titleTxt.setText(getString(R.string.recharge_progress));
    		tipImg.setImageResource(R.drawable.wait_tip);
    		tipTextMiddle.setTextColor(getResources().getColor(R.color.text_color_red));
    		if (productOrder.getIsAnotherPay() == 1) {
      			tipTextUp.setText(getString(R.string.another_pay_recharge_wait));
      			tipTextMiddle.setText(getString(R.string.if_buy_sucess_tv));
      			doneRechargeBtn.setText(getString(R.string.done));
    	        doneRechargeBtn.setOnClickListener(new OnClickListener() {
  	              @Override
  	              public void onClick(View v) {
  	                openLiveLesson();  	               
  	              }
        	    });
    		} else {
      			tipTextUp.setText(getString(R.string.recharge_wait));
      			tipTextMiddle.setText(getString(R.string.recharge_wait_time));
      			doneRechargeBtn.setText(getString(R.string.done));
    	        doneRechargeBtn.setOnClickListener(new OnClickListener() {
  	              @Override
  	              public void onClick(View v) {
  	                openLiveLesson();  	               
  	              }
        	    });
    		}
  		}
    }
    
    /**
     * Layout for product type 0. On success it marks trial state 2 in memory and in the user
     * database, and posts a "recharge_completed" TokenEvent. The main button opens the phase
     * figure screen and closes screens through "finish_activity". The continue text posts
     * "continue_recharge_condition", which this activity's event handler also treats as finish.
     */
    private void showMembershipStatus() {
        if(status == 0) {
            titleTxt.setText(ResourceCache.getString(R.string.buy_success));
            if (product.getProductTpye() == 0) {
              StudentManager.getInstance().setFlagOne(false);
            }
            tipTextMiddle.setText(getString(R.string.one_day_max_waiting_for_act));
            EventBus.getDefault().post(new TokenEvent("recharge_completed"));
            // The in-memory user info and the persisted row both get trial value 2 so they stay in
            // step.
            UserInfoManager.getInstance().getUserInfo().setTrial(2);
            DaoManager.getInstance().getUserDatabaseDao().updateTrial(UserInfoManager.getInstance().getUserInfo().getAccountId(), 2);
            doneRechargeBtn.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                  AppLogger.debug(TAG, "doneBtn Clicked");
                  openPhaseFigureActivity();
                  EventBus.getDefault().post(new ValueEvent("finish_activity"));
              }
            });
            continueRechargeText.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                  AppLogger.debug(TAG, "ctnBtn Clicked");
                    EventBus.getDefault().post(new ValueEvent("continue_recharge_condition"));
              }
            });
            if (productOrder.getIsAnotherPay() == 1) {
                showAnotherPayTip();
            }
        } else if (status == 1) {
            titleTxt.setText(getString(R.string.recharge_progress));
            tipImg.setImageResource(R.drawable.wait_tip);
            tipTextMiddle.setTextColor(getResources().getColor(R.color.text_color_red));
            // For parent-paid orders the extra tip text is also shown, with a different waiting
            // message.
            if (productOrder.getIsAnotherPay() == 1) {
                showAnotherPayTip();
                tipTextUp.setText(getString(R.string.another_pay_recharge_wait));
                tipTextMiddle.setText(getString(R.string.another_pay_24_hrs_waiting));
            } else {
                tipTextUp.setText(getString(R.string.recharge_wait));
                tipTextMiddle.setText(getString(R.string.recharge_wait_time));
            }
            continueRechargeText.setText(getString(R.string.cancel_recharge));
            continueRechargeText.setVisibility(View.GONE);
            doneRechargeBtn.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                  AppLogger.debug(TAG, "doneBtn Clicked");
                  openPhaseFigureActivity();
                  EventBus.getDefault().post(new ValueEvent("finish_activity"));
              }
            });
            continueRechargeText.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                  AppLogger.debug(TAG, "ctnBtn Clicked");
                  openPhaseFigureActivity();
                  EventBus.getDefault().post(new ValueEvent("finish_activity"));  	                    
              }
            });
        }            
    }

    /**
     * Only the back view is bound here. The share layout is bound in onCreate, and the buttons in
     * the layout methods.
     */
    private void bindClickListeners() {
      backView.setOnClickListener(this);
    }

    /**
     * Status 0 leads to the phase figure screen and closes screens by event. Status 1 only
     * finishes. Any other status does nothing, so the back action is swallowed.
     */
    private void handleBack() {
        if (status==0) {
            openPhaseFigureActivity();
            EventBus.getDefault().post(new ValueEvent("finish_activity"));
        } else if (status == 1) {
            finish();
        }
    }

    /**
     * The view argument is ignored, so onKeyUp can pass null.
     */
    private void handleLookCourseClick(View v){
        if (status == 0) {
			openLiveLesson();
		} else if (status == 1) {
			finish();
		}
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and removes the activities
     * above it in the task, this one included. The extra selects the live lesson tab, and the
     * loading state is set before the start.
     */
    private void openLiveLesson(){
        Intent it = new Intent(this, MainActivity.class);
        LiveLessonManager.getInstance().setLoading(true);
        it.putExtra("INTENT_PARAM_TAB", "LIVE_LESSON");
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }
    
    private void openRechargeRecord(){
        ActivityNavigator.openReserveLessonTab(this);
    }

    /**
     * Needs both product and productOrder to be non-null. It fills the summary, order id, time,
     * amount and pay method lines.
     */
    private void showOrderDetails() {
      	titleTxt.setText(ResourceCache.getString(R.string.recharge_progress));
      	AppLogger.debug(TAG, "get the order: " + productOrder);
      	String productNameStr = product.getProduct_name();
    	AppLogger.debug(TAG, "periodStr in ShowStatus: "+productOrder.getPeriodStr());
    	String productPeriod = "";
    	// Matched card types take the period text from the order, and an empty period drops the
    	// suffix entirely so no lone separator shows. Other types compute it. For example, period
    	// 30 with quantity 2 formats 60 through formatClock.
    	if (UplusUtils.isMatchedStatus(product.getCard_type())) {
    	  productPeriod = "\u2014"+productOrder.getPeriodStr();
    	  if (TextUtils.isEmpty(productOrder.getPeriodStr())){
    	    productPeriod = "";
    	  }
    	} else {
    	  productPeriod = "\u2014"+TimeFormatter.formatClock(null, (product.getPeriod() * quantity));
    	}
    
    	// The first argument joins name and quantity. For example, "Card" with quantity 3 becomes
    	// "Card*3".
    	String currentRecharge = String.format(ShowRechargeStatusActivity.this.getString(R.string.current_recharge), productNameStr+"*"+quantity,productPeriod);
    	currentRechargeText.setText(currentRecharge);
    
    	String dealOrder = String.format(ShowRechargeStatusActivity.this.getString(R.string.deal_order), productOrder.getOrder_id());
    	dealOrderText.setText(dealOrder);
    
    	// The displayed deal time is the device clock at the moment the screen is built, not a
    	// time taken from the order.
    	String nowTimeStr = TimeFormatter.getInstance().formatDateTime(System.currentTimeMillis());
    
    	String dealTime = String.format(this.getString(R.string.deal_time), nowTimeStr);
    	dealTimeText.setText(dealTime);
    
    	AppLogger.debug(TAG, "show the real pay in recharge result page: "+productOrder.getReal_pay());
    	String realMoney = "";
    	// A real pay above zero is shown as is. A real pay of zero or less falls back to the order
    	// price.
    	if (productOrder.getReal_pay() > 0) {
    	  realMoney = TimeFormatter.formatDecimal(productOrder.getReal_pay());
    	} else {
    	  realMoney = TimeFormatter.formatDecimal(productOrder.getPrice());
    	}
    	String resultMoney = String.format(this.getString(R.string.consume_money), realMoney);
    	consumeMoneyText.setText(resultMoney);
    
    	String getPayType = UplusUtils.getPayTypeNameDetailed(productOrder.getPayType(),productOrder.hasCoupon());
    	String resultPayType = String.format(this.getString(R.string.pay_way),getPayType);
    
    	// Updates the student popup state from the pay type as a side effect of building the text.
    	StudentManager.getInstance().updatePopupState(productOrder.getPayType());
    	if (productOrder.getIsAnotherPay() == 1) {
    	  // Parent-paid orders get the parent-pay label appended in parentheses after the method
    	  // name.
    	  resultPayType += ("("+this.getString(R.string.parent_pay)+")");
    	}
    	if (null != resultPayType) {
    		payWayText.setText(resultPayType);
    	}
    }

    private void bindViews() {
      tipImg = (ImageView)findViewById(R.id.tip_img);
      tipTextUp = (TextView) findViewById(R.id.tip_text_up);
      tipTextMiddle = (TextView) findViewById(R.id.tip_text_middle);
      currentRechargeText = (TextView) findViewById(R.id.current_recharge_text);
      anotherPayTipText = (TextView)findViewById(R.id.another_pay_tip_text);
      dealOrderText = (TextView)findViewById(R.id.deal_order_text);
      dealTimeText = (TextView)findViewById(R.id.deal_time_text);
      consumeMoneyText = (TextView)findViewById(R.id.consume_money_text);
      payWayText = (TextView)findViewById(R.id.pay_way_text);
      doneRechargeBtn = (Button)findViewById(R.id.done_recharge_btn);
      continueRechargeText = (TextView)findViewById(R.id.continue_recharge_text);
    
      backView = (ImageView)findViewById(R.id.back_view);
      titleTxt = (TextView)findViewById(R.id.title_txt);
      sharePromotionLayout = findViewById(R.id.share_get_promotion_ll);
    }
    
    /**
     * Chooses the primary card for phase id 140 and the junior card for 141. Any other phase id
     * takes the default branch and does nothing.
     */
    private void showPhaseBalance(StudentPhaseBalance balance){
    	int curid = product.getPhase_id();
    	switch(curid){
    		case 140:
    			TimeFormatter.formatClock(null, balance.getPrimaryCard().getBalance());
    			break;
    		case 141:
    			TimeFormatter.formatClock(null, balance.getJuniorCard().getBalance());
    			break;
    		default:
    			break;
    	}
    }
    
    private void showAnotherPayTip(){
        this.anotherPayTipText.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the product's phase id under "first_select_phase" so the next screen can preselect
     * it.
     */
    private void openPhaseFigureActivity(){
        Intent it = new Intent(this, StudentFigureAndPayMainActivity.class);
        AppLogger.debug(TAG, "get phase id when back :"+product.getPhase_id());
        it.putExtra("first_select_phase", product.getPhase_id());
        startActivity(it);
    }
    

    /**
     * Back view routing: course products go through handleLookCourseClick (status 0 opens live
     * lessons, status 1 finishes). Result products with status 0 open the reserve lesson tab.
     * Everything else uses handleBack.
     */
    @Override
    public void onClick(View v) {
    	super.onClick(v);
    	switch (v.getId()) {
	  	    case R.id.back_view:{
	  	      if ((null != product) && (product.getProductTpye() == 1)) {
	  	        handleLookCourseClick(v);              
	  	      } else if ((null != product) && status == 0 && (product.getProductTpye() == 2)){
	  	        openRechargeRecord();
	  	      } else {
	  	    	  handleBack();
	  	      }
	  	      break;
	  	    }
	  	  case R.id.share_get_promotion_ll:{
	  	        // Declared final so the background Runnable below can capture it.
	  	        final ShareContent shareContent = productOrder.getSpreadInfo();
	  	      Statistics.getInstance().trackEvent(2503);
	  	        // The share runs only while the activity is resumed, so a click arriving in
	  	        // another state does nothing.
	  	        if(isActivityResumed())
              {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
            
                    OnResponseListener listener = new OnResponseListener()
                    {
                        @Override
                        public void onResponse(NetResponse response)
                        {
                        	if(NetResponse.isSucess(response))
                        	{
                        	}
                        }
                    };
                    // On the background thread, it sends the present confirmation for the activity
                    // and present ids, then starts the share.
                    PresentManager.getInstance().confirmPresent(shareContent.getActivityId(),shareContent.getPresentId(),true,listener);
                    TeachingHelper.getInstance().share(ShowRechargeStatusActivity.this, shareContent);
                }
            }).start();
              }
              break;
	  	    }
    	}
    }

    /**
     * The back key always returns true, so it never reaches the default back handling. Unlike the
     * back view, result products open the reserve lesson tab whatever the status. Other keys go to
     * the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isConsumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if ((null != product) && (product.getProductTpye() == 1)) {
              handleLookCourseClick(null);
            } else if ((null != product) && (product.getProductTpye() == 2)) {
              openRechargeRecord();
            } else {
	            handleBack();
        	}
        } else {
            isConsumed = super.onKeyUp(keyCode, event);
        }
        return isConsumed;
    }
    
    @Override
    protected void onDestroy() {
        // Unregistering before the superclass teardown keeps the bus from holding or delivering to
        // a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    
    /**
     * EventBus calls this method on the main thread by its naming convention. Both values finish
     * the screen, which lets other screens close it, and lets it close itself through its own
     * posts.
     */
    public void onEventMainThread(ValueEvent ev) {
        if(ev.getValue().equals("finish_activity") || ev.getValue().equals("continue_recharge_condition")){
            finish();
        }
    }
  
}
