/*
 * String keys and service ids shared by the HTTP layer, plus four int codes. Fields declared in an
 * interface are implicitly public static final. Because every value here is a compile-time
 * constant, callers inline it when they are compiled, so changing a value only takes effect in
 * code that is recompiled. NetworkService implements this interface and reads QUERY_FILE and
 * QUERY_SERVICE_ID from it. The service ids are plain string literals, kept exactly as written,
 * and they mix camelCase and snake_case.
 */
package com.midero.uplus.httpservice;

public interface ServiceInterface {
  /**
   * Although it has no modifiers, this field is public static final like the others. It holds the
   * same text as QUERY_SERVICE_ID, so either name reaches the same map key.
   */
  final String PRAMA_KEY_ID = "serviceId";
  /**
   * getResponseResult reads this key from the request map only to log which service returned a
   * failure.
   */
  public static final String QUERY_SERVICE_ID = "serviceId";
  public static final String QUERY_PARAMS = "param";
  /**
   * NetworkService uses this value as both the part name and the file name of every uploaded
   * stream, so several files in one request share one part name.
   */
  public static final String QUERY_FILE = "_APP_REQUEST_FILE";
  public static final String error_code = "error_code";
  /**
   * getResponseResult does not use these four codes; its code comes from _APP_RESULT_OPT_CODE in
   * the reply JSON, with -1 when that field is absent.
   */
  public static final int param_error = 10;
  public static final int network_error = 20;
  public static final int data_parse_error = 30;
  public static final int server_error = 40;

  // 基础接口
  public static final String Login_ServicerId = "auth_userLogin";// 登录
  public static final String Regist_GetAuthCode = "send_auth_code";//发送验证码，注册需要输入验证码
  public static final String Regist_AddUser = "user_register";//提交注册信息
  /**
   * The identifier contains a full-width underscore rather than an ASCII one, so references must
   * use that exact character.
   */
  public static final String  Heart＿ServiceId = "auth_heart";//心跳
  public static final String Logout_ServiceId = "auth_logout";//退出，注销，服务器注销
  public static final String Get_UserInfo_By_Id = "user_info";
  public static final String Get_UserInfo_By_OpenId="get_UserInfoByThirdInfo";


  /**
   * Values in this block start with "discuss_" until ENGLISH_WORD_TOPIC. From there on the ids are
   * camelCase with no prefix.
   */
  public static final String Discuss_ResetUserCount = "discuss_resetUserCount";
  public static final String Discuss_GetPersonalUnreadCount = "discuss_getUserUnreadCount";
  public static final String Get_Discuss_Msg_List = "discuss_getMsgList";
  public static final String Check_New_Msg = "discuss_checkNewMsg";
  public static final String Add_Discuss_Msg = "discuss_addMsg";
  public static final String Discuss_Get_Reply_Num = "discuss_getTopicReplyCount";
  public static final String Discuss_GetPostsToObject = "discuss_getPostsToObject";
  public static final String Discuss_GetPostsCreatedByUser = "discuss_getPostsCreatedByUser";
  public static final String Discuss_GetPostsCommendByUser = "discuss_getPostsCommendByUser";
  public static final String Discuss_GetPublicPosts = "discuss_getPublicPosts";
  public static final String Discuss_GetCommentsToUser = "discuss_getCommentsToUser";
  public static final String Discuss_GetCommentsToPost = "discuss_getCommentsToPost";
  public static final String Discuss_AddComment = "discuss_addComment";
  public static final String Discuss_Add_Post = "discuss_addPost";
  public static final String ENGLISH_WORD_TOPIC = "englishWordTopic";
  public static final String SaveOrUpdateMasteries = "saveOrUpdateMasteries";
  public static final String GetUserKnowledgeMateries = "getUserKnowledgeMateries";
  /**
   * The constant name and its value differ (the value says TopicIds and SectionIds), so search by
   * value when matching an id.
   */
  public static final String GetTopicBySections = "getTopicIdsBySectionIds";
  public static final String GetTopicsByKnowledges="getTopicsByKnowledges";
  public static final String GetMasteriesCount = "getMasteriesCount";
  public static final String Get_Activity_By_Book_Id = "getActivityByBook";



