/*
 * Wraps the student learning app's server calls for products, recharge orders, card packages,
 * history, coupons, sign-in points, teacher follows and popups, and also holds shared in-memory
 * state for the screens that use them. Every network method follows the same path. It puts the
 * request's parameters in a map, wraps the map in a ParamEntity, serializes it with
 * UplusUtils.entityToJson and sends it as "param" beside a "serviceId" in RequestParams. It then
 * attaches the caller's listener and an anonymous JsonResponseParser to a request from
 * NetRequestFactory, hands the request to NetManager, and returns it. Each parser reads
 * "_APP_RESULT_OPT_DATA" only on a success code and stores the parsed models in the NetResponse,
 * mostly under "result". The single instance from getInstance also keeps card package lists,
 * history lists, two synchronized caches and a few flags that callers read and write directly.
 */
package com.midero.teaching.student;

import com.midero.uplus.data.AppConfig;
import com.midero.uplus.httpservice.JsonResponseParser;
import com.midero.uplus.httpservice.NetManager;
import com.midero.uplus.httpservice.NetRequest;
import com.midero.uplus.httpservice.NetRequestFactory;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.httpservice.ParamEntity;
import com.midero.uplus.httpservice.RequestParams;
import com.midero.uplus.model.CardPackage;
import com.midero.uplus.model.FailureOrderSummary;
import com.midero.uplus.model.Product;
import com.midero.uplus.model.ProductOrder;
import com.midero.uplus.model.RechargeRule;
import com.midero.uplus.model.StudentCardPackageList;
import com.midero.uplus.model.StudentDealHistory;
import com.midero.uplus.model.TeachingHistoryDetailModle;
import com.midero.uplus.model.ToplayoutData;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.model.WXPayParams;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.UplusUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学习平台订单管理类
 * 
 * <p>
 * <b>功能描述</b>
 * <ul>
 * <li>供学生学习APP业务模块使用，实现产品列表查询、产品详情、充值、阶段、单元记录等接口调用</li>
 * </ul>
 * <p>
 */
public class StudentManager {

	/** 当前实例 */
	private static StudentManager instance;
	/**
	 * Starts as an empty list, so getActiveCardPackages returns a list rather than null until a
	 * caller passes null to the setter; nothing in this class fills it, callers replace it whole.
	 */
	private List<CardPackage> activeCardPackages = new ArrayList<>();
	private List<CardPackage> inactiveCardPackages = new ArrayList<>();
	/**
	 * Public and mutable; getAllProducts hands out this same list object, so an item a caller adds
	 * is seen by every other caller of the singleton.
	 */
	public List<Product> allProducts = new ArrayList<>();
	/**
	 * Unlike the card package lists above, this starts as null and stays null until setProductList
	 * is called.
	 */
	private List<Product> productList;
	/**
	 * Stored and read through setCardPackageList and getCardPackageList under key 140, or through
	 * its own accessors; null until first set.
	 */
	private StudentCardPackageList currentCardPackageList;
	/**
	 * Bound to key 141 in getCardPackageList and setCardPackageList.
	 */
	private StudentCardPackageList unactivatedCardPackageList;
	/**
	 * Bound to key 142 in getCardPackageList and setCardPackageList.
	 */
	private StudentCardPackageList finishedCardPackageList;
	/**
	 * The three history lists are plain holders that stay null until set; no method in this class
	 * fills them from a response.
	 */
	private List<StudentDealHistory> historyList;
	private List<StudentDealHistory> pendingHistoryList;
	private List<StudentDealHistory> failedHistoryList;
	/**
	 * Wrapped in synchronizedMap so single put and get calls from different threads are serialized
	 * on one lock; keys are the decimal text of the int key, for example key 7 is stored as "7".
	 */
	private Map<String, List<TeachingHistoryDetailModle>> teachingHistoryCache = Collections.synchronizedMap(new HashMap<String, List<TeachingHistoryDetailModle>>());
	/**
	 * Declared with Object values, but cacheToplayout only puts ToplayoutData, which is what lets
	 * getCachedToplayout cast each value it reads back.
	 */
	private Map<String, Object> toplayoutCache = Collections.synchronizedMap(new HashMap<String, Object>());
	

	/**
	 * Private so every caller goes through getInstance and shares one set of lists, caches and
	 * flags.
	 */
	private StudentManager() {
		super();
	}

	/**
	 * Synchronized lazy creation: if two threads make the first call together, only one
	 * StudentManager is built and both get it.
	 */
	public static synchronized StudentManager getInstance() {
		if (instance == null) {
			instance = new StudentManager();
		}
		return instance;
	}

