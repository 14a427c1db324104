// Stand-in for the sign-in service: a parameter of a JWT sign-in: sent with the sign-in or sign-out request, or read from the sign-in response.
package com.adventnet.iam;

public class RequestParameter {
  /** Where the parameter goes, by the value the service stores. */
  public enum RequestType {
    LOGIN_REQUEST("login_request"), LOGOUT_REQUEST("logout_request"), LOGIN_RESPONSE("login_response");
    private final String value;
    RequestType(String value) { this.value = value; }
    public String getValue() { return value; }
  }

  private final RequestType requestType;
  private final String paramName;
  private final String paramValue;

  public RequestParameter(RequestType requestType, String paramName) {
    this(requestType, paramName, null);
  }

  public RequestParameter(RequestType requestType, String paramName, String paramValue) {
    this.requestType = requestType;
    this.paramName = paramName;
    this.paramValue = paramValue;
  }

  public RequestType getRequestType() { return requestType; }
  public String getParamName() { return paramName; }
  public String getParamValue() { return paramValue; }
}
