// Stand-in for the Umeng social SDK: SHARE_MEDIA, the platforms a user can sign in with (only those the app offers).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    SINA,
    WEIXIN
}
