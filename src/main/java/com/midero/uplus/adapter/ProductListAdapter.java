/*
 * Binds products to a list as card rows or coupon rows, chosen by each product's coupon type. Rows
 * are styled as usable when mode is 1, and greyed with a seal otherwise. In a selectable coupon
 * list, a tap toggles the product in a selection list taken from StudentManager at construction.
 * Before toggling it checks the lock state, the available amount and the stacking rule, then
 * redraws so check marks follow the selection. Elsewhere, taps open explanatory dialogs whose
 * confirm button goes to a purchase or detail screen picked by the product's category or phase.
 */
package com.midero.uplus.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.MainActivity;
import com.midero.teaching.student.StudentManager;
import com.midero.uplus.model.Product;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.DialogUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.ButtonDialog;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.ViewFinder;

import java.util.List;

/**
 * 课时券、卡 列表 mode 1：可用的券、卡；其他：已使用、已过期或已作废的券、卡
 */

public class ProductListAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, decode bitmaps, build dialogs and start activities.
     * handleCardDialogAction casts it to Activity for category 2, so on that path it must be an
     * Activity.
     */
    private Context context;
    private List<Product> products;
    /**
     * 1 selects the usable styling and click behaviour; any other value draws rows greyed, with a
     * seal chosen by seal_state.
     */
    private int mode;
    /**
     * When true, coupon rows toggle selection on tap and show a check tag; card rows are not
     * affected.
     */
    private boolean selectable;
    /**
     * Set when a coupon with canRepeat 2 is added and cleared when that coupon is removed. While
     * it is set, every further addition is refused with the stacking dialog.
     */
    private boolean hasRepeatableSelected;
    /**
     * Each coupon's total price is compared against this before selection; a coupon whose total
     * price is higher cannot be selected.
     */
    private float availableAmount;// 可用的商品最大总值
    /**
     * Selection lives in the list obtained from StudentManager when the adapter is built, so
     * additions and removals here act on that list. Whether a product counts as selected depends
     * on contains, and so on Product's equals.
     */
    private List<Product> selectedProducts = StudentManager.getInstance()
            .getAllProducts();
    /**
     * Created on the first refused addition and reused for later ones.
     */
    private ButtonDialog superposeDialog;

    public ProductListAdapter(Context context, int mode, boolean selectable,
                              List<Product> products, float availableAmount) {
        super();
        this.context = context;
        this.products = products;
        this.mode = mode;
        this.selectable = selectable;
        this.availableAmount = availableAmount;
    }

    /**
     * Only swaps the reference; rows are not redrawn until notifyDataSetChanged is called. A null
     * list makes getCount return 0.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of failing.
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow a product across setProducts.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts, card and coupon, so the ListView hands back a recycled convertView only
        // for a row of the same type.
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // Coupon type 1 maps to view type 0, the card layout; any other coupon type, for example
        // 2, maps to view type 1, the coupon layout. getView uses this value to pick both the
        // layout and the binding branch.
        return ((Product) getItem(position)).getCouponType() == 1 ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // Inflation happens only when no recycled row is given; a recycled one already has the
        // right layout because of getItemViewType.
        if (convertView == null) {
            if (viewType == 0) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.card_list_item, parent, false);

            } else {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.coupon_item_layout, parent, false);
            }

        }
        // Every view below is reset on each bind, because the row may be a recycled one that
        // showed another product.
        final Product product = (Product) getItem(position);
        if (viewType == 0) {
            LinearLayout tagLayout = ViewFinder.findCachedView(
                    R.id.buy_count_tag_ll, convertView);
            ImageView tagEdge = ViewFinder.findCachedView(
                    R.id.buy_count_tag_edge, convertView);
            // The buy-count tag, its edge, the price block and the bottom line are hidden on every
            // card row in this list.
            tagLayout.setVisibility(View.GONE);
            tagEdge.setVisibility(View.GONE);
            RelativeLayout cardLayout = ViewFinder.findCachedView(
                    R.id.card_layout, convertView);
            ImageView cardBg = ViewFinder.findCachedView(R.id.bg_card_iv,
                    convertView);
            TextView cardName = ViewFinder.findCachedView(R.id.card_type_text,
                    convertView);
            TextView cardPeriod = ViewFinder.findCachedView(R.id.card_balance,
                    convertView);
            TextView price = ViewFinder.findCachedView(R.id.card_price_text,
                    convertView);
            TextView expiriedText = ViewFinder.findCachedView(
                    R.id.expiry_text, convertView);
            TextView phaseText = ViewFinder.findCachedView(R.id.teaching_phase,
                    convertView);
            ImageView seal = ViewFinder.findCachedView(R.id.seal_expiried,
                    convertView);
            View bottomLineView = ViewFinder.findCachedView(
                    R.id.buttom_line_view, convertView);
            RelativeLayout priceLayout = ViewFinder.findCachedView(
                    R.id.ll_price, convertView);
            priceLayout.setVisibility(View.GONE);

            bottomLineView.setVisibility(View.GONE);

            // Usable cards get a background chosen by card_type 1 to 5, with any other value
            // falling back to the practice background, and they show no seal.
            if (mode == 1) {
                switch (product.getCard_type()) {
                    case 1:
                        // The bitmap is decoded again on every bind, recycled rows included.
                        cardBg.setImageBitmap(UplusUtils.decodeBitmapFromRaw(
                                context, R.drawable.card_big_practice));
                        break;
                    case 2:
                        cardBg.setImageBitmap(UplusUtils.decodeBitmapFromRaw(
                                context, R.drawable.card_big_week));
                        break;
                    case 3:
                        cardBg.setImageBitmap(UplusUtils.decodeBitmapFromRaw(
                                context, R.drawable.card_big_month));
                        break;
                    case 4:
                        cardBg.setImageBitmap(UplusUtils.decodeBitmapFromRaw(
                                context, R.drawable.card_big_semeter));
                        break;
                    case 5:
                        cardBg.setImageBitmap(UplusUtils.decodeBitmapFromRaw(
                                context, R.drawable.card_big_free));
                        break;
                    default:
                        cardBg.setImageBitmap(UplusUtils
                                .decodeBitmapFromRaw(context,
                                        R.drawable.card_big_practice));
                        break;
                }
                seal.setVisibility(View.GONE);
                // Tapping a usable card explains it and offers to open the card detail for the
                // product's phase id.
                cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCommonCardDialog(product.getPhase_id());
                    }
                });
            } else {
                // Used, expired or void cards share one grey background and show the seal chosen
                // by seal_state.
                cardBg.setImageBitmap(UplusUtils.decodeBitmapFromRaw(context,
                        R.drawable.card_big_used));
                setSealState(product.getSeal_state(), seal);
                seal.setVisibility(View.VISIBLE);

            }
            cardName.setText(product.getProduct_name());
            phaseText
                    .setText(context
                            .getString(R.string.serial_num_exchange_with_bracket));
            // INVISIBLE hides the label but keeps its space, so row height does not change.
            phaseText.setVisibility(View.INVISIBLE);

            // Card types accepted by UplusUtils.isMatchedStatus show a period name. Other types
            // show the period, held in seconds, as whole minutes.
            if (UplusUtils.isMatchedStatus(product.getCard_type())) {
                cardPeriod.setText(product.getPeriodTypeName());
            } else {
                // Example: a period of 5400 seconds shows 90 minutes, while 59 seconds shows 0,
                // because the division truncates.
                int minute = secondsToMinutes(product.getPeriod());
                cardPeriod.setText(String.format(
                        context.getString(R.string.input_minute), ""
                                + minute));
            }
            // The float price is formatted by TimeFormatter.formatDecimal, then inserted into the
            // currency template.
            String s = TimeFormatter.formatDecimal(Float.valueOf(product.getPrice()));
            price.setText(String.format(
                    context.getString(R.string.cny_yuan), "" + s));

            // The expiry number is placed in the expiry_date template as is.
            int expriy = product.getExpiry();
            expiriedText.setText(String.format(
                    context.getString(R.string.expiry_date), ""
                            + expriy));

        } else {
            // Coupon branch: text, colours, background, check tag and click listener are all set
            // again on every bind.
            LinearLayout mainLayout = ViewFinder.findCachedView(
                    R.id.coupon_inner_layout, convertView);
            TextView price = ViewFinder.findCachedView(R.id.coupon_price,
                    convertView);
            TextView couponName = ViewFinder.findCachedView(R.id.coupon_name,
                    convertView);
            TextView expiredTime = ViewFinder.findCachedView(R.id.expiried_time,
                    convertView);
            TextView tv_description = ViewFinder.findCachedView(
                    R.id.description, convertView);
            ImageView checkTag = ViewFinder.findCachedView(R.id.check_tag,
                    convertView);
            ImageView seal = ViewFinder.findCachedView(R.id.seal_expiried,
                    convertView);
            ImageView lockedTag = ViewFinder.findCachedView(R.id.locked_tag,
                    convertView);
            TextView priceUnit = ViewFinder.findCachedView(
                    R.id.coupon_price_unit, convertView);
            TextView priviledgeTv = ViewFinder.findCachedView(
                    R.id.privilege_type_tv, convertView);

            // Name, end date, description and price are set before the styling below decides their
            // colours.
            couponName.setText(product.getProduct_name());

            // The end time is formatted as an ISO date and placed into the expiry_to template.
            String expiredTimeStr = TimeFormatter.getInstance()
                    .formatIsoDate(product.getEndTime());

            expiredTime.setText(context.getString(R.string.expiry_to,
                    expiredTimeStr));
            tv_description.setText(product.getDescription());
            // The price is cast to int, so fractions are dropped: 19.9 shows as 19.
            price.setText("" + (int) product.getPrice());
            // 可用
            if (mode == 1) {
                // A usable coupon starts from the normal background; a locked one then overrides
                // it with the used background and grey text.
                mainLayout.setBackgroundResource(R.drawable.coupon_item_normal);
                seal.setVisibility(View.GONE);
                // Locked coupons stay in the usable list but look disabled and show the lock tag.
                if (product.isLocked()) {
                    // 被锁定
                    mainLayout
                            .setBackgroundResource(R.drawable.coupon_item_used);
                    lockedTag.setVisibility(View.VISIBLE);
                    // Every text view is greyed with text_color4, matching the unusable styling
                    // below.
                    priceUnit.setTextColor(ResourceCache
                            .getColor(R.color.text_color4));
                    price.setTextColor(ResourceCache
                            .getColor(R.color.text_color4));
                    couponName.setTextColor(ResourceCache
                            .getColor(R.color.text_color4));
                    expiredTime.setTextColor(ResourceCache
                            .getColor(R.color.text_color4));
                    tv_description.setTextColor(ResourceCache
                            .getColor(R.color.text_color4));
                    priviledgeTv.setTextColor(ResourceCache
                            .getColor(R.color.text_color4));
                } else {
                    // 可用
                    mainLayout
                            .setBackgroundResource(R.drawable.coupon_item_normal);
                    lockedTag.setVisibility(View.GONE);

                    priceUnit.setTextColor(ResourceCache
                            .getColor(R.color.orange));
                    priviledgeTv.setTextColor(ResourceCache
                            .getColor(R.color.orange));
                    price.setTextColor(ResourceCache
                            .getColor(R.color.orange));
                    couponName.setTextColor(ResourceCache
                            .getColor(R.color.text_color2));
                    expiredTime.setTextColor(ResourceCache
                            .getColor(R.color.text_color3));

                    tv_description.setTextColor(ResourceCache
                            .getColor(R.color.text_color3));
                }

            } else {

                // 不可用
                mainLayout.setBackgroundResource(R.drawable.coupon_item_used);
                // Seal states other than 1, 2 and 3 set no image, so the ImageView keeps what it
                // showed before.
                setSealState(product.getSeal_state(), seal);
                seal.setVisibility(View.VISIBLE);
                mainLayout.setBackgroundResource(R.drawable.coupon_item_used);
                lockedTag.setVisibility(View.GONE);
                priceUnit.setTextColor(ResourceCache
                        .getColor(R.color.text_color4));
                price.setTextColor(ResourceCache.getColor(R.color.text_color4));
                couponName
                        .setTextColor(ResourceCache.getColor(R.color.text_color4));
                expiredTime
                        .setTextColor(ResourceCache.getColor(R.color.text_color4));
                tv_description.setTextColor(ResourceCache
                        .getColor(R.color.text_color4));
                priviledgeTv
                        .setTextColor(ResourceCache.getColor(R.color.text_color4));

            }

            // 优惠类型：-1通用，0卡，1直播课，2预约
            switch (product.getCategory()) {
                case -1:
                    priviledgeTv.setText(ResourceCache.getString(R.string.privilege_common));
                    break;
                case 0:
                    priviledgeTv.setText(ResourceCache.getString(R.string.privilege_card));
                    break;
                case 1:
                    priviledgeTv.setText(ResourceCache.getString(R.string.privilege_live));
                    break;
                case 2:
                    priviledgeTv.setText(ResourceCache.getString(R.string.privilege_reserve));
                    break;
                default:
                    break;
            }

            // Order of checks on tap: lock first, then the available amount, then removal if
            // already selected, otherwise the stacking rule before adding.
            if (selectable) {
                mainLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A locked coupon only shows a toast; the selection is untouched.
                        if (product.isLocked()) {
                            showToast(ResourceCache
                                    .getString(R.string.locked_coupon_toast));
                        } else {
                            // Example: with availableAmount 100 and a coupon whose total price is
                            // 150, the toast appears and nothing changes. At a total price of 100
                            // the coupon passes this check.
                            if (availableAmount < product.getTotalPrice()) {
                                showToast(ResourceCache
                                        .getString(R.string.coupons_total_price_not_satisfied));
                            } else {
                                // Tapping a selected coupon removes it. Removing the canRepeat 2
                                // coupon clears the flag, so other coupons can be added again.
                                if (selectedProducts.contains(product)) {
                                    selectedProducts.remove(product);
                                    if (product.getCanRepeat() == 2) {
                                        hasRepeatableSelected = false;
                                    }
                                } else {
                                    // Stacking rule: a canRepeat 2 coupon may only be selected
                                    // alone. Example: with the selection empty, tapping a
                                    // canRepeat 2 coupon adds it and sets the flag, and a
                                    // following tap on any other coupon shows the dialog. With one
                                    // ordinary coupon selected, tapping a canRepeat 2 coupon also
                                    // shows the dialog.
                                    if (hasRepeatableSelected) {
                                        showSuperposeDialog();
                                        // Returning here skips notifyDataSetChanged, since the
                                        // selection did not change.
                                        return;
                                    }
                                    if (product.getCanRepeat() == 2) {
                                        if (selectedProducts.size() > 0) {
                                            showSuperposeDialog();
                                            return;
                                        } else {
                                            hasRepeatableSelected = true;
                                        }
                                    } else if (selectedProducts.size() > 0
                                            && selectedProducts.get(0).getCanRepeat() == 2) {
                                        // Also refuses when the first entry of the shared list is
                                        // a canRepeat 2 coupon that the flag does not track, for
                                        // example one added outside this adapter. Only the first
                                        // entry is checked.
                                        showSuperposeDialog();
                                        return;
                                    }
                                    selectedProducts.add(product);
                                }
                                // Redraws every row so the check tags match the new selection.
                                notifyDataSetChanged();

                            }
                        }
                    }
                });
                // The check tag is worked out from the shared list on each bind, so recycled rows
                // show the right state.
                if (selectedProducts.contains(product)) {
                    checkTag.setVisibility(View.VISIBLE);
                } else {
                    checkTag.setVisibility(View.GONE);
                }

            } else {
                // Without selection, a tap on a locked coupon shows a toast. An unlocked coupon in
                // a usable list opens its category dialog, and in other modes does nothing.
                mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (product.isLocked()) {
                            showToast(ResourceCache
                                    .getString(R.string.locked_coupon_toast));
                        } else if (mode == 1) {
                            showCategoryDialog(product.getCategory());
                        }
                    }
                });
            }

        }
        return convertView;
    }

    /**
     * The dialog is built on first use and kept. show is called on every refusal, including right
     * after it is built.
     */
    private void showSuperposeDialog() {
        if (superposeDialog == null) {
            superposeDialog = DialogUtils.showSingleButtonDialog(context,
                    false,
                    ResourceCache.getString(R.string.can_not_superpose_with_another_coupon),
                    ResourceCache.getString(R.string.i_know));
        }
        superposeDialog.show();
    }

    /**
     * Maps the coupon category to a title, tip text and action button label, then shows them in a
     * CommonDialog. On confirm it navigates through handleCardDialogAction with the same category.
     * Categories -1 and 0 both use the card purchase button text.
     */
    private void showCategoryDialog(int category) {
        String title = null;
        // Card tips are the default. For a category outside -1 to 2, title and buttonText stay
        // null.
        String tips = ResourceCache.getString(R.string.privilege_card_tips);
        String buttonText = null;
        switch (category) {
            case -1:
                title = ResourceCache.getString(R.string.privilege_common);
                buttonText = ResourceCache.getString(R.string.go_to_buy_card);
                tips = ResourceCache.getString(R.string.privilege_common_tips);
                break;
            case 0:
                title = ResourceCache.getString(R.string.privilege_card);
                buttonText = ResourceCache.getString(R.string.go_to_buy_card);
                tips = ResourceCache.getString(R.string.privilege_card_tips);
                break;
            case 1:
                title = ResourceCache.getString(R.string.privilege_live);
                buttonText = ResourceCache.getString(R.string.go_to_buy_course);
                tips = ResourceCache.getString(R.string.privilege_course_tips);
                break;
            case 2:
                title = ResourceCache.getString(R.string.privilege_reserve);
                buttonText = ResourceCache.getString(R.string.go_to_buy_reserve);
                tips = ResourceCache.getString(R.string.privilege_reserve_tips);
                break;
            default:
                break;
        }
        // The tip text is wrapped in a TextView from UplusUtils.createLeftTextView and passed to
        // the dialog as its body.
        TextView btView = UplusUtils.createLeftTextView(tips, context);
        final CommonDialog commonDialog = new CommonDialog(context, btView,
                new String[]{title, ResourceCache.getString(R.string.i_know),
                        buttonText}, 0);
        commonDialog.setTitleText(title);
        commonDialog.setCustomText(tips);
        commonDialog.setRightText(buttonText);
        commonDialog.setRightTextColor(ResourceCache.getColor(R.color.text_color0));
        // Final copy so the anonymous listener can capture the category.
        final int cat = category;
        DialogListener callback = new DialogListener() {

            @Override
            public void onConfirm(Object result) {
                // The dialog is dismissed before navigating, so it is closed before the next
                // screen starts.
                if (commonDialog != null) {
                    commonDialog.dismiss();
                }
                handleCardDialogAction(cat);
            }

            @Override
            public void onCancel(Object result) {
                if (commonDialog != null) {
                    commonDialog.dismiss();
                }
            }

            @Override
            public void onDismiss(Object result) {
            }
        };
        commonDialog.setCallback(callback);
        commonDialog.show();
    }

    /**
     * Explains the card in a two-button dialog. Confirm dismisses it and opens the card detail for
     * phaseId through openCardDetail; cancel only dismisses it.
     */
    private void showCommonCardDialog(final int phaseId) {
        TextView btView = UplusUtils.createLeftTextView(
                ResourceCache.getString(R.string.common_card_description),
                context);
        final CommonDialog commonDialog = new CommonDialog(context, btView,
                new String[]{ResourceCache.getString(R.string.i_know),
                        ResourceCache.getString(R.string.take_a_look)},
                1);
        commonDialog.setCustomText(ResourceCache.getString(R.string.common_card_description));
        DialogListener callback = new DialogListener() {

            @Override
            public void onConfirm(Object result) {
                if (commonDialog != null) {
                    commonDialog.dismiss();
                }
                openCardDetail(phaseId);
            }

            @Override
            public void onCancel(Object result) {
                if (commonDialog != null) {
                    commonDialog.dismiss();
                }
            }

            @Override
            public void onDismiss(Object result) {
            }
        };
        commonDialog.setCallback(callback);
        commonDialog.show();
        commonDialog.setRightText(ResourceCache
                .getString(R.string.take_a_look));
        commonDialog.setRightTextColor(ResourceCache
                .getColor(R.color.text_color0));
    }

    /**
     * Integer division: 125 seconds gives 2.
     */
    private int secondsToMinutes(int time) {
        return time / 60;
    }

    /**
     * Categories -1 and 0 both open the recharge screen for the user's current study phase, read
     * from UserInfoManager. Category 1 opens MainActivity on the live lesson tab, category 2 opens
     * the reserve lesson tab, and any other value does nothing.
     */
    private void handleCardDialogAction(final int category) {
        // 点击某卡，前往购买
        switch (category) {
            case -1:
                ActivityNavigator.openPhaseRecharge(context, UserInfoManager
                        .getInstance().getStudyPhase());
                break;
            case 0:
                ActivityNavigator.openPhaseRecharge(context, UserInfoManager
                        .getInstance().getStudyPhase());
                break;
            case 1: {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("INTENT_PARAM_TAB", "LIVE_LESSON");
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity
                // in the task instead of stacking a new screen over them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                break;
            }
            case 2:
                // Needs context to be an Activity; any other Context throws ClassCastException
                // here.
                ActivityNavigator.openReserveLessonTabAndEnable((Activity) context);
                break;
            default:
                break;
        }
    }

    private void openCardDetail(int phaseId) {
        ActivityNavigator.openStudentFigureAndPay(context, phaseId);
    }

    /**
     * 设置卡的状态
     *
     * @param seal_state 禁用（1已经使用，2,已过期，3已作废）
     */
    private void setSealState(int seal_state, ImageView seal) {
        // 1 shows the used seal, 2 the expired seal and 3 the cancelled seal; any other value
        // leaves the current image.
        switch (seal_state) {
            case 1:
                seal.setImageResource(R.drawable.seal_used);
                break;
            case 2:
                seal.setImageResource(R.drawable.seal_expiried);
                break;
            case 3:
                seal.setImageResource(R.drawable.seal_canceled);
                break;

            default:
                break;
        }

    }

    private void showToast(String msg) {
        UplusUtils.showCenterToast(msg);
    }

}
