// Stand-in for the accounts service's messages: plain immutable values, each made by its builder, with the fields the project sets and reads.
package com.zoho.accounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the accounts service's messages as immutable values. Each is made by newBuilder, then
 * chained setters, then build, which copies the builder's fields into the value. At build, list
 * fields (a user's addresses, a JWT configuration's parameters) are copied into unmodifiable
 * lists, so later additions to the builder leave values already built unchanged.
 * AuthDomain.toBuilder, JWTConfiguration.toBuilder and PasswordPolicy.newBuilder(p) start a
 * changed copy of an existing value. Unset fields read back as null, zero or false, except the
 * password policy's builder defaults.
 */
public final class AccountsProto {
  private AccountsProto() { }

  /** An account (a client portal, an organisation's account). */
  public static final class Account {
    private final String accountName;
    private final String accountType;

    private Account(Builder b) {
      accountName = b.accountName;
      accountType = b.accountType;
    }

    public String getAccountName() { return accountName; }
    public String getAccountType() { return accountType; }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
      private String accountName;
      private String accountType;
      public Builder setAccountName(String v) { accountName = v; return this; }
      public Builder setAccountType(String v) { accountType = v; return this; }
      public Account build() { return new Account(this); }
    }

    /** A user of an account. */
    public static final class User {
      private final String zuid;
      private final String authType;
      private final String firstName;
      private final String lastName;
      private final String displayName;
      private final String languageCode;
      private final Integer userStatus;
      private final List<UserEmail> userEmails;
      private final Password password;

      private User(Builder b) {
        zuid = b.zuid;
        authType = b.authType;
        firstName = b.firstName;
        lastName = b.lastName;
        displayName = b.displayName;
        languageCode = b.languageCode;
        userStatus = b.userStatus;
        userEmails = Collections.unmodifiableList(new ArrayList<UserEmail>(b.userEmails));
        password = b.password;
      }

      public Long getZuid() { return zuid == null ? null : Long.valueOf(zuid); }
      public String getAuthType() { return authType; }
      public String getFirstName() { return firstName; }
      public String getLastName() { return lastName; }
      public String getDisplayName() { return displayName; }
      public String getLanguageCode() { return languageCode; }
      public boolean hasUserStatus() { return userStatus != null; }
      public int getUserStatus() { return userStatus == null ? 0 : userStatus; }
      public List<UserEmail> getUserEmailList() { return userEmails; }
      public UserEmail getUserEmail(int index) { return userEmails.get(index); }
      public int getUserEmailCount() { return userEmails.size(); }
      public Password getPassword() { return password; }
      public static Builder newBuilder() { return new Builder(); }

      public static final class Builder {
        private String zuid;
        private String authType;
        private String firstName;
        private String lastName;
        private String displayName;
        private String languageCode;
        private Integer userStatus;
        private final List<UserEmail> userEmails = new ArrayList<UserEmail>();
        private Password password;
        public Builder setZuid(String v) { zuid = v; return this; }
        public Builder setAuthType(String v) { authType = v; return this; }
        public Builder setFirstName(String v) { firstName = v; return this; }
        public Builder setLastName(String v) { lastName = v; return this; }
        public Builder setDisplayName(String v) { displayName = v; return this; }
        public Builder setLanguageCode(String v) { languageCode = v; return this; }
        public Builder setUserStatus(int v) { userStatus = v; return this; }
        public Builder addUserEmail(UserEmail v) { userEmails.add(v); return this; }
        public Builder addUserEmail(UserEmail.Builder v) { return addUserEmail(v.build()); }
        public Builder setPassword(Password v) { password = v; return this; }
        public Builder setPassword(Password.Builder v) { return setPassword(v.build()); }
        public User build() { return new User(this); }
      }

      /** One address of a user. */
      public static final class UserEmail {
        private final String emailId;
        private UserEmail(Builder b) { emailId = b.emailId; }
        public String getEmailId() { return emailId; }
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
          private String emailId;
          public Builder setEmailId(String v) { emailId = v; return this; }
          public UserEmail build() { return new UserEmail(this); }
        }
      }

