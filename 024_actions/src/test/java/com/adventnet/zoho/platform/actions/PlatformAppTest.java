package com.adventnet.zoho.platform.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The platform web app started in Jetty on 127.0.0.1 against the PostgreSQL database, driven over HTTP.
 */
public class PlatformAppTest {

  private static Server server;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    String schema = new String(Files.readAllBytes(Paths.get("../../010_zoho/src/main/resources/platform-schema.sql")), StandardCharsets.UTF_8);
    try (Connection c = connect(); Statement st = c.createStatement()) {
      for (String store : new String[] {"platform_spaces", "platform_public"}) {
        st.execute("DROP SCHEMA IF EXISTS " + store + " CASCADE");
        st.execute("CREATE SCHEMA " + store);
        st.execute("SET search_path TO " + store);
        st.execute(schema);
      }
      // The app builder's application that the developer publishes.
      st.execute("INSERT INTO platform_spaces.\"WebApplication\" (\"APPLICATION_NAME\", \"LINK_NAME\", \"APP_TYPE\", \"STATUS\") VALUES ('Inventory Manager', 'inventory-manager', 1, 0)");
    }
    System.setProperty("iam.users", "9000:demo:demo@localhost");
    System.setProperty("creator.files.dir", Files.createTempDirectory("creator-files").toString());
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/platform");
    webapp.setParentLoaderPriority(true);
    server.setHandler(webapp);
    server.start();
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/platform";
  }

  private static Connection connect() throws Exception {
    return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  private static String call(String path, String form) throws Exception {
    return call(path, form, true);
  }

  private static String call(String path, String form, boolean signedIn) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
    if (signedIn) {
      con.setRequestProperty("X-ZUID", "1001");
      con.setRequestProperty("X-User-Name", "dev");
      con.setRequestProperty("X-User-Email", "dev@localhost");
    }
    if (form != null) {
      con.setDoOutput(true);
      try (OutputStream out = con.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    assertEquals(path, 200, con.getResponseCode());
    try (InputStream in = con.getInputStream()) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      in.transferTo(body);
      return body.toString("UTF-8");
    }
  }

  @Test
  public void homePageAnswers() throws Exception {
    assertTrue(call("/public/index", null).contains("<title>zc.marketplace.title : zc.marketplace.readytouse</title>"));
  }

  @Test
  public void publishedApplicationIsListed() throws Exception {
    String published = call("/home/publish", "appId=-1&callbackUrl=inventory-manager&aboutPage=Stock+and+orders&tags=inventory,stock");
    assertTrue(published, published.contains("zc.app.publish.successmsg"));
    String listed = call("/public/showDeveloperInfo", "ownerzuid=1001");
    assertTrue(listed, listed.contains("Inventory Manager"));
    // The publish task that the scheduler runs clears the app's "publish in process" mark.
    String pending = "SELECT COUNT(*) FROM platform_spaces.\"APPLICATION_INFO_PROPERTIES\" WHERE \"PROP_NAME\" = 'PUBLISHTOCLIENT'";
    try (Connection c = connect(); Statement st = c.createStatement()) {
      long deadline = System.currentTimeMillis() + 15000;
      int left;
      do {
        Thread.sleep(200);
        ResultSet rs = st.executeQuery(pending);
        rs.next();
        left = rs.getInt(1);
      } while (left > 0 && System.currentTimeMillis() < deadline);
      assertEquals(0, left);
    }
  }

  @Test
  public void publishingNeedsSignIn() throws Exception {
    String refused = call("/home/publish", "appId=-1&callbackUrl=inventory-manager&tags=inventory", false);
    assertTrue(refused, refused.contains("zc.app.publish.problemwhilepublish"));
  }

  @Test
  public void errorPageSendsVisitorToGallery() throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(base + "/error").openConnection();
    con.setInstanceFollowRedirects(false);
    assertEquals(302, con.getResponseCode());
    assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/platform/public/index"));
  }
}
