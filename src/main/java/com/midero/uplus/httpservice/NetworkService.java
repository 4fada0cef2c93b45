/*
 * Posts requests to the server with Apache HttpClient and returns the reply as a string or a
 * NetResponse. Map parameters become either a multipart body with file streams or a URL-encoded
 * form. Both paths end in getResult(String, HttpEntity, boolean), which checks connectivity,
 * builds a new client for the call, copies the reply's Date header into ClockTimer and returns the
 * UTF-8 body on status 200. getResponseResult wraps the multipart path and reads a result code and
 * description from the reply JSON.
 */
package com.midero.uplus.httpservice;

import android.text.TextUtils;

import com.midero.NetworkUtils;
import com.midero.uplus.stat.StatTracker;
import com.midero.uplus.exception.AppException;
import com.midero.uplus.exception.ServiceException;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.ClockTimer;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.JsonUtils;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.manager.UserDirHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkService implements ServiceInterface {
  private static String TAG = NetworkService.class.getSimpleName();

  /**
   * Builds a multipart body in which each stream is a part named QUERY_FILE, a value also used as
   * its file name, and each map entry is a UTF-8 text part. Both arguments are iterated without a
   * null check, so neither may be null. If at least one stream is passed, the read timeout is 30 s
   * instead of 15 s.
   */
  private String getResult(Map<String, String> params, List<InputStream> inputStreams)
      throws AppException, ServiceException {
    AppLogger.debug(TAG, "getResult paramters:" + params);
    MultipartEntity entity = new MultipartEntity();
    for (InputStream input : inputStreams) {
      entity.addPart(ServiceInterface.QUERY_FILE, new InputStreamBody(input, ServiceInterface.QUERY_FILE));
    }
    try {
      // The catch sits outside the loop, so if the UTF-8 charset is rejected the remaining keys
      // are dropped and the request is still sent.
      for (String key : params.keySet()) {
        entity.addPart(key, new StringBody(params.get(key), Charset.forName("UTF-8")));
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    boolean timeout = !UplusUtils.isCollectionEmpty(inputStreams);
    String content = getResult(entity, timeout);
    return content;
  }

  /**
   * Returns the body only on status 200 and null on any other status, so callers must handle null.
   * When there is no network, AppException is thrown before any client exists. Any failure during
   * the call, including I/O errors and timeouts, becomes a ServiceException that does not carry
   * the original exception. Each call shuts its own client down in finally.
   */
  public String getResult(String url, HttpEntity entity, boolean timeout) throws AppException, ServiceException {
    if (!NetworkUtils.isNetworkAvailable()) {
      StatTracker.onEvent("65");
      String msg = "getResult network did not connected!";
      AppLogger.warn(TAG, msg);
      throw new AppException(msg);
    }
    String result = null;
    HttpClient client = null;
    try {
      client = new DefaultHttpClient();  //连接超时时间
      HttpConnectionParams.setConnectionTimeout(client.getParams(), 15 * 1000);  //Socket超时时间
      // Uploads get 30 s to read the reply, other requests 15 s.
      if (timeout) {
        HttpConnectionParams.setSoTimeout(client.getParams(), 30 * 1000);
      } else {
        HttpConnectionParams.setSoTimeout(client.getParams(), 15 * 1000);
      }
      ((AbstractHttpClient) client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
      // The retry handler set just above allows zero retries, so a failed POST is sent once and
      // not repeated.
      HttpPost post = new HttpPost(url);
      post.setEntity(entity);
      HttpResponse response = client.execute(post);
      // The clock is set before the status check, so a non-200 reply that carries a Date header
      // also updates ClockTimer.
      setServerTime(response);
      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode == 200) {
        result = EntityUtils.toString(response.getEntity(), "UTF-8");
        AppLogger.debug(TAG, "getResult result:" + result);
      } else {
        AppLogger.warn(TAG, "getResult net faied , statusCode = " + statusCode);
        if (response.getEntity() != null) {
          // Consuming the body of a failed reply releases the connection before the manager shuts
          // down.
          response.getEntity().consumeContent();
        }
      }
    } catch (Exception e) {
      AppLogger.warn(TAG, "e.getMessage():" + e.getMessage());
      e.printStackTrace();
      StatTracker.onEvent("68 " + e.toString());
      throw new ServiceException("getResult from server failed!");
    } finally {
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
    return result;
  }

  /**
   * AppConfig.requestUrl is read on every call, so a change to it applies from the next request
   * on.
   */
  public String getResult(HttpEntity entity, boolean timeout) throws AppException, ServiceException {
    String requestUrl = AppConfig.requestUrl;
    return getResult(requestUrl, entity, timeout);
  }

  /**
   * Form-encodes the map as UTF-8 name=value pairs and posts it with the 15 s read timeout. If the
   * encoding is rejected, entity stays null and that null is passed on.
   */
  private String getResult(Map<String, String> params) throws ServiceException, AppException {
    AppLogger.debug(TAG, "getResult paramters:" + params);
    List<NameValuePair> paramterPairs = new ArrayList<NameValuePair>(params.size());
    Set<Map.Entry<String, String>> entries = params.entrySet();
    for (Map.Entry<String, String> entry : entries) {
      paramterPairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
    }
    HttpEntity entity = null;
    try {
      entity = new UrlEncodedFormEntity(paramterPairs, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      AppLogger.debug(TAG, "getResult Exception:" + e.getMessage());
    }
    return getResult(entity, false);
  }

  /**
   * 发送http请求，返回一个NetResponse对象
   */
  public NetResponse getResponseResult(Map<String, String> params, List<InputStream> inputStreams) {
    // Never throws: any failure is logged and the NetResponse keeps its default fields. Given a
    // body {"_APP_RESULT_OPT_CODE":3,"_APP_RESULT_OPT_DESC":"x"}, the code becomes 3, desc becomes
    // "x" and data "content" holds the whole body. A missing code gives -1.
    NetResponse netResponse = new NetResponse();
    try {
      String result = getResult(params, inputStreams);
      if (!TextUtils.isEmpty(result)) {
        String body = UplusUtils.getBodyContent(result);
        if (!TextUtils.isEmpty(body)) {
          JSONObject jsonObject = new JSONObject(body);
          int errorId = jsonObject.optInt("_APP_RESULT_OPT_CODE", -1);
          String errorMsg = jsonObject.optString("_APP_RESULT_OPT_DESC");
          netResponse.setCode(errorId);
          netResponse.setDesc(errorMsg);
          netResponse.putData("content", body);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      AppLogger.warn(TAG, e.getMessage());
    }
    if (null != netResponse && !netResponse.isSucess()) {
      String serviceId = params.get(ServiceInterface.QUERY_SERVICE_ID);
      AppLogger.warn(TAG, "serviceId:" + serviceId + ",code:" + netResponse.getCode() + ",desc:" + netResponse.getDesc());
    }
    return netResponse;
  }

  /**
   * Appends the map as one JSON line ending in CRLF to the file from
   * UserDirHelper.getFailedCommitFile(); a null map writes nothing. synchronized only serialises
   * calls made on the same instance, and write errors are only printed.
   */
  private synchronized void saveToLocal(Map<String, String> paramers) {
    if (paramers == null) {
      return;
    }
    BufferedWriter output = null;
    FileWriter fw = null;
    try {
      File failCommitFile = UserDirHelper.getFailedCommitFile();
      String content = JsonUtils.getMapper().writeValueAsString(paramers);
      fw = new FileWriter(failCommitFile, true);
      output = new BufferedWriter(fw);
      output.write(content + "\r\n");
      output.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (fw != null) {
          fw.close();
        }
        if (output != null) {
          output.close();
        }
      } catch (IOException e) {
        // ignore
      }
    }
  }

  private void setServerTime(HttpResponse httpResponse) {
    Header dateHeader = httpResponse.getFirstHeader("Date");
    if (dateHeader != null) {
      String dateStr = dateHeader.getValue();
      if (dateStr != null) {
        try {
          // Date.parse turns the header text into epoch milliseconds. A result of zero or less, or
          // text that fails to parse, leaves ClockTimer unchanged.
          long millis = Date.parse(dateStr);
          if (millis > 0) {
            ClockTimer.setClockMillis(millis);
          }
        } catch (Exception e) {
          AppLogger.warn(TAG, "parse time error dateStr:" + dateStr);
        }
      }
    }
  }

}
