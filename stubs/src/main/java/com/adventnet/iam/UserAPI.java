// Stand-in for the sign-in service's user API: users looked up, added and changed in the sign-in stand-in's directory; passwords kept by the identity store stand-in; a user's sign-in lock (set by the sign-in stand-in's pages, SignInPages) is the row of the sign-in table IAMUserExtendedInfo; the service's mails go to the log (it has no mail server).
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UserAPI {
  public UserAPI() { }

  /** Sets the user's country, language and time zone (null leaves one as it is). */
  public boolean changeLocale(long zuid, String country, String language, String timezone) {
    User user = IAMDirectory.getUser(zuid);
    if (user == null) {
      return false;
    }
    if (country != null) {
      user.setCountry(country);
    }
    if (language != null) {
      user.setLanguage(language);
    }
    if (timezone != null) {
      user.setTimezone(timezone);
    }
    return true;
  }

  /** Sets the user's first, last and display names (null or "null" leaves one as it is); the directory keeps no Skype id or gender. */
  public boolean changeProfile(long zuid, Object firstName, Object lastName, String displayName, Object a4, Object a5) {
    User user = IAMDirectory.getUser(zuid);
    if (user == null) {
      return false;
    }
    String first = given(firstName) ? firstName.toString() : user.getFirstName();
    String last = given(lastName) ? lastName.toString() : user.getLastName();
    user.setName(first, last, given(displayName) ? displayName : null);
    return true;
  }

  private static boolean given(Object value) {
    return value != null && !"null".equals(value);
  }

  /** The user with this address or login name, or null. */
  public User getUser(String email) {
    return IAMDirectory.getUser(email);
  }

  /** The user with this id, or null. */
  public User getUser(long zuid) {
    return IAMDirectory.getUser(zuid);
  }

  public User getUserFromZUID(String zuid) {
    return IAMDirectory.getUser(Long.valueOf(zuid));
  }

  /** The known users among these ids, in their order. */
  public List<User> getUsers(Long[] zuids) {
    List<User> users = new ArrayList<User>();
    for (Long zuid : zuids) {
      User user = IAMDirectory.getUser(zuid);
      if (user != null) {
        users.add(user);
      }
    }
    return users;
  }

  /** The known users among these addresses, in their order. */
  public List<User> getUsers(String[] emails) {
    List<User> users = new ArrayList<User>();
    for (String email : emails) {
      User user = IAMDirectory.getUser(email);
      if (user != null) {
        users.add(user);
      }
    }
    return users;
  }

  /** The user that signed in with the ticket, or null. */
  public User getTicketUser(String ticket) {
    Long zuid = TicketManager.getZUID(ticket);
    return zuid == null ? null : IAMDirectory.getUser(zuid);
  }

  public String getUserName(long zuid) {
    return existing(zuid).getLoginName();
  }

  public UserEmail getPrimaryEmail(long zuid) {
    User user = existing(zuid);
    return user.getEmail(user.getPrimaryEmail());
  }

  public boolean isEmailExist(String email) {
    User user = IAMDirectory.getUser(email);
    return user != null && user.containsEmail(email);
  }

  /** Whether a user has this address or login name. */
  public boolean isUserExist(String emailOrLoginName) {
    return IAMDirectory.getUser(emailOrLoginName) != null;
  }

  /** Whether the host is one of the trusted domains (setting iam.trusted.domains, comma-separated) or below one. */
  public boolean isTrustedDomain(Long zuid, String host) {
    for (String domain : System.getProperty("iam.trusted.domains", "").split(",")) {
      domain = domain.trim().toLowerCase();
      if (!domain.isEmpty() && host != null && (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain))) {
        return true;
      }
    }
    return false;
  }

  /** The addresses the user signed in with through an identity provider: the stand-in signs in through none. */
  public List<String> getOpenIDEmailList(long zuid, int identityProvider) {
    return Collections.emptyList();
  }

  /**
   * Adds a user to the organisation under the address, with the password; the login name is the address's local part when free.
   * Answers "SUCCESS:zuid:address". The stand-in's sign-in asks for no password, so a one-time password changes nothing.
   */
  public String addUserToOrg(long orgId, String email, String password, boolean isConfirmed, boolean isOneTimePassword) {
    if (IAMDirectory.getOrg(orgId) == null) {
      throw new IAMException(IAMException.IAMErrorCode.O101);
    }
    if (isUserExist(email)) {
      throw new IAMException(IAMException.IAMErrorCode.U102);
    }
    long zuid = IAMDirectory.nextId();
    String localPart = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
    User user = new User(zuid, email, isUserExist(localPart) ? null : localPart);
    user.setZOID(orgId);
    user.setConfirmed(isConfirmed);
    IAMDirectory.putUser(user);
    CSPersistenceAPIImpl.resetPassword(zuid, password);
    IAMDirectory.passwordSet(zuid);
    return "SUCCESS:" + zuid + ":" + email;
  }

  /** Moves the user into the organisation with the role. */
  public boolean assignUserToOrg(String zuid, String orgId, int role) {
    User user = existing(Long.parseLong(zuid));
    if (IAMDirectory.getOrg(Long.parseLong(orgId)) == null) {
      throw new IAMException(IAMException.IAMErrorCode.O101);
    }
    user.setZOID(Long.parseLong(orgId));
    user.setUserRole(role);
    return true;
  }

  public boolean changeUserRole(String zuid, int role) {
    existing(Long.parseLong(zuid)).setUserRole(role);
    return true;
  }

  public boolean activateUser(long zuid, boolean active) {
    existing(zuid).setUserStatus(active ? User.STATUS_ACTIVE : User.STATUS_INACTIVE);
    return true;
  }

  /** Removes the user from the directory; false when there is no such user. */
  public boolean deleteUser(long zuid) {
    User user = IAMDirectory.removeUser(zuid);
    if (user != null) {
      user.setClosed(true);
    }
    return user != null;
  }

  /** Gives the user the login name; it must be valid and free. */
  public boolean addUserName(String userName, long zuid) {
    User user = existing(zuid);
    if (!IAMUtil.isValidUserName(userName)) {
      throw new IAMException(IAMException.IAMErrorCode.U102.getErrorCode(), "Not a valid login name: " + userName);
    }
    User holder = IAMDirectory.getUser(userName);
    if (holder != null && holder != user) {
      throw new IAMException(IAMException.IAMErrorCode.U102);
    }
    user.setLoginName(userName);
    return true;
  }

  /** Free login names made from the address's local part: the part itself, then with a number. */
  public List<String> suggestUserName(String email, int count) {
    String base = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')).replaceAll("[^A-Za-z0-9._-]", "_");
    List<String> names = new ArrayList<String>();
    for (int i = 0; names.size() < count; i++) {
      String name = i == 0 ? base : base + i;
      if (!isUserExist(name)) {
        names.add(name);
      }
    }
    return names;
  }

  /** Adds an address to the user; a primary one becomes the user's primary address. */
  public boolean addEmail(Long zuid, String email, boolean isPrimary, boolean isConfirmed) {
    User user = existing(zuid);
    User holder = IAMDirectory.getUser(email);
    if (holder != null && holder != user) {
      throw new IAMException(IAMException.IAMErrorCode.U102);
    }
    UserEmail address = user.getEmail(email);
    if (address == null) {
      address = new UserEmail(zuid, email, false);
      user.getEmails().add(address);
    }
    if (isPrimary) {
      for (UserEmail other : user.getEmails()) {
        other.setPrimary(other == address);
      }
    }
    IAMDirectory.putUser(user);
    return true;
  }

  /** Removes the address from its user; a user's only address stays. */
  public boolean deleteEmail(String email) {
    User user = IAMDirectory.getUser(email);
    UserEmail address = user == null ? null : user.getEmail(email);
    if (address == null || user.getEmails().size() == 1) {
      return false;
    }
    user.getEmails().remove(address);
    if (address.isPrimary()) {
      user.getEmails().get(0).setPrimary(true);
    }
    IAMDirectory.putUser(user);
    return true;
  }

  public boolean addUserProperty(Long zuid, String name, String value) {
    existing(zuid).getProperties().setProperty(name, value);
    return true;
  }

  public boolean deleteUserProperty(Long zuid, String name) {
    return existing(zuid).getProperties().remove(name) != null;
  }

  /** Changes the password when the old one is right (IAMException U110 otherwise). */
  public boolean changePassword(long zuid, String oldPassword, String newPassword) {
    User user = existing(zuid);
    try {
      CSPersistenceAPIImpl.changePassword(user, oldPassword, newPassword, true);
    } catch (IAMException e) {
      throw new IAMException(IAMException.IAMErrorCode.U110);
    }
    IAMDirectory.passwordSet(zuid);
    return true;
  }

  public boolean resetPassword(long zuid, String newPassword) {
    existing(zuid);
    CSPersistenceAPIImpl.resetPassword(zuid, newPassword);
    IAMDirectory.passwordSet(zuid);
    return true;
  }

  /** Sets the password; the sign-in sessions are not kept apart from the password here, so none is ended. */
  public boolean resetPassword(long zuid, String newPassword, boolean isOneTimePassword, String reason, boolean signOutSessions) {
    return resetPassword(zuid, newPassword);
  }

  /** The user's sign-in sessions: the tickets that the user's requests carried. */
  public List<UserSession> getAllSessions(String zuid) {
    List<UserSession> sessions = new ArrayList<UserSession>();
    for (String ticket : TicketManager.getTickets(Long.valueOf(zuid))) {
      sessions.add(new UserSession(ticket, Long.valueOf(zuid)));
    }
    return sessions;
  }

  /** What the service keeps beside the user: until when its sign-in is locked (-1: not locked). */
  public AccountsProto.Account.User.UserExtendedInfo getUserExtendedInfo(String zuid) {
    existing(Long.valueOf(zuid));
    return new AccountsProto.Account.User.UserExtendedInfo(getLockedUntil(Long.valueOf(zuid)));
  }

  /** Until when the user's sign-in is locked: its row of IAMUserExtendedInfo; -1 for none. */
  static long getLockedUntil(long zuid) {
    List<Object[]> rows = IAMTables.query("SELECT LOCKED_UNTIL FROM IAMUserExtendedInfo WHERE USER_AUTO_ID = ?", zuid);
    return rows == null || rows.isEmpty() || rows.get(0)[0] == null ? -1 : ((Number) rows.get(0)[0]).longValue();
  }

  /** Locks the user's sign-in until the time (-1 ends the lock). */
  static void setLockedUntil(long zuid, long lockedUntil) {
    IAMTables.update(new Object[] {"UPDATE IAMUserExtendedInfo SET LOCKED_UNTIL = ? WHERE USER_AUTO_ID = ?", lockedUntil, zuid});
  }

  /** Ends the user's sign-in lock. */
  public boolean releaseSigninFailureLock(String zuid) {
    existing(Long.valueOf(zuid));
    setLockedUntil(Long.parseLong(zuid), -1);
    return true;
  }

  /** Sends the password reset mail: written to the log, as the stand-in has no mail server. */
  public boolean sendResetPasswordEmail(String from, String to, String subject, String body, String language, String remoteAddress, String serverUrl) {
    IAMDirectory.mail(from, Arrays.asList(to), subject, body);
    return true;
  }

  private static User existing(long zuid) {
    User user = IAMDirectory.getUser(zuid);
    if (user == null) {
      throw new IAMException(IAMException.IAMErrorCode.U101);
    }
    return user;
  }
}
