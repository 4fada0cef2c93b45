package com.midero.uplus.httpservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The "headers" part of the request JSON: the service parameters under "paramters" (spelt as the
 * server reads it), plus the optional request and session ids.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ParamHeader {

  @JsonProperty("paramters")
  private Map<String, Object> paramters;
  @JsonProperty("id")
  private String id;
  @JsonProperty("jSessionId")
  private String jSessionId;

  public Map<String, Object> getParamters() {
    return paramters;
  }

  public void setParamters(Map<String, Object> paramters) {
    this.paramters = paramters;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getjSessionId() {
    return jSessionId;
  }

  public void setjSessionId(String jSessionId) {
    this.jSessionId = jSessionId;
  }
}
