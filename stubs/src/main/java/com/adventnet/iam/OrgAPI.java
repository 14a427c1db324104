// Stand-in for the sign-in service's organisation API: organisations, their users, policies, allowed addresses and SAML and JWT sign-in, kept in the sign-in stand-in's directory; the address ranges allowed for every role are the organisation's rows of the sign-in table IAMAccountIPAddress where the database has it (IAMTables).
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrgAPI {
  private static final String SAML_AUTH_DOMAIN = "saml";

  /** The organisation, or null. */
  public Org getOrg(long zoid) {
    return IAMDirectory.getOrg(zoid);
  }

  /** The organisation that has the domain, or null. */
  public Org getOrg(String domainName) {
    for (Org org : IAMDirectory.getOrgs()) {
      for (OrgDomain domain : org.getDomains()) {
        if (domain.getDomainName().equalsIgnoreCase(domainName)) {
          return org;
        }
      }
    }
    return null;
  }

  /**
   * Adds an organisation under the partner organisation, with its domain and a first user (the address and password) who is
   * its admin and contact; the login name is taken when it is valid and free. A confirmation mail goes to the user when asked.
   */
  public long addPartnersOrg(long partnerOrgId, String orgName, String displayName, String domainName, String userMail, String password,
      String contactEmail, String loginName, boolean sendConfirmationMail) {
    if (getOrg(domainName) != null) {
      throw new IAMException(IAMException.IAMErrorCode.U102.getErrorCode(), "The domain is already taken: " + domainName);
    }
    if (IAMDirectory.getUser(userMail) != null) {
      throw new IAMException(IAMException.IAMErrorCode.U102);
    }
    long zoid = IAMDirectory.nextId();
    long zuid = IAMDirectory.nextId();
    User admin = new User(zuid, userMail, IAMUtil.isValidUserName(loginName) && IAMDirectory.getUser(loginName) == null ? loginName : null);
    admin.setZOID(zoid);
    admin.setUserRole(User.ROLE_ADMIN);
    if (contactEmail != null && !contactEmail.equalsIgnoreCase(userMail)) {
      admin.getEmails().add(new UserEmail(zuid, contactEmail, false));
    }
    Org org = new Org(zoid, partnerOrgId, displayName != null ? displayName : orgName, zuid);
    if (domainName != null) {
      org.getDomains().add(new OrgDomain(domainName));
    }
    IAMDirectory.putOrg(org);
    IAMDirectory.putUser(admin);
    CSPersistenceAPIImpl.resetPassword(zuid, password);
    IAMDirectory.passwordSet(zuid);
    if (sendConfirmationMail) {
      IAMDirectory.mail(null, java.util.Arrays.asList(userMail), "Your organisation " + org.getDisplayName(), "You were added as the admin of " + org.getDisplayName() + ".");
    }
    return zoid;
  }

  /** The organisations under the partner organisation whose name or domain holds the text, from the index, at most limit of them. */
  public List<Org> getPartnersOrgs(long partnerOrgId, String search, int from, int limit) {
    List<Org> orgs = new ArrayList<Org>();
    for (Org org : IAMDirectory.getOrgs()) {
      if (org.getPartnerOrgId() == partnerOrgId && matches(org, search)) {
        orgs.add(org);
      }
    }
    orgs.sort((a, b) -> Long.compare(a.getZOID(), b.getZOID()));
    return orgs.subList(Math.min(from, orgs.size()), Math.min(orgs.size(), from + Math.max(0, limit)));
  }

  private static boolean matches(Org org, String search) {
    if (search == null || search.isEmpty()) {
      return true;
    }
    String text = search.toLowerCase();
    if (org.getDisplayName() != null && org.getDisplayName().toLowerCase().contains(text)) {
      return true;
    }
    for (OrgDomain domain : org.getDomains()) {
      if (domain.getDomainName().toLowerCase().contains(text)) {
        return true;
      }
    }
    return false;
  }

  /** The organisation's users of the role (-1: any), from the index, at most limit of them. */
  public List<User> getOrgUsers(long zoid, int userRole, int from, int limit) {
    List<User> users = new ArrayList<User>();
    for (User user : IAMDirectory.getOrgUsers(zoid)) {
      if (userRole == -1 || user.getUserRole() == userRole) {
        users.add(user);
      }
    }
    return users.subList(Math.min(from, users.size()), Math.min(users.size(), from + Math.max(0, limit)));
  }

  public Iterator<User> getOrgUsersIterator(long zoid) {
    return IAMDirectory.getOrgUsers(zoid).iterator();
  }

  /** Takes the user out of the organisation (the user then belongs to none). */
  public boolean removeUserFromOrg(long zuid, long zoid) {
    User user = IAMDirectory.getUser(zuid);
    if (user == null || user.getZOID() != zoid) {
      return false;
    }
    user.setZOID(-1);
    return true;
  }

  public boolean updateOrgDisplayName(long zoid, String displayName) {
    existing(zoid).setDisplayName(displayName);
    return true;
  }

  /** The organisation's policies; null when there is no such organisation. */
  public OrgPolicy getOrgPolicy(long zoid) {
    Org org = getOrg(zoid);
    return org == null ? null : org.getPolicy();
  }

  public boolean updateOrgPolicy(long zoid, String policyName, String value) {
    existing(zoid).getPolicy().set(policyName, value);
    return true;
  }

  public boolean updateOrgPolicy(String zoid, String policyName, String value) {
    return updateOrgPolicy(Long.parseLong(zoid), policyName, value);
  }

  public List<OrgDomain> getAllOrgDomain(long zoid) {
    return new ArrayList<OrgDomain>(existing(zoid).getDomains());
  }

  /** The address ranges the organisation's users may sign in from, by role. */
  public List<OrgIPRange> getAllowedIPsForOrg(long zoid) {
    Org org = existing(zoid);
    List<Object[]> rows = IAMTables.query("SELECT FROM_IP, TO_IP FROM IAMAccountIPAddress WHERE ACCOUNT_ID = ?", zoid);
    if (rows == null) {
      return new ArrayList<OrgIPRange>(org.getAllowedIPs());
    }
    List<OrgIPRange> ranges = new ArrayList<OrgIPRange>();
    if (!rows.isEmpty()) {
      OrgIPRange forAll = new OrgIPRange(-1);
      for (Object[] row : rows) {
        forAll.getIPRanges().add(new IPRange((String) row[0], (String) row[1]));
      }
      ranges.add(forAll);
    }
    return ranges;
  }

  /** Allows the range for every role. */
  public boolean addAllowedIPRange(long zoid, String fromIP, String toIP) {
    List<OrgIPRange> ranges = existing(zoid).getAllowedIPs();
    if (IAMTables.update(new Object[] {"INSERT INTO IAMAccountIPAddress (ACCOUNT_ID, FROM_IP, TO_IP) VALUES (?, ?, ?)", zoid, fromIP, toIP})) {
      return true;
    }
    synchronized (ranges) {
      OrgIPRange forAll = null;
      for (OrgIPRange range : ranges) {
        if (range.getUserRole() == -1) {
          forAll = range;
        }
      }
      if (forAll == null) {
        forAll = new OrgIPRange(-1);
        ranges.add(forAll);
      }
      forAll.getIPRanges().add(new IPRange(fromIP, toIP));
    }
    return true;
  }

  public boolean deleteAllAllowedIPRangeForOrg(long zoid) {
    existing(zoid).getAllowedIPs().clear();
    IAMTables.update(new Object[] {"DELETE FROM IAMAccountIPAddress WHERE ACCOUNT_ID = ?", zoid});
    return true;
  }

  /** Removes the ranges set for the role (-1: those set for every role). */
  public boolean deleteAllAllowedIPRangeForOrgUserRole(long zoid, int userRole) {
    boolean removed = existing(zoid).getAllowedIPs().removeIf(range -> range.getUserRole() == userRole);
    return (userRole == -1 && IAMTables.update(new Object[] {"DELETE FROM IAMAccountIPAddress WHERE ACCOUNT_ID = ?", zoid})) || removed;
  }

  /** Sets SAML sign-in; the organisation's account gets the sign-in domain "saml" for it. */
  public boolean addOrgSAMLAuth(long zoid, String loginURL, String logoutURL, String changePasswordURL, String publicKey, String algorithm, boolean logoutEnabled) {
    existing(zoid).setSaml(loginURL, logoutURL, changePasswordURL, publicKey, algorithm, logoutEnabled || logoutURL != null);
    String zaid = String.valueOf(zoid);
    if (IAMDirectory.getAuthDomain(zaid, SAML_AUTH_DOMAIN) == null) {
      IAMDirectory.putAuthDomain(zaid, AccountsProto.Account.AuthDomain.newBuilder().setDomainName(SAML_AUTH_DOMAIN).build());
    }
    return true;
  }

  public boolean updateOrgSAMLAuth(long zoid, String loginURL, String logoutURL, String changePasswordURL, String publicKey, String algorithm, boolean logoutEnabled, boolean enabled) {
    Org org = existing(zoid);
    if (enabled) {
      org.setSaml(loginURL, logoutURL, changePasswordURL, publicKey, algorithm, logoutEnabled || logoutURL != null);
    } else {
      org.setSaml(null, null, null, null, null, false);
    }
    return true;
  }

  public boolean deleteOrgSAMLAuth(String zoid) {
    existing(Long.parseLong(zoid)).setSaml(null, null, null, null, null, false);
    return true;
  }

  /** The organisation's JWT sign-in (the account id is the organisation's); null when none is set. */
  public JWTAuthentication getJWTAuthentication(String zaid) {
    return existing(Long.parseLong(zaid)).getJWTAuthentication();
  }

  /** Sets the JWT sign-in, with its request parameters: the new ones added, the deleted ones removed. */
  public boolean updateJWTAuthentication(String zaid, JWTAuthentication authentication, List<RequestParameter> added, List<RequestParameter> deleted) {
    authentication.updateRequestParameters(added, deleted);
    existing(Long.parseLong(zaid)).setJWTAuthentication(authentication);
    return true;
  }

  public boolean deleteJWTAuthentication(String zaid) {
    Org org = existing(Long.parseLong(zaid));
    boolean had = org.getJWTAuthentication() != null;
    org.setJWTAuthentication(null);
    return had;
  }

  private static Org existing(long zoid) {
    Org org = IAMDirectory.getOrg(zoid);
    if (org == null) {
      throw new IAMException(IAMException.IAMErrorCode.O101);
    }
    return org;
  }
}
