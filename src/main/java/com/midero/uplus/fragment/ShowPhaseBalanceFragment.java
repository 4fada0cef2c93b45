/*
 * Shows the current card package as either a remaining-balance clock or an expiry date, turning
 * the text red with warning text when the account is low or near expiry. onCreate pulls the
 * CardPackage from the "card_package" argument, then onCreateView binds the views, shows an empty
 * product label and calls refreshCardInfo, which picks the expiry or balance display by card type
 * and sets or hides the product name. The balance display also reads the trial flag from the local
 * database for the stored account.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.data.DaoManager;
import com.midero.uplus.model.CardPackage;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;

public class ShowPhaseBalanceFragment extends BaseFragment {
    private TextView remainedTimeText;
    private TextView usingCardText;


    /**
     * Null when no arguments or no "card_package" entry were supplied; refreshCardInfo then does
     * nothing and the views keep their layout defaults, apart from the empty product label.
     */
    private CardPackage cardPackage;
    private TextView balanceWarningText;
    private TextView balanceAccountText;
    private TextView titleText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.show_phase_balance_fragment, container, false);
        initViews(rootView);
        // Shows the bracketed label with an empty name first; refreshCardInfo replaces or hides it
        // once a package is present.
        showProductName("");
        refreshCardInfo();
        return rootView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            cardPackage = (CardPackage) bundle.getSerializable("card_package");
        }
    }
    private void initViews(View rootView) {
        remainedTimeText = (TextView) rootView.findViewById(R.id.remained_time_text);
        balanceWarningText = (TextView) rootView.findViewById(R.id.balance_not_enough_warning);
        balanceAccountText = (TextView) rootView.findViewById(R.id.balance_account);
        usingCardText = (TextView) rootView.findViewById(R.id.using_card_txt);
        titleText = (TextView) rootView.findViewById(R.id.center_text_title);
    }
    
    private void showBalance() {
        String account = UserInfoManager.getInstance().getStoredAccount();
        int trial = DaoManager.getInstance().getUserDatabaseDao().getTrial(account);
        titleText.setText(ResourceCache.getString(R.string.remained_balance));
        AppLogger.debug(tag, "get trial from db: " + trial);

        int balance = cardPackage.getBalance();
        // A trial account with a positive balance is shown as 00:00:00 with a warning naming the
        // expiry date, instead of the real balance.
        if (trial == 1 && balance > 0) {
            remainedTimeText.setText("00:00:00");
            remainedTimeText.setTextColor(getActivity().getResources().getColor(R.color.text_color2));
            balanceWarningText.setVisibility(View.VISIBLE);
            String formatedExpireDate = TimeFormatter.getInstance().formatDottedDate(cardPackage.getExpiredDate());
            balanceWarningText.setText(getString(R.string.one_trial_time_warning, formatedExpireDate));
        } else {
            if (balance == 0) {
                AppLogger.debug(tag, "Balance == 0");
                remainedTimeText.setTextColor(getActivity().getResources().getColor(R.color.text_color_red));
                balanceWarningText.setVisibility(View.VISIBLE);
                balanceWarningText.setText(getString(R.string.no_balance_plz_pay));
            } else if (balance > 0 && balance < 600 && !cardPackage.isHasStandByCard()) {
                remainedTimeText.setTextColor(getActivity().getResources().getColor(R.color.text_color_red));
                balanceWarningText.setVisibility(View.VISIBLE);
                balanceWarningText.setText(getString(R.string.balance_not_enough_please_pay));
            } else {
                balanceWarningText.setVisibility(View.INVISIBLE);
                remainedTimeText.setTextColor(getActivity().getResources().getColor(R.color.text_color2));
            }
            // A negative balance matches none of the warning branches, so it gets the normal color
            // and no warning, and is shown as dashes rather than passed to formatClock.
            String balanceStr = balance >= 0 ? TimeFormatter.formatClock(null, balance) : "- - : - - : - -";
            remainedTimeText.setText(balanceStr);
        }
    }
    
    private void showExpiredDate() {
        titleText.setText(ResourceCache.getString(R.string.expired_to_title));
        long expiredDate = cardPackage.getExpiredDate();
        String formatedExpireDate = TimeFormatter.getInstance().formatDottedDate(expiredDate);
        // The long literal keeps 30 days in milliseconds (2,592,000,000) from overflowing int; a
        // date already past gives a negative difference and is also red unless a standby card
        // exists.
        if (expiredDate - System.currentTimeMillis() < 30l*24*3600*1000 && !cardPackage.isHasStandByCard()) {
            remainedTimeText.setTextColor(getActivity().getResources().getColor(R.color.text_color_red));
        } else {
            remainedTimeText.setTextColor(getActivity().getResources().getColor(R.color.text_color2));
        }
        remainedTimeText.setText(formatedExpireDate);
        balanceWarningText.setVisibility(View.INVISIBLE);
    }
    /*
     * 刷新商品信息。
     */
    private void refreshCardInfo(){
        // Card types 3, 4 and 6 show the expiry date; every other type shows the balance.
        if (cardPackage != null) {
            int cardType = cardPackage.getCardType();
            UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
            // The account line is written only while the fragment is attached, since getString
            // needs a context.
            if (isAdded()) {
                balanceAccountText.setText(getString(R.string.balance_account, UplusUtils.getAccountDisplayName(userInfo)));
            }
            if (cardType == 3 || cardType == 4 || cardType == 6) {
                showExpiredDate();
            } else {
                showBalance();
            }
            if (!TextUtils.isEmpty(cardPackage.getProductName())) {
                showProductName(cardPackage.getProductName());
            } else {
                hideProductName();
            }
        }
    }
    
    /*
     * 现在使用的商品信息
     */
    private void showProductName(String productName) {
        usingCardText.setText(getString(R.string.big_bold_bracket, productName));
        usingCardText.setVisibility(View.VISIBLE);
    }
    
    private void hideProductName() {
        usingCardText.setVisibility(View.GONE);
    }
}
