// Stand-in for the sign-in service's user: plain, what the sign-in stand-in's directory holds of a user (id, account, organisation, addresses, names, locale, role and status).
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Keeps a user's fields in memory, with plain getters and setters, and works out some values on
 * each call. getZaid answers the set account, else the organisation id when it is not -1, else the
 * user's own id, which is null when no id is set. getDisplayName falls back to the full name, then
 * to the login name; the full name drops a blank last name. The primary address is the first email
 * that reports itself primary. isActive needs the active status and an open user. The locale
 * defaults its language to en and upper-cases the country.
 */
public class User {
  /** Roles in an organisation: a member, its super admin, an admin (and 4 a viewer, 5 a secondary admin). */
  public static final int ROLE_MEMBER = 0;
  public static final int ROLE_SUPER_ADMIN = 1;
  public static final int ROLE_ADMIN = 2;
  /** Statuses: inactive, active. */
  public static final int STATUS_INACTIVE = 0;
  public static final int STATUS_ACTIVE = 1;

  private Long zuid;
  private String zaid;
  private long zoid = -1;
  private String parentZaid;
  private String loginName;
  private String firstName;
  private String lastName;
  private String displayName;
  private final List<UserEmail> emails = new ArrayList<UserEmail>();
  private String country;
  private String language;
  private String timezone = java.util.TimeZone.getDefault().getID();
  private String phoneNumber;
  private String referer;
  private boolean photo;
  private int userRole = ROLE_MEMBER;
  private int userStatus = STATUS_ACTIVE;
  private boolean closed;
  private boolean confirmed = true;
  private boolean clientPortalUser;
  private long registeredTime = System.currentTimeMillis();
  private final Properties properties = new Properties();
  private final UserPreference userPreference = new UserPreference();

  public User() { }

  public User(Long zuid, String email, String name) {
    this.zuid = zuid;
    this.loginName = name;
    this.firstName = name;
    if (email != null) {
      emails.add(new UserEmail(zuid == null ? -1 : zuid, email, true));
    }
  }

  public Long getZUID() { return zuid; }
  public String getZuid() { return zuid == null ? null : String.valueOf(zuid); }
  public void setZUID(long zuid) { this.zuid = zuid; }

  /** The account: the organisation's, else the user's own (under the user's id). */
  public String getZaid() {
    if (zaid != null) {
      return zaid;
    }
    return zoid != -1 ? String.valueOf(zoid) : getZuid();
  }
  public void setZaid(String zaid) { this.zaid = zaid; }
  public String getParentZAID() { return parentZaid; }
  /** The organisation; -1 for a user in none. */
  public long getZOID() { return zoid; }
  public String getZoid() { return String.valueOf(zoid); }
  public void setZOID(long zoid) { this.zoid = zoid; }
  public boolean isOrgUser() { return zoid != -1; }

  public String getLoginName() { return loginName; }
  public String getZohoID() { return loginName; }
  public void setLoginName(String loginName) { this.loginName = loginName; }
  public String getFirstName() { return firstName; }
  public String getLastName() { return lastName; }
  public void setName(String firstName, String lastName, String displayName) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.displayName = displayName;
  }
  public String getDisplayName() {
    if (displayName != null) {
      return displayName;
    }
    String fullName = getFullName();
    return fullName != null ? fullName : loginName;
  }
  public String getFullName() {
    if (firstName == null) {
      return lastName;
    }
    return lastName == null || lastName.trim().isEmpty() ? firstName : firstName + " " + lastName;
  }

  public String getPrimaryEmail() {
    for (UserEmail email : emails) {
      if (email.isPrimary()) {
        return email.getEmailId();
      }
    }
    return null;
  }
  public String getVerifiedPrimaryEmail() { return confirmed ? getPrimaryEmail() : null; }
  public String getContactEmail() { return getPrimaryEmail(); }
  public List<UserEmail> getEmails() { return emails; }
  public UserEmail getEmail(String emailId) {
    for (UserEmail email : emails) {
      if (email.getEmailId().equalsIgnoreCase(emailId)) {
        return email;
      }
    }
    return null;
  }
  public boolean containsEmail(String emailId) { return emailId != null && getEmail(emailId) != null; }

  public String getCountry() { return country; }
  public void setCountry(String country) { this.country = country; }
  public String getLanguage() { return language; }
  public void setLanguage(String language) { this.language = language; }
  public String getTimezone() { return timezone; }
  public void setTimezone(String timezone) { this.timezone = timezone; }
  public Locale getUserLocale() {
    return new Locale(language == null ? "en" : language, country == null ? "" : country.toUpperCase());
  }
  /** The locale as language_COUNTRY, e.g. en_US. */
  public String getLocaleInfo() { return getUserLocale().toString(); }

  public String getPhoneNumber() { return phoneNumber; }
  public String getReferer() { return referer == null ? "" : referer; }
  public boolean hasPhoto() { return photo; }

  public int getUserRole() { return userRole; }
  public void setUserRole(int userRole) { this.userRole = userRole; }
  public boolean isOrgAdmin() { return userRole == ROLE_SUPER_ADMIN || userRole == ROLE_ADMIN; }
  public boolean isOrgSuperAdmin() { return userRole == ROLE_SUPER_ADMIN; }
  public int getUserStatus() { return userStatus; }
  public void setUserStatus(int userStatus) { this.userStatus = userStatus; }
  public boolean isActive() { return userStatus == STATUS_ACTIVE && !closed; }
  public boolean isClosed() { return closed; }
  public void setClosed(boolean closed) { this.closed = closed; }
  public boolean isConfirmed() { return confirmed; }
  public void setConfirmed(boolean confirmed) { this.confirmed = confirmed; }
  public boolean isClientPortalUser() { return clientPortalUser; }
  public void setClientPortalUser(boolean clientPortalUser) { this.clientPortalUser = clientPortalUser; }
  public long getRegisteredTime() { return registeredTime; }
  public void setRegisteredTime(long registeredTime) { this.registeredTime = registeredTime; }
  public Properties getProperties() { return properties; }
  public UserPreference getUserPreference() { return userPreference; }
}
