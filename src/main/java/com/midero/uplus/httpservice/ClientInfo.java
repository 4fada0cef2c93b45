/*
 * Collects a device description that Jackson writes under snake_case keys. The no-argument
 * constructor reads the values once from DeviceInfo and NetworkUtils, so a later network or
 * version change only shows up in a new instance.
 */
package com.midero.uplus.httpservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midero.NetworkUtils;
import com.midero.uplus.util.DeviceInfo;

/**
 * Device description sent with feedback and crash-log uploads ("client_info"), filled when it is
 * created. netType is 1 on Wi-Fi and 2 otherwise, as in ParamCommon.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientInfo {

  /**
   * The constructor does not set this, so every instance reports client type 1.
   */
  @JsonProperty("client_type")
  private int clientType = 1;
  @JsonProperty("client_version")
  private String clientVersion;
  @JsonProperty("device_id")
  private String deviceId;
  @JsonProperty("device_brand")
  private String deviceBrand;
  @JsonProperty("device_mode")
  private String deviceMode;
  @JsonProperty("resolution")
  private String resolution;
  @JsonProperty("os_version")
  private String osVersion;
  @JsonProperty("providers_name")
  private String providersName;
  @JsonProperty("net_type")
  private int netType;

  public ClientInfo() {
    clientVersion = DeviceInfo.getCachedVersionName();
    deviceId = DeviceInfo.getComposedDeviceId();
    deviceBrand = DeviceInfo.getBrand();
    deviceMode = DeviceInfo.getModel();
    resolution = DeviceInfo.getScreenResolution();
    osVersion = DeviceInfo.getOsVersion();
    providersName = DeviceInfo.getOperatorName();
    // Decided once here: Wi-Fi gives 1, and mobile data or no connection at all gives 2.
    netType = NetworkUtils.isWifiConnected() ? 1 : 2;
  }
}
