// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class ServiceOrgAPI {
  public ServiceOrgAPI() { }
  public com.adventnet.iam.ServiceOrgMember getMember(int a0, long a1, Long a2) { throw new UnsupportedOperationException(); }
  public java.util.List<com.adventnet.iam.ServiceOrgMember> getMembers(int a0, String a1, java.util.List<String> a2) { throw new UnsupportedOperationException(); }
  public com.adventnet.iam.ServiceOrg getServiceOrg(int a0, Long a1) { throw new UnsupportedOperationException(); }
  public com.adventnet.iam.ServiceOrg getServiceOrgByZAID(String a0, long a1) throws com.adventnet.persistence.DataAccessException { throw new UnsupportedOperationException(); }
  public boolean updateMemberRole(int a0, long a1, Long a2, int a3) { throw new UnsupportedOperationException(); }
}
