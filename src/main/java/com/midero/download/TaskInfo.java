/*
 * Mutable record of one download: source URL, local path, and the byte counts that
 * FileDownloadTask fills in while it runs. Equality and the hash use only downloadUrl and
 * storageLocation, so two records for the same URL and path are equal whatever their name or
 * progress, and two null fields count as equal.
 */
package com.midero.download;

/**
 * 描述从网络上下载的文件对应的信息
 */
public class TaskInfo {

    private String fileName;
    private String downloadUrl;
    private String storageLocation;
    /**
     * Filled from the server's Content-Length before any bytes are written; FileDownloadTask's
     * completeness checks compare file lengths with it.
     */
    private long totalSize;
    /**
     * Bytes present in the temp file, including any portion resumed from an earlier attempt.
     */
    private long progress;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((downloadUrl == null) ? 0 : downloadUrl.hashCode());
        result = prime * result + ((storageLocation == null) ? 0 : storageLocation.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses exact class comparison, so an AppTaskInfo never equals a plain TaskInfo even with
        // the same URL and path.
        if (getClass() != obj.getClass())
            return false;
        TaskInfo other = (TaskInfo) obj;
        if (downloadUrl == null) {
            if (other.downloadUrl != null)
                return false;
        } else if (!downloadUrl.equals(other.downloadUrl))
            return false;
        if (storageLocation == null) {
            if (other.storageLocation != null)
                return false;
        } else if (!storageLocation.equals(other.storageLocation))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "TaskInfo [fileName=" + fileName + ", downloadUrl=" + downloadUrl + ", storageLocation=" + storageLocation
                + ", totalSize=" + totalSize + ", progress=" + progress + "]";
    }
}
