package com.adventnet.zoho.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zoho.zohoone.ZohoOneException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The directory handler's jobs through the host example's calls; ada (2001) makes an organisation in each test. */
public class ZohoCreatorOneHandlerTest {

  private static DirectoryHostExample host;

  @BeforeClass
  public static void start() throws Exception {
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("DO $$ DECLARE s text; BEGIN FOR s IN SELECT nspname FROM pg_namespace WHERE nspname LIKE 'platform\\_%' LOOP "
          + "EXECUTE 'DROP SCHEMA ' || s || ' CASCADE'; END LOOP; END $$");
    }
    System.setProperty("pricing.free.USERS", "3");
    System.setProperty("pricing.free.APPS", "2");
    host = new DirectoryHostExample();
    host.as(2001, "ada");
    host.as(2002, "ben");
    host.as(2003, "cy");
    host.as(2004, "dan");
    host.as(2005, "eve");
    host.as(2006, "fay");
    host.as(2007, "gil");
    host.as(2008, "hal");
    host.as(2009, "ivy");
    host.as(2010, "jon");
    host.as(2011, "kim");
    host.as(2012, "lee");
    host.as(2013, "mo");
    host.as(2014, "nia");
    host.as(2015, "oz");
    host.as(2016, "pam");
    host.as(2017, "quin");
  }

  private static Connection connect() throws Exception {
    return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
  }

  /** The query's rows, each as its values joined by '|', the rows joined by ','. */
  private static String query(String sql) throws Exception {
    StringBuilder out = new StringBuilder();
    try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      while (rs.next()) {
        out.append(out.length() == 0 ? "" : ",");
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          out.append(i == 1 ? "" : "|").append(rs.getString(i));
        }
      }
    }
    return out.toString();
  }

  private static long organisation(String domain) throws Exception {
    return host.as(2001, "ada").createAccount(domain, "Org " + domain);
  }

  @Test
  public void accountIsMadeOnceForItsAdminAndUpdated() throws Exception {
    long zid = organisation("acme-works");
    assertEquals("acme-works|t|2001", query("SELECT SCREEN_NAME, IS_WORKSPACE_CREATED, ADMIN_ZUID FROM platform_public.ZIDDetails WHERE ZID = " + zid));
    assertEquals("2001|ada|1|Active", query("SELECT ZUID, USER_NAME, ROLE, STATUS FROM platform_space_" + zid + ".MyUsers"));
    assertTrue(host.updateAccount(zid, "Acme Works Ltd", "acme-works", new JSONObject().put("phone", "555-0100")));
    assertEquals("Acme Works Ltd|555-0100", query("SELECT ACCOUNT_DETAILS::json->>'company_name', ACCOUNT_DETAILS::json->>'phone' FROM platform_public.ZIDDetails WHERE ZID = " + zid));
    assertTrue(host.updateLogo(zid, "https://acme.example/logo.png"));
    assertEquals("https://acme.example/logo.png", query("SELECT LOGO_URL FROM platform_public.ZIDDetails WHERE ZID = " + zid));
    // ada owns it: a second organisation is refused, and so are a taken or a malformed domain and a domain change.
    assertEquals(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, refusal(() -> organisation("acme-again")));
    assertEquals(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST, refusal(() -> host.as(2006, "fay").createAccount("acme-works", "Copy")));
    assertEquals(ZohoOneException.ErrorCode.INVALID_DOMAIN, refusal(() -> host.as(2006, "fay").createAccount("Acme", "Copy")));
    assertEquals(ZohoOneException.ErrorCode.DOMAIN_UPDATE_NOT_ALLOWED, refusal(() -> host.changeDomainName(zid, "acme-two")));
  }

  private interface Job {
    Object run() throws Exception;
  }

  private static ZohoOneException.ErrorCode refusal(Job job) throws Exception {
    try {
      job.run();
    } catch (ZohoOneException refused) {
      return refused.getErrorCode();
    }
    throw new AssertionError("not refused");
  }

  @Test
  public void membersAreAddedEnabledAndRemovedWithinThePlan() throws Exception {
    long zid = host.as(2002, "ben").createAccount("ben-shop", "Ben's shop");
    assertTrue(host.updateMembers(zid, false, 2001, 2003));
    assertTrue(host.updateMembers(zid, true, 2003));
    assertEquals("2001|4|Active,2002|1|Active,2003|2|Active", query("SELECT ZUID, ROLE, STATUS FROM platform_space_" + zid + ".MyUsers ORDER BY ZUID"));
    assertTrue(host.changeMemberStatus(zid, false, 2003L));
    assertEquals("InActive", query("SELECT STATUS FROM platform_space_" + zid + ".MyUsers WHERE ZUID = 2003"));
    // The plan allows three active users: re-enabling cy makes three, one more is refused; the super admin is never disabled.
    assertTrue(host.changeMemberStatus(zid, true, 2003L));
    assertEquals(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS, refusal(() -> host.changeMemberStatus(zid, true, 2004L)));
    assertEquals(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, refusal(() -> host.changeMemberStatus(zid, false, 2002L)));
    assertTrue(host.handleSubscriptionChange(zid, new JSONArray().put(new JSONObject().put("action", "disable_member").put("members", new JSONArray().put(2001)))));
    assertEquals("InActive", query("SELECT STATUS FROM platform_space_" + zid + ".MyUsers WHERE ZUID = 2001"));
    assertTrue(host.deleteMember(zid, 2003));
    assertFalse(host.deleteMember(zid, 2003));
    assertEquals("2001,2002", query("SELECT ZUID FROM platform_space_" + zid + ".MyUsers ORDER BY ZUID"));
  }

  @Test
  public void invitationIsSentConfirmedOrDeleted() throws Exception {
    long zid = host.as(2003, "cy").createAccount("cy-studio", "Cy's studio");
    assertTrue(host.invite(zid, "dan@localhost", "Dan", "Hill"));
    assertTrue(host.invite(zid, "eve@localhost", "Eve", "Stone"));
    assertTrue(host.isInvited(zid, "dan@localhost"));
    assertTrue(host.changeInvitationStatus(zid, false, "eve@localhost"));
    assertEquals("InActive", query("SELECT STATUS FROM platform_space_" + zid + ".MyUsers WHERE EMAIL_ID = 'eve@localhost'"));
    assertTrue(host.deleteInvitation(zid, "eve@localhost"));
    assertTrue(host.as(2004, "dan").confirmInvitation(zid, 2004, "dan@localhost"));
    assertEquals("2004|ACCEPTED", query("SELECT ZUID, CONFIRMATION_STATUS FROM platform_space_" + zid + ".MyUsers WHERE EMAIL_ID = 'dan@localhost'"));
    assertEquals("2004|4", query("SELECT ZUID, ROLE FROM platform_public.UserWorkspaces WHERE SPACE_ID = " + zid + " AND ZUID = 2004"));
    assertEquals("", query("SELECT EMAIL_ID FROM platform_public.UserWorkspaces WHERE SPACE_ID = " + zid + " AND ZUID IS NULL"));
    assertFalse(host.as(2003, "cy").isInvited(zid, "dan@localhost"));
    // Confirmed by the zuid alone, without an address.
    assertTrue(host.invite(zid, "fay@localhost", "Fay", "Moss"));
    assertTrue(host.as(2006, "fay").confirmInvitation(zid, 2006, null));
    assertEquals("2006|ACCEPTED", query("SELECT ZUID, CONFIRMATION_STATUS FROM platform_space_" + zid + ".MyUsers WHERE EMAIL_ID = 'fay@localhost'"));
  }

  @Test
  public void ownershipPassesToAMemberAndTheAccountIsDescribed() throws Exception {
    long zid = host.as(2005, "eve").createAccount("eve-labs", "Eve's labs");
    assertTrue(host.updateMembers(zid, false, 2004));
    assertTrue(host.changeOwner(zid, 2004));
    assertEquals("2004|1,2005|2", query("SELECT ZUID, ROLE FROM platform_space_" + zid + ".MyUsers ORDER BY ZUID"));
    assertEquals("2004", query("SELECT ADMIN_ZUID FROM platform_public.ZIDDetails WHERE ZID = " + zid));
    List<JSONObject> members = host.getMembersInfo(zid, 2004L, 2005L);
    assertEquals("[2, true, 0, true]", List.of(members.get(0).get("iam_sorg_role"), members.get(0).getJSONObject("permission").get("is_administrator"),
        members.get(1).get("iam_sorg_role"), members.get(1).getJSONObject("permission").get("is_administrator")).toString());
    assertTrue(host.getAccountInfo(zid, "info", new JSONObject()).getBoolean("is_creator_c6"));
    // The accounts that the new owner uses: the organisation he administers, of version 6, unpaid.
    JSONObject used = host.getUsedAccounts(2004L).get(2004L).get(0);
    assertEquals(zid + " c6 false", used.get("zaaid") + " " + used.opt("version") + " " + used.opt("is_paid"));
  }

  @Test
  public void notificationsMakeAnAccountAndAnswerThePlanAndIcons() throws Exception {
    JSONObject made = host.as(2007, "gil").handleNotification(0, "create_account", new JSONObject().put("zuid", 2007).put("portal_name", "gil-garden").put("company_name", "Gil's garden"));
    long zid = made.getLong("SOID");
    assertEquals("gil-garden|2007", query("SELECT SCREEN_NAME, ADMIN_ZUID FROM platform_public.ZIDDetails WHERE ZID = " + zid));
    assertEquals("2007|1", query("SELECT ZUID, ROLE FROM platform_space_" + zid + ".MyUsers"));
    JSONObject plan = host.handleNotification(zid, "plan_info", new JSONObject());
    assertTrue(plan.getBoolean("notification_result") && !plan.getBoolean("can_be_migrated"));
    assertEquals("https://localhost/creator/static/css/zc-app-brand.css",
        host.handleNotification(zid, "custom_application_icon", new JSONObject()).getJSONObject("custom_application_icon").getJSONArray("css_url").get(0));
  }

  @Test
  public void migrationNotificationsHandleInvitationsAndListApplications() throws Exception {
    long zid = host.as(2008, "hal").createAccount("hal-works", "Hal's works");
    assertTrue(host.invite(zid, "ivy@localhost", "Ivy", "Reed") && host.invite(zid, "jon@localhost", "Jon", "Ash"));
    assertEquals("[ivy@localhost, jon@localhost]", List.of(pendingEmail(zid, 0), pendingEmail(zid, 1)).toString());
    JSONObject changed = host.handleNotification(zid, "migration.changeInvitationStatus", new JSONObject().put("emailIds", new JSONArray().put("jon@localhost").put("nobody@localhost")).put("is_active", false));
    assertEquals("false [\"nobody@localhost\"]", changed.get("output") + " " + changed.get("failed_users"));
    assertEquals("InActive", query("SELECT STATUS FROM platform_space_" + zid + ".MyUsers WHERE EMAIL_ID = 'jon@localhost'"));
    assertTrue(host.handleNotification(zid, "migration.deleteInvitation", new JSONObject().put("emailIds", new JSONArray().put("jon@localhost"))).getBoolean("output"));
    assertTrue(host.as(2009, "ivy").handleNotification(zid, "migration.confirmInvitation", new JSONObject().put("invitations",
        new JSONArray().put(new JSONObject().put("zuid", 2009).put("emailId", "ivy@localhost")))).getBoolean("output"));
    assertEquals("2008|ACCEPTED,2009|ACCEPTED", query("SELECT ZUID, CONFIRMATION_STATUS FROM platform_space_" + zid + ".MyUsers ORDER BY ZUID"));
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("INSERT INTO platform_space_" + zid + ".WebApplication (APPLICATION_ID, APPLICATION_NAME, LINK_NAME) VALUES (7, 'Ledger', 'ledger')");
    }
    assertEquals("{\"owner_zuid\":2008,\"display_name\":\"Ledger\",\"customapp_id\":7}",
        host.as(2008, "hal").handleNotification(zid, "migration.fetchCustomApps", new JSONObject()).getJSONArray("apps").get(0).toString());
    assertEquals("free", host.handleNotification(zid, "bundle.getSubscriptionInfo", new JSONObject()).get("pricing_view"));
  }

  private static Object pendingEmail(long zid, int index) throws Exception {
    return host.handleNotification(zid, "migration.fetchPendingUsers", new JSONObject()).getJSONArray("pending_users").getJSONObject(index).get("email_id");
  }

  @Test
  public void ownerChangeIsRefusedWithItsReason() throws Exception {
    host.as(2011, "kim").createAccount("kim-mill", "Kim's mill");
    long zid = host.as(2010, "jon").createAccount("jon-farm", "Jon's farm");
    assertTrue(host.updateMembers(zid, false, 2011));
    assertEquals("You already own this organisation.", refusalMessage(() -> host.changeOwner(zid, 2010)));
    assertEquals("The new owner already owns another organisation.", refusalMessage(() -> host.changeOwner(zid, 2011)));
    // A user who is no active member of it is refused too, with no text of its own.
    assertEquals(ZohoOneException.ErrorCode.UNKNOWN_ERROR, refusal(() -> host.changeOwner(zid, 2013)));
    assertEquals("[\"PROPOSED_ORG_OWNER_ALREADY_OWNS_A_DIFFERENT_WORKSPACE\"]",
        host.getAccountInfo(zid, "info", new JSONObject().put("validate_owner", true).put("new_owner_zuid", 2011)).get("errors").toString());
    assertEquals("2010", query("SELECT ADMIN_ZUID FROM platform_public.ZIDDetails WHERE ZID = " + zid));
  }

  private static String refusalMessage(Job job) throws Exception {
    try {
      job.run();
    } catch (ZohoOneException refused) {
      return refused.getErrorMessage();
    }
    throw new AssertionError("not refused");
  }

  @Test
  public void applicationsAreGivenToMembersRenamedAndDeletedByAnAdministratorOnly() throws Exception {
    long zid = host.as(2012, "lee").createAccount("lee-forge", "Lee's forge");
    assertTrue(host.updateMembers(zid, false, 2013));
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("INSERT INTO platform_space_" + zid + ".WebApplication (APPLICATION_ID, APPLICATION_NAME, LINK_NAME) VALUES (8, 'Stock', 'stock')");
    }
    assertFalse(host.as(2013, "mo").updateAccountInfo(zid, "edit_custom_app", new JSONObject().put("customapp_id", 8).put("customapp_name", "Mo's")));
    assertEquals(ZohoOneException.ErrorCode.UNKNOWN_ERROR, refusal(() -> host.updateAccountInfo(zid, "delete_custom_app", new JSONObject().put("customapp_id", 8))));
    assertEquals("Stock", query("SELECT APPLICATION_NAME FROM platform_space_" + zid + ".WebApplication"));
    assertTrue(host.as(2012, "lee").updateMemberDepartments(zid, 2013, new JSONArray().put(new JSONObject().put("department_id", 8).put("profile_id", 3).put("role_id", 5))));
    assertEquals("8|3|5|Active", query("SELECT APPLICATION_ID, PROFILE_ID, ROLE_ID, a.STATUS FROM platform_space_" + zid + ".MyAppUsers a JOIN platform_space_" + zid + ".MyUsers u USING (USER_ID) WHERE u.ZUID = 2013"));
    assertEquals("[{\"is_active\":true,\"zuid\":2013}]", host.getAccountInfo(zid, "customapp_members", new JSONObject().put("department_id", 8)).getJSONObject("customapp_members").get("users").toString());
    JSONObject department = host.getAccountInfo(zid, "filter_members", new JSONObject().put("filter_departments", new JSONArray().put(8L)))
        .getJSONObject("filter_members").getJSONArray("users").getJSONObject(0);
    JSONObject place = department.getJSONArray("departments").getJSONObject(0);
    assertEquals("2013 8 3 5 false", department.get("zuid") + " " + place.get("department_id") + " " + place.get("profile_id") + " " + place.get("role_id") + " " + place.get("is_developer"));
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("INSERT INTO platform_space_" + zid + ".Edit_Mode_User SELECT USER_ID, 8 FROM platform_space_" + zid + ".MyUsers WHERE ZUID = 2013");
    }
    assertEquals("Stock", host.getAccountInfo(zid, "departments", new JSONObject().put("filter_currentuser", 2013)).getJSONArray("departments").getJSONObject(0).get("department_name"));
    assertTrue(host.updateAccountInfo(zid, "edit_custom_app", new JSONObject().put("customapp_id", 8).put("customapp_name", "Stores")));
    assertEquals("Stores", query("SELECT APPLICATION_NAME FROM platform_space_" + zid + ".WebApplication"));
    assertTrue(host.updateAccountInfo(zid, "delete_custom_app", new JSONObject().put("customapp_id", 8)));
    assertEquals("", query("SELECT APPLICATION_NAME FROM platform_space_" + zid + ".WebApplication"));
  }

  @Test
  public void applicationOfAnotherSpaceIsInstalledIntoTheWorkspace() throws Exception {
    long developer = host.as(2014, "nia").createAccount("nia-apps", "Nia's apps");
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("INSERT INTO platform_space_" + developer + ".WebApplication (APPLICATION_ID, APPLICATION_NAME, LINK_NAME, DESCRIPTION) VALUES (9, 'Ledger', 'ledger', 'Books')");
    }
    long zid = host.as(2015, "oz").createAccount("oz-shop", "Oz's shop");
    JSONObject install = new JSONObject().put("sharedBy", String.valueOf(developer)).put("packageId", 9);
    assertTrue(host.updateAccountInfo(zid, "create_custom_app", install));
    Thread.sleep(2000);
    assertEquals("Ledger|ledger|Books", query("SELECT APPLICATION_NAME, LINK_NAME, DESCRIPTION FROM platform_space_" + zid + ".WebApplication"));
    // A sharing space at its plan's application limit installs nothing.
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("INSERT INTO platform_space_" + developer + ".WebApplication (APPLICATION_NAME, LINK_NAME) VALUES ('Till', 'till')");
    }
    assertEquals(ZohoOneException.ErrorCode.UNKNOWN_ERROR, refusal(() -> host.updateAccountInfo(zid, "create_custom_app", install)));
  }

  @Test
  public void departmentsShowTheirDetailsRolesAndProfilesAndMembersAreFilteredByThem() throws Exception {
    long zid = host.as(2016, "pam").createAccount("pam-yard", "Pam's yard");
    assertTrue(host.updateMembers(zid, false, 2017, 2013));
    String space = "platform_space_" + zid + ".";
    long app = Long.parseLong(query("INSERT INTO " + space + "WebApplication (APPLICATION_NAME, LINK_NAME) VALUES ('yard book', 'yard') RETURNING APPLICATION_ID"));
    long ceo = Long.parseLong(query("INSERT INTO " + space + "Roles (APPLICATION_ID, NAME) VALUES (" + app + ", 'CEO') RETURNING ROLE_ID"));
    long clerk = Long.parseLong(query("INSERT INTO " + space + "Roles (APPLICATION_ID, NAME, DESCRIPTION, PARENT_ROLE_ID) VALUES (" + app + ", 'Clerk', 'Keeps the book', " + ceo + ") RETURNING ROLE_ID"));
    long admin = Long.parseLong(query("INSERT INTO " + space + "Profiles (APPLICATION_ID, NAME, TYPE) VALUES (" + app + ", 'Administrator', 0) RETURNING PROFILE_ID"));
    long write = Long.parseLong(query("INSERT INTO " + space + "Profiles (APPLICATION_ID, NAME, TYPE) VALUES (" + app + ", 'Write', 1), (" + app + ", 'Hidden', 2) RETURNING PROFILE_ID").split(",")[0]);
    assertTrue(host.updateMemberDepartments(zid, 2017, new JSONArray().put(new JSONObject().put("department_id", app).put("profile_id", write).put("role_id", clerk))));
    assertTrue(host.updateMemberDepartments(zid, 2013, new JSONArray().put(new JSONObject().put("department_id", app).put("profile_id", admin).put("role_id", ceo))));
    JSONObject department = host.getAccountInfo(zid, "departments", new JSONObject().put("include_department_roles", true)
        .put("include_department_profiles", true).put("need_department_info", true)).getJSONArray("departments").getJSONObject(0);
    assertEquals("yard 2 Y 2016", department.get("customapp_link_name") + " " + department.get("members_count") + " " + department.get("app_icon_value") + " " + department.get("owner_zuid"));
    assertEquals("CEO null Clerk " + ceo + " Keeps the book", roleOf(department, 0, "parent_role_id") + " " + roleOf(department, 1, "parent_role_id") + " " + department.getJSONArray("roles").getJSONObject(1).get("role_desc"));
    // The hidden profile is left out; the workspace of the directory always shows a Developer profile, made when the application has none.
    assertEquals("Administrator,Write,Developer", department.getJSONArray("profiles").toList().stream().map(p -> ((java.util.Map<?, ?>) p).get("profile_name").toString()).collect(java.util.stream.Collectors.joining(",")));
    assertEquals("3", query("SELECT TYPE FROM " + space + "Profiles WHERE NAME = 'Developer'"));
    // Each member's departments carry his permission there, from his profile: 2 for an Administrator.
    List<JSONObject> members = host.getMembersInfo(zid, new JSONObject().put("include_departments", true), 2017L, 2013L);
    assertEquals("0 2", members.get(0).getJSONArray("departments").getJSONObject(0).get("app_permission") + " " + members.get(1).getJSONArray("departments").getJSONObject(0).get("app_permission"));
    // As one user sees them: the owner sees quin's department, quin himself (no administrator there) none.
    assertEquals("1 0", departmentsSeenBy(zid, 2016) + " " + departmentsSeenBy(zid, 2017));
    JSONObject byRole = new JSONObject().put("filter_departments", new JSONArray().put(app)).put("filter_department_roles", new JSONArray().put(clerk));
    assertEquals("2017", filteredZuids(zid, byRole));
    assertEquals("2013", filteredZuids(zid, byRole.put("filter_department_roles", new JSONArray().put(ceo))));
    assertEquals("2013", filteredZuids(zid, new JSONObject().put("filter_departments", new JSONArray().put(app)).put("filter_department_profiles", new JSONArray().put(admin))));
  }

  @Test
  public void departmentsForAUserSkipAnApplicationWithoutOwner() throws Exception {
    long zid = host.as(2018, "rae").createAccount("rae-barn", "Rae's barn");
    assertTrue(host.updateMembers(zid, false, 2017));
    // With no super admin in the space, its application has no owner.
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("INSERT INTO platform_space_" + zid + ".WebApplication (APPLICATION_NAME, LINK_NAME) VALUES ('Barn', 'barn'); UPDATE platform_space_" + zid + ".MyUsers SET ROLE = 2 WHERE ZUID = 2018");
    }
    assertEquals(0, host.getAccountInfo(zid, "departments", new JSONObject().put("filter_currentuser", 2017)).getJSONArray("departments").length());
  }

  @Test
  public void membersFilteredByDepartmentLeaveOutDeletedDevelopers() throws Exception {
    long zid = host.as(2019, "sid").createAccount("sid-desk", "Sid's desk");
    assertTrue(host.updateMembers(zid, false, 2017, 2013));
    String space = "platform_space_" + zid + ".";
    long app = Long.parseLong(query("INSERT INTO " + space + "WebApplication (APPLICATION_NAME, LINK_NAME) VALUES ('Desk', 'desk') RETURNING APPLICATION_ID"));
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("INSERT INTO " + space + "Edit_Mode_User SELECT USER_ID, " + app + " FROM " + space + "MyUsers WHERE ZUID IN (2017, 2013); UPDATE " + space + "MyUsers SET STATUS = 'Deleted' WHERE ZUID = 2013");
    }
    assertEquals("2017", filteredZuids(zid, new JSONObject().put("filter_departments", new JSONArray().put(app))));
  }

  private static int departmentsSeenBy(long zid, long viewer) throws Exception {
    return host.getMembersInfo(zid, new JSONObject().put("include_departments", true).put("filter_currentuser", viewer), 2017L).get(0).getJSONArray("departments").length();
  }

  private static Object roleOf(JSONObject department, int index, String key) {
    JSONObject role = department.getJSONArray("roles").getJSONObject(index);
    return role.get("role_name") + " " + role.opt(key);
  }

  private static String filteredZuids(long zid, JSONObject filter) throws Exception {
    JSONArray users = host.getAccountInfo(zid, "filter_members", filter).getJSONObject("filter_members").getJSONArray("users");
    return users.toList().stream().map(user -> ((java.util.Map<?, ?>) user).get("zuid").toString()).collect(java.util.stream.Collectors.joining(","));
  }
}
