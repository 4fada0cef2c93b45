/*
 * Subclasses turn a raw reply string into a NetResponse; afterParse does nothing by default.
 */
package com.midero.uplus.httpservice;

public abstract class ResponseParser {
  public  abstract NetResponse parse(String response);
  public void afterParse(NetResponse response){

  }
}
