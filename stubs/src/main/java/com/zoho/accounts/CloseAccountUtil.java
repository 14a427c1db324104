// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.accounts;

public class CloseAccountUtil {
  public CloseAccountUtil() { }
  public static void addUsersInJson(org.json.JSONObject a0, java.util.List<String> a1, com.zoho.accounts.CloseAccountUtil.StatusCode a2, String a3) { throw new UnsupportedOperationException(); }
  public static org.json.JSONObject constructResponseJSON(com.zoho.accounts.CloseAccountUtil.StatusCode a0) { throw new UnsupportedOperationException(); }
  public static class AccountCloseType {
    public AccountCloseType() { }
    public String getZIDType() { throw new UnsupportedOperationException(); }
  }
  public enum StatusCode {
    ERROR_NO_SUCH_USER, ERROR_NO_SUCH_ACCOUNT, ERROR_NOT_IMPLEMENTED, PRE_CHECK_MEMBERS_CRITICAL_USERS, CRITICAL_USER_ADMIN, ERROR_ON_PROCESSING, PRE_CHECK_MEMBERS_NO_CRITICAL_USER, PRE_CHECK_CANCEL_SUBSCRIPTION, PRE_CHECK_ACC_CAN_CLOSE, CLOSE_MEMBERS_FAILED, CLOSE_MEMBERS_FAILED_USERS, CLOSE_MEMBERS_SUCCESS, IN_PROGRESS, CLOSE_ACCOUNT_FAILED;
  }
}
