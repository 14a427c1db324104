// Stand-in for the app-builder engine's users: plain, a directory of the users that signed in through the sign-in stand-in (request headers) plus those listed in the setting iam.users ("zuid:name:email,..."); members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds users in a static map keyed by id, filled at class load from iam.users entries that split
 * into exactly three colon-separated parts; remember replaces a user but keeps his first
 * registration time, email lookup ignores case, login-name lookup does not, and getUsers skips
 * unknown names.
 */
public class CreatorUser {
  private static final Map<Long, CreatorUser> DIRECTORY = new ConcurrentHashMap<Long, CreatorUser>();

  static {
    for (String entry : System.getProperty("iam.users", "").split(",")) {
      String[] parts = entry.trim().split(":");
      if (parts.length == 3) {
        remember(Long.valueOf(parts[0]), parts[1], parts[2]);
      }
    }
  }

  private final Long zuid;
  private final String loginName;
  private final String email;
  private String country;
  private Long registeredTime;

  public CreatorUser(Long zuid, String loginName, String email) {
    this.zuid = zuid;
    this.loginName = loginName;
    this.email = email;
  }

  /** Adds a signed-in user to the directory (called by the sign-in stand-in). */
  public static CreatorUser remember(Long zuid, String loginName, String email) {
    CreatorUser known = DIRECTORY.get(zuid);
    CreatorUser user = new CreatorUser(zuid, loginName, email);
    user.registeredTime = known != null ? known.registeredTime : Long.valueOf(System.currentTimeMillis());
    DIRECTORY.put(zuid, user);
    return user;
  }

  public static CreatorUser getUserByZuid(long zuid) {
    return DIRECTORY.get(zuid);
  }

  public static CreatorUser getUserByEmail(String email) {
    for (CreatorUser user : DIRECTORY.values()) {
      if (user.email != null && user.email.equalsIgnoreCase(email)) {
        return user;
      }
    }
    return null;
  }

  public static CreatorUser getUserByLoginName(String loginName) {
    for (CreatorUser user : DIRECTORY.values()) {
      if (user.loginName != null && user.loginName.equals(loginName)) {
        return user;
      }
    }
    return null;
  }

  public static List<CreatorUser> getUsers(String[] loginNames) {
    List<CreatorUser> users = new ArrayList<CreatorUser>();
    for (String loginName : loginNames) {
      CreatorUser user = getUserByLoginName(loginName);
      if (user != null) {
        users.add(user);
      }
    }
    return users;
  }

  public Long getZUID() { return zuid; }
  public String getLoginName() { return loginName; }
  public String getDisplayName() { return loginName; }
  public String getPrimaryEmail() { return email; }
  public String getCountry() { return country; }
  public void setCountry(String country) { this.country = country; }
  public String getFirstName() { return loginName; }
  public String getLastName() { return null; }
  public String getGender() { return null; }
  public String getLanguage() { return null; }
  public String getSkypeId() { return null; }
  public String getTimezone() { return null; }
  public Long getRegisteredTime() { return registeredTime; }
  public static CreatorUser getUser(com.adventnet.iam.User a0) { throw new UnsupportedOperationException(); }
}
