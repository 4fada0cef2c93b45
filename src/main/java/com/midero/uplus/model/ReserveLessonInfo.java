/*
 * Jackson-bound record for one reserved lesson: each field is read from and written to the
 * snake_case JSON key in its @JsonProperty, and unknown keys are ignored. The nested interfaces
 * hold the int codes the code stores in buyState, lessonState, lessonOperate and refundEnterType,
 * along with the reserve type codes. Three @JsonIgnore flags (hasOpen, isBuySelected,
 * isConflictWithLiveLesson) are never read from or written to JSON, so only their setters change
 * them. Getters and setters copy values with no checks, so any int or float is accepted. The only
 * computed member is hasCoupon.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**定义预定课件信息 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReserveLessonInfo implements Serializable
{

    /**
     * 序列化id
     */
    private static final long serialVersionUID = 1L;

    /** 定义购买状态 */
    public static interface BuyState
    {
        /** 未购买的 */
        int UNSOLD = 1;

        /** 锁定 */
        int LOCK = 2;

        /** 已经购买 */
        int SOLD = 3;
    }

    /** 定义预约的类型 */
    public static interface ReserveType
    {
        /** 全部的预约 */
        int ALL = -1;

        /** 未开始的预约 */
        int UNFINISHED_LESSON = 1;

        /** 历史预约 */
        int HISTORY_LESSON = 2;
    }

    /** 定义预约课程客户端操作类型 */
    public static interface LessonOperate
    {
        /** 关闭 */
        int CLOSE = 0;

        /** 开启 */
        int OPEN = 1;

        /** 默认值 */
        int NO = -1;
    }

    /** 定义退款的订单流程 */
    public static interface RefundEnterType
    {
        /** 申请退款 */
        int APPLY_REFUND = 1;
        /** 查询退款 */
        int QURREY_REFUND = 2;
        /** 联系客服 */
        int contact_customer = 3;

    }

    /** 定义预定课程的状态 */
    public static interface ILessonState
    {
        /** 未上课，可进课堂 */
        public static final int READY = 1;

        /** 正在上课 */
        public static final int GOING = 2;

        /** 课程结束 */
        public static final int END = 3;

        /** 取消上课 */
        public static final int CANCEL = 4;

        /** 过期不能上课 */
        public static final int EXPIRED = 5;

        /** 即将开课 */
        public static final int OPEN_SOON = 11;

    }

    /** id */
    @JsonProperty("id")
    private String id;

    /** 购买状态，取值见 BuyState */
    @JsonProperty("buy_status")
    private int buyState = BuyState.UNSOLD;

    /**
     * 课件状态，取值见 ILessonState
     */
    @JsonProperty("begin_end_status")
    private int lessonState;

    /** 讲师账号 */
    @JsonProperty("teacher_account")
    private String teacherAccount;

    /** 预计开始时间 */
    @JsonProperty("expected_begin_time")
    private long beginTime;

    /** 预计结束时间 */
    @JsonProperty("expected_end_time")
    private long endTime;

    /** 当前课件条目的价格 */
    @JsonProperty("price")
    private float price;

    /** 购买账号 */
    @JsonProperty("buyer_account")
    private String buyerAccount;

    /** 实际上课时长 */
    @JsonProperty("real_tutor_duration")
    private long realTutorDuration;

    /** 取消原因 */
    @JsonProperty("cancel_reason_str")
    private String cancelReason;

    /** 获取购买者信息 */
    @JsonProperty("buyer_short_info")
    private UserInfo studentShortInfo;

    /** 获取老师账号信息 */
    @JsonProperty("teacher_short_info")
    private UserInfo teacherShortInfo;

    /**
     * 预约课，花朵数目
     */
    @JsonProperty("flower_count")
    private int flowerCount;
    /**
     * 客户端操作，取值见 LessonOperate
     */
    @JsonProperty("operate")
    private int lessonOperate = -1;

    /** 操作失败返回提示 */
    @JsonProperty("err_str")
    private String operateError;

    @JsonIgnore
    private boolean hasOpen;

    /** 标识当前课件是否可选 */
    @JsonIgnore
    private boolean isBuySelected;
    /** 标识当前课件和直播课时间是否冲突 */
    @JsonIgnore
    private boolean isConflictWithLiveLesson;
    /**退款金额*/
    @JsonProperty("refund_money")
    private float refunMoney;

    /**退款原因*/
    @JsonProperty("refund_reason")
    private String refundReason;

    /**退款状态*/
    @JsonProperty("refund_status")
    private int refundStatus;

    /**退款时间*/
    @JsonProperty("refund_time")
    private long refundTime;

    /** 退款的流程，取值见 RefundEnterType */
    @JsonProperty("refund_enter_type")
    private int refundEnterType;

    /** 支付时间 */
    @JsonProperty("pay_time")
    private long payTime;

    /**
     * Filled from the real_pay key. Like price, coupon and the refund amount it is a float, so
     * decimal amounts are binary approximations; for example, 0.1f is not exactly 0.1.
     */
    @JsonProperty("real_pay")
    private float realPay;

    /**退款原因列表*/
    @JsonProperty("refund_reason_list")
    private List<RefundInfo> refundReasonList;

    /** 支付类型 */
    @JsonProperty("pay_type")
    private int payType;

    /** 优惠金额：coupon */
    @JsonProperty("coupon")
    private float coupon;

    /** 是否是促销讲师 */
    @JsonProperty("is_privilege_tutor")
    private boolean isPromotionLesson;

    /** 促销月份：privilege_moth */
    @JsonProperty("privilege_moth")
    private int promotionMoth;

    /**
     * Returns true only when coupon is strictly above zero. For example, 5.0f gives true, while
     * 0f, any negative value or NaN gives false, because NaN > 0f is false.
     */
    public boolean hasCoupon() {
        return coupon > 0f;
    }

    public float getCoupon() {
        return coupon;
    }

    /**
     * Any value is stored as given, and it decides hasCoupon directly; setting 0f makes hasCoupon
     * return false.
     */
    public void setCoupon(float coupon) {
        this.coupon = coupon;
    }

    public boolean isPromotionLesson() {
        return isPromotionLesson;
    }

    /**
     * Sets the field that Jackson maps to the is_privilege_tutor key.
     */
    public void setPromotionLesson(boolean isPromotionLesson) {
        this.isPromotionLesson = isPromotionLesson;
    }

    public int getPromotionMoth() {
        return promotionMoth;
    }

    /**
     * Stores the privilege_moth value with no range check; it stays 0 when the key is absent.
     */
    public void setPromotionMoth(int promotionMoth) {
        this.promotionMoth = promotionMoth;
    }

    /**
     * Filled from the overdue key, and false when the key is absent. It is read through getOverdue
     * rather than an is-prefixed getter.
     */
    @JsonProperty("overdue")
    private boolean overdue;
    /**
     * Filled from contact_id, and null when the key is absent.
     */
    @JsonProperty("contact_id")
    private String contactId;
    /**
     * Filled from the replayer_list key, and null when the key is absent rather than an empty
     * list.
     */
    @JsonProperty("replayer_list")
    private ArrayList<ReservePlayBackBean>playBackList;
    /**
     * Filled from inform_reason, and 0 when the key is absent.
     */
    @JsonProperty("inform_reason")
    private int informReason;

    public boolean getOverdue() {
        return overdue;
    }

    public void setOverdue(boolean overdue) {
        this.overdue = overdue;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * object. It may be null.
     */
    public ArrayList<ReservePlayBackBean> getPlayBackList() {
        return playBackList;
    }

    public void setPlayBackList(ArrayList<ReservePlayBackBean> playBackList) {
        this.playBackList = playBackList;
    }

    public int getInformReason() {
        return informReason;
    }

    public void setInformReason(int informReason) {
        this.informReason = informReason;
    }

    public float getRefunMoney() {
        return refunMoney;
    }

    /**
     * Stores the value behind the refund_money key; the field and accessor names keep the spelling
     * refunMoney.
     */
    public void setRefunMoney(float refunMoney) {
        this.refunMoney = refunMoney;
    }

    public String getRefundReason() {
        return refundReason;
    }

    public void setRefundReason(String refundReason) {
        this.refundReason = refundReason;
    }

    public int getRefundStatus() {
        return refundStatus;
    }

    public void setRefundStatus(int refundStatus) {
        this.refundStatus = refundStatus;
    }

    public long getRefundTime() {
        return refundTime;
    }

    public void setRefundTime(long refundTime) {
        this.refundTime = refundTime;
    }

    public int getRefundEnterType() {
        return refundEnterType;
    }

    /**
     * Expects one of the RefundEnterType codes 1 to 3, but any int is stored.
     */
    public void setRefundEnterType(int refundEnterType) {
        this.refundEnterType = refundEnterType;
    }

    public long getPayTime() {
        return payTime;
    }

    public void setPayTime(long payTime) {
        this.payTime = payTime;
    }

    public float getRealPay() {
        return realPay;
    }

    public void setRealPay(float realPay) {
        this.realPay = realPay;
    }

    /**
     * Returns the stored list reference, which may be null when refund_reason_list was absent.
     */
    public List<RefundInfo> getRefundReasonList() {
        return refundReasonList;
    }

    public void setRefundReasonList(List<RefundInfo> refundReasonList) {
        this.refundReasonList = refundReasonList;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Expects a BuyState code from 1 to 3, but any int is accepted. The field starts at UNSOLD, so
     * records whose JSON lacks buy_status read as unsold.
     */
    public void setBuyState(int buyState) {
        this.buyState = buyState;
    }

    public int getBuyState() {
        return this.buyState;
    }

    /**
     * There is no default, so a record without begin_end_status yields 0, which matches none of
     * the ILessonState codes (1 to 5 and 11).
     */
    public int getLessonState() {
        return lessonState;
    }

    public void setLessonState(int lessonState) {
        this.lessonState = lessonState;
    }

    public String getTeacherAccount() {
        return teacherAccount;
    }

    public void setTeacherAccount(String teacherAccount) {
        this.teacherAccount = teacherAccount;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public long getRealTutorDuration() {
        return realTutorDuration;
    }

    public void setRealTutorDuration(long realTutorDuration) {
        this.realTutorDuration = realTutorDuration;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    /**
     * Returns -1, which is LessonOperate.NO, when the operate key was absent. 0 and 1 mean CLOSE
     * and OPEN.
     */
    public int getLessonOperate() {
        return lessonOperate;
    }

    public void setLessonOperate(int lessonOperate) {
        this.lessonOperate = lessonOperate;
    }

    public String getOperateError() {
        return operateError;
    }

    public void setOperateError(String operateError) {
        this.operateError = operateError;
    }

    public boolean isHasOpen() {
        return hasOpen;
    }

    public void setHasOpen(boolean hasOpen) {
        this.hasOpen = hasOpen;
    }

    public boolean isBuySelected() {
        return isBuySelected;
    }

    public void setBuySelected(boolean isBuySelected) {
        this.isBuySelected = isBuySelected;
    }

    /**
     * Client-side flag set by callers; nothing here compares times to compute it, and it starts
     * false.
     */
    public boolean isConflictWithLiveLesson() {
        return isConflictWithLiveLesson;
    }

    public void setConflictWithLiveLesson(boolean isConflictWithLiveLesson) {
        this.isConflictWithLiveLesson = isConflictWithLiveLesson;
    }

    /**
     * Holds the object parsed from the buyer_short_info key.
     */
    public UserInfo getStudentShortInfo() {
        return studentShortInfo;
    }

    public void setStudentShortInfo(UserInfo studentShortInfo) {
        this.studentShortInfo = studentShortInfo;
    }

    public UserInfo getTeacherShortInfo() {
        return teacherShortInfo;
    }

    public void setTeacherShortInfo(UserInfo teacherShortInfo) {
        this.teacherShortInfo = teacherShortInfo;
    }

    public int getFlowerCount() {
        return flowerCount;
    }

    public void setFlowerCount(int flowerCount) {
        this.flowerCount = flowerCount;
    }

    /**
     * Concatenates the fields into one string. Null strings and objects print as null, and nested
     * objects and lists print through their own toString. Coupon, the promotion fields, overdue
     * and contactId do not appear in the output.
     */
    @Override
    public String toString() {
        return "ReserveLessonInfo{" +
                "id='" + id + '\'' +
                ", buyState=" + buyState +
                ", lessonState=" + lessonState +
                ", teacherAccount='" + teacherAccount + '\'' +
                ", beginTime=" + beginTime +
                ", endTime=" + endTime +
                ", price=" + price +
                ", buyerAccount='" + buyerAccount + '\'' +
                ", realTutorDuration=" + realTutorDuration +
                ", cancelReason='" + cancelReason + '\'' +
                ", studentShortInfo=" + studentShortInfo +
                ", teacherShortInfo=" + teacherShortInfo +
                ", lessonOperate=" + lessonOperate +
                ", operateError='" + operateError + '\'' +
                ", hasOpen=" + hasOpen +
                ", isBuySelected=" + isBuySelected +
                ", isConflictWithLiveLesson=" + isConflictWithLiveLesson +
                ", refunMoney=" + refunMoney +
                ", refundReason='" + refundReason + '\'' +
                ", refundStatus=" + refundStatus +
                ", refundTime=" + refundTime +
                ", refundEnterType=" + refundEnterType +
                ", payTime=" + payTime +
                ", realPay=" + realPay +
                ", refundReasonList=" + refundReasonList +
                ", payType=" + payType +
                ", flowerCount=" + flowerCount +
                ", informReason=" + informReason +
                ", playBackList=" + playBackList +
                '}';
    }
}