  public static final String CLIENT_NOTIFY = "client_notify";//发送消息提醒文案

  public static final String POPUP_INFO = "popup_info";

  /**
   * The ids in this group mix prefixes: some values start with "rtc_", while others, such as
   * query_rtc or evaluate_to, do not.
   */
  public static final String ID_GET_ICE_SERVER = "get_turn_info";//获取ICE
  public static final String ID_QUREY_TUTOR_INFO = "query_rtc";
  public static final String ID_UPLOAD_TUTOR_RECORD = "upload_rtc";//上传录制后的链接
  public static final String ID_TUTOR_RECORD_QUERY = "upload_rtc_query";//查询该次录制视频的链接
  public static final String ID_ELEVALUTE_TEACHER = "evaluate_to";
  public static final String ID_TEACHER_INFO = "simple_user_info";//获取老师信息
  public static final String STUDENT_TEACHING_HISTORY = "quizzer_history";//学生答疑历史
  public static final String TEACHER_TEACHING_HISTORY = "reply_history";//老师答疑历史
  public static final String GET_HISTORY = "get_history";
  public static final String RTC_GET_USER_FEED_BACK = "rtc_get_feed_back";//用户获取反馈信息
  public static final String RTC_ADD_FEED_BACK = "rtc_add_feed_back";//用户提交反馈信息
  public static final String RTC_UPDATE_USER_INFO = "rtc_update_user_info";//上传Ease信息（EasyClassId）
  public static final String RTC_TEACHER_AUTH_INFO = "rtc_teacher_auth_info";//老师资质信息
  public static final String ID_TEACHER_LIST = "teacher_list";//获取老师列表
  /**
   * The ids from here to ID_KNOWLEDGE_SHARE_TOPIC_INFORM all start with "user_message_" and differ
   * only in their suffix.
   */
  public static final String ID_KNOWLEDGE_SHARE_TOPIC_LIST = "user_message_list";//获取知识分享列表
  public static final String ID_KNOWLEDGE_SHARE_TOPIC_DETAIL = "user_message_detail";//获取知识分享主题详情
  public static final String ID_KNOWLEDGE_SHARE_REPLY_UNREAD_COUNT = "user_message_unread_comment_count";//获取知识分享未读回复数
  public static final String ID_KNOWLEDGE_SHARE_REPLY_UNREAD_LIST = "user_message_unread_comment_list";//获取知识分享未读回复列表
  public static final String ID_KNOWLEDGE_SHARE_COMMENT_LIST = "user_message_comment_list";//获取知识分享回复列表
  public static final String ID_KNOWLEDGE_SHARE_COMMENT_ADD = "user_message_comment_add";//添加知识分享回复
  public static final String ID_KNOWLEDGE_SHARE_TOPIC_DELETE = "user_message_del";//删除主题
  public static final String ID_KNOWLEDGE_SHARE_TOPIC_ADD = "user_message_add";//发布主题内容
  public static final String ID_KNOWLEDGE_SHARE_TOPIC_FAVOR = "user_message_collect_opt";//收藏主题
  public static final String ID_KNOWLEDGE_SHARE_TOPIC_PRAISE = "user_message_praise_opt";//点赞主题
  public static final String ID_KNOWLEDGE_SHARE_TOPIC_INFORM = "user_message_inform_opt";//举报主题
  public static final String ID_UPLOAD_FILE = "upload_file";//上传文件
  public static final String ID_TEACHER_AUTHENTICATION = "teacher_authentication";//上传老师认证信息
  public static final String REPORT_STUDENT = "inform_student";//举报学生
  public static final String ID_TEACHER_STATISTICS = "get_statistics";//获取老师统计信息
  public static final String ID_SUBSCRIBE_TEACHER = "set_student_group";//添加老师到我的老师
  public static final String STATUS_RECALL = "status_recall";//老师状态回调接口，让服务器知道老师是否在线
  public static final String ID_ONLINE_COUNT = "online_count";//屏幕上显示老师在线数量的接口



