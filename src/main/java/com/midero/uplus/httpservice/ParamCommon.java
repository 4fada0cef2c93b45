/*
 * Common client fields serialized by Jackson under snake_case names through @JsonProperty, since
 * the fields are private and have no accessors. Field initializers run before the constructor
 * body, so the version, device id and channel are captured when the object is created.
 * protocolVersion stays 2 and clientType stays 1. ignoreUnknown lets extra keys pass when reading.
 */
package com.midero.uplus.httpservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midero.NetworkUtils;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.DeviceInfo;
import com.midero.uplus.util.UplusUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamCommon {

  @JsonProperty("protocol_version")
  private int protocolVersion = 2;// 协议版本号
  @JsonProperty("client_type")
  private int clientType = 1;// 客户端类型
  @JsonProperty("client_version")
  private String clientVersion = DeviceInfo.getCachedVersionName();// 客户端版本号
  @JsonProperty("device_id")
  private String deviceId = DeviceInfo.getComposedDeviceId();// 设备ID
  @JsonProperty("net_type")
  private int netType = 2;// 网络类型 1：wifi 2：其他
  @JsonProperty("channel_id")
  private String channelId = UplusUtils.getChannelId();// 渠道号
  @JsonProperty("user_id")
  private String userId;

  /**
   * userId becomes the account id, or "" when there is no user info. netType is 1 on wifi,
   * otherwise 2.
   */
  public ParamCommon() {
    UserInfo ui = UserInfoManager.getInstance().getUserInfo();
    if (null != ui) {
      userId = ui.getAccountId();
    }else {
      //未登陆用户
      userId = "";
    }
    if (NetworkUtils.isWifiConnected()) {
      netType = 1;
    }else{
      netType = 2;
    }
  }
}
