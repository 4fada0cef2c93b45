/*
 * Lifecycle states of a downloadable app, carried in AppInfo events.
 */
package com.midero.download;

public enum AppStatus {
    NOT_INSTALLED,
    INSTALLED,
    FIRST_INSTALLED,
    DOWNLOAD_PROGRESS,
    DOWNLOAD_SUCCESS,
    DOWNLOAD_FAILED,
    DOWNLOAD_PAUSE,
}
