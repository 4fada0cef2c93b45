/*
 * Holds shared string constants: the Android res-auto XML namespace and, in IntentExtras, keys for
 * Intent extras. Each key is a fully qualified class name with a suffix, so keys used by different
 * screens stay distinct strings.
 */
package com.midero.constants;

public class Constants {
    /**
     * Android's standard namespace for custom attributes declared by an app or its libraries in
     * layout XML.
     */
    public static String resAutoNamespace      = "http://schemas.android.com/apk/res-auto";
    
    /**
     * Keys for putting and reading Intent extras; the sender and the receiver must use the same
     * field.
     */
    public static class IntentExtras {
        public static String rechargeStatusKey         = "com.midero.teaching.activity.ShowRechargeStatusActivity.key";
        public static String rechargeStatusFlag        = "com.midero.teaching.activity.ShowRechargeStatusActivity.flag";

        public static  String dealHistory                = "com.midero.teaching.student.DealMyDetailListAdapter.history";

        public static String reserveLessonInfo = "com.midero.teaching.reservelesson.activity.StudentMyReserveLessonActivity.ReserveLessonInfo";

        public static String refundInfo = "com.midero.teaching.reservelesson.activity.RefundReasonActivity.RefundInfo";
        public static String refundReason = "com.midero.teaching.reservelesson.activity.RefundReasonActivity.reason";
        public static String rechargeReserveLesson = "com.midero.teaching.activity.ShowRechargeStatusActivity.reserveLesson";

        public static String reportStudentId = "com.midero.teaching.reservelesson.activity.TeacherReportStudentActivity.id";

        /**
         * Differs from reserveLessonInfo only by its class prefix, so the two are separate keys
         * even though both end in ReserveLessonInfo.
         */
        public static String reportReserveLessonInfo = "com.midero.teaching.reservelesson.activity.TeacherReportStudentActivity.ReserveLessonInfo";

        public static String cardPhaseId = "com.midero.teaching.student.CardPackageListAdapter.phaseId";
    }

}
