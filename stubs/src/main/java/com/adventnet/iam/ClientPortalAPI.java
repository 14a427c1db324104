// Stand-in for the sign-in service's client portal API: a client portal account's settings, SAML sign-in, password policy and users, kept in the sign-in stand-in's directory.
package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;

public class ClientPortalAPI {
  private static final String[] SAML_SETTINGS = {"saml.login.url", "saml.logout.url", "saml.change.password.url", "saml.public.key", "saml.algorithm"};

  public boolean addClientPortalConfiguration(String zaid, String name, String value) {
    portal(zaid).settings.setProperty(name, value);
    return true;
  }

  /** The portal's setting; null when it is not set. */
  public String getClientPortalConfiguration(String zaid, String name) {
    return portal(zaid).settings.getProperty(name);
  }

  public boolean addClientSAMLAuth(String zaid, String loginURL, String logoutURL, String changePasswordURL, String publicKey, String algorithm) {
    String[] values = {loginURL, logoutURL, changePasswordURL, publicKey, algorithm};
    IAMDirectory.Account portal = portal(zaid);
    for (int i = 0; i < SAML_SETTINGS.length; i++) {
      if (values[i] == null) {
        portal.settings.remove(SAML_SETTINGS[i]);
      } else {
        portal.settings.setProperty(SAML_SETTINGS[i], values[i]);
      }
    }
    return true;
  }

  public boolean updateClientSAMLAuth(String zaid, String loginURL, String logoutURL, String changePasswordURL, String publicKey, String algorithm) {
    return addClientSAMLAuth(zaid, loginURL, logoutURL, changePasswordURL, publicKey, algorithm);
  }

  public boolean deleteClientSAMLAuth(String zaid) {
    return addClientSAMLAuth(zaid, null, null, null, null, null);
  }

  /** The portal's password policy; null when it has none. */
  public PasswordPolicy getPortalPasswordPolicy(String zaid) {
    portal(zaid);
    return new AuthDomainVOAPI().getPasswordPolicy(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME);
  }

  public boolean enablePasswordpolicy(String zaid, PasswordPolicy policy) {
    portal(zaid);
    return new AuthDomainVOAPI().updatePasswordPolicy(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, policy);
  }

  public boolean updatePasswordpolicy(String zaid, PasswordPolicy policy) {
    return enablePasswordpolicy(zaid, policy);
  }

  public boolean disablePasswordpolicy(String zaid) {
    portal(zaid);
    return new AuthDomainVOAPI().deletePasswordPolicy(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME);
  }

  /** Changes the password of the portal's user when the old one is right (IAMException U110 otherwise). */
  public boolean changePassword(String zaid, long zuid, String oldPassword, String newPassword) {
    User user = IAMDirectory.getUser(zuid);
    if (user == null || !zaid.equals(user.getZaid())) {
      throw new IAMException(IAMException.IAMErrorCode.U101);
    }
    return new UserAPI().changePassword(zuid, oldPassword, newPassword);
  }

  /** Removes the portal's user with the address; false when there is none. */
  public boolean deleteUser(String zaid, String email) {
    for (User user : IAMDirectory.getAccountUsers(portal(zaid).zaid)) {
      if (user.containsEmail(email)) {
        return new UserAPI().deleteUser(user.getZUID());
      }
    }
    return false;
  }

  /** Removes the portal with its users. */
  public boolean deleteClientPortal(String zaid) {
    return IAMDirectory.removeAccount(portal(zaid).zaid);
  }

  private static IAMDirectory.Account portal(String zaid) {
    IAMDirectory.Account account = IAMDirectory.getAccount(zaid);
    if (account == null) {
      throw new IAMException(IAMException.IAMErrorCode.CP101);
    }
    return account;
  }
}