  /**
   * QUERY_PRESENT holds push_spread_present, while CONFIRM_PRESENT below holds confirm_present, so
   * the names do not follow the values.
   */
  public static final String QUERY_PRESENT = "push_spread_present";//优惠赠送金豆查询
  public static final String CURRENT_CARD = "current_card";//可领取金豆提醒查询
  public static final String GET_LIVE_COURSE_STATUS = "get_live_course_status";//查询直播课程的状态
  public static final String GET_YELLOW_BANNER = "get_yellow_banner";//获取背景水印条接口
  public static final String QUERY_CARD = "query_card";//查询签到金豆

  public static final String CONFIRM_PRESENT = "confirm_present";

  /**
   * CHECK_AUTH_CODE and Check_AuthCode_ServiceId further down hold different values despite their
   * similar names, and so do Regist_GetAuthCode and Send_AuthCode_ServiceId.
   */
  public static final String CHECK_AUTH_CODE = "check_auth_code";//检查短信验证码是否合法
  public static final String DO_SIGNIN="user_check_point";



  //sa
  public static final String Exam_Rank_Record_ServiceId = "sa_getStTopicsetRankByUserId";//专题练习获取用户排名信息接口
  /**
   * Every id in this group has a value that starts with "sa_".
   */
  public static final String Sync_Test_Record_ServiceId = "sa_saveTopicsetPractRecord";//专题练习同步答题情况接口
  public static final String Get_School_Rank_ServiceId = "sa_getSiteSchoolRankByParamMap";//获取全国学校排名接口
  public static final String Get_Gold_Num_ServiceId = "sa_getStPractMedalByPackageId";//榜上有名获取金豆奖励信息接口
  public static final String Mock_Exam_Record_ServiceId = "sa_saveTopicsetExamRecord";//模拟考试同步答题情况接口

  public static final String Get_Mock_Exam_Rank_ServiceId = "sa_getStTopicsetRankByParamMap";//获取模拟考试用户排名接口
  public static final String get_Mock_Exam_Data_ServiceId = "sa_getAppTopicsetExamRankByParamMap";//模拟考试获取月总分排行接口
  public static final String Classmate_Rank_ServiceId = "sa_getStTopicsetUserRankByUserId";//同学排名信息接口

  //user
  public static final String Change_Password_ServiceId = "user_find_password";//找回密码接口
  /**
   * Names here often differ from their values; Change_Password_ServiceId, for example, holds
   * user_find_password.
   */
  public static final String Send_AuthCode_ServiceId = "findPwd_SendAuthCode";//找回密码验证码接口
  public static final String Check_AuthCode_ServiceId = "findPwd_CheckAuthCode";//找回密码验证码接口
  public static final String Update_Account1_ServiceId = "uc_UpdateAccountFirst";//解除绑定信息第一步
  public static final String Update_Account2_ServiceId = "uc_UpdateAccountSecond";//解除绑定信息第二步
  public static final String Delete_Account_ServiceId = "uc_DeleteAccount";//直接销户接口

  //base
  public static final String Get_All_Area_ServiceId = "base_GetAllArea";//获取所有地区

  //file
  public static final String UPLOAD_CRASH_LOG = "upload_crash_log";//上传catch到的错误信息

  //feedback
  public static final String Feedback_ServiceID = "feedback";

//个人中心

  public static final String ACTIVE_CONVERT_CODE= "active_convert_code";//激活码转换接口，将激活码转换为相应的objectId

  //个人中心接口--新任务接口
  public static final String SET_BUSS_POINT_READ= "set_buss_point_read";
  public static final String GET_BUSS_UNREAD_COUNT= "get_buss_unread_count";
  public static final String GET_PRODUCT_LIST= "get_product_list";
  public static final String RECHARGE= "recharge";
  public static final String GET_PRODUCT= "get_product";
  public static final String GET_BALANCE= "get_balance";
  public static final String GET_COUPON_NEW_NOTIFY= "get_coupon_new_notify";
  public static final String GET_COUPON_COUNT= "get_coupon_count";
  public static final String GET_COUPON_LIST= "get_coupon_list";
  public static final String BINDING_PHONE= "binding_phone";
  public static final String Query_Availably_Activity= "query_activity";




