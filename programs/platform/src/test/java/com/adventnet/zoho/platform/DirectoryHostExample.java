package com.adventnet.zoho.platform;

import com.adventnet.iam.security.SecurityFilter;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The directory host's part: it loads the platform's handler by its class name and calls its jobs, each inside a
 * request signed in (through the sign-in stand-in) as the user who acts. Run it with the platform's database settings
 * (db.url, db.user, db.password): {@code main} makes an organisation and goes through each job once, printing the answers.
 */
public class DirectoryHostExample {

  private final ZohoCreatorOneHandler handler;
  private long actingZuid;
  private String actingName;

  public DirectoryHostExample() throws Exception {
    handler = (ZohoCreatorOneHandler) (ZohoOneHandler) Class.forName("com.adventnet.zoho.platform.ZohoCreatorOneHandler").getDeclaredConstructor().newInstance();
  }

  /** The user the next calls act as; he signs in with his name and the address name@localhost. */
  public DirectoryHostExample as(long zuid, String name) throws Exception {
    actingZuid = zuid;
    actingName = name;
    return call(() -> this);
  }

  /** Runs the job inside a request signed in as the acting user. */
  private <T> T call(Callable<T> job) throws Exception {
    Map<String, String> headers = Map.of("X-ZUID", String.valueOf(actingZuid), "X-User-Name", actingName, "X-User-Email", actingName + "@localhost");
    Map<String, Object> attributes = new HashMap<>();
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getHeader": return headers.get(args[0]);
        case "getAttribute": return attributes.get(args[0]);
        case "setAttribute": return attributes.put((String) args[0], args[1]);
        case "removeAttribute": return attributes.remove(args[0]);
        case "getLocale": return Locale.ENGLISH;
        case "getRemoteAddr": return "127.0.0.1";
        case "getScheme": return "https";
        default: return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
      }
    });
    Object[] result = new Object[1];
    Exception[] failure = new Exception[1];
    new SecurityFilter().doFilter(request, null, (req, res) -> {
      try {
        result[0] = job.call();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
    @SuppressWarnings("unchecked")
    T answer = (T) result[0];
    return answer;
  }

  private static ZohoOneAccountMember member(long zuid, boolean administrator) {
    return new ZohoOneAccountMember(zuid, new JSONObject().put("permission", new JSONObject().put("is_administrator", administrator)));
  }

  public long createAccount(String domainName, String displayName) throws Exception {
    ZohoOneAccount account = new ZohoOneAccount(displayName, domainName, new JSONObject().put("language", "en"));
    return call(() -> handler.createAccount(new ZohoOneURI(), account, List.of(member(actingZuid, true)), List.of(), new JSONObject()));
  }

  public boolean updateAccount(long zid, String displayName, String domainName, JSONObject properties) throws Exception {
    return call(() -> handler.updateAccount(new ZohoOneURI(), zid, new ZohoOneAccount(displayName, domainName, properties), new JSONObject()));
  }

  /** Adds the users as members of the organisation, or updates them (an administrator or not). */
  public boolean updateMembers(long zid, boolean administrator, long... zuids) throws Exception {
    ZohoOneAccountMember[] members = Arrays.stream(zuids).mapToObj(zuid -> member(zuid, administrator)).toArray(ZohoOneAccountMember[]::new);
    return call(() -> handler.updateMembers(new ZohoOneURI(), zid, List.of(members), new JSONObject()));
  }

  /** Adds the user to the organisation and gives him the applications (departments) with the profile and role, e.g. {"department_id":…,"profile_id":…,"role_id":…}. */
  public boolean updateMemberDepartments(long zid, long zuid, JSONArray departments) throws Exception {
    ZohoOneAccountMember member = new ZohoOneAccountMember(zuid, new JSONObject().put("permission", new JSONObject()).put("departments", departments));
    return call(() -> handler.updateMembers(new ZohoOneURI(), zid, List.of(member), new JSONObject()));
  }

  public boolean changeMemberStatus(long zid, boolean enable, Long... zuids) throws Exception {
    return call(() -> handler.changeMemberStatus(new ZohoOneURI(), zid, zuids, enable, new JSONObject()));
  }

  public boolean deleteMember(long zid, long zuid) throws Exception {
    return call(() -> handler.deleteMember(new ZohoOneURI(), zid, zuid, new JSONObject()));
  }

  /** Sends an invitation to the address. */
  public boolean invite(long zid, String email, String firstName, String lastName) throws Exception {
    return call(() -> handler.updatePendingMember(new ZohoOneURI(), zid, firstName, lastName, email, member(0, false), new JSONObject()));
  }

  public boolean isInvited(long zid, String email) throws Exception {
    return call(() -> handler.isInvitedMember(new ZohoOneURI(), zid, email));
  }

  public boolean changeInvitationStatus(long zid, boolean enable, String... emails) throws Exception {
    return call(() -> handler.changeInvitationStatus(new ZohoOneURI(), zid, emails, enable, new JSONObject()));
  }

  /** The invited user, signed in as himself, accepts. */
  public boolean confirmInvitation(long zid, long zuid, String email) throws Exception {
    return call(() -> handler.confirmInvitation(new ZohoOneURI(), zid, zuid, email, new JSONObject()));
  }

  public boolean deleteInvitation(long zid, String email) throws Exception {
    return call(() -> handler.deleteInvitation(new ZohoOneURI(), zid, email, new JSONObject()));
  }

  public boolean changeOwner(long zid, long newOwner) throws Exception {
    return call(() -> handler.changeOwner(new ZohoOneURI(), zid, member(newOwner, true), new JSONObject()));
  }

  public boolean changeDomainName(long zid, String domainName) throws Exception {
    return call(() -> handler.changeDomainName(new ZohoOneURI(), zid, domainName, new JSONObject()));
  }

  public boolean updateLogo(long zid, String logoUrl) throws Exception {
    return call(() -> handler.updateLogo(new ZohoOneURI(), zid, logoUrl, new JSONObject()));
  }

  /** Applies a subscription change: its actions, e.g. {"action":"disable_member","members":[zuid]}. */
  public boolean handleSubscriptionChange(long zid, JSONArray changes) throws Exception {
    return call(() -> handler.handleSubscriptionChange(new ZohoOneURI(), zid, changes, new JSONObject()));
  }

  public JSONObject getAccountInfo(long zid, String action, JSONObject params) throws Exception {
    return call(() -> handler.getAccountInfo(new ZohoOneURI(), zid, action, params));
  }

  public List<JSONObject> getMembersInfo(long zid, Long... zuids) throws Exception {
    return getMembersInfo(zid, new JSONObject(), zuids);
  }

  /** The members' information; with {"include_departments":true}, each one's applications (departments) too. */
  @SuppressWarnings("unchecked")
  public List<JSONObject> getMembersInfo(long zid, JSONObject params, Long... zuids) throws Exception {
    return call(() -> handler.getMembersInfo(new ZohoOneURI(), zid, "general", params, zuids));
  }

  @SuppressWarnings("unchecked")
  public List<JSONObject> getMembersInfo(long zid, String... emails) throws Exception {
    return call(() -> handler.getMembersInfo(new ZohoOneURI(), zid, "general", new JSONObject(), emails));
  }

  public boolean isDomainExists(String domainName) throws Exception {
    return call(() -> handler.isDomainExists(new ZohoOneURI(), domainName, new JSONObject()));
  }

  @SuppressWarnings("unchecked")
  public Map<Long, List<JSONObject>> getUsedAccounts(Long... zuids) throws Exception {
    return call(() -> handler.getUsedAccounts(new ZohoOneURI(), zuids, new JSONObject()));
  }

  /** Tells of a change made in another service, e.g. "edit_custom_app" with {"customapp_id":…,"customapp_name":…}. */
  public boolean updateAccountInfo(long zid, String sourceService, JSONObject change) throws Exception {
    return call(() -> handler.updateAccountInfo(new ZohoOneURI(), zid, sourceService, change));
  }

  public JSONObject handleNotification(long zid, String action, JSONObject message) throws Exception {
    return call(() -> handler.handleNotification(new ZohoOneURI(), zid, action, message));
  }

  /** An organisation of ada (2001) with ben (2002) and cy (2003), and an invitation to dan. */
  public static void main(String[] args) throws Exception {
    DirectoryHostExample host = new DirectoryHostExample();
    // New users and a new domain at each run, so that the example runs again on a database that earlier runs or the tests used.
    long run = System.currentTimeMillis() / 1000 % 1000000 * 10, ada = run + 1, ben = run + 2, cy = run + 3, dan = run + 4;
    String domain = "acme-" + run;
    host.as(ben, "ben");
    host.as(cy, "cy");
    host.as(dan, "dan");
    long zid = host.as(ada, "ada").createAccount(domain, "Acme Works");
    System.out.println("createAccount: " + zid);
    System.out.println("updateAccount: " + host.updateAccount(zid, "Acme Works Ltd", domain, new JSONObject().put("phone", "555-0100")));
    System.out.println("updateLogo: " + host.updateLogo(zid, "https://acme.example/logo.png"));
    System.setProperty("pricing.free.USERS", System.getProperty("pricing.free.USERS", "10"));
    System.out.println("updateMembers: " + host.updateMembers(zid, false, ben, cy));
    System.out.println("updateMembers (ben an administrator): " + host.updateMembers(zid, true, ben));
    System.out.println("changeMemberStatus (cy disabled): " + host.changeMemberStatus(zid, false, cy));
    System.out.println("changeMemberStatus (cy enabled): " + host.changeMemberStatus(zid, true, cy));
    System.out.println("invite dan: " + host.invite(zid, "dan@localhost", "Dan", "Hill") + ", invited: " + host.isInvited(zid, "dan@localhost"));
    System.out.println("changeInvitationStatus: " + host.changeInvitationStatus(zid, false, "dan@localhost"));
    System.out.println("confirmInvitation: " + host.as(dan, "dan").confirmInvitation(zid, dan, "dan@localhost"));
    System.out.println("invite eve, then deleteInvitation: " + host.as(ada, "ada").invite(zid, "eve@localhost", "Eve", "Stone") + ", " + host.deleteInvitation(zid, "eve@localhost"));
    System.out.println("getMembersInfo: " + host.getMembersInfo(zid, new JSONObject().put("include_departments", true), ada, ben) + ", by address: " + host.getMembersInfo(zid, "ben@localhost"));
    System.out.println("getAccountInfo: " + host.getAccountInfo(zid, "info", new JSONObject()) + ", " + host.getAccountInfo(zid, "filter_members", new JSONObject()));
    // The workspace's applications (departments) with their details, roles and profiles; the members of each by its first role and profile.
    JSONArray departments = host.getAccountInfo(zid, "departments", new JSONObject().put("include_department_roles", true)
        .put("include_department_profiles", true).put("need_department_info", true)).optJSONArray("departments");
    System.out.println("departments: " + departments);
    for (int i = 0; departments != null && i < departments.length(); i++) {
      JSONObject department = departments.getJSONObject(i);
      for (String kind : new String[] {"role", "profile"}) {
        JSONArray ids = department.getJSONArray(kind + "s");
        if (!ids.isEmpty()) {
          JSONObject filter = new JSONObject().put("filter_departments", new JSONArray().put(department.getLong("department_id")))
              .put("filter_department_" + kind + "s", new JSONArray().put(ids.getJSONObject(0).getLong(kind + "_id")));
          System.out.println("filter_members by " + kind + ": " + host.getAccountInfo(zid, "filter_members", filter));
        }
      }
    }
    System.out.println("isDomainExists: " + host.isDomainExists(domain) + ", getUsedAccounts: " + host.getUsedAccounts(ada));
    System.out.println("invite fay; pending: " + host.invite(zid, "fay@localhost", "Fay", "Moss") + ", " + host.handleNotification(zid, "migration.fetchPendingUsers", new JSONObject()));
    System.out.println("migration.deleteInvitation: " + host.handleNotification(zid, "migration.deleteInvitation", new JSONObject().put("emailIds", new JSONArray().put("fay@localhost"))));
    System.out.println("applications: " + host.handleNotification(zid, "migration.fetchCustomApps", new JSONObject()) + ", subscription: " + host.handleNotification(zid, "bundle.getSubscriptionInfo", new JSONObject()));
    System.out.println("handleSubscriptionChange: " + host.handleSubscriptionChange(zid, new JSONArray().put(new JSONObject().put("action", "disable_member").put("members", new JSONArray().put(cy)))));
    System.out.println("deleteMember: " + host.deleteMember(zid, cy));
    System.out.println("changeOwner: " + host.changeOwner(zid, ben));
    System.out.println("handleNotification: " + host.as(ben, "ben").handleNotification(zid, "custom_application_icon", new JSONObject()));
    try {
      host.changeDomainName(zid, domain + "-two");
    } catch (com.zoho.zohoone.ZohoOneException refused) {
      System.out.println("changeDomainName: refused, " + refused.getErrorCode());
    }
  }
}
