/*
 * Downloads a URL to TaskInfo's storage location on a background thread and supports resuming.
 * doInBackground creates the parent directory, then streams into a temp file whose name includes
 * the server's last-modified time, and renames it to the target once its length equals the server
 * size. Each buffer publishes progress, which reaches listener.onProgress on the main thread.
 * onPostExecute ignores the null result and reports success or failure only by comparing the
 * target file's length with totalSize. The same TaskInfo object is updated in place and passed to
 * every callback. Stopping works through requestCancel's flag, not through AsyncTask.cancel.
 */
package com.midero.download;

import android.os.AsyncTask;

import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.FileUtils;
import com.midero.uplus.util.IdGenerator;
import com.midero.uplus.util.UplusUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<TaskInfo, TaskInfo, String> {
    private TaskInfo         taskInfo;
    /**
     * Set by requestCancel on the caller's thread and checked before each read in the download
     * loop.
     */
    private boolean          cancelled;
    private DownloadListener listener;
    /**
     * Stays null when the storage location is null, so notifyResult then reports failure.
     */
    private File             targetFile = null;

    public FileDownloadTask() {
    }

    public FileDownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(TaskInfo... taskInfos) {
        return download(taskInfos);
    }

    /**
     * Uses only the first TaskInfo and always returns null; the outcome is judged later from file
     * lengths.
     */
    protected String download(TaskInfo... taskInfos) {
        taskInfo = taskInfos[0];
        if (prepareFile()) {
            downloadFromUrl(taskInfo.getDownloadUrl());
        }
        return null;
    }

    /**
     * Returns false for a null location, for a bare name with no parent (for example "app.apk"),
     * or when the directory can't be created.
     */
    private boolean prepareFile() {
        boolean ok = false;
        if (taskInfo.getStorageLocation() != null) {
            this.targetFile = new File(taskInfo.getStorageLocation());
            File dirFile = targetFile.getParentFile();
            if (dirFile != null && !dirFile.exists()) {
                dirFile.mkdirs();
            }
            if (dirFile != null && dirFile.exists())
                ok = true;
            else
                AppLogger.warn("FileDownloadTask", "not exists dir:" + dirFile);
        }
        AppLogger.info("FileDownloadTask", "prepare " + ok);
        return ok;
    }

    private void downloadFromUrl(String fileUrl) {
        URL url;
        long downloadLen = 0;
        long serverTime = 0;
        long serverSize = 0;

        InputStream inputs = null;
        RandomAccessFile access = null;
        File tempFile = null;
        HttpURLConnection connection = null;
        try {
            try {
                url = new URL(fileUrl);
                connection = openConnection(url);

                serverTime = connection.getLastModified();
                // A negative value means the size is unknown, and the check below then stops
                // before any file is touched.
                serverSize = connection.getContentLength();

                AppLogger.info("FileDownloadTask",
                        "serverTime:" + serverTime + "," + IdGenerator.formatTime(serverTime));
                AppLogger.info("FileDownloadTask", "task.getTotalSize():" + serverSize + ","
                        + FileUtils.formatSize(serverSize));

                // 无法获取文件大小
                if (serverSize < 0) {
                    AppLogger.warn("FileDownloadTask", "get serverSize failed");
                    return;
                }

                // 无法获取修改时间
                if (serverTime < 0) {
                    serverTime = 0;
                }

                taskInfo.setTotalSize(serverSize);
                // 以时间生成tmp文件名
                tempFile = new File(taskInfo.getStorageLocation() + "." + serverTime + ".tmp");
                boolean start = true;
                // A target already at full size skips the network read, and notifyResult reports
                // success. With totalSize 0 and an empty target the read is also skipped, but
                // notifyResult needs a non-empty file, so the result is failure.
                if (targetFile.length() == taskInfo.getTotalSize()) {
                    start = false;
                } else {
                    // 目标文件没下载完，先删掉原来的目标文件
                    targetFile.delete();
                    if (tempFile.length() == taskInfo.getTotalSize()) {
                        // 临时文件下载完,重命名
                        tempFile.renameTo(targetFile);
                        start = false;
                    } else if (tempFile.length() > taskInfo.getTotalSize()) {
                        // 临时文件大于源文件，重新创建
                        tempFile.delete();
                    }
                }

                /*
                 * 有断点下载，尝试支持断点下载
                 */
                if (start) {
                    // A second connection is opened because the first has already connected to
                    // read headers, and request properties must be set before connecting. For
                    // example, a 4096-byte temp file sends "bytes=4096-".
                    downloadLen = tempFile.length();
                    if (downloadLen > 0) {
                        connection.disconnect();
                        connection = openConnection(url);
                        connection.setRequestProperty("RANGE", "bytes=" + downloadLen + "-");
                    }

                    inputs = connection.getInputStream();
                    access = new RandomAccessFile(tempFile, "rw");
                    // Writes start at the end of the existing temp data, appending to it.
                    access.seek(tempFile.length());
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while (!cancelled && (len = inputs.read(buf)) != -1) {
                        access.write(buf, 0, len);
                        // Counts the resumed prefix too, so progress against totalSize stays
                        // correct: 4096 resumed plus one 1024-byte read gives 5120.
                        downloadLen += len;
                        taskInfo.setProgress(downloadLen);
                        publishProgress(taskInfo);
                    }

                    // Only a complete temp file becomes the target; a cancelled or short download
                    // keeps its partial temp file for the next attempt.
                    if (tempFile.length() == taskInfo.getTotalSize()) {
                        tempFile.renameTo(targetFile);
                    }
                }

                AppLogger.info("FileDownloadTask", "download end");
            } catch (Exception e) {
                AppLogger.info("FileDownloadTask", "Exception:" + e.getMessage());
                e.printStackTrace();
            }
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (inputs != null) {
                try {
                    inputs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (access != null) {
                try {
                    access.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Connect and read timeouts are 10 seconds each, so a stalled read throws and ends the
     * download as a failure.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(10 * 1000);
        return connection;
    }

    @Override
    protected void onProgressUpdate(TaskInfo... values) {
        notifyProgress(values);
    }

    protected void notifyProgress(TaskInfo... taskInfos) {
        if (listener != null) {
            listener.onProgress(taskInfos[0]);
        }
    }

    @Override
    protected void onPostExecute(String content) {
        notifyResult(content);
    }

    /**
     * Success needs a non-empty target whose length equals totalSize. For totalSize 5120, a
     * 5120-byte target succeeds; a download cancelled at 4096 bytes leaves no target, because the
     * earlier mismatch branch deleted it, so it fails.
     */
    protected void notifyResult(String content) {
        if (listener != null) {
            if (this.targetFile != null && this.targetFile.length() > 0
                    && this.targetFile.length() == taskInfo.getTotalSize()) {
                listener.onSuccess(taskInfo);
            } else {
                listener.onFailure(taskInfo);
            }
        }
    }

    /**
     * The params reach doInBackground; the first element is logged, so the array must not be
     * empty.
     */
    public final FileDownloadTask startDownload(TaskInfo... params) {
        AppLogger.info("FileDownloadTask", "startDownload " + params[0]);
        return (FileDownloadTask) UplusUtils.executeAsyncTask(this, params);
    }

    /**
     * Does not call AsyncTask.cancel, so onPostExecute still runs and notifyResult reports the
     * outcome.
     */
    public void requestCancel() {
        AppLogger.info("FileDownloadTask", "startDownload  mTaskInfo:" + taskInfo);
        cancelled = true;
    }

    /**
     * All three callbacks run on the main thread and receive the same TaskInfo that the background
     * loop keeps updating.
     */
    public interface DownloadListener {

        void onSuccess(TaskInfo task);

        void onFailure(TaskInfo task);

        void onProgress(TaskInfo task);

    }
}
