// Stand-in for the sign-in service's sign-in domain API (by account id): the policies and password policy of an account's sign-in domain, kept in the sign-in stand-in's directory.
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthDomainVOAPI {

  /** Sets the policies on the account's sign-in domain. */
  public boolean updateAuthDomainPolicy(String zaid, String domainName, Map<String, String> policies) {
    IAMDirectory.getAuthDomainPolicies(AuthDomainAPI.existing(zaid, domainName), domainName).putAll(policies);
    return true;
  }

  public boolean deleteAuthDomainPolicy(String zaid, String domainName, List<String> policyNames) {
    return IAMDirectory.getAuthDomainPolicies(AuthDomainAPI.existing(zaid, domainName), domainName).keySet().removeAll(policyNames);
  }

  /** The domain's policies (a copy). */
  public Map<String, String> getAuthDomainPolicies(String zaid, String domainName) {
    return new HashMap<String, String>(IAMDirectory.getAuthDomainPolicies(AuthDomainAPI.existing(zaid, domainName), domainName));
  }

  public boolean updatePasswordPolicy(String zaid, String domainName, PasswordPolicy policy) {
    AccountsProto.Account.AuthDomain domain = IAMDirectory.getAuthDomain(AuthDomainAPI.existing(zaid, domainName), domainName);
    IAMDirectory.putAuthDomain(zaid, domain.toBuilder().setPasswordPolicy(policy.toProto()).build());
    return true;
  }

  /** The domain's password policy; null when it has none. */
  public PasswordPolicy getPasswordPolicy(String zaid, String domainName) {
    AccountsProto.Account.AuthDomain domain = IAMDirectory.getAuthDomain(AuthDomainAPI.existing(zaid, domainName), domainName);
    if (domain.getPasswordPolicy() == null) {
      return null;
    }
    PasswordPolicy policy = PasswordPolicy.fromProto(domain.getPasswordPolicy());
    policy.setZID(Long.parseLong(zaid));
    return policy;
  }

  public boolean deletePasswordPolicy(String zaid, String domainName) {
    AccountsProto.Account.AuthDomain domain = IAMDirectory.getAuthDomain(AuthDomainAPI.existing(zaid, domainName), domainName);
    IAMDirectory.putAuthDomain(zaid, domain.toBuilder().setPasswordPolicy(null).build());
    return domain.getPasswordPolicy() != null;
  }
}
