// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.iengine.httpclient;

public class HttpClientFactory {
  public HttpClientFactory() { }
  public enum HttpMethod {
    POST;
  }
}