	public List<Product> getProductList() {
		return productList;
	}

	public void setProductList(List<Product> productList) {
		this.productList = productList;
	}



	public List<CardPackage> getActiveCardPackages() {
		return activeCardPackages;
	}

	public void setActiveCardPackages(List<CardPackage> activeCardPackages) {
		this.activeCardPackages = activeCardPackages;
	}

	public List<CardPackage> getInactiveCardPackages() {
		return inactiveCardPackages;
	}

	public void setInactiveCardPackages(List<CardPackage> inactiveCardPackages) {
		this.inactiveCardPackages = inactiveCardPackages;
	}
	
	public void setHistoryList(List<StudentDealHistory> historyList) {
		this.historyList = historyList;
	}

	public List<StudentDealHistory> getHistoryList() {
		return historyList;
	}

	public List<StudentDealHistory> getPendingHistoryList() {
		return pendingHistoryList;
	}

	public void setPendingHistoryList(List<StudentDealHistory> pendingHistoryList) {
		this.pendingHistoryList = pendingHistoryList;
	}

	public List<StudentDealHistory> getFailedHistoryList() {
		return failedHistoryList;
	}

	public void setFailedHistoryList(List<StudentDealHistory> failedHistories) {
		this.failedHistoryList = failedHistories;
	}

	public List<Product> getAllProducts() {
		return allProducts;
	}
	
	
	public StudentCardPackageList getCurrentCardPackageList() {
		return currentCardPackageList;
	}

	public void setCurrentCardPackageList(
			StudentCardPackageList currentCardPackageList) {
		this.currentCardPackageList = currentCardPackageList;
	}

	public StudentCardPackageList getUnactivatedCardPackageList() {
		return unactivatedCardPackageList;
	}

	public void setUnactivatedCardPackageList(
			StudentCardPackageList unactivatedCardPackageList) {
		this.unactivatedCardPackageList = unactivatedCardPackageList;
	}

	public StudentCardPackageList getFinishedCardPackageList() {
		return finishedCardPackageList;
	}

	public void setFinishedCardPackageList(
			StudentCardPackageList finishedCardPackageList) {
		this.finishedCardPackageList = finishedCardPackageList;
	}

