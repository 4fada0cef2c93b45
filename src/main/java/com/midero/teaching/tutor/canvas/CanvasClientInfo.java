/*
 * Describes the client device for the canvas feature as a Jackson-mapped bean, using the
 * snake_case JSON key on each field and skipping unknown keys on read. fillDeviceInfo sets all
 * eleven fields in one pass. It mixes fixed values (client type 1, tutor version 3, the ratio
 * 1.3333334) with the Wi-Fi state and DeviceInfo lookups, so it must run before serialization if
 * those values are wanted. getTutorVersion is the only getter, and toString lists every field for
 * logging.
 */
package com.midero.teaching.tutor.canvas;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.midero.NetworkUtils;
import com.midero.uplus.util.DeviceInfo;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CanvasClientInfo {

	@JsonProperty("client_type")
	private int clientType;
	@JsonProperty("client_version")
	private String clientVersion;
	@JsonProperty("tutor_version")
	private int tutorVersion;
	@JsonProperty("wh_ratio")
	private float whRatio;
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
	
	public int getTutorVersion() {
		return tutorVersion;
	}

	@Override
	public String toString() {
		return "CanvasClientInfo [clientType=" + clientType
				+ ", clientVersion=" + clientVersion + ", tutorVersion="
				+ tutorVersion + ", whRatio=" + whRatio + ", deviceId="
				+ deviceId + ", deviceBrand=" + deviceBrand + ", deviceMode="
				+ deviceMode + ", resolution=" + resolution + ", osVersion="
				+ osVersion + ", providersName=" + providersName + ", netType="
				+ netType + "]";
	}

	public void fillDeviceInfo(){
		clientType = 1;
		clientVersion = DeviceInfo.getCachedVersionName();
		tutorVersion = 3;
		whRatio = 1.3333334f;
		// netType is 1 only when isWifiConnected reports true and 2 in every other case, so a
		// device with no connection at all also reports 2.
		if(NetworkUtils.isWifiConnected()){
			netType = 1;
		}else{
			netType = 2;
		}

		resolution = DeviceInfo.getConfiguredResolution();
		osVersion = DeviceInfo.getOsVersion();
		deviceId = DeviceInfo.getComposedDeviceId();
		deviceBrand = DeviceInfo.getBrand();
		deviceMode = DeviceInfo.getModel();
		providersName = DeviceInfo.getOperatorName();
	}
}
