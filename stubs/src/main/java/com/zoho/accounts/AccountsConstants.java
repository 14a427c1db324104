// Stand-in for the sign-in service's constants: kinds of organisation and account, sign-in domain policies, identity providers and sign-in modes.
package com.zoho.accounts;

public class AccountsConstants {
  /** The sign-in domain that every account has. */
  public static final String DEFAULT_AUTH_DOMAIN_NAME = "default";

  public AccountsConstants() { }
  public enum OrgType {
    CREATOR(1);
    private final int type;
    OrgType(int type) { this.type = type; }
    public int getType() { return type; }
  }
  public enum ServiceOrgType {
    BOOKINGS(1), CREATOR(2), REPORTS(3);
    private final int type;
    ServiceOrgType(int type) { this.type = type; }
    public int getType() { return type; }
  }
  /** The kinds of account made through the accounts service: a client portal's. */
  public enum AccountType { CLIENT }

  /** The policies a sign-in domain can hold, by the name the service stores them under. */
  public enum AuthDomainPolicy {
    TICKET_IDLE_TIME_IN_MIN("ticket_idle_time_in_min"),
    SESSION_VALIDITY_IN_DAYS("session_validity_in_days"),
    ALLOWED_PRIMARY_SIGNIN_MODES("allowed_primary_signin_modes");
    private final String policyName;
    AuthDomainPolicy(String policyName) { this.policyName = policyName; }
    public String getPolicyName() { return policyName; }
  }

  /** Identity providers a user can sign in with, by the value the service stores them under. */
  public enum IdentityProvider {
    GOOGLE(1), AZURE(2);
    private final int dbValue;
    IdentityProvider(int dbValue) { this.dbValue = dbValue; }
    public int dbValue() { return dbValue; }
  }

  /** The first step of a sign-in. */
  public enum SignInPrimaryModes {
    PASSWORD(1);
    private final int primaryMode;
    SignInPrimaryModes(int primaryMode) { this.primaryMode = primaryMode; }
    public int getPrimaryMode() { return primaryMode; }
  }
}
