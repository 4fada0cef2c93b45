package com.midero.uplus.update;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RemoteVersionInfo implements Serializable {

	/**Remote app name*/
	private String appName;
	/**Remote app build version*/
	private int versionCode;
	/**Remote app version name*/
	private String versionName;
	/**remote current force version for all*/
	private int forceVersionCode;
	/**remote current optional version*/
	private int optionalVersionCode;
	/**Remote app fix items*/
	private List<String> fixInfo;
	/**Remote app build title*/
	private String title;

	public RemoteVersionInfo() {
		super();
		fixInfo = new ArrayList<String>();
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName
	 *            the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the versionCode
	 */
	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * @param versionCode
	 *            the versionCode to set
	 */
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * @return the versionName
	 */
	public String getVersionName() {
		return versionName;
	}

	/**
	 * @param versionName
	 *            the versionName to set
	 */
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the fixInfo
	 */
	public List<String> getFixInfo() {
		return fixInfo;
	}

	/**
	 * @param fixInfo
	 *            the fix item to add
	 */
	public void addFixInfo(String fixInfo) {
		this.fixInfo.add(fixInfo);
	}

	/**
	 * @return the forceVersionCode
	 */
	public int getForceVersionCode() {
		return forceVersionCode;
	}

	/**
	 * @param forceVersionCode
	 *            the forceVersionCode to set
	 */
	public void setForceVersionCode(int forceVersionCode) {
		this.forceVersionCode = forceVersionCode;
	}

	/**
	 * @return the optionalVersionCode
	 */
	public int getOptionalVersionCode() {
		return optionalVersionCode;
	}

	/**
	 * @param optionalVersionCode
	 *            the optionalVersionCode to set
	 */
	public void setOptionalVersionCode(int optionalVersionCode) {
		this.optionalVersionCode = optionalVersionCode;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RemoteVersionInfo [appName=");
		builder.append(appName);
		builder.append(", versionCode=");
		builder.append(versionCode);
		builder.append(", versionName=");
		builder.append(versionName);
		builder.append(", forceVersionCode=");
		builder.append(forceVersionCode);
		builder.append(", optionalVersionCode=");
		builder.append(optionalVersionCode);
		builder.append(", fixInfo=");
		builder.append(fixInfo);
		builder.append(", title=");
		builder.append(title);
		builder.append("]");
		return builder.toString();
	}

}
