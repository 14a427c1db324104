// Stand-in for the sign-in service's organisation: plain, what the sign-in stand-in's directory holds of it (id, name, status, contact, domains, policies, allowed addresses, SAML and JWT sign-in).
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.List;

public class Org {
  /** Statuses: inactive, active. */
  public static final int STATUS_ACTIVE = 1;

  private long zoid;
  private long partnerOrgId = -1;
  private String displayName;
  private int orgStatus = STATUS_ACTIVE;
  private long orgContact = -1;
  private final List<OrgDomain> domains = new ArrayList<OrgDomain>();
  private final OrgPolicy policy = new OrgPolicy();
  private final List<OrgIPRange> allowedIPs = new ArrayList<OrgIPRange>();
  private boolean samlEnabled;
  private boolean samlLogoutEnabled;
  private String samlLoginURL;
  private String samlLogoutURL;
  private String publicKey;
  private JWTAuthentication jwtAuthentication;

  public Org() { }

  Org(long zoid, long partnerOrgId, String displayName, long orgContact) {
    this.zoid = zoid;
    this.partnerOrgId = partnerOrgId;
    this.displayName = displayName;
    this.orgContact = orgContact;
  }

  public long getZOID() { return zoid; }
  long getPartnerOrgId() { return partnerOrgId; }
  public String getDisplayName() { return displayName; }
  void setDisplayName(String displayName) { this.displayName = displayName; }
  public int getOrgStatus() { return orgStatus; }
  public boolean isActive() { return orgStatus == STATUS_ACTIVE; }
  /** The id of the user who is the organisation's contact. */
  public long getOrgContact() { return orgContact; }
  void setOrgContact(long orgContact) { this.orgContact = orgContact; }
  List<OrgDomain> getDomains() { return domains; }
  /** Whether the organisation has no domain of its own. */
  public boolean getIsDomainless() { return domains.isEmpty(); }
  OrgPolicy getPolicy() { return policy; }
  List<OrgIPRange> getAllowedIPs() { return allowedIPs; }

  public boolean getIsSamlEnabled() { return samlEnabled; }
  public boolean isUsingSAMLAuthentication() { return samlEnabled; }
  public boolean getIsSamlLogoutEnabled() { return samlLogoutEnabled; }
  public String getSamlLoginURL() { return samlLoginURL; }
  public String getSamlLogoutURL() { return samlLogoutURL; }
  public String getPublicKey() { return publicKey; }

  /** Sets SAML sign-in (null clears it); the stand-in signs in through no SAML page, so the password page and algorithm are not kept. */
  void setSaml(String loginURL, String logoutURL, String changePasswordURL, String publicKey, String algorithm, boolean logoutEnabled) {
    this.samlEnabled = loginURL != null;
    this.samlLoginURL = loginURL;
    this.samlLogoutURL = logoutURL;
    this.publicKey = publicKey;
    this.samlLogoutEnabled = logoutEnabled && logoutURL != null;
  }

  JWTAuthentication getJWTAuthentication() { return jwtAuthentication; }
  void setJWTAuthentication(JWTAuthentication jwtAuthentication) { this.jwtAuthentication = jwtAuthentication; }
}
