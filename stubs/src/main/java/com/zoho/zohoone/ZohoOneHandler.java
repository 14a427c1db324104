// Stand-in for the directory host that loads the platform's handlers: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.zohoone;

/**
 * Each method here, the constructor aside, throws UnsupportedOperationException whatever its
 * arguments, never the declared ZohoOneException, so a caller that reaches any of them fails at
 * once and no account, member, invitation, owner or domain change takes effect.
 */
public class ZohoOneHandler {
  public ZohoOneHandler() { }
  public boolean changeDomainName(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean changeInvitationStatus(com.zoho.zohoone.ZohoOneURI a0, long a1, String[] a2, boolean a3, org.json.JSONObject a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean changeMemberStatus(com.zoho.zohoone.ZohoOneURI a0, long a1, Long[] a2, boolean a3, org.json.JSONObject a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean changeOwner(com.zoho.zohoone.ZohoOneURI a0, long a1, com.zoho.zohoone.vo.ZohoOneAccountMember a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean confirmInvitation(com.zoho.zohoone.ZohoOneURI a0, long a1, long a2, String a3, org.json.JSONObject a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public long createAccount(com.zoho.zohoone.ZohoOneURI a0, com.zoho.zohoone.vo.ZohoOneAccount a1, java.util.List<com.zoho.zohoone.vo.ZohoOneAccountMember> a2, java.util.List<com.zoho.zohoone.vo.ZohoOneAccountMember> a3, org.json.JSONObject a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean deleteInvitation(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean deleteMember(com.zoho.zohoone.ZohoOneURI a0, long a1, long a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public Object getClientPortalHandlerClass() { throw new UnsupportedOperationException(); }
  public Object getMembersInfo(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3, Long[] a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public Object getMembersInfo(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3, String[] a4) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public com.zoho.accounts.AccountsConstants.OrgType getOrgType() throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public Object getUnauthCallActions() throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public Object getUsedAccounts(com.zoho.zohoone.ZohoOneURI a0, Long[] a1, org.json.JSONObject a2) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean isNonCreatorZohoOneOrgOwnerInitiator(org.json.JSONObject a0) { throw new UnsupportedOperationException(); }
  public boolean updateAccountInfo(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
  public boolean updateLogo(com.zoho.zohoone.ZohoOneURI a0, long a1, String a2, org.json.JSONObject a3) throws com.zoho.zohoone.ZohoOneException { throw new UnsupportedOperationException(); }
}
