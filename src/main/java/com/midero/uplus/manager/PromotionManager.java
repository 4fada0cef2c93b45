package com.midero.uplus.manager;

/**
 * 优惠活动管理: whether there are promotions the user has not seen yet (PromotionsActivity clears
 * it when the page is opened).
 */
public class PromotionManager {
	private static PromotionManager instance;

	public boolean hasNewPromotion = false;

	private PromotionManager() {
	}

	public static synchronized PromotionManager getInstance() {
		if (instance == null) {
			instance = new PromotionManager();
		}
		return instance;
	}
}