	/**
	 * Maps 140 to the current list, 141 to the unactivated list and 142 to the finished list; any
	 * other key returns null, as does a key whose list was never set. Example: after
	 * setCardPackageList(141, x), getCardPackageList(141) returns x.
	 */
	public StudentCardPackageList getCardPackageList(int key) {
		StudentCardPackageList result = null;
		switch (key) {
		case 140:
			result = getCurrentCardPackageList();
			break;
		case 141:
			result = getUnactivatedCardPackageList();
			break;			
		case 142:
			result = getFinishedCardPackageList();
			break;		
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Uses the same three keys as getCardPackageList; any other key is ignored without error, so
	 * nothing is stored and a later get for it returns null.
	 */
	public void setCardPackageList(int key, StudentCardPackageList cardPackageList) {
		switch (key) {
		case 140:
			setCurrentCardPackageList(cardPackageList);
			break;
		case 141:
			setUnactivatedCardPackageList(cardPackageList);
			break;
		case 142:
			setFinishedCardPackageList(cardPackageList);
			break;				
		default:
			break;			
		}
	}

	/**
	 * 获取产品列表
	 * 
	 * @param listener
	 * @return
	 */
	public NetRequest fetchProductList(OnResponseListener listener) {
		// The map stays empty, but it is still wrapped and serialized so the server receives a
		// "param" value in the same shape as for calls that do carry parameters.
		Map<String, Object> logMap = new HashMap<String, Object>();

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		// The serialized ParamEntity becomes a single string parameter; the serviceId next to it
		// names the server operation.
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "get_product_list");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		// The parser is attached before send, so it is in place when the response arrives and its
		// output is what the listener reads.
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				// On any code other than success, the result is returned with no "result" data, so
				// listeners must check the code before reading it.
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONArray jsonArray = response.getJSONArray("_APP_RESULT_OPT_DATA");
					int c = jsonArray.length();
					List<Product> list = new ArrayList<Product>();
					// Entries that fromJsonSafe cannot turn into a Product are dropped, so the
					// list can be shorter than the array; an empty array gives an empty list
					// rather than null.
					for (int i = 0; i < c; i++) {
						Product product = null;
						String str = jsonArray.getString(i);
						product = JsonUtils.fromJsonSafe(str, Product.class);
						if (product != null) {
							list.add(product);
						}

					}
					result.putData("result", list);
				}
				return result;
			}
		});

		// The request is returned after sending, which gives the caller a handle on the request it
		// started.
		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 获取产品详情
	 * 
	 * @param listener
	 * @return
	 */
	public NetRequest fetchProduct(String productId, OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();

		// The id is the only parameter; the server returns one object, not an array, under the
		// data key.
		logMap.put("product_id", productId);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "get_product");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject obj = response.getJSONObject("_APP_RESULT_OPT_DATA");
					// The Product is stored even when conversion gives null, so on success
					// "result" can still hold null.
					Product product = JsonUtils.fromJsonSafe(obj.toString(), Product.class);
					result.putData("result", product);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 产品充值订单下单
	 * 
	 * @param productType
	 *            产品类型
	 * @param confirm
	 *            确认方式
	 * @param productIds
	 *            产品编号
	 * @param quantity
	 *            购买数量
	 * @param realPay
	 *            实付款
	 * @param payType
	 *            支付方式
	 * @param coupons
	 *            优惠券列表
	 * @param listener
	 *            下单回调
	 * @return
	 */
	public NetRequest recharge(int productType, int confirm,
			ArrayList<String> productIds, int quantity, String realPay,
			int payType, List<String> coupons, boolean isAnotherPay,boolean privilegeFlag,
			OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();
		// The whole id list goes under one key; its JSON form is decided by entityToJson.
		logMap.put("product_id", productIds);
		logMap.put("quantity", quantity);
		logMap.put("real_pay", realPay);
		logMap.put("pay_type", payType);
		logMap.put("confirm", confirm);
		logMap.put("product_type", productType);
		// Coupons are sent only when present, so a null or empty list leaves the key out instead
		// of sending an empty array.
		if (coupons != null && coupons.size() > 0) {
			logMap.put("coupons", coupons);
		}
		// Both booleans are sent as 1 only when true; when false the key is absent rather than
		// sent as 0.
		if (isAnotherPay) {
			logMap.put("is_another_pay", 1);
		}
		if(privilegeFlag){
			logMap.put("privilege_flag", 1);
		}
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "recharge");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					
					// getJSONObject throws JSONException when the data key is missing or not an
					// object, which ends parsing before any order is stored.
					JSONObject json = response.getJSONObject("_APP_RESULT_OPT_DATA");
					AppLogger.debug("StudentManager","FromServer*******:"+json.toString());
					ProductOrder productOrder = JsonUtils.fromJsonSafe(json.toString(), ProductOrder.class);
					
					// sign_map is optional; optJSONObject gives null when it is absent, and the
					// order is then stored without payment parameters.
					JSONObject signJson = json.optJSONObject("sign_map");
					if (signJson != null) {
						WXPayParams wxPayParams = JsonUtils.fromJsonSafe(signJson.toString(), WXPayParams.class);
						// Payment parameters are attached only when their conversion succeeds, so
						// a malformed sign_map leaves the order's previous value in place.
						if (wxPayParams != null) {
							productOrder.setWxPayParams(wxPayParams);
						}
					}
					
					// The order is stored under "result" and then logged; the logging line calls
					// toString on it.
					result.putData("result", productOrder);
					AppLogger.debug("StudentManager","productOrder######:"+productOrder.toString());
					
					
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 获取用户资费信息
	 * 
	 * @param listener
	 * @return
	 */
	public NetRequest queryCards(final int queryType, int startIndex,
			int pageSize, OnResponseListener listener) {
		// queryType is final in the signature because the parser below is an anonymous class that
		// reads it when the response is parsed.
		Map<String, Object> logMap = new HashMap<String, Object>();

		logMap.put("query_type", queryType);
		// Paging values are sent only when query_type is 0; any other type sends query_type alone.
		if (queryType == 0) {
			// 分页参数
			logMap.put("position", startIndex);
			logMap.put("limit", pageSize);
		}
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "query_card");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					List<CardPackage> cardPackageList = new ArrayList<CardPackage>();
					JSONObject jSONObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");
					// Type 1 reads the "current" and "unactivated_list" arrays; every other type,
					// 0 included, reads only "finish_list".
					if (queryType == 1) {
						// 当前及未激活的套餐
						JSONArray currentArray = jSONObject
								.getJSONArray("current");
						JSONArray unactivatedListArray = jSONObject
								.getJSONArray("unactivated_list");
						int c = currentArray.length(); // c为均已激活的套餐
						int u = unactivatedListArray.length(); // u为未激活的套餐
						// Current entries are added first, then unactivated ones, each in array
						// order; for example 2 current and 1 unactivated entry give a 3-item list
						// with the current ones at indexes 0 and 1.
						for (int i = 0; i < c; i++) {
							CardPackage cardPackage = null;
							cardPackage = JsonUtils.fromJsonSafe(
									currentArray.getString(i),
									CardPackage.class);
							if (cardPackage != null) {
								cardPackageList.add(cardPackage);
							}
						}
						for (int i = 0; i < u; i++) {
							CardPackage cardPackage = null;
							cardPackage = JsonUtils.fromJsonSafe(
									unactivatedListArray.getString(i),
									CardPackage.class);

							if (cardPackage != null) {
								cardPackageList.add(cardPackage);
							}
						}
					} else {
						// Both branches require their arrays; getJSONArray throws JSONException if
						// a named array is missing.
						JSONArray finishListArray = jSONObject
								.getJSONArray("finish_list");
						int f = finishListArray.length();
						for (int j = 0; j < f; j++) {
							CardPackage cardPackage = null;
							cardPackage = JsonUtils.fromJsonSafe(
									finishListArray.getString(j),
									CardPackage.class);
							if (cardPackage != null) {
								cardPackageList.add(cardPackage);
							}
						}
					}
					result.putData("result", cardPackageList);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 根据阶段，获取用户资费信息
	 * 
	 * @param queryType
	 *            查询类型
	 * @param startIndex
	 *            查询的起始位置
	 * @param pageSize
	 *            分页大小
	 * @param phaseId
	 *            阶段ID
	 * @param listener
	 * @return
	 */
	public NetRequest queryCardsByPhase(int queryType, int startIndex,
			int pageSize, int phaseId, OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();

		logMap.put("query_type", queryType);
		// Paging follows the same rule as queryCards, and phase_id is always added whatever the
		// type.
		if (queryType == 0) {
			// 分页参数
			logMap.put("position", startIndex);
			logMap.put("limit", pageSize);
		}
		logMap.put("phase_id", phaseId);

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "query_card");
		params.put("param", param);
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jSONObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");
					// The whole data object is first converted to StudentCardPackageList so its
					// other fields come from the server; its package list is then replaced below.
					StudentCardPackageList cardPackageList = JsonUtils
							.fromJsonSafe(jSONObject.toString(),
									StudentCardPackageList.class);
					// If conversion fails, an empty holder is created so the merged list and count
					// can still be returned.
					if (cardPackageList == null) {
						cardPackageList = new StudentCardPackageList();
					}
					List<CardPackage> list = new ArrayList<CardPackage>();

					JSONArray currentArray = jSONObject.getJSONArray("current");
					JSONArray unactivatedListArray = jSONObject
							.getJSONArray("unactivated_list");
					int c = currentArray.length();
					int u = unactivatedListArray.length();
					// Current entries come first and unactivated ones after, which keeps the
					// current items at the front of pkgList.
					for (int i = 0; i < c; i++) {
						CardPackage cardPackage = null;
						cardPackage = JsonUtils.fromJsonSafe(
								currentArray.getString(i), CardPackage.class);
						if (cardPackage != null) {
							list.add(cardPackage);
						}
					}
					for (int i = 0; i < u; i++) {
						CardPackage cardPackage = null;
						cardPackage = JsonUtils.fromJsonSafe(
								unactivatedListArray.getString(i),
								CardPackage.class);

						if (cardPackage != null) {
							list.add(cardPackage);
						}
					}
					cardPackageList.setPkgList(list);
					// activateCount is the raw length of the current array. With 3 current and 2
					// unactivated entries that all convert, pkgList holds 5 items and
					// activateCount is 3, so the first 3 items are the activated ones.
					cardPackageList.setActivateCount(c);
					result.putData("result", cardPackageList);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 获取阶段记录
	 * 
	 * @param cardId
	 *            资费编号
	 * @param orderId
	 *            订单号
	 * @param listener
	 * @return
	 */
	public NetRequest getPeriodRecord(List<String> cardId, String orderId,
			OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();

		// A list of card ids and one order id are sent together; the reply is converted to a
		// single CardPackage.
		logMap.put("card_id", cardId);
		logMap.put("order_id", orderId);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "get_period_record");
		params.put("param", param);
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jSONObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");
					CardPackage cardPackage = JsonUtils.fromJsonSafe(
							jSONObject.toString(), CardPackage.class);
					// "result" is set only when conversion succeeds, so a missing key can mean
					// either a failed response or unreadable data.
					if (cardPackage != null) {
						result.putData("result", cardPackage);
					}
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 获取交易历史
	 * 
	 * @param listener
	 * @return
	 */
	public NetRequest getDealHistory(int historyType, int startIndex,
			int pageSize, OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();

		// This call pages with start_position and limit, while the card queries use position and
		// limit.
		logMap.put("history_type", historyType);
		logMap.put("start_position", startIndex);
		logMap.put("limit", pageSize);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "get_history");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response.getJSONObject("_APP_RESULT_OPT_DATA");
					// getInt requires has_next; the value is copied onto every entry so the caller
					// can check for a next page from any item, and an empty page carries no
					// has_next at all.
					int hasNext = jsonObject.getInt("has_next");
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					int c = jsonArray.length();
					List<StudentDealHistory> list = new ArrayList<StudentDealHistory>();
					for (int i = 0; i < c; i++) {
						StudentDealHistory history = null;
						String str = jsonArray.getString(i);
						history = JsonUtils.fromJsonSafe(str, StudentDealHistory.class);
						if (history != null) {
							history.setHasNext(hasNext);
							list.add(history);
						}

					}
					result.putData("result", list);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 获取订单状态列表
	 * 
	 * @param listener
	 * @return
	 */
	public NetRequest getOrderList(int productType, int startIndex,
			int pageSize, OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();
		// Same paging keys as getDealHistory, filtered by product type instead of history type,
		// and parsed into the same StudentDealHistory model.
		logMap.put("product_type", productType); // 产品类型
		logMap.put("start_position", startIndex);
		logMap.put("limit", pageSize);

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "order_list");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response.getJSONObject("_APP_RESULT_OPT_DATA");
					AppLogger.debug("StudentManager","orderList:"+jsonObject.toString());
					int hasNext = jsonObject.getInt("has_next");
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					int c = jsonArray.length();
					List<StudentDealHistory> list = new ArrayList<StudentDealHistory>();
					for (int i = 0; i < c; i++) {
						StudentDealHistory history = null;
						jsonArray.getString(i);
						AppLogger.debug("StudentManager","c:"+c);
						history = JsonUtils.fromJsonSafe(jsonArray.getString(i), StudentDealHistory.class);
						AppLogger.debug("StudentManager","history:"+history);

						// Entries that fail conversion are dropped and get no has_next; the rest
						// each carry the page's has_next value.
						if (history != null) {
							history.setHasNext(hasNext);
							list.add(history);
						}

					}
					AppLogger.debug("StudentManager","hisList:"+list);

					result.putData("result", list);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 获取订单详情
	 * 
	 * @param listener
	 * @return
	 */
	public NetRequest getOrderDetail(String orderId,
			OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();
		logMap.put("order_id", orderId); // 订单号

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "order_detail");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");

					// The converted order is stored even when it is null, so listeners that read
					// "result" must allow for null.
					ProductOrder productOrder = JsonUtils.fromJsonSafe(
							jsonObject.toString(), ProductOrder.class);
					AppLogger.debug("StudentManager","newOrder: "+productOrder);

					result.putData("result", productOrder);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 获取订单状态流水
	 * 
	 * @param listener
	 * @return
	 */
	public NetRequest recallOrderStatus(String orderId, String errorCode,
			OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();
		logMap.put("order_id", orderId); // 订单号
		// Both values are sent as given; the reply is parsed the same way as getOrderDetail, into
		// one ProductOrder.
		logMap.put("error_code", errorCode); // 编号

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "status_recall");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");

					ProductOrder productOrder = JsonUtils.fromJsonSafe(
							jsonObject.toString(), ProductOrder.class);
					AppLogger.debug("StudentManager","newOrder: "+productOrder);

					result.putData("result", productOrder);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 获取支付失败订单汇总
	 * 
	 * @param listener
	 * @return
	 */
	public NetRequest getFailureOrderSummary(OnResponseListener listener) {
		// No parameters are sent; the data object is converted whole into one FailureOrderSummary.
		Map<String, Object> logMap = new HashMap<String, Object>();

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "get_failure_order");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");

					FailureOrderSummary failureOrderSummary = JsonUtils.fromJsonSafe(
							jsonObject.toString(), FailureOrderSummary.class);
					AppLogger.debug("StudentManager","failureOrderSummary: "+failureOrderSummary);

					result.putData("result", failureOrderSummary);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 获取优惠券列表
	 * 
	 * @return
	 */
	public NetRequest getCouponList(int includeCard, int status,
			long startTime, int count, int category, OnResponseListener listener) {
		// All five arguments are sent on every call; none are left out for zero values.
		AppLogger.debug("StudentManager","category;;;"+category);
		Map<String, Object> logMap = new HashMap<String, Object>();
		logMap.put("include_card", includeCard); // 是否包含卡
		logMap.put("status", status); // 优惠券状态
		// start_time is a long, unlike the int paging positions used by the other list calls.
		logMap.put("start_time", startTime); // 开始返回的时间(long)
		logMap.put("count", count); // count:返回数量(int)
		logMap.put("category", category); // 优惠券类别

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);
		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "get_coupon_list");
		params.put("param", param);
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					AppLogger.debug("StudentManager","response;;;"+result.toString());
					JSONObject jsonObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");
					// has_next is required and copied onto each coupon Product, the same way the
					// history calls mark their entries.
					int hasNext = jsonObject.getInt("has_next");
					JSONArray couponsArray = jsonObject.getJSONArray("coupons");
					int c = couponsArray.length();
					List<Product> proList = new ArrayList<Product>();
					for (int i = 0; i < c; i++) {
						Product product = null;
						product = JsonUtils.fromJsonSafe(
								couponsArray.getString(i), Product.class);

						// Coupons that fail conversion are dropped, so proList can be shorter than
						// the "coupons" array.
						if (product != null) {
							product.setHasNext(hasNext);
							proList.add(product);
						}

					}
					AppLogger.debug("StudentManager","proList;;;"+proList.toString());
					result.putData("result", proList);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;
	}

	/**
	 * 激活兑换码接口
	 * 
	 * @return
	 */
	public NetRequest activateConvertCode(String convertCode,
			OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();
		// Only the code is sent; the parser adds no data.
		logMap.put("convert_code", convertCode); // 兑换码

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "active_convert_code");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				// The success branch does nothing, so the listener gets only the response status
				// and whatever the result already held.
				if (result.getCode() == NetResponse.CODE_SUCESS) {
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);
		return netRequest;
	}

	/**
	 * 获取优惠券数量
	 * 
	 * @return
	 */
	public NetRequest getCouponCount(int category, OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();

		// The category decides which count the server returns; the reply is read into a
		// RechargeRule.
		logMap.put("category", category); // 优惠券类别
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "get_coupon_count");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");

					RechargeRule rechargeRule = JsonUtils.fromJsonSafe(
							jsonObject.toString(), RechargeRule.class);
					AppLogger.debug("StudentManager","getCouponCount rule: "+rechargeRule);

					result.putData("result", rechargeRule);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * 获取优惠券新的通知
	 * 
	 * @return
	 */
	public NetRequest getCouponNewNotify(OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "get_coupon_new_notify");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");

					// getLong requires update_time; it is stored as a boxed Long under "result".
					long updateTime = jsonObject.getLong("update_time");
					result.putData("result", updateTime);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;

	}

	/**
	 * Clears the static reference, so the next getInstance builds a new instance with empty lists
	 * and caches; any caller still holding the old instance keeps using that one.
	 */
	public void release() {
		instance = null;
	}

	/**
	 * 获取用户签到点信息
	 * 
	 * @param listener
	 * @return
	 */
	public NetRequest getUserPointInfo(String accountId,
			OnResponseListener listener) {
		Map<String, Object> logMap = new HashMap<String, Object>();

		// The parameter key is sent exactly as "Accuntid".
		logMap.put("Accuntid", accountId);
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "user_point_info");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");
					// opt returns the raw JSON value, or null when a field is absent, so each
					// value is stored as whatever type the server sent and listeners must cast it.
					result.putData("sigined",
							jsonObject.opt("sigined"));
					result.putData("today_free_count", jsonObject.opt("today_free_count"));
					result.putData("total_point", jsonObject.opt("total_point"));
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;
	}

	/**
	 * 用户签到
	 * 
	 * @param listener
	 * @return
	 */
	public NetRequest getUserCheckPoint(OnResponseListener listener){
		Map<String, Object> logMap = new HashMap<String,Object>();

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		
		// Builds the params from a ready map instead of put calls; the same two keys, serviceId
		// and param, are sent.
		Map<String, String> nameValuePairs = new HashMap<String, String>();
		nameValuePairs.put("serviceId", "user_check_point");
		nameValuePairs.put("param", param);
		RequestParams params = new RequestParams(nameValuePairs);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {

			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				// Uses NetResponse.isSucess rather than comparing the code directly as the other
				// parsers do.
				if (NetResponse.isSucess(result)) {
					JSONObject jsonObject = response
							.getJSONObject("_APP_RESULT_OPT_DATA");
					// 本周签到天数
					result.putData("week_signin_count", jsonObject.optInt("week_signin_count"));
					// 签到累计点数
					result.putData("total_point", jsonObject.optInt("total_point"));
					// 奖励点数
					result.putData("award_point", jsonObject.optInt("award_point"));
					// 获得点数
					result.putData("point_number", jsonObject.optInt("point_number"));
					
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;
		}
	
	/**
	 * 关注或取消关注老师
	 * 
	 * @param isFocus
	 * @return
	 */
	public NetRequest focusTeacher(String teacherId, boolean isFocus, OnResponseListener listener) {
		// The teacher id and flag are logged back to back with no separator.
		AppLogger.debug("StudentManager","toFocusUser:" + teacherId + isFocus);

		Map<String, Object> logMap = new HashMap<String, Object>();
		logMap.put("teacher_id", teacherId); // 教师编号
		logMap.put("type", (isFocus) ? 1 : 2); // 类型type:1=关注,  2=取消关注

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "student_fan_teacher");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					// The reply's "teacher" field is read as a string and converted to UserInfo;
					// only its fan count is passed on, as "fans_num".
					JSONObject jsonObject = response.getJSONObject("_APP_RESULT_OPT_DATA");
					UserInfo teacherInfo = JsonUtils.fromJsonSafe(jsonObject.getString("teacher"), UserInfo.class);
					result.putData("fans_num", teacherInfo.getFansNum());
					AppLogger.debug("StudentManager","toFocusUser : " + response.toString() + " teacherInfo:" + teacherInfo);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;
	}
	
	/**
	 * 取关注的最新消息状态
	 */
	public NetRequest getFocusUserNewMessageCount(OnResponseListener listener){
		AppLogger.debug("StudentManager","getFocusUserNewMessageCount");

		Map<String, Object> logMap = new HashMap<String,Object>();
		logMap.put("buss_type", 1); // 消息通知类型
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "client_notify");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response.getJSONObject("_APP_RESULT_OPT_DATA");
					// optInt gives 0 when "state" is missing, so the listener always gets an int.
					int state = jsonObject.optInt("state"); 
					result.putData("state", state);
					AppLogger.debug("StudentManager","state : " + state);
				}
				return result;
			}
		});
		NetManager.getInstance().send(netRequest);
		return netRequest;
	}
	
	/**
	 * 存储显示的内容的类型
	 */
	public void updatePopupState(int popup){
		// Only 1, 2 and 13 are written to preferences; any other value is ignored and leaves the
		// stored pay type unchanged.
		if (popup == 1
				|| popup == 2
				|| popup == 13) {
			AppConfig.getInstance().getPreferences().setSuccessedPayType(popup);
		}
	}
	
	/**
	 * 获取弹窗的信息
	 */
	public NetRequest getPopupInfo(OnResponseListener listener){
		Map<String, Object> logMap = new HashMap<String,Object>();

		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "popup_info");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response.getJSONObject("_APP_RESULT_OPT_DATA");
					// The popup fields are read with opt methods, so missing fields get default
					// values instead of ending the parse.
					int popup = jsonObject.optInt("popup"); 
					String videoPath = jsonObject.optString("video_path"); 
					JSONArray cardArray = jsonObject.optJSONArray("card_info"); 
					List<Product> cardProduct = new ArrayList<Product>();
					// card_info is optional: when it is absent the list stays empty. Unlike the
					// other loops, this one adds each converted Product even if it is null.
					if(cardArray!=null){
						int c = cardArray.length();
						for (int i = 0; i < c; i++) {
							Product product = null;
							product = JsonUtils.fromJsonSafe(
									cardArray.getString(i), Product.class);
							cardProduct.add(product);
						}
					}
					// Results go under three separate keys, not under "result", so listeners read
					// popup, video_path and card_info one by one.
					result.putData("popup", popup);
					result.putData("video_path", videoPath);
					result.putData("card_info", cardProduct);
					AppLogger.debug("StudentManager","Product cardProduct:" + cardProduct);
				}
				return result;
			}
		});

		NetManager.getInstance().send(netRequest);

		return netRequest;
	}
	
	/**
	 * 获取搜题记录
	 */
	public NetRequest getQuizzerHistory(int subject_id, int start_position, int limit,
			OnResponseListener listener){
		
		Map<String, Object> logMap = new HashMap<String,Object>();
		if(subject_id != 0){
			logMap.put("subject_id", subject_id); // 学科，为0时不传
		}
		logMap.put("start_position", start_position); 
		logMap.put("limit", limit); 
		ParamEntity paramEntity = new ParamEntity();
		paramEntity.setParamters(logMap);

		String param = UplusUtils.entityToJson(paramEntity);
		RequestParams params = new RequestParams();
		params.put("serviceId", "quizzer_history");
		params.put("param", param);
		
		NetRequest netRequest = NetRequestFactory.getHttpNetRequest();
		netRequest.setParams(params);
		netRequest.setOnResponseListener(listener);
		netRequest.setResponseParseListener(new JsonResponseParser() {
			@Override
			public NetResponse parse(JSONObject response, NetResponse result)
					throws JSONException {
				if (result.getCode() == NetResponse.CODE_SUCESS) {
					JSONObject jsonObject = response.getJSONObject("_APP_RESULT_OPT_DATA");
					// has_more is read as a boolean and stored on each item as 1 or 0, matching
					// the int has_next used by the other list calls.
					boolean hasMore = jsonObject.optBoolean("has_more"); // 是否还有记录
					 // These fields are stored under their own keys next to "result" so the caller
					 // gets the totals and subject id with the page.
					 result.putData("total_count", jsonObject.optInt("total_count")); // 记录总数
					 result.putData("client_subject_id", jsonObject.optInt("client_subject_id")); // 学科id
					 result.putData("total_count", jsonObject.optInt("total_count")); // 记录总数
					 
	                JSONArray jsonArray = jsonObject.optJSONArray("list");
	                int c = jsonArray.length();
					List<TeachingHistoryDetailModle> list = new ArrayList<TeachingHistoryDetailModle>();
					for (int i = 0; i < c; i++) {
						TeachingHistoryDetailModle lession = null;
						lession = JsonUtils.fromJsonSafe(jsonArray.getString(i), TeachingHistoryDetailModle.class);
						// Items that fail conversion are dropped and get no has_more flag.
						if (lession != null) {
							lession.setHasMore(hasMore ? 1 : 0);
							list.add(lession);
						}
					}
					result.putData("result", list);
				}
				return result;
			}
		});
		NetManager.getInstance().send(netRequest);
		return netRequest;
		
	}
	
	/**
	 * cache teaching history
	 * @param key
	 * @param list
	 */
	public void cacheTeachingHistory(int key, List<TeachingHistoryDetailModle> list) {
		// Copies the list so that later changes to the caller's list do not change the cache; the
		// items themselves are shared. ArrayList.addAll throws NullPointerException for a null
		// list.
		List<TeachingHistoryDetailModle> cache = new ArrayList<TeachingHistoryDetailModle>();
		cache.addAll(list);
		// Putting a key that is already there replaces the earlier list.
		teachingHistoryCache.put("" + key, cache);
	}
	
	/**
	 * @return cached teaching history list if exist
	 */
	public List<TeachingHistoryDetailModle> getCachedTeachingHistory(int key) {
		// Returns null when nothing is cached for the key; the same string form as
		// cacheTeachingHistory is used, so key 7 finds "7".
		return teachingHistoryCache.get("" + key);
	}
	
	/**
	 * cache toplayout
	 * @param studentId
	 * @param toplayoutData
	 */
	public void cacheToplayout(int studentId, ToplayoutData toplayoutData) {
		// Keyed by the decimal text of studentId; a second call for the same student overwrites
		// the first.
		toplayoutCache.put("" + studentId, toplayoutData);
	}
	
	/**
	 * @return cached toplayout data if exist
	 */
	public ToplayoutData getCachedToplayout(int studentId) {
		// The cast holds because cacheToplayout is the only writer in this class; a student with
		// nothing cached gives null.
		return (ToplayoutData) toplayoutCache.get("" + studentId);
	}
	
	/**
	 * Plain state shared through the singleton; nothing in this class reads or changes these flags
	 * except their accessors, so their meaning is set by the callers.
	 */
	private boolean flagOne;
	private boolean flagTwo;
	private boolean flagThree;
	private int currentStep;
	
	public boolean getFlagOne() {
		return flagOne;
	}

	public void setFlagOne(boolean flag) {
		this.flagOne = flag;
	}

	public boolean getFlagTwo() {
		return flagTwo;
	}

	public void setFlagTwo(boolean flag) {
		this.flagTwo = flag;
	}

	public boolean getFlagThree() {
		return flagThree;
	}

	public void setFlagThree(boolean flag) {
		this.flagThree = flag;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	/**
	 * Any int is accepted; no range is checked.
	 */
	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}
	
}
