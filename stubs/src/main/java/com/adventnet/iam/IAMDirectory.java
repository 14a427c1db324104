// Stand-in for the sign-in service: its in-memory directory of users (those the request headers or the setting iam.users name, and those added through UserAPI; each user's addresses also kept in the sign-in table IAMUserEmail, with its row of IAMUserExtendedInfo, where the database has them: IAMTables), organisations (those the setting iam.orgs names, "zoid:name:domain,...", with the members iam.org.users names, "zuid:zoid:role,...", and those added through OrgAPI), service organisations and the settings kept on them.
package com.adventnet.iam;

import com.adventnet.appcreator.user.CreatorUser;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class IAMDirectory {
  /** Ids that the directory hands out, above any id a setting is likely to name. */
  private static final AtomicLong NEXT_ID = new AtomicLong(Long.getLong("iam.first.id", 50000000L));

  static final Map<Long, User> USERS = new ConcurrentHashMap<Long, User>();
  static final Map<Long, Org> ORGS = new ConcurrentHashMap<Long, Org>();
  static final Map<Long, ServiceOrg> SERVICE_ORGS = new ConcurrentHashMap<Long, ServiceOrg>();
  /** Per service org type, each user's default service org. */
  static final Map<String, Long> DEFAULT_SERVICE_ORGS = new ConcurrentHashMap<String, Long>();

  /** The accounts that were made through the accounts service (client portals), by id. */
  static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<String, Account>();
  /** Per account, its sign-in domains by name, the default one first. */
  private static final Map<String, Map<String, AccountsProto.Account.AuthDomain>> AUTH_DOMAINS = new ConcurrentHashMap<String, Map<String, AccountsProto.Account.AuthDomain>>();
  /** Per account and sign-in domain, the policies set on the domain. */
  private static final Map<String, Map<String, String>> AUTH_DOMAIN_POLICIES = new ConcurrentHashMap<String, Map<String, String>>();

  /** When each user's password was last set through the sign-in stand-in. */
  private static final Map<Long, Long> PASSWORD_SET_TIMES = new ConcurrentHashMap<Long, Long>();
  private static final Logger MAIL_LOG = Logger.getLogger("com.adventnet.iam.mail");

  /** An account: its name, type, the secret that its client portal's requests carry, and its portal settings. */
  public static final class Account {
    public final String zaid;
    public final String name;
    public final String type;
    public final String acpSecret;
    public final Properties settings = new Properties();

    Account(String zaid, String name, String type, String acpSecret) {
      this.zaid = zaid;
      this.name = name;
      this.type = type;
      this.acpSecret = acpSecret;
    }
  }

  private IAMDirectory() { }

  static {
    for (String entry : System.getProperty("iam.orgs", "").split(",")) {
      String[] parts = entry.trim().split(":");
      if (parts.length == 3) {
        Org org = new Org(Long.parseLong(parts[0]), -1, parts[1], -1);
        org.getDomains().add(new OrgDomain(parts[2]));
        putOrg(org);
      }
    }
    for (String entry : System.getProperty("iam.org.users", "").split(",")) {
      String[] parts = entry.trim().split(":");
      User user = parts.length == 3 ? getUser(Long.valueOf(parts[0])) : null;
      Org org = user == null ? null : getOrg(Long.parseLong(parts[1]));
      if (org != null) {
        user.setZOID(org.getZOID());
        user.setUserRole(Integer.parseInt(parts[2]));
        User contact = getUser(org.getOrgContact());
        if (contact == null || (user.getUserRole() == User.ROLE_SUPER_ADMIN && contact.getUserRole() != User.ROLE_SUPER_ADMIN)) {
          org.setOrgContact(user.getZUID());
        }
      }
    }
  }

  public static Account addAccount(String name, String type, String acpSecret) {
    Account account = new Account(String.valueOf(nextId()), name, type, acpSecret);
    ACCOUNTS.put(account.zaid, account);
    return account;
  }

  public static Account getAccount(String zaid) {
    return zaid == null ? null : ACCOUNTS.get(zaid);
  }

  /** Removes an account with its users and sign-in domains. */
  public static boolean removeAccount(String zaid) {
    for (User user : getAccountUsers(zaid)) {
      removeUser(user.getZUID());
    }
    AUTH_DOMAINS.remove(zaid);
    return ACCOUNTS.remove(zaid) != null;
  }

  public static void passwordSet(long zuid) {
    PASSWORD_SET_TIMES.put(zuid, System.currentTimeMillis());
  }

  /** When the user's password was last set through the sign-in stand-in; null when it never was. */
  public static Long getPasswordSetTime(long zuid) {
    return PASSWORD_SET_TIMES.get(zuid);
  }

  /** Sends a mail of the sign-in service: the stand-in has no mail server, so the mail is written to the log com.adventnet.iam.mail. */
  public static void mail(String from, List<String> to, String subject, String body) {
    MAIL_LOG.info("From: " + from + "\nTo: " + String.join(", ", to) + "\nSubject: " + subject + "\n\n" + body);
  }

  /** The account's sign-in domain of this name; the default domain always exists. */
  public static AccountsProto.Account.AuthDomain getAuthDomain(String zaid, String domainName) {
    return authDomains(zaid).get(domainName);
  }

  public static List<AccountsProto.Account.AuthDomain> getAuthDomains(String zaid) {
    return new ArrayList<AccountsProto.Account.AuthDomain>(authDomains(zaid).values());
  }

  public static void putAuthDomain(String zaid, AccountsProto.Account.AuthDomain authDomain) {
    authDomains(zaid).put(authDomain.getDomainName(), authDomain);
  }

  /** The policies of the account's sign-in domain (live: changes are kept). */
  public static Map<String, String> getAuthDomainPolicies(String zaid, String domainName) {
    return AUTH_DOMAIN_POLICIES.computeIfAbsent(zaid + "/" + domainName, k -> new ConcurrentHashMap<String, String>());
  }

  private static Map<String, AccountsProto.Account.AuthDomain> authDomains(String zaid) {
    return AUTH_DOMAINS.computeIfAbsent(zaid, k -> {
      Map<String, AccountsProto.Account.AuthDomain> domains = new LinkedHashMap<String, AccountsProto.Account.AuthDomain>();
      domains.put(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, AccountsProto.Account.AuthDomain.newBuilder().setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
      return java.util.Collections.synchronizedMap(domains);
    });
  }

  /** A new id for a user, an organisation or a service organisation. */
  public static long nextId() {
    long id = NEXT_ID.getAndIncrement();
    while (USERS.containsKey(id) || ORGS.containsKey(id) || SERVICE_ORGS.containsKey(id) || CreatorUser.getUserByZuid(id) != null) {
      id = NEXT_ID.getAndIncrement();
    }
    return id;
  }

  /** The user with this id: one added here, else one that signed in (headers or iam.users); null when unknown. */
  public static User getUser(Long zuid) {
    if (zuid == null) {
      return null;
    }
    User user = USERS.get(zuid);
    if (user == null) {
      CreatorUser signedIn = CreatorUser.getUserByZuid(zuid);
      if (signedIn != null) {
        user = fromSignedIn(signedIn);
      }
    }
    return user;
  }

  /** The user with this address or login name; null when unknown. */
  public static User getUser(String emailOrLoginName) {
    if (emailOrLoginName == null) {
      return null;
    }
    for (User user : USERS.values()) {
      if (user.containsEmail(emailOrLoginName) || emailOrLoginName.equalsIgnoreCase(user.getLoginName())) {
        return user;
      }
    }
    CreatorUser signedIn = CreatorUser.getUserByEmail(emailOrLoginName);
    if (signedIn == null) {
      signedIn = CreatorUser.getUserByLoginName(emailOrLoginName);
    }
    return signedIn == null || USERS.containsKey(signedIn.getZUID()) ? null : fromSignedIn(signedIn);
  }

  /** Every user the directory holds (those signed in only through headers are held once looked up). */
  public static List<User> getUsers() {
    return new ArrayList<User>(USERS.values());
  }

  /** Adds the user, or keeps its changed addresses. */
  public static void putUser(User user) {
    USERS.put(user.getZUID(), user);
    List<Object[]> statements = new ArrayList<Object[]>();
    statements.add(new Object[] {"DELETE FROM IAMUserEmail WHERE USER_AUTO_ID = ?", user.getZUID()});
    for (UserEmail email : user.getEmails()) {
      statements.add(new Object[] {"INSERT INTO IAMUserEmail (USER_AUTO_ID, EMAIL_ID) VALUES (?, ?)", user.getZUID(), email.getEmailId()});
    }
    statements.add(new Object[] {"INSERT INTO IAMUserExtendedInfo (USER_AUTO_ID, LOCKED_UNTIL) VALUES (?, -1) ON CONFLICT DO NOTHING", user.getZUID()});
    IAMTables.update(statements.toArray(new Object[0][]));
  }

  public static User removeUser(long zuid) {
    IAMTables.update(new Object[] {"DELETE FROM IAMUserEmail WHERE USER_AUTO_ID = ?", zuid}, new Object[] {"DELETE FROM IAMUserExtendedInfo WHERE USER_AUTO_ID = ?", zuid},
        new Object[] {"DELETE FROM IAMUserPassword WHERE USER_AUTO_ID = ?", zuid});
    return USERS.remove(zuid);
  }

  private static User fromSignedIn(CreatorUser signedIn) {
    User user = new User(signedIn.getZUID(), signedIn.getPrimaryEmail(), signedIn.getLoginName());
    if (signedIn.getRegisteredTime() != null) {
      user.setRegisteredTime(signedIn.getRegisteredTime());
    }
    user.setCountry(signedIn.getCountry());
    User known = USERS.putIfAbsent(user.getZUID(), user);
    if (known != null) {
      return known;
    }
    putUser(user);
    return user;
  }

  public static Org getOrg(long zoid) {
    return ORGS.get(zoid);
  }

  public static List<Org> getOrgs() {
    return new ArrayList<Org>(ORGS.values());
  }

  public static void putOrg(Org org) {
    ORGS.put(org.getZOID(), org);
  }

  public static Org removeOrg(long zoid) {
    return ORGS.remove(zoid);
  }

  /** The users of an organisation (or of an account, when zoid is -1 and the account is given). */
  public static List<User> getOrgUsers(long zoid) {
    List<User> users = new ArrayList<User>();
    for (User user : USERS.values()) {
      if (user.getZOID() == zoid) {
        users.add(user);
      }
    }
    users.sort((a, b) -> a.getZUID().compareTo(b.getZUID()));
    return users;
  }

  public static List<User> getAccountUsers(String zaid) {
    List<User> users = new ArrayList<User>();
    for (User user : USERS.values()) {
      if (zaid != null && zaid.equals(user.getZaid())) {
        users.add(user);
      }
    }
    users.sort((a, b) -> a.getZUID().compareTo(b.getZUID()));
    return users;
  }
}
