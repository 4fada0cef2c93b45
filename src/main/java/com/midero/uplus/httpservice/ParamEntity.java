/*
 * Holds a ParamHeader and a ParamBody. setParamters hands the map to the header, then puts a new
 * ParamCommon under "common", so the map must be mutable.
 */
package com.midero.uplus.httpservice;

import java.util.Map;

public class ParamEntity {
  public ParamHeader headers = new ParamHeader();
  public ParamBody body = new ParamBody();

  public void setParamters(Map<String,Object> params) {
    headers.setParamters(params);
    ParamCommon paramCommon = new ParamCommon();
    params.put("common", paramCommon);
  }

  public void setId(String id) {
    headers.setId(id);
  }

  public void setSessionId(String sessionId) {
    headers.setjSessionId(sessionId);
  }

}
