// Stand-in for the sign-in service's own pages under its address (the setting iam.url; the server's jetty run points it at the server's /accounts, where the sign-in stand-in's filter answers them): an agent's sign-in with a login name or address (LOGIN_ID, or EMAIL_ID) and a password, /login (a ticket) and /apiauthtoken/nb/create or /apiauthtoken/create (an API token, kept here, which signs in as its user a request that carries it as the parameter authtoken), and /apiauthtoken/delete, answered as properties (RESULT, TICKET or AUTHTOKEN, CAUSE). The sign-in refuses a locked user, an address outside the ranges allowed for the user's organisation and a wrong password; wrong passwords lock the user as the default sign-in domain of the user's account says (its allowed failed attempts within its duration, in minutes, lock it for its lock period, in minutes).
package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.iam2.rest.ProtoUtil;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SignInPages {
  private static final SecureRandom RANDOM = new SecureRandom();
  /** The API tokens issued, and their users. */
  private static final Map<String, Long> AUTH_TOKENS = new ConcurrentHashMap<String, Long>();
  /** Per user, when its recent wrong passwords were given. */
  private static final Map<Long, List<Long>> FAILURES = new ConcurrentHashMap<Long, List<Long>>();

  private SignInPages() { }

  /** The page the request asks for (its path below the sign-in service's address); null for a request of another address. */
  private static String page(HttpServletRequest request) {
    String base = URI.create(IAMProxy.getIAMServerURL()).getPath();
    String path = request.getRequestURI() == null ? "" : request.getRequestURI().substring(request.getContextPath() == null ? 0 : request.getContextPath().length());
    return base == null || base.isEmpty() || !path.startsWith(base + "/") ? null : path.substring(base.length());
  }

  public static boolean serves(HttpServletRequest request) {
    return page(request) != null;
  }

  public static void answer(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String page = page(request);
    Properties answer = new Properties();
    if ("/apiauthtoken/delete".equals(page)) {
      String token = request.getParameter("AUTHTOKEN");
      answer.setProperty("RESULT", token != null && AUTH_TOKENS.remove(token) != null ? "TRUE" : "FALSE");
    } else if ("/login".equals(page) || "/apiauthtoken/nb/create".equals(page) || "/apiauthtoken/create".equals(page)) {
      User user = IAMDirectory.getUser(request.getParameter(request.getParameter("LOGIN_ID") != null ? "LOGIN_ID" : "EMAIL_ID"));
      String cause = user == null ? "NO_SUCH_USER" : refusal(user, request.getParameter("PASSWORD"), IAMUtil.getRemoteUserIPAddress(request));
      answer.setProperty("RESULT", cause == null ? "TRUE" : "FALSE");
      if (cause != null) {
        answer.setProperty("CAUSE", cause);
      } else if ("/login".equals(page)) {
        String ticket = code();
        TicketManager.remember(ticket, user.getZUID());
        answer.setProperty("TICKET", ticket);
      } else {
        String token = code();
        AUTH_TOKENS.put(token, user.getZUID());
        answer.setProperty("AUTHTOKEN", token);
      }
    } else {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    response.setContentType("text/plain;charset=UTF-8");
    answer.store(response.getWriter(), null);
  }

  /** The user that the API token was issued for; null for a token not issued here. */
  public static User getTokenUser(String token) {
    Long zuid = token == null ? null : AUTH_TOKENS.get(token);
    return zuid == null ? null : IAMDirectory.getUser(zuid);
  }

  /** Why the user may not sign in with the password from the address; null when it may. */
  private static String refusal(User user, String password, String address) {
    if (UserAPI.getLockedUntil(user.getZUID()) > System.currentTimeMillis()) {
      return "USER_LOCKED";
    }
    if (!allowed(user, address)) {
      return "IP_NOT_ALLOWED";
    }
    if (!ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password)) {
      failed(user);
      return "INVALID_PASSWORD";
    }
    FAILURES.remove(user.getZUID());
    return null;
  }

  /** Whether the address lies in a range allowed for the user's organisation, or the organisation allows every address. */
  private static boolean allowed(User user, String address) {
    if (!user.isOrgUser() || IAMDirectory.getOrg(user.getZOID()) == null) {
      return true;
    }
    List<IPRange> ranges = new ArrayList<IPRange>();
    for (OrgIPRange range : new OrgAPI().getAllowedIPsForOrg(user.getZOID())) {
      if (range.getUserRole() == -1 || range.getUserRole() == user.getUserRole()) {
        ranges.addAll(range.getIPRanges());
      }
    }
    try {
      byte[] ip = InetAddress.getByName(address).getAddress();
      for (IPRange range : ranges) {
        byte[] from = InetAddress.getByName(range.getFromIPAsString()).getAddress();
        byte[] to = InetAddress.getByName(range.getToIPAsString()).getAddress();
        if (ip.length == from.length && ip.length == to.length && Arrays.compareUnsigned(from, ip) <= 0 && Arrays.compareUnsigned(ip, to) <= 0) {
          return true;
        }
      }
    } catch (UnknownHostException e) {
      return false;
    }
    return ranges.isEmpty();
  }

  /** Counts a wrong password; the last of the allowed failed attempts within the duration locks the user for the lock period. */
  private static void failed(User user) {
    AccountsProto.Account.AuthDomain domain = IAMDirectory.getAuthDomain(user.getZaid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME);
    if (domain.getAllowedFailedLoginAttempts() <= 0 || domain.getDuration() <= 0 || domain.getLockPeriod() <= 0) {
      return;
    }
    long now = System.currentTimeMillis();
    List<Long> times = FAILURES.computeIfAbsent(user.getZUID(), k -> new ArrayList<Long>());
    synchronized (times) {
      times.removeIf(time -> time < now - TimeUnit.MINUTES.toMillis(domain.getDuration()));
      times.add(now);
      if (times.size() >= domain.getAllowedFailedLoginAttempts()) {
        UserAPI.setLockedUntil(user.getZUID(), now + TimeUnit.MINUTES.toMillis(domain.getLockPeriod()));
        times.clear();
      }
    }
  }

  private static String code() {
    byte[] bytes = new byte[20];
    RANDOM.nextBytes(bytes);
    return IAMUtil.BASE16_ENCODE(bytes);
  }
}
