// Stand-in for the sign-in service's handler: what a service implements to hear of the service's users, groups, organisations and accounts; a hook that the service doesn't implement answers an empty reply (nothing to report) or does nothing.
package com.adventnet.iam;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class IAMHandler {
  public IAMHandler() { }
  public abstract void handleUser(User user, HttpServletRequest request, HttpServletResponse response) throws IAMException;
  public abstract void deleteUser(long zuid, HttpServletRequest request, HttpServletResponse response) throws IAMException;
  public abstract boolean updateZOID(String fromZoid, String toZoid) throws IAMException;
  public abstract void handleGroup(Group group, HttpServletRequest request, HttpServletResponse response) throws IAMException;
  public abstract void deleteGroup(long groupId, HttpServletRequest request, HttpServletResponse response) throws IAMException;
  public abstract org.json.JSONObject getOrgInformation(org.json.JSONObject data) throws IAMException;
  public abstract void handleOrg(Org org, HttpServletRequest request, HttpServletResponse response) throws IAMException;
  public abstract void deleteOrg(long zoid, HttpServletRequest request, HttpServletResponse response) throws IAMException;
  /** The service organisation (its id) the request works in, among the user's. */
  public abstract String getCurrentServiceOrg(HttpServletRequest request, ServiceOrg[] serviceOrgs) throws IAMException;
  public abstract void handlePreCloseAction(String requestId, String soid, java.util.Properties properties) throws IAMException;
  public abstract void handleUserInParentAccount(String soid, org.json.JSONObject user) throws IAMException;
  public abstract void deleteAppAccount(String appAccountId, HttpServletRequest request, HttpServletResponse response) throws IAMException;
  public org.json.JSONObject closeAccount(String requestId, String soid) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject closeMembers(String requestId, String soid, com.zoho.accounts.CloseAccountUtil.AccountCloseType type, String zuid) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject deleteAccount(String requestId, org.json.JSONArray soids) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject deleteMembers(String requestId, String soid) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject getOrgCreationInfo(String orgId, String zuid) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject handlePostSAMLAccountCreation(String zaid, String zaaid, String zuid, org.json.JSONObject jitAttr) { return new org.json.JSONObject(); }
  public void handlePreCloseMembers(String requestId, String soid, com.zoho.accounts.CloseAccountUtil.AccountCloseType type, String zuid) throws com.adventnet.iam.IAMException { }
  public org.json.JSONObject handlePreSAMLAccountCreation(String zaid, String zaaid, String emailId, String authdomain) { return new org.json.JSONObject(); }
  public org.json.JSONObject preCloseAccountCheck(String requestId, String soid) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject preCloseMembersCheck(String requestId, String soid, com.zoho.accounts.CloseAccountUtil.AccountCloseType type, String zuid) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
}