      /** A user's password (the stand-in's sign-in asks for no password, so whether it is a one-time one is not kept). */
      public static final class Password {
        private final String password;
        private Password(Builder b) {
          password = b.password;
        }
        public String getPassword() { return password; }
        public static Builder newBuilder() { return new Builder(); }
        public static final class Builder {
          private String password;
          public Builder setPassword(String v) { password = v; return this; }
          public Builder setIsOneTimePassword(boolean v) { return this; }
          public Password build() { return new Password(this); }
        }
      }

      /** What the service keeps beside a user: until when its sign-in is locked (-1: not locked). */
      public static final class UserExtendedInfo {
        private final long lockedUntil;
        public UserExtendedInfo(long lockedUntil) { this.lockedUntil = lockedUntil; }
        public long getLockedUntil() { return lockedUntil; }
      }
    }

    /** A sign-in domain of an account: its lockout settings, password policy and JWT sign-in. */
    public static final class AuthDomain {
      private final String domainName;
      private final int duration;
      private final int allowedFailedLoginAttempts;
      private final int lockPeriod;
      private final PasswordPolicy passwordPolicy;
      private final JWTConfiguration jwtConfiguration;

      private AuthDomain(Builder b) {
        domainName = b.domainName;
        duration = b.duration;
        allowedFailedLoginAttempts = b.allowedFailedLoginAttempts;
        lockPeriod = b.lockPeriod;
        passwordPolicy = b.passwordPolicy;
        jwtConfiguration = b.jwtConfiguration;
      }

      public String getDomainName() { return domainName; }
      /** The minutes within which failed sign-ins are counted. */
      public int getDuration() { return duration; }
      public int getAllowedFailedLoginAttempts() { return allowedFailedLoginAttempts; }
      /** The minutes a sign-in stays locked. */
      public int getLockPeriod() { return lockPeriod; }
      public PasswordPolicy getPasswordPolicy() { return passwordPolicy; }
      public JWTConfiguration getJwtConfiguration() { return jwtConfiguration; }
      public Builder toBuilder() {
        return new Builder().setDomainName(domainName).setDuration(duration).setAllowedFailedLoginAttempts(allowedFailedLoginAttempts)
            .setLockPeriod(lockPeriod).setPasswordPolicy(passwordPolicy).setJwtConfiguration(jwtConfiguration);
      }
      public static Builder newBuilder() { return new Builder(); }

      public static final class Builder {
        private String domainName;
        private int duration;
        private int allowedFailedLoginAttempts;
        private int lockPeriod;
        private PasswordPolicy passwordPolicy;
        private JWTConfiguration jwtConfiguration;
        public Builder setDomainName(String v) { domainName = v; return this; }
        public Builder setDuration(int v) { duration = v; return this; }
        public Builder setAllowedFailedLoginAttempts(int v) { allowedFailedLoginAttempts = v; return this; }
        public Builder setLockPeriod(int v) { lockPeriod = v; return this; }
        public Builder setPasswordPolicy(PasswordPolicy v) { passwordPolicy = v; return this; }
        public Builder setJwtConfiguration(JWTConfiguration v) { jwtConfiguration = v; return this; }
        public AuthDomain build() { return new AuthDomain(this); }
      }

      /** The rules a password of the domain must meet (-1: no expiry, no history). */
      public static final class PasswordPolicy {
        private final int minLength;
        private final int maxLength;
        private final int minSpecialChars;
        private final int minNumericChars;
        private final boolean mixedCase;
        private final int passwordHistoryCount;
        private final int expiryDays;

        private PasswordPolicy(Builder b) {
          minLength = b.minLength;
          maxLength = b.maxLength;
          minSpecialChars = b.minSpecialChars;
          minNumericChars = b.minNumericChars;
          mixedCase = b.mixedCase;
          passwordHistoryCount = b.passwordHistoryCount;
          expiryDays = b.expiryDays;
        }

        public int getMinLength() { return minLength; }
        public int getMaxLength() { return maxLength; }
        public int getMinSpecialChars() { return minSpecialChars; }
        public int getMinNumericChars() { return minNumericChars; }
        public boolean getMixedCase() { return mixedCase; }
        public int getPasswordHistoryCount() { return passwordHistoryCount; }
        public int getExpiryDays() { return expiryDays; }
        public static Builder newBuilder() { return new Builder(); }
        public static Builder newBuilder(PasswordPolicy p) {
          return new Builder().setMinLength(p.minLength).setMaxLength(p.maxLength).setMinSpecialChars(p.minSpecialChars)
              .setMinNumericChars(p.minNumericChars).setMixedCase(p.mixedCase).setPasswordHistoryCount(p.passwordHistoryCount).setExpiryDays(p.expiryDays);
        }

        public static final class Builder {
          private int minLength = 8;
          private int maxLength = 250;
          private int minSpecialChars;
          private int minNumericChars;
          private boolean mixedCase;
          private int passwordHistoryCount = -1;
          private int expiryDays = -1;
          public Builder setMinLength(int v) { minLength = v; return this; }
          public Builder setMaxLength(int v) { maxLength = v; return this; }
          public Builder setMinSpecialChars(int v) { minSpecialChars = v; return this; }
          public Builder setMinNumericChars(int v) { minNumericChars = v; return this; }
          public Builder setMixedCase(boolean v) { mixedCase = v; return this; }
          public Builder setPasswordHistoryCount(int v) { passwordHistoryCount = v; return this; }
          public Builder setExpiryDays(int v) { expiryDays = v; return this; }
          public PasswordPolicy build() { return new PasswordPolicy(this); }
        }
      }

      /** Sign-in through a JWT that another site issues. */
      public static final class JWTConfiguration {
        private final boolean isEnabled;
        private final String loginUrl;
        private final String logoutUrl;
        private final String algorithm;
        private final String key;
        private final List<JWTParams> jwtParams;

        private JWTConfiguration(Builder b) {
          isEnabled = b.isEnabled;
          loginUrl = b.loginUrl;
          logoutUrl = b.logoutUrl;
          algorithm = b.algorithm;
          key = b.key;
          jwtParams = Collections.unmodifiableList(new ArrayList<JWTParams>(b.jwtParams));
        }

        public boolean getIsEnabled() { return isEnabled; }
        public String getLoginUrl() { return loginUrl; }
        public String getLogoutUrl() { return logoutUrl; }
        public String getAlgorithm() { return algorithm; }
        public String getKey() { return key; }
        public List<JWTParams> getJwtParamsList() { return jwtParams; }
        public Builder toBuilder() {
          Builder b = new Builder().setIsEnabled(isEnabled).setLoginUrl(loginUrl).setLogoutUrl(logoutUrl).setAlgorithm(algorithm).setKey(key);
          b.jwtParams.addAll(jwtParams);
          return b;
        }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
          private boolean isEnabled;
          private String loginUrl;
          private String logoutUrl;
          private String algorithm;
          private String key;
          private final List<JWTParams> jwtParams = new ArrayList<JWTParams>();
          public Builder setIsEnabled(boolean v) { isEnabled = v; return this; }
          public Builder setLoginUrl(String v) { loginUrl = v; return this; }
          public Builder setLogoutUrl(String v) { logoutUrl = v; return this; }
          public Builder setAlgorithm(String v) { algorithm = v; return this; }
          public Builder setKey(String v) { key = v; return this; }
          public Builder clearJwtParams() { jwtParams.clear(); return this; }
          public Builder addAllJwtParams(List<JWTParams> v) { jwtParams.addAll(v); return this; }
          public JWTConfiguration build() { return new JWTConfiguration(this); }
        }

        /** A parameter sent with a sign-in or sign-out request, or read from a sign-in response. */
        public static final class JWTParams {
          private final String requestType;
          private final String paramName;
          private final String paramValue;
          private JWTParams(Builder b) {
            requestType = b.requestType;
            paramName = b.paramName;
            paramValue = b.paramValue;
          }
          public String getRequestType() { return requestType; }
          public String getParamName() { return paramName; }
          public String getParamValue() { return paramValue; }
          public static Builder newBuilder() { return new Builder(); }
          public static final class Builder {
            private String requestType;
            private String paramName;
            private String paramValue;
            public Builder setRequestType(String v) { requestType = v; return this; }
            public Builder setParamName(String v) { paramName = v; return this; }
            public Builder setParamValue(String v) { paramValue = v; return this; }
            public JWTParams build() { return new JWTParams(this); }
          }
        }
      }
    }
  }
}
