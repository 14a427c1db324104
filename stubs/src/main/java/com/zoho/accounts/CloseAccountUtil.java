// Stand-in for the sign-in service: the replies a service gives to the closing of an account or of its members.
package com.zoho.accounts;

public class CloseAccountUtil {
  public CloseAccountUtil() { }
  /** Adds the users (by id) to the reply's "users" list, each with the status and the message. */
  public static void addUsersInJson(org.json.JSONObject response, java.util.List<String> zuids, com.zoho.accounts.CloseAccountUtil.StatusCode statusCode, String message) {
    for (String zuid : zuids) {
      response.append("users", new org.json.JSONObject().put("zuid", zuid).put("status_code", statusCode.name()).put("message", message));
    }
  }
  /** A reply with the status. */
  public static org.json.JSONObject constructResponseJSON(com.zoho.accounts.CloseAccountUtil.StatusCode statusCode) { return new org.json.JSONObject().put("status_code", statusCode.name()); }
  /** What is being closed: the type of the id (a user's, an organisation's…). */
  public static class AccountCloseType {
    private String zidType;
    public AccountCloseType() { }
    public AccountCloseType(String zidType) { this.zidType = zidType; }
    public String getZIDType() { return zidType; }
  }
  public enum StatusCode {
    ERROR_NO_SUCH_USER, ERROR_NO_SUCH_ACCOUNT, ERROR_NOT_IMPLEMENTED, PRE_CHECK_MEMBERS_CRITICAL_USERS, CRITICAL_USER_ADMIN, ERROR_ON_PROCESSING, PRE_CHECK_MEMBERS_NO_CRITICAL_USER, PRE_CHECK_CANCEL_SUBSCRIPTION, PRE_CHECK_ACC_CAN_CLOSE, CLOSE_MEMBERS_FAILED, CLOSE_MEMBERS_FAILED_USERS, CLOSE_MEMBERS_SUCCESS, IN_PROGRESS, CLOSE_ACCOUNT_FAILED;
  }
}
