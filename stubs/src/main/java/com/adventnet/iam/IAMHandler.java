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
  public org.json.JSONObject closeAccount(String a0, String a1) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject closeMembers(String a0, String a1, com.zoho.accounts.CloseAccountUtil.AccountCloseType a2, String a3) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject deleteAccount(String a0, org.json.JSONArray a1) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject deleteMembers(String a0, String a1) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject getOrgCreationInfo(String a0, String a1) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject handlePostSAMLAccountCreation(String a0, String a1, String a2, org.json.JSONObject a3) { return new org.json.JSONObject(); }
  public void handlePreCloseMembers(String a0, String a1, com.zoho.accounts.CloseAccountUtil.AccountCloseType a2, String a3) throws com.adventnet.iam.IAMException { }
  public org.json.JSONObject handlePreSAMLAccountCreation(String a0, String a1, String a2, String a3) { return new org.json.JSONObject(); }
  public org.json.JSONObject preCloseAccountCheck(String a0, String a1) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
  public org.json.JSONObject preCloseMembersCheck(String a0, String a1, com.zoho.accounts.CloseAccountUtil.AccountCloseType a2, String a3) throws com.adventnet.iam.IAMException { return new org.json.JSONObject(); }
}
