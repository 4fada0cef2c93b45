/*
 * Adds the package name, which AppDownloadTask checks against the downloaded archive and puts in
 * its events; equality still comes only from the inherited URL and path.
 */
package com.midero.download;

public class AppTaskInfo extends TaskInfo {

    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "AppTaskInfo [packageName=" + packageName + ", getFileName()=" + getFileName()
                + ", getDownloadUrl()=" + getDownloadUrl() + ", getStorageLocation()=" + getStorageLocation()
                + ", getTotalSize()=" + getTotalSize() + ", getProgress()=" + getProgress() + "]";
    }

}
