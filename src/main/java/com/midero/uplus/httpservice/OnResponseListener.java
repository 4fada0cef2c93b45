/*
 * Callback for a finished request: subclasses must implement onResponse, while onUploadProgress
 * does nothing by default.
 */
package com.midero.uplus.httpservice;

public abstract class OnResponseListener {

  /**
   * 服务返回之后，会回调这个方法
   */
  public abstract void onResponse(NetResponse response);

  /**
   * 上传文件时候的进度显示函数
   *
   * @param toatl 总大小
   */
  public void onUploadProgress(long loaded, long toatl) {
  }
}