  //个人中心接口
  public static final String ORDER_DETAIL= "order_detail";
  public static final String ORDER_LIST= "order_list";
  public static final String REFUND= "refund";
  public static final String GET_FAILURE_ORDER= "get_failure_order";
  public static final String RECHARGE_SUCCESS= "recharge_success";
  public static final String USER_POINT_INFO= "user_point_info";//获取积分，头像，连续签到
  public static final String GET_SCHOOL_LIST= "get_school_list";
  public static final String GET_TEACHER_CHECK_INFO= "get_teacher_check_info";
  public static final String CHECK_ID_CARD= "check_id_card";
  /**
   * MY_FANS_INTERFACE holds fans_list and TO_FOCUS_INTERFACE holds student_fan_teacher, so these
   * names do not follow their values.
   */
  public static final String MY_FANS_INTERFACE= "fans_list";//获取已关注老师
  public static final String TO_FOCUS_INTERFACE= "student_fan_teacher";//获取待关注老师
  public static final String SAVE_CHAT_MSN= "save_chat_msn";//保存微信号
  public static final String USER_COMMENT_DEL= "user_comment_del";//删除用户私信
  public static final String GET_CHAT_LIST= "get_chat_list";
  public static final String GET_CONTACTS_LIST = "get_contacts_list";//获取紧急联系人列表
  /**
   * Update_Avatar_ServiceId uses the "rtc_" prefix in its value even though it sits in this block.
   */
  public static final String Update_Avatar_ServiceId = "rtc_upload_avatar";//更新或上传头像接口

  public static final String MY_FANS_COUNT = "fans_count";//获取我关注老师的数量
  public static final String FANS_MESSAGE_COUNT = "fans_message_count";//获取我关注老师的老师最新通知的消息数


  //cms 接口
  public static final String LIVE_COURSE_LIST = "live_course_list";//获取直播课课程列表
  /**
   * All six ids in this block start with "live_course_", while GET_LIVE_COURSE_STATUS earlier
   * holds get_live_course_status.
   */
  public static final String LIVE_COURSE_DETAIL = "live_course_detail";//获取直播课详情
  public static final String GET_GIFT_COUNT = "live_course_get_clap";//获取鼓励个数
  public static final String ADD_GIFT_COUNT = "live_course_add_clap";//添加鼓励个数
  public static final String LIVE_COURSE_GET_SCORE = "live_course_get_score";//获取评价百分比
  public static final String LIVE_COURSE_SET_SCORE = "live_course_set_score";//评价直播

  //直播课接口
  public static final String GET_RESERVED_TUTOR_TIME = "reserved_tutor_list";//获取预约辅导时间
  /**
   * Values in this group mix the reserved_tutor_ prefix with save_tutor and get_period_record.
   */
  public static final String SET_RESERVED_TUTOR_TIME = "save_tutor";//保存预约辅导时间
  public static final String RESERVED_TUTOR_TEACHER_MINE = "reserved_tutor_teacher_mine";//老师端获取自己订阅列表
  public static final String RESERVED_TUTOR_STUDENT_MINE = "reserved_tutor_student_mine";//学生端获取自己订阅列表
  public static final String RESERVED_TUTOR_POINT = "reserved_tutor_point";//保存预约辅导-操作点，给服务器记录客户端操作统计用
  public static final String GET_PERIOD_RECORD = "get_period_record";//点击直播课的“节”，按“节”获取录制好的课程链接

  /**
   * The three ad ids below all start with "ad_".
   */
  public static final String AD_POPUP_GET= "ad_get";          //请求广告

  public static final String AD_CLICK= "ad_click";            //广告点击统计
  public static final String AD_VIEW= "ad_view";              //广告展示统计
}
