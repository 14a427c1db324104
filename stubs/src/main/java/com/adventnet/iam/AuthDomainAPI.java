// Stand-in for the sign-in service's sign-in domain API: the domains of an account (an organisation's account has the organisation's id), their policies and JWT sign-in, kept in the sign-in stand-in's directory.
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.resource.ResourceException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthDomainAPI {

  /** The account's sign-in domains, the default one first. */
  public List<AccountsProto.Account.AuthDomain> getAllAuthDomains(String zaid) {
    return IAMDirectory.getAuthDomains(zaid);
  }

  /** The policies of the organisation's sign-in domain (a copy). */
  public Map<String, String> getAuthDomainPolicyValue(Long zoid, String domainName) {
    return new HashMap<String, String>(IAMDirectory.getAuthDomainPolicies(existing(String.valueOf(zoid), domainName), domainName));
  }

  public boolean updateAuthDomainPolicy(long zoid, String domainName, String policyName, String value) throws ResourceException {
    String zaid = String.valueOf(zoid);
    if (IAMDirectory.getAuthDomain(zaid, domainName) == null) {
      throw new ResourceException("No sign-in domain " + domainName + " in the account " + zaid);
    }
    IAMDirectory.getAuthDomainPolicies(zaid, domainName).put(policyName, value);
    return true;
  }

  /** Removes the policy (whatever its value). */
  public boolean deleteAuthDomainPolicy(long zoid, String domainName, String policyName, String value) {
    String zaid = String.valueOf(zoid);
    return IAMDirectory.getAuthDomainPolicies(existing(zaid, domainName), domainName).remove(policyName) != null;
  }

  /**
   * Sets the domain's JWT sign-in (the domain is added when missing): the configuration's settings, with its parameters, less the deleted ones
   * (by type and name), plus the added ones.
   */
  public boolean updateJWTConfiguration(String zaid, String domainName, String displayName, String description, String logoUrl,
      AccountsProto.Account.AuthDomain.JWTConfiguration configuration, List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> added,
      List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> deleted) {
    AccountsProto.Account.AuthDomain domain = IAMDirectory.getAuthDomain(zaid, domainName);
    if (domain == null) {
      domain = AccountsProto.Account.AuthDomain.newBuilder().setDomainName(domainName).build();
    }
    List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> params = new java.util.ArrayList<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams>();
    if (domain.getJwtConfiguration() != null) {
      params.addAll(domain.getJwtConfiguration().getJwtParamsList());
    }
    if (deleted != null) {
      for (AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams gone : deleted) {
        params.removeIf(p -> p.getRequestType().equals(gone.getRequestType()) && p.getParamName().equals(gone.getParamName()));
      }
    }
    if (added != null) {
      for (AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams param : added) {
        params.removeIf(p -> p.getRequestType().equals(param.getRequestType()) && p.getParamName().equals(param.getParamName()));
        params.add(param);
      }
    }
    AccountsProto.Account.AuthDomain.JWTConfiguration jwt = configuration.toBuilder().clearJwtParams().addAllJwtParams(params).build();
    IAMDirectory.putAuthDomain(zaid, domain.toBuilder().setJwtConfiguration(jwt).build());
    return true;
  }

  public boolean deleteJWTConfiguration(String zaid, String domainName) {
    AccountsProto.Account.AuthDomain domain = IAMDirectory.getAuthDomain(zaid, domainName);
    if (domain == null || domain.getJwtConfiguration() == null) {
      return false;
    }
    IAMDirectory.putAuthDomain(zaid, domain.toBuilder().setJwtConfiguration(null).build());
    return true;
  }

  /** The account id, when the account has the sign-in domain (IAMException AD101 otherwise). */
  static String existing(String zaid, String domainName) {
    if (IAMDirectory.getAuthDomain(zaid, domainName) == null) {
      throw new IAMException(IAMException.IAMErrorCode.AD101);
    }
    return zaid;
  }
}
