// Stand-in for the accounts service's resources: accounts, their users, passwords, sign-in domains and auth tokens, read and written in the sign-in stand-in's directory; a request that carries a client portal's secret must carry the right one.
package com.zoho.accounts;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.Representation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTConstants;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {
  /** Auth tokens that were deleted: a browser that still holds one is no longer signed in with it. */
  static final Set<String> DELETED_AUTH_TOKENS = ConcurrentHashMap.newKeySet();
  private static final SecureRandom RANDOM = new SecureRandom();

  /** The tables of the accounts service and the fields that a criteria can name. */
  public static final class RESOURCE {
    public static final class USER {
      public static final String ZUID = "zuid";
      public static String table() { return "user"; }
    }
    public static final class USEREMAIL {
      public static final String EMAIL_ID = "email_id";
      public static String table() { return "useremail"; }
    }
  }

  public static AccountURI getAccountURI() {
    return new AccountURI();
  }

  public static UserURI getUserURI(String zaid) {
    return new UserURI(zaid, null);
  }

  public static UserURI getUserURI(String zaid, Long zuid) {
    return new UserURI(zaid, zuid);
  }

  public static UserURI getUserURI(String zaid, String zuid) {
    return new UserURI(zaid, Long.valueOf(zuid));
  }

  public static PasswordURI getPasswordURI(String zaid, Long zuid) {
    return new PasswordURI(zaid, zuid);
  }

  public static PasswordPolicyURI getPasswordPolicyURI(String zaid, String domainName) {
    return new PasswordPolicyURI(zaid, domainName);
  }

  public static AuthDomainURI getAuthDomainURI(String zaid, String domainName) {
    return new AuthDomainURI(zaid, domainName);
  }

  public static AuthTokenDetailsURI getAuthTokenDetailsURI(String zaid, String separator, String authToken) {
    return new AuthTokenDetailsURI(zaid, authToken);
  }

  /** A request to the service: its headers and credentials. */
  abstract static class ResourceURI<T extends ResourceURI<T>> extends URI {
    final Map<String, String> headers = new HashMap<String, String>();
    private AuthHeader authHeader;
    final String zaid;

    ResourceURI(String zaid) {
      this.zaid = zaid;
    }

    @SuppressWarnings("unchecked")
    public T addHeader(String name, String value) {
      headers.put(name, value);
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setAuthHeader(AuthHeader authHeader) {
      this.authHeader = authHeader;
      return (T) this;
    }

    /** Refuses a request whose client portal secret is not its account's. */
    void checkAccess() throws ResourceException {
      IAMDirectory.Account account = IAMDirectory.getAccount(zaid);
      String secret = authHeader != null ? authHeader.getAcpSecret() : null;
      if (secret != null && account != null && !secret.equals(account.acpSecret)) {
        throw new ResourceException("The client portal secret is not the account's: " + zaid);
      }
    }

    User user(Long zuid) throws ResourceException {
      User user = IAMDirectory.getUser(zuid);
      if (user == null || !user.getZaid().equals(zaid)) {
        throw new ResourceException("No user " + zuid + " in the account " + zaid);
      }
      return user;
    }
  }

  /** The accounts: POST makes one; with the header X-ACP-Required its client portal secret is answered in the header acpsecret. */
  public static final class AccountURI extends ResourceURI<AccountURI> {
    AccountURI() {
      super(null);
    }

    public AccountURI POST(AccountsProto.Account account) {
      String secret = null;
      if ("true".equals(headers.get(RESTConstants.HTTPHeader.ACP_REQUIRED))) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        secret = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
      }
      IAMDirectory.Account made = IAMDirectory.addAccount(account.getAccountName(), account.getAccountType(), secret);
      setResourceInstance(made.zaid);
      RepresentationProto.PBRepresentation pbr = new RepresentationProto.PBRepresentation();
      if (secret != null) {
        pbr.addResponseHeader(AuthHeader.Scheme.acpsecret.name(), secret);
      }
      setRepresentation(new Representation(pbr));
      return this;
    }
  }

  /** The users of an account, or one of them. */
  public static final class UserURI extends ResourceURI<UserURI> {
    private final Long zuid;

    UserURI(String zaid, Long zuid) {
      super(zaid);
      this.zuid = zuid;
      if (zuid != null) {
        setResourceInstance(String.valueOf(zuid));
      }
    }

    /** The users are always answered with their addresses. */
    public UserURI addSubResource(String table) {
      return this;
    }

    public UserQuery getQueryString() {
      return new UserQuery(this);
    }

    /** Adds a user to the account, with its addresses and password; the new user's id is the resource instance. */
    public UserURI POST(AccountsProto.Account.User proto) throws ResourceException {
      checkAccess();
      if (proto.getUserEmailCount() == 0) {
        throw new ResourceException("A user needs an address");
      }
      for (AccountsProto.Account.User.UserEmail email : proto.getUserEmailList()) {
        for (User known : IAMDirectory.getAccountUsers(zaid)) {
          if (known.containsEmail(email.getEmailId())) {
            throw new ResourceException("The address is already taken in the account: " + email.getEmailId());
          }
        }
      }
      long id = IAMDirectory.nextId();
      String primary = proto.getUserEmail(0).getEmailId();
      User user = new User(id, primary, primary.substring(0, primary.indexOf('@') < 0 ? primary.length() : primary.indexOf('@')));
      for (AccountsProto.Account.User.UserEmail email : proto.getUserEmailList().subList(1, proto.getUserEmailCount())) {
        user.getEmails().add(new UserEmail(id, email.getEmailId(), false));
      }
      user.setZaid(zaid);
      IAMDirectory.Account account = IAMDirectory.getAccount(zaid);
      user.setClientPortalUser(account != null && AccountsConstants.AccountType.CLIENT.name().equals(account.type));
      update(user, proto);
      IAMDirectory.putUser(user);
      if (proto.getPassword() != null && proto.getPassword().getPassword() != null) {
        CSPersistenceAPIImpl.resetPassword(id, proto.getPassword().getPassword());
      }
      setResourceInstance(String.valueOf(id));
      return this;
    }

    /** Changes what the message sets of the user: names, language, status. */
    public UserURI PUT(AccountsProto.Account.User proto) throws ResourceException {
      checkAccess();
      update(user(zuid), proto);
      return this;
    }

    private static void update(User user, AccountsProto.Account.User proto) {
      String first = proto.getFirstName() != null ? proto.getFirstName() : user.getFirstName();
      String last = proto.getLastName() != null ? proto.getLastName() : user.getLastName();
      user.setName(first, last, proto.getDisplayName());
      if (proto.getLanguageCode() != null) {
        user.setLanguage(proto.getLanguageCode());
      }
      if (proto.hasUserStatus()) {
        user.setUserStatus(proto.getUserStatus());
      }
    }

    List<AccountsProto.Account.User> find(Criteria criteria) throws ResourceException {
      checkAccess();
      List<AccountsProto.Account.User> found = new ArrayList<AccountsProto.Account.User>();
      for (User user : IAMDirectory.getAccountUsers(zaid)) {
        if ((zuid == null || zuid.equals(user.getZUID())) && matches(criteria, user)) {
          found.add(toProto(user));
        }
      }
      return found;
    }

    private static boolean matches(Criteria criteria, User user) {
      if (criteria == null) {
        return true;
      }
      if (RESOURCE.USER.ZUID.equals(criteria.getField())) {
        return criteria.matches(user.getZuid());
      }
      for (UserEmail email : user.getEmails()) {
        if (criteria.matches(email.getEmailId())) {
          return true;
        }
      }
      return false;
    }

    private static AccountsProto.Account.User toProto(User user) {
      AccountsProto.Account.User.Builder b = AccountsProto.Account.User.newBuilder().setZuid(user.getZuid())
          .setFirstName(user.getFirstName()).setLastName(user.getLastName()).setDisplayName(user.getDisplayName())
          .setLanguageCode(user.getLanguage()).setUserStatus(user.getUserStatus());
      for (UserEmail email : user.getEmails()) {
        b.addUserEmail(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(email.getEmailId()));
      }
      return b.build();
    }
  }

  /** A query on an account's users: an optional criteria; GET answers the first user that matches (null for none), GETS all of them. */
  public static final class UserQuery {
    private final UserURI uri;
    private Criteria criteria;

    UserQuery(UserURI uri) {
      this.uri = uri;
    }

    public UserQuery setCriteria(Criteria criteria) {
      this.criteria = criteria;
      return this;
    }

    public UserQuery build() {
      return this;
    }

    public AccountsProto.Account.User GET() throws ResourceException {
      List<AccountsProto.Account.User> found = uri.find(criteria);
      return found.isEmpty() ? null : found.get(0);
    }

    public AccountsProto.Account.User[] GETS() throws ResourceException {
      return uri.find(criteria).toArray(new AccountsProto.Account.User[0]);
    }
  }

  /** A user's password: PUT sets it when the message holds one (the stand-in's sign-in asks for no password, so a one-time flag changes nothing). */
  public static final class PasswordURI extends ResourceURI<PasswordURI> {
    private final Long zuid;

    PasswordURI(String zaid, Long zuid) {
      super(zaid);
      this.zuid = zuid;
    }

    public PasswordURI PUT(AccountsProto.Account.User.Password password) throws ResourceException {
      checkAccess();
      User user = user(zuid);
      if (password.getPassword() != null) {
        CSPersistenceAPIImpl.resetPassword(user.getZUID(), password.getPassword());
      }
      return this;
    }
  }

  /** The password policy of an account's sign-in domain; GET answers null when the domain has none. */
  public static final class PasswordPolicyURI extends ResourceURI<PasswordPolicyURI> {
    private final String domainName;

    PasswordPolicyURI(String zaid, String domainName) {
      super(zaid);
      this.domainName = domainName;
    }

    public AccountsProto.Account.AuthDomain.PasswordPolicy GET() throws ResourceException {
      checkAccess();
      AccountsProto.Account.AuthDomain domain = IAMDirectory.getAuthDomain(zaid, domainName);
      return domain == null ? null : domain.getPasswordPolicy();
    }
  }

  /** A sign-in domain of an account: POST adds it, PUT sets its lockout settings (and its password policy or JWT sign-in when the message holds them). */
  public static final class AuthDomainURI extends ResourceURI<AuthDomainURI> {
    private final String domainName;

    AuthDomainURI(String zaid, String domainName) {
      super(zaid);
      this.domainName = domainName;
    }

    public AccountsProto.Account.AuthDomain GET() throws ResourceException {
      checkAccess();
      return IAMDirectory.getAuthDomain(zaid, domainName);
    }

    public AuthDomainURI POST(AccountsProto.Account.AuthDomain authDomain) throws ResourceException {
      checkAccess();
      if (IAMDirectory.getAuthDomain(zaid, domainName) != null) {
        throw new ResourceException("The sign-in domain exists already: " + domainName);
      }
      IAMDirectory.putAuthDomain(zaid, authDomain.toBuilder().setDomainName(domainName).build());
      setResourceInstance(domainName);
      return this;
    }

    public AuthDomainURI PUT(AccountsProto.Account.AuthDomain authDomain) throws ResourceException {
      AccountsProto.Account.AuthDomain known = GET();
      if (known == null) {
        throw new ResourceException("No sign-in domain " + domainName + " in the account " + zaid);
      }
      AccountsProto.Account.AuthDomain.Builder b = known.toBuilder().setDuration(authDomain.getDuration())
          .setAllowedFailedLoginAttempts(authDomain.getAllowedFailedLoginAttempts()).setLockPeriod(authDomain.getLockPeriod());
      if (authDomain.getPasswordPolicy() != null) {
        b.setPasswordPolicy(authDomain.getPasswordPolicy());
      }
      if (authDomain.getJwtConfiguration() != null) {
        b.setJwtConfiguration(authDomain.getJwtConfiguration());
      }
      IAMDirectory.putAuthDomain(zaid, b.build());
      setResourceInstance(domainName);
      return this;
    }
  }

  /** An auth token of an account: DELETE signs out every browser that holds it. */
  public static final class AuthTokenDetailsURI extends ResourceURI<AuthTokenDetailsURI> {
    private final String authToken;

    AuthTokenDetailsURI(String zaid, String authToken) {
      super(zaid);
      this.authToken = authToken;
    }

    public AuthTokenDetailsURI DELETE() throws ResourceException {
      checkAccess();
      DELETED_AUTH_TOKENS.add(authToken);
      return this;
    }
  }
}
