package com.adventnet.zoho.platform.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.creator.pricing.UpdatePlanImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The platform web app started in Jetty on 127.0.0.1 against the PostgreSQL database, driven over HTTP.
 * The developer "dev" (1001) has published the app "expenses"; each test signs in as its own user.
 */
public class PlatformAppTest {

  private static Server server;
  private static HttpServer eventsService;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("DO $$ DECLARE s text; BEGIN FOR s IN SELECT nspname FROM pg_namespace WHERE nspname LIKE 'platform\\_%' LOOP "
          + "EXECUTE 'DROP SCHEMA ' || s || ' CASCADE'; END LOOP; END $$");
    }
    // The events service that EventAction calls: it answers with the form it was sent.
    eventsService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    eventsService.createContext("/", ex -> {
      byte[] body = ("<events path=\"" + ex.getRequestURI() + "\">" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "</events>").getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    // The discussion forum: a new topic gets the id 42, the only topic it holds; an update of another topic is not found.
    eventsService.createContext("/forum/", ex -> {
      byte[] body = "[{\"value\":\"42\"}]".getBytes(StandardCharsets.UTF_8);
      boolean unknownTopic = ex.getRequestURI().getPath().endsWith("/updateResponse.do")
          && !new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("forumTopicId=42&");
      ex.sendResponseHeaders(unknownTopic ? 404 : 200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    eventsService.start();
    System.setProperty("events.url", "http://127.0.0.1:" + eventsService.getAddress().getPort() + "/");
    System.setProperty("service.discussionsUrl", "http://127.0.0.1:" + eventsService.getAddress().getPort() + "/forum");
    System.setProperty("iam.users", "9000:demo:demo@localhost,1006:eve:eve@localhost");
    System.setProperty("creator.files.dir", Files.createTempDirectory("creator-files").toString());
    System.setProperty("server.home", ".");
    System.setProperty("rebrand.creatorservername", "apps.localhost");
    System.setProperty("creator.support.email", "support@localhost");
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    server.setHandler(webapp);
    server.start();
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/platform";
    System.setProperty("CREATOR_HOST", base.substring(0, base.length() - "/platform".length()));
    // The app builder's applications that the developer publishes, and one of fay's own, in their spaces (made on first use).
    call("dev", "/apps/pendingAppRequests", "");
    call("fay", "/apps/pendingAppRequests", "");
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("INSERT INTO platform_space_1001.WebApplication (APPLICATION_NAME, LINK_NAME, APP_TYPE, STATUS) VALUES "
          + "('Inventory Manager', 'inventory-manager', 1, 0), ('Expenses', 'expenses', 1, 0), ('Payroll', 'payroll', 1, 0), ('Timesheets', 'timesheets', 1, 0), ('Rota', 'rota', 1, 0), ('Ledger', 'ledger', 1, 0)");
      st.execute("INSERT INTO platform_space_1007.WebApplication (APPLICATION_NAME, LINK_NAME, APP_TYPE, STATUS) VALUES ('Notes', 'notes', 1, 0)");
    }
    assertTrue(call("dev", "/home/publish", "appId=-1&callbackUrl=expenses&aboutPage=Claims&tags=money").contains("zc.app.publish.successmsg"));
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    eventsService.stop(0);
  }

  private static Connection connect() throws Exception {
    return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
  }

  /** The first value of the query's first row. */
  private static String query(String sql) throws Exception {
    try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      rs.next();
      return rs.getString(1);
    }
  }

  /** Signs in as the user (zuid from the name; null: a public visitor) and posts the form; the body, or "redirect:" and the location. */
  private static String call(String user, String path, String form) throws Exception {
    return send(user, path, form == null ? null : form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
  }

  private static String send(String user, String path, byte[] body, String contentType) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
    con.setInstanceFollowRedirects(false);
    if (user != null) {
      con.setRequestProperty("X-ZUID", zuid(user));
      con.setRequestProperty("X-User-Name", user);
      con.setRequestProperty("X-User-Email", user + "@localhost");
    }
    if (body != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = con.getOutputStream()) {
        out.write(body);
      }
    }
    if (con.getResponseCode() == 302 || con.getResponseCode() == 303) {
      return "redirect:" + con.getHeaderField("Location");
    }
    assertEquals(path, 200, con.getResponseCode());
    try (InputStream in = con.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toString("UTF-8");
    }
  }

  private static String zuid(String user) {
    return String.valueOf(1001 + java.util.List.of("dev", "ann", "bob", "cy", "di", "eve", "fay", "gus", "hal", "ivy", "jo", "kim", "lee").indexOf(user));
  }

  /** The user's space on a paid plan with room for more users: set here, by the tests alone. */
  private static void upgrade(String user) {
    new UpdatePlanImpl(zuid(user)).updateZCUsageProMaxlimit("USERS", 10L);
  }

  /** Posts a multipart form: the fields (name, value, ...) and one file. */
  private static String upload(String user, String path, String fileField, String fileName, String content, String... fields) throws Exception {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < fields.length; i += 2) {
      body.append("--b\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
    }
    body.append("--b\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName)
        .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--b--\r\n");
    return send(user, path, body.toString().getBytes(StandardCharsets.UTF_8), "multipart/form-data; boundary=b");
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(text, m.find());
    return m.group(1);
  }

  @Test
  public void homePageAnswers() throws Exception {
    assertTrue(call(null, "/public/index", null).contains("<title>zc.marketplace.title : zc.marketplace.readytouse</title>"));
  }

  @Test
  public void publishedApplicationIsListed() throws Exception {
    String published = call("dev", "/home/publish", "appId=-1&callbackUrl=inventory-manager&aboutPage=Stock+and+orders&tags=inventory,stock");
    assertTrue(published, published.contains("zc.app.publish.successmsg"));
    String listed = call("dev", "/public/showDeveloperInfo", "ownerzuid=1001");
    assertTrue(listed, listed.contains("Inventory Manager"));
    // The publish task that the scheduler runs clears the app's "publish in process" mark.
    long deadline = System.currentTimeMillis() + 15000;
    String pending = "SELECT COUNT(*) FROM platform_space_1001.APPLICATION_INFO_PROPERTIES WHERE PROP_NAME = 'PUBLISHTOCLIENT'";
    while (!query(pending).equals("0") && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
    }
    assertEquals("0", query(pending));
    // The task copied the application to the demo account, where the gallery's demo opens it.
    assertEquals("Inventory Manager", query("SELECT w.APPLICATION_NAME FROM platform_space_1001.VERSION_INFO v JOIN platform_space_1001.APPLICATION_INFO a ON a.APP_ID = v.APP_ID "
        + "JOIN platform_space_9000.WebApplication w ON w.LINK_NAME = v.DEMO_LINK_NAME WHERE a.CALLBACK_URL = 'inventory-manager' AND w.IS_PUBLIC"));
  }

  @Test
  public void applicationWithoutTagsIsPublished() throws Exception {
    String published = call("fay", "/home/publish", "appId=-1&callbackUrl=notes&aboutPage=Jottings");
    assertTrue(published, published.contains("zc.app.publish.successmsg"));
  }

  @Test
  public void publishingNeedsSignIn() throws Exception {
    String refused = call(null, "/home/publish", "appId=-1&callbackUrl=inventory-manager&tags=inventory");
    assertTrue(refused, refused.contains("zc.app.publish.problemwhilepublish"));
  }

  @Test
  public void errorPageSendsVisitorToGallery() throws Exception {
    assertTrue(call(null, "/error", null).endsWith(":" + new URL(base).getPort() + "/public/index"));
  }

  @Test
  public void installedApplicationCompletes() throws Exception {
    call("ann", "/home/makeDeveloper", "");
    String opened = call("ann", "/apps/install", "ownerzuid=1001&callbackUrl=expenses");
    awaitInstalled("ann", find("<type id=\"(\\d+)\" sharedBy=\"1002\">OPEN</type>", opened), "Expenses");
    // The installation is recorded once in the user's space and once in the owner's; the installed app's address is the user's copy.
    assertEquals("1", query("SELECT COUNT(*) FROM platform_space_1002.APP_INSTALLATION_INFO"));
    assertEquals("1", query("SELECT COUNT(*) FROM platform_space_1001.APP_INSTALLATION_INFO WHERE SHARED_TO_ZUID = 1002"));
    assertTrue(call("ann", "/api/getInstalledAppUrl", "ownername=dev&callbackUrl=expenses").contains("\"url\":\"https://apps.localhost/ann/expenses\""));
    assertTrue(call("bob", "/api/getInstalledAppUrl", "ownername=dev&callbackUrl=expenses").contains("Failure"));
    String appId = query("SELECT APP_ID FROM platform_space_1001.APPLICATION_INFO WHERE CALLBACK_URL = 'expenses'");
    assertTrue(call("dev", "/projects/getInstalled_Users", "appId=" + appId).contains("<li>ann (1"));
  }

  @Test
  public void repeatedInstallReusesThePendingTask() throws Exception {
    call("lee", "/home/makeDeveloper", "");
    String task = "<type id=\"(\\d+)\" sharedBy=\"1013\">OPEN</type>";
    String first = find(task, call("lee", "/apps/install", "ownerzuid=1001&callbackUrl=expenses"));
    assertEquals(first, find(task, call("lee", "/apps/install", "ownerzuid=1001&callbackUrl=expenses")));
  }

  @Test
  public void installationPageWithNoSharingSpaceInstallsIntoTheUsersOwn() throws Exception {
    String opened = call("di", "/apps/installApplication", "ownerzuid=1001&callbackUrl=expenses&sharedBy=-100");
    awaitInstalled("di", find("<type id=\"(\\d+)\" sharedBy=\"[^\"]*\">OPEN</type>", opened), "Expenses");
  }

  /**
   * Polls the installation task until it reports the installed app (until then it reports "appNotInstalled"):
   * the copy of the application, made in the user's space, with its name.
   */
  private static void awaitInstalled(String user, String task, String appName) throws Exception {
    String status;
    long deadline = System.currentTimeMillis() + 20000;
    do {
      Thread.sleep(500);
      status = call(user, "/apps/isInstallationCompleted", "id=" + task);
    } while (status.contains("appNotInstalled") && System.currentTimeMillis() < deadline);
    String linkName = find("<result>true</result><callbackUrl>([\\w-]+)</callbackUrl>", status);
    assertTrue(linkName, query("SELECT APPLICATION_NAME FROM platform_space_" + zuid(user) + ".WebApplication WHERE LINK_NAME = '" + linkName + "'").startsWith(appName));
  }

  @Test
  public void uploadedPageIsListedAndShown() throws Exception {
    assertTrue(upload("dev", "/pages/uploadPage", "appPage", "welcome.html", "<p>Welcome to Expenses</p>",
        "pageName", "welcome", "ownername", "1001", "callbackUrl", "expenses").startsWith("redirect:"));
    String pageId = find("data-page-id=\"(\\d+)\">welcome<", call("dev", "/pages/listAllPages", "ownername=1001&callbackUrl=expenses"));
    assertTrue(call("dev", "/pages/showPage", "ownerzuid=1001&ownername=dev&pageId=" + pageId).contains("<p>Welcome to Expenses</p>"));
  }

  @Test
  public void developerIsFoundBySearch() throws Exception {
    assertEquals("<result>SUCCESS</result>", call("bob", "/developers/updateProfile", "aboutMe=Builds+billing+apps&companyName=Ledgerworks&isDeveloper=true").trim());
    assertTrue(call(null, "/developers/search", "ownername=ledgerworks").contains("class=\"developer\">bob<"));
  }

  @Test
  public void publishedServiceAwaitsModeration() throws Exception {
    assertTrue(call("cy", "/developers/publishService", "appId=-1&appName=Bookkeeping+help&type=0&aboutPage=Monthly+books&tags=books").contains("marketplace.service.create.successmsg"));
    assertTrue(call("cy", "/buyers/initService", "fetchOnly=pending&isMarketplace=true").contains(">Bookkeeping help<"));
  }

  @Test
  public void eventsComeFromTheEventsService() throws Exception {
    String shown = call("dev", "/events/showAppointments", "id=7");
    assertTrue(shown, shown.contains("<events path=\"/appointments/open\">ticket=&apikey=&pageId=7</events>"));
  }

  @Test
  public void commonApiMakesDeveloperWhoInstalls() throws Exception {
    assertTrue(call(null, "/api/makeDeveloperApi", "emailId=eve@localhost&makeDeveloper=true").contains("<result>SUCCESS</result>"));
    String installing = call("eve", "/api/installApp", "ownername=dev&callbackUrl=expenses");
    assertTrue(installing, installing.contains("\"status\":\"InProgress\""));
    awaitInstalled("eve", find("\"taskId\":(\\d+)", installing), "Expenses");
  }

  @Test
  public void uploadedHelpDocumentIsServed() throws Exception {
    String appId = query("SELECT APP_ID FROM platform_space_1001.APPLICATION_INFO WHERE CALLBACK_URL = 'expenses'");
    assertTrue(upload("dev", "/home/uploadHelpDoc", "helpDoc", "Guide.TXT", "Submit claims monthly", "appId", appId).startsWith("redirect:/platform/public/showAppInfo?"));
    String docId = query("SELECT DOCUMENT_ID FROM platform_space_1001.APPLICATION_DOCUMENTS WHERE FILE_NAME = 'Guide.TXT' AND CONTENT_TYPE = 'text/plain'");
    assertEquals("Submit claims monthly", call(null, "/public/displayHelpDoc", "DocId=" + docId));
  }

  @Test
  public void versionFilterMakesSignedUpUserDeveloper() throws Exception {
    call("di", "/home/showDeveloperZone", "zc_signup=true");
    assertEquals("1", query("SELECT COUNT(*) FROM platform_space_1005.DEVELOPER_INFO WHERE DEVELOPER_ID = 1005 AND ISDEVELOPER"));
  }

  @Test
  public void installationIsRefusedToTheOwnerAndOverTheFreePlan() throws Exception {
    assertTrue(call("dev", "/apps/install", "ownerzuid=1001&callbackUrl=expenses").contains("zc.app.installedalreadymsg"));
    // The free plan allows one application; fay's space already holds her own.
    assertTrue(call("fay", "/apps/install", "ownerzuid=1001&callbackUrl=expenses").contains("<upgrade><![CDATA[zc.pricing.installappapplimit"));
  }

  @Test
  public void paidApplicationIsRequestedNotInstalled() throws Exception {
    assertTrue(call("dev", "/home/publish", "appId=-1&callbackUrl=payroll&tags=pay&licenseType=2&price=10").contains("zc.app.publish.successmsg"));
    call("gus", "/home/makeDeveloper", "");
    assertEquals("<result>SUCCESS</result><type>PAID</type>", call("gus", "/apps/install", "ownerzuid=1001&callbackUrl=payroll").trim());
    assertTrue(call("dev", "/apps/pendingAppRequests", "").contains(">Payroll<"));
  }

  @Test
  public void pageNameIsTakenOnce() throws Exception {
    assertTrue(upload("dev", "/pages/uploadPage", "appPage", "a.html", "first", "pageName", "help", "ownername", "1001", "callbackUrl", "expenses").startsWith("redirect:"));
    assertTrue(upload("dev", "/pages/uploadPage", "appPage", "b.html", "second", "pageName", "help", "ownername", "1001", "callbackUrl", "expenses").contains("<!DOCTYPE html>"));
    assertEquals("1", query("SELECT COUNT(*) FROM platform_space_1001.APPLICATION_PAGES WHERE PAGE_NAME = 'help'"));
  }

  @Test
  public void apiReportsUnknownApplication() throws Exception {
    assertTrue(call("eve", "/api/installApp", "ownername=dev&callbackUrl=no-such-app").contains("\"message\":\"zc.home.nosuchapplicationexists\""));
  }

  @Test
  public void approvedServiceIsFoundByBuyers() throws Exception {
    call("cy", "/developers/publishService", "appId=-1&appName=Tax+filing&type=0&aboutPage=Yearly+returns&tags=tax");
    String before = call(null, "/buyers/search", "searchType=services&appName=Tax");
    assertTrue(before, before.contains("<ul class=\"applications\">") && !before.contains(">Tax filing<"));
    String canvas = query("SELECT CANVAS_URL FROM platform_space_1004.APPLICATION_INFO WHERE APP_NAME = 'Tax filing'");
    assertTrue(call(null, "/buyers/changeStatusInternal", "changeto=approve&canvasurl=" + canvas).contains("<result>SUCCESS</result>"));
    assertTrue(call(null, "/buyers/search", "searchType=services&appName=Tax").contains(">Tax filing<"));
    // Without a searchType the search keeps the default kind, the app builder's applications.
    assertTrue(call(null, "/buyers/search", "appName=Expenses").contains(">Expenses<"));
  }

  @Test
  public void builderApplicationIsShownBeforePublishing() throws Exception {
    String id = query("SELECT APPLICATION_ID FROM platform_space_1001.WebApplication WHERE LINK_NAME = 'payroll'");
    assertTrue(call("dev", "/home/showWebAppInfo", "webAppId=" + id).contains("<h2>Payroll</h2>"));
  }

  @Test
  public void marketplaceLoginPresentsTheApplication() throws Exception {
    assertTrue(call(null, "/public/zohomarketplacelogin", "applinkname=expenses").contains("<p class=\"login\">Expenses: Watch your expenses"));
  }

  @Test
  public void clientAddsDeveloperWhenHisPlanHasRoom() throws Exception {
    String add = "developerOwnerzuid=1003&developerOwnername=bob";
    assertEquals("<result>UPGRADE</result>", call("hal", "/apps/addDeveloper", add).trim());
    upgrade("hal");
    assertEquals("<result>ADD</result>", call("hal", "/apps/addDeveloper", add).trim());
    assertEquals("1", query("SELECT COUNT(*) FROM platform_space_1003.DeveloperWorkspaces WHERE WORKSPACE_ZUID = 1009 AND DEVELOPER_ZUID = 1003"));
  }

  @Test
  public void privateApplicationReachesOnlyClientsOfTheDeveloper() throws Exception {
    upgrade("ivy");
    call("ivy", "/apps/addDeveloper", "developerOwnerzuid=1001&developerOwnername=dev");
    String published = call("dev", "/home/publish", "appId=-1&callbackUrl=timesheets&privatePublish=true&myclients=1010&myclients=1003");
    assertTrue(published, published.contains("zc.app.publish.privatesuccessmsg"));
    String shown = call("ivy", "/public/showAppInfo", "ownerzuid=1001&callbackUrl=timesheets");
    assertTrue(shown, shown.contains("<h2>dev</h2>") && shown.contains("<h3>Timesheets</h3>"));
    // The developer's clients, his customers and his reports name them.
    assertTrue(call("dev", "/home/showClientsToPublish", "ownerzuid=1001").contains("<li data-zid=\"1010\">ivy</li>"));
    assertTrue(call("dev", "/home/showMyCustomers", "").contains("<li>ivy</li>"));
    assertTrue(call("dev", "/projects/getProjectReports", "").contains(">Timesheets</a>"));
    assertTrue(call("bob", "/public/showAppInfo", "ownerzuid=1001&callbackUrl=timesheets").contains("zc.home.nosuchapplicationexists"));
    // The publish task schedules the installation for the client, which copies the application into his space.
    String installed = "SELECT COUNT(*) FROM platform_space_1010.WebApplication WHERE LINK_NAME = 'timesheets' AND APPLICATION_NAME = 'Timesheets'";
    long deadline = System.currentTimeMillis() + 30000;
    while (query(installed).equals("0") && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
    }
    assertEquals("1", query(installed));
  }

  @Test
  public void rejectedRequesterGetsAMessage() throws Exception {
    call("dev", "/home/publish", "appId=-1&callbackUrl=rota&tags=shifts&licenseType=2&price=5");
    call("jo", "/home/makeDeveloper", "");
    call("jo", "/apps/install", "ownerzuid=1001&callbackUrl=rota");
    // The request is stored once in the owner's space and once in the requester's; only the owner rejects it.
    assertEquals("1|1", query("SELECT (SELECT COUNT(*) FROM platform_space_1001.APP_INSTALLATION_REQUESTS WHERE REQUESTED_BY = 'jo') || '|' "
        + "|| (SELECT COUNT(*) FROM platform_space_1011.APP_INSTALLATION_REQUESTS WHERE REQUESTED_BY = 'jo')"));
    assertTrue(call("ann", "/apps/rejectAppRequest", "callbackUrl=rota&requestedBy=jo").contains("<error>"));
    assertEquals("0", query("SELECT COUNT(*) FROM platform_spaces.FormRecords WHERE FIELDS::json->>'To_Field' = 'jo'"));
    assertTrue(call("dev", "/apps/rejectAppRequest", "callbackUrl=rota&requestedBy=jo").contains("<result>SUCCESS</result>"));
    assertEquals("1", query("SELECT COUNT(*) FROM platform_spaces.FormRecords WHERE FIELDS::json->>'To_Field' = 'jo'"));
    assertEquals("Your request to use Rota  has been rejected by dev", query("SELECT FIELDS::json->>'Subject_Field' FROM platform_spaces.FormRecords "
        + "WHERE APP_LINK_NAME = 'messages' AND FIELDS::json->>'To_Field' = 'jo'"));
  }

  @Test
  public void postedProjectIsListedWithItsForumTopic() throws Exception {
    String posted = call("bob", "/projects/getProjectDetails", "projecttitle=Stock+app&projectdesc=Track+stock&projectcate=Finance&forumTopicId=");
    assertTrue(posted, posted.contains("marketplace.project.successmessage"));
    assertEquals("42", query("SELECT FORUM_TOPIC_ID FROM platform_public.ProjectPostings WHERE PROJECT_TITLE = 'Stock app'"));
    assertTrue(call("bob", "/projects/getAllOpenRequirements", "").contains(">Stock app (Open)<"));
  }

  @Test
  public void postingUpdateThatTheForumRefusesIsReportedAsFailed() throws Exception {
    String updated = call("hal", "/projects/getProjectDetails", "projecttitle=Shop+rota&projectdesc=Shifts&projectcate=Finance&forumTopicId=7");
    assertTrue(updated, updated.contains("marketplace.project.updatefailuremessage"));
  }

  @Test
  public void eachPosterListsAndClosesOnlyHisOwnPostings() throws Exception {
    call("gus", "/projects/getProjectDetails", "projecttitle=Fleet+log&projectdesc=Vans&projectcate=Finance&forumTopicId=");
    call("kim", "/projects/getProjectDetails", "projecttitle=Crew+rota&projectdesc=Shifts&projectcate=Finance&forumTopicId=");
    String mine = call("gus", "/projects/getMyOpenRequirements", "");
    assertTrue(mine, mine.contains(">Fleet log (Open)<") && !mine.contains("Crew rota"));
    String fleetLog = find("data-id=\"(\\d+)\">Fleet log", mine);
    // kim's close of gus's posting changes nothing; gus's own closes it.
    call("kim", "/projects/updateReqToClose", "reqAppId=" + fleetLog);
    assertTrue(call("gus", "/projects/getMyOpenRequirements", "").contains(">Fleet log (Open)<"));
    call("gus", "/projects/updateReqToClose", "reqAppId=" + fleetLog);
    assertTrue(call("gus", "/projects/getMyOpenRequirements", "").contains(">Fleet log (Closed)<"));
  }

  @Test
  public void importedSchemaListsItsForms() throws Exception {
    String stored = upload("dev", "/create/storeDabbleFile", "appSchema", "stock.js", "load({\"fields\":[{\"id\":1,\"name\":\"Item\","
        + "\"category\":{\"id\":10,\"name\":\"Stock\",\"_class\":\"Category\"},\"type\":{\"id\":3,\"name\":\"Text\",\"_class\":\"Text\"}}]})", "sharedBy", "dev");
    String path = find("data-file-path=\"([^\"]+)\">SUCCESS<", stored);
    assertTrue(call("dev", "/create/getDabbleConfig", "sharedBy=dev&FILEPATH=" + path).contains("<li>Stock: Item</li>"));
  }

  @Test
  public void onlyTheOwnerEditsHisApplicationsAndServices() throws Exception {
    String canvas = query("SELECT CANVAS_URL FROM platform_space_1001.APPLICATION_INFO WHERE CALLBACK_URL = 'expenses'");
    assertEquals("<result>Error</result>", call("ann", "/home/updateDesc", "operation=0&aboutPage=Mine&canvasurl=" + canvas).trim());
    assertEquals("<result>SUCCESS</result>", call("dev", "/home/updateDesc", "operation=0&aboutPage=Claims+and+receipts&canvasurl=" + canvas).trim());
    assertEquals("Claims and receipts", query("SELECT ABOUTPAGE FROM platform_public.APPLICATION_INFO WHERE CANVAS_URL = '" + canvas + "'"));
    call("cy", "/developers/publishService", "appId=-1&appName=Audits&type=0&aboutPage=Checks&tags=audit");
    String service = query("SELECT APP_ID || '&canvasurl=' || CANVAS_URL FROM platform_space_1004.APPLICATION_INFO WHERE APP_NAME = 'Audits'");
    assertTrue(call("ann", "/buyers/changeStatus", "changeto=delete&canvasurl=" + service.split("=")[1]).contains("<error>"));
    // The owner's edit reaches the gallery's copy too.
    assertTrue(call("cy", "/developers/publishService", "type=0&appName=Audits+and+reviews&aboutPage=Checks&tags=audit&appId=" + service).contains("marketplace.service.edit.sucessmsg"));
    assertEquals("Audits and reviews|1004", query("SELECT APP_NAME || '|' || OWNER_ZUID FROM platform_public.APPLICATION_INFO WHERE CANVAS_URL = '" + service.split("=")[1] + "'"));
  }

  @Test
  public void pageAppTakesPagesFromItsOwnerAlone() throws Exception {
    assertEquals("redirect:/platform/apps/annpages", call("ann", "/home/createPage", "canvasurl=annpages&appName=Ann+pages"));
    String appId = query("SELECT APP_ID FROM platform_space_1002.APPLICATION_INFO WHERE CANVAS_URL = 'annpages'");
    assertEquals("<result>SUCCESS</result>", call("ann", "/home/addPage", "pageName=about&content=About+us&appId=" + appId).trim());
    assertTrue(call("bob", "/home/addPage", "pageName=evil&content=x&appId=" + appId).contains("No such application exists"));
    assertEquals("indexpage,about", query("SELECT STRING_AGG(PAGE_NAME, ',' ORDER BY PAGE_ID) FROM platform_space_1002.APPLICATION_PAGES"));
    // The redirect lands on the app: its index page, and a page by name; another user's space has no such app.
    String app = base.replace("/platform", "") + "/platform/apps/annpages";
    assertEquals("<b>My Index Page</b>", call("ann", app, null));
    assertEquals("About us", call("ann", app + "/about", null));
    HttpURLConnection other = (HttpURLConnection) new URL(app + "/about").openConnection();
    other.setRequestProperty("X-ZUID", zuid("bob"));
    assertEquals(500, other.getResponseCode());
  }

  @Test
  public void customizedApplicationGetsThePagesOfItsTabs() throws Exception {
    call("dev", "/home/publish", "appId=-1&callbackUrl=ledger&tags=books");
    String location = call("dev", "/home/customize", "callbackUrl=ledger");
    assertTrue(location, location.startsWith("redirect:/platform/apps/") && location.endsWith("/?zc_showEditor=true"));
    assertEquals("index,app.js,app.css", query("SELECT STRING_AGG(p.PAGE_NAME, ',' ORDER BY p.PAGE_ID) FROM platform_space_1001.APPLICATION_PAGES p "
        + "JOIN platform_space_1001.APPLICATION_INFO a ON a.APP_ID = p.APP_ID WHERE a.CALLBACK_URL = 'ledger' AND a.ZML = 'Z'"));
    assertTrue(call("dev", base.replace("/platform", "") + location.substring("redirect:".length()), null).contains("<div class=\"tab\""));
  }

  @Test
  public void importedApplicationIsMadeInTheSpace() throws Exception {
    String xml = "<application name=\"Stock%20Room\" filepath=\"/x\"><form id=\"10\" name=\"Stock\"><field id=\"1\" type=\"Text\" name=\"Item\"/></form></application>";
    call("bob", "/create/createDabbleApp", "sharedBy=bob&XMLSTRING=" + java.net.URLEncoder.encode(xml, "UTF-8"));
    assertEquals("stock-room", query("SELECT LINK_NAME FROM platform_space_1003.WebApplication WHERE APPLICATION_NAME = 'Stock Room'"));
  }

  @Test
  public void supportRequestIsMailedToTheSupportAddress() throws Exception {
    java.util.List<String> mails = new java.util.concurrent.CopyOnWriteArrayList<>();
    java.util.logging.Handler handler = new java.util.logging.Handler() {
      public void publish(java.util.logging.LogRecord r) { mails.add(java.text.MessageFormat.format(r.getMessage(), r.getParameters())); }
      public void flush() { }
      public void close() { }
    };
    java.util.logging.Logger.getLogger("com.adventnet.appcreator.util.SendMailUtil").addHandler(handler);
    upload("cy", "/home/sendSupportReq", "log", "log.txt", "trace", "emailId", "cy@localhost", "reqTitle", "Broken form", "issueType", "Bug", "issueModule", "Forms", "userType", "Free");
    java.util.logging.Logger.getLogger("com.adventnet.appcreator.util.SendMailUtil").removeHandler(handler);
    assertEquals("[Mail from cy@localhost to support@localhost: Broken form - Bug - Forms - [Free]]", mails.toString());
  }

  @Test
  public void addressesResolve() throws Exception {
    // A nice name leads where conf/NiceUrlPatten.txt says; another's space shows its developer's page.
    assertEquals("redirect:/platform/buyers/index", call(null, "/public/showDeveloperInfo", "ownername=marketplace"));
    String developer = call("ann", base.replace("/platform", "/viewhome.do?sharedBy=1001"), null);
    assertTrue(developer, developer.startsWith("redirect:" + base.replace("/platform", "/public/showDeveloperInfo?ownername=dev")));
    assertTrue(call(null, developer.substring("redirect:".length()), null).contains(">Expenses<"));
  }

  @Test
  public void galleryPagesShowTheirApplications() throws Exception {
    String canvas = query("SELECT CANVAS_URL FROM platform_public.APPLICATION_INFO WHERE CALLBACK_URL = 'expenses'");
    String link = "<a href=\"/platform/public/showAppInfo?canvasurl=" + canvas + "\">Expenses</a> (dev)";
    assertTrue(call(null, "/public/index", null).contains(link));
    assertTrue(call(null, "/buyers/getRecentSerAndProd", "searchType=all").contains(link));
    assertTrue(call(null, "/buyers/getPopularSerAndProd", "searchType=creator_apps").contains(link));
    String page = call(null, "/public/showAppInfo", "canvasurl=" + canvas);
    assertTrue(page, page.contains("<h3>Expenses</h3>") && page.contains("<p class=\"tags\">money</p>"));
    assertEquals("<result>SUCCESS</result>", call("ann", "/public/addReviews", "reviewTitle=Handy&reviewComment=Saves+time&canvasurl=" + canvas).trim());
    assertTrue(call(null, "/public/reviews", "canvasurl=" + canvas).contains("<li>Handy: Saves time (ann, "));
  }

  @Test
  public void formsShowWhatTheirActionsPrepare() throws Exception {
    String publish = call("dev", "/home/showPublish", "appId=-1&callbackUrl=payroll");
    assertTrue(publish, publish.contains("<input type=\"hidden\" name=\"callbackUrl\" value=\"payroll\">\n<p>Payroll</p>"));
    String confirm = call("bob", "/apps/showInstallAppConfirmation", "ownerzuid=1001&callbackUrl=expenses");
    assertTrue(confirm, confirm.contains("action=\"/platform/apps/install\"") && confirm.contains("<p>Expenses (dev)</p>"));
    call("cy", "/developers/publishService", "appId=-1&appName=Payroll+runs&type=0&aboutPage=Monthly&tags=pay");
    String canvas = query("SELECT CANVAS_URL FROM platform_space_1004.APPLICATION_INFO WHERE APP_NAME = 'Payroll runs'");
    assertTrue(call("cy", "/developers/showPublishService", "canvasurl=" + canvas).contains("<input name=\"appName\" value=\"Payroll runs\">"));
    assertTrue(call("dev", "/home/createApp", null).contains("<p class=\"signin\"><a href=\""));
    // The users of the developer's space.
    try (Connection c = connect(); Statement st = c.createStatement()) {
      st.execute("INSERT INTO platform_space_1001.MyUsers (ZUID, USER_NAME, EMAIL_ID, ROLE, STATUS) VALUES (1002, 'ann', 'ann@localhost', 4, 'Active')");
    }
    assertTrue(call("dev", "/home/showMyUsers", "").contains("<li>ann</li>"));
  }

  @Test
  public void oneUsersPendingInstallationDoesNotDelayAnothers() throws Exception {
    call("kim", "/home/makeDeveloper", "");
    call("lee", "/home/makeDeveloper", "");
    assertTrue(call("kim", "/apps/install", "ownerzuid=1001&callbackUrl=expenses").contains("OPEN"));
    assertTrue(call("lee", "/apps/install", "ownerzuid=1001&callbackUrl=expenses").contains("OPEN"));
    // Each installation task is scheduled in its user's space, seconds ahead, not after the other's.
    assertEquals("t", query("SELECT MAX(SCHEDULE_TIME) < NOW() + INTERVAL '1 minute' FROM platform_space_1013.Scheduler_Task_Input WHERE TASK_NAME = 'SyncAppInfo'"));
  }

  @Test
  public void uploadedLogoIsShownInTheGallery() throws Exception {
    String canvas = query("SELECT CANVAS_URL FROM platform_space_1001.APPLICATION_INFO WHERE CALLBACK_URL = 'expenses'");
    assertEquals("redirect:/platform/jsp/includes/uploadLogo.jsp?success=true&canvasurl=" + canvas,
        upload("dev", "/home/uploadLogo", "logo", "logo.gif", "GIF89a", "canvasurl", canvas));
    assertEquals("GIF89a", call(null, "/public/displayLogo", "canvasurl=" + canvas));
  }
}
