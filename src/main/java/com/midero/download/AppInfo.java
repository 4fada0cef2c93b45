/*
 * Event payload posted by AppDownloadTask for each status change. It carries the package name, the
 * AppStatus and the download fraction, and subscribers read these through the getters.
 */
package com.midero.download;

public class AppInfo {

    private String    packageName;

    /**
     * Set by AppDownloadTask to 0f on start, to intermediate ratios while downloading, and to 1.0f
     * on success.
     */
    private float     downloadPercent;

    public AppStatus status;

    public AppStatus getStatus() {
        return status;
    }

    public void setStatus(AppStatus status) {
        this.status = status;
    }

    public float getDownloadPercent() {
        return downloadPercent;
    }

    public void setDownloadPercent(float downloadPercent) {
        this.downloadPercent = downloadPercent;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "HjlsAppInfo [appStatus=" + status
                + ", downloadPercent=" + downloadPercent + ", packageName="
                + packageName + "]";
    }

}
