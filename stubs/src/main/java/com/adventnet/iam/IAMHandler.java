// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class IAMHandler {
  public IAMHandler() { }
  public org.json.JSONObject closeAccount(String a0, String a1) throws com.adventnet.iam.IAMException { throw new UnsupportedOperationException(); }
  public org.json.JSONObject closeMembers(String a0, String a1, com.zoho.accounts.CloseAccountUtil.AccountCloseType a2, String a3) throws com.adventnet.iam.IAMException { throw new UnsupportedOperationException(); }
  public org.json.JSONObject deleteAccount(String a0, org.json.JSONArray a1) throws com.adventnet.iam.IAMException { throw new UnsupportedOperationException(); }
  public org.json.JSONObject deleteMembers(String a0, String a1) throws com.adventnet.iam.IAMException { throw new UnsupportedOperationException(); }
  public org.json.JSONObject getOrgCreationInfo(String a0, String a1) throws com.adventnet.iam.IAMException { throw new UnsupportedOperationException(); }
  public org.json.JSONObject handlePostSAMLAccountCreation(String a0, String a1, String a2, org.json.JSONObject a3) { throw new UnsupportedOperationException(); }
  public void handlePreCloseMembers(String a0, String a1, com.zoho.accounts.CloseAccountUtil.AccountCloseType a2, String a3) throws com.adventnet.iam.IAMException { throw new UnsupportedOperationException(); }
  public org.json.JSONObject handlePreSAMLAccountCreation(String a0, String a1, String a2, String a3) { throw new UnsupportedOperationException(); }
  public org.json.JSONObject preCloseAccountCheck(String a0, String a1) throws com.adventnet.iam.IAMException { throw new UnsupportedOperationException(); }
  public org.json.JSONObject preCloseMembersCheck(String a0, String a1, com.zoho.accounts.CloseAccountUtil.AccountCloseType a2, String a3) throws com.adventnet.iam.IAMException { throw new UnsupportedOperationException(); }
}
