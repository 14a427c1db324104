// Stand-in for the directory host that loads the platform's handlers: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.zohoone;

public class ZOClientPortalHandler {
  public ZOClientPortalHandler() { }
  public boolean changeDomainName(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean changeInvitationStatus(com.zoho.zohoone.ZohoOneURI a0, long a1, String[] a2, boolean a3, org.json.JSONObject a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean changeMemberStatus(com.zoho.zohoone.ZohoOneURI a0, long a1, Long[] a2, boolean a3, org.json.JSONObject a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean changeOwner(com.zoho.zohoone.ZohoOneURI a0, long a1, com.zoho.zohoone.vo.ZohoOneAccountMember a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean confirmInvitation(com.zoho.zohoone.ZohoOneURI a0, long a1, long a2, String a3, org.json.JSONObject a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public long createAccount(com.zoho.zohoone.ZohoOneURI a0, com.zoho.zohoone.vo.ZohoOneAccount a1, java.util.List<com.zoho.zohoone.vo.ZohoOneAccountMember> a2, java.util.List<com.zoho.zohoone.vo.ZohoOneAccountMember> a3, org.json.JSONObject a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean deleteInvitation(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean deleteMember(com.zoho.zohoone.ZohoOneURI a0, long a1, long a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public org.json.JSONObject getAccountInfo(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public long getBundleID(long a0) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public Object getMembersInfo(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3, Long[] a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public Object getMembersInfo(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3, String[] a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public com.zoho.accounts.AccountsConstants.OrgType getOrgType() throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public Object getUsedAccounts(com.zoho.zohoone.ZohoOneURI a0, Long[] a1, org.json.JSONObject a2) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public org.json.JSONObject handleNotification(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean isDomainExists(com.zoho.zohoone.ZohoOneURI a0, String a1, org.json.JSONObject a2) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean isInvitedMember(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean isServiceAdmin(long a0, long a1) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean updateAccount(com.zoho.zohoone.ZohoOneURI a0, long a1, com.zoho.zohoone.vo.ZohoOneAccount a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean updateAccountInfo(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean updateMembers(com.zoho.zohoone.ZohoOneURI a0, long a1, java.util.List<com.zoho.zohoone.vo.ZohoOneAccountMember> a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public Object updateMembersInfo(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, java.util.List<org.json.JSONObject> a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean updatePendingMember(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, String a3, String a4, com.zoho.zohoone.vo.ZohoOneAccountMember a5, org.json.JSONObject a6) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public void updateZUID(com.zoho.zohoone.ZohoOneURI a0, long a1, org.json.JSONObject a2) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
}
