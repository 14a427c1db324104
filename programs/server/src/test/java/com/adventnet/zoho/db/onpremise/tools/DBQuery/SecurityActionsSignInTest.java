package com.adventnet.zoho.db.onpremise.tools.DBQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.iam.IAMProxy;
import com.adventnet.zoho.db.service.WebAppClient;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The recovery tool after the server's own start: the start keeps the administrator in the sign-in tables, the tool's command (a
 * JVM of its own, with a server home whose conf names the database) changes its rows, and the sign-in (the login servlet, which asks
 * the sign-in service at iam.url for a ticket) reads them.
 */
public class SecurityActionsSignInTest {

    private static final String ADMIN_EMAIL = "op+admin@zaop.com";

    @BeforeClass
    public static void start() throws Exception {
        WebAppClient.start("_secact");
        System.setProperty("iam.url", WebAppClient.base + "/accounts");
    }

    @AfterClass
    public static void stop() throws Exception {
        WebAppClient.stop();
    }

    /** The login page's sign-in as a visitor: the answer's RESULT, else its error message. */
    private static String signIn(String password) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(WebAppClient.base + "/ZROPLoginServlet").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(("TASK=getTicket&loginName=admin&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return answer.has("RESULT") ? answer.getString("RESULT") : answer.optString("message", answer.toString());
    }

    /** Runs the tool's command as the README gives it, in a JVM of its own. */
    private static void run(String action) throws Exception {
        Path home = Files.createTempDirectory("secactions");
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.writeString(conf.resolve("app.properties"), "product.name=server\n");
        Files.writeString(conf.resolve("install.txt"), "user.emailid=" + ADMIN_EMAIL + "\n");
        Files.writeString(conf.resolve("database_params.conf"), "url=" + System.getProperty("db.url") + "\nusername=" + System.getProperty("db.user") + "\npassword="
                + System.getProperty("db.password") + "\ndrivername=org.postgresql.Driver\n");
        Process tool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"),
                "-Dserver.home=" + home, SecurityActions.class.getName(), action).inheritIO().start();
        assertEquals(0, tool.waitFor());
    }

    private static String value(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
                ResultSet rs = con.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test(timeout = 180000)
    public void eachActionUndoesWhatKeepsTheAdministratorFromSigningIn() throws Exception {
        long admin = WebAppClient.admin.getZUID();
        assertEquals(String.valueOf(admin), value("SELECT USER_AUTO_ID FROM IAMUserEmail WHERE EMAIL_ID = '" + ADMIN_EMAIL + "'"));
        IAMProxy.getInstance().getUserAPI().resetPassword(admin, "Admin-pass1");
        assertEquals("TRUE", signIn("Admin-pass1"));

        // three wrong passwords within the lockout policy's duration lock the administrator out
        assertTrue(WebAppClient.request("POST", "/zropapi/policy/accLock/add", "config", "{\"duration\":5,\"accountLockPeriod\":15,\"maxFailedAttempts\":3}")[1].contains("success"));
        for (int i = 0; i < 3; i++) {
            signIn("Wrong-pass" + i);
        }
        assertTrue(Long.parseLong(value("SELECT LOCKED_UNTIL FROM IAMUserExtendedInfo WHERE USER_AUTO_ID = " + admin)) > System.currentTimeMillis());
        assertEquals("USER_LOCKED", signIn("Admin-pass1"));
        run("UNLOCK_ADMIN_USER");
        assertEquals("TRUE", signIn("Admin-pass1"));

        // an address range of the administrator's organisation that leaves this machine out (the policy page asks for the users'
        // organisations first, and a fresh installation has none)
        IAMProxy.getInstance().getOrgAPI().addAllowedIPRange(WebAppClient.admin.getZOID(), "10.0.0.1", "10.0.0.9");
        assertEquals("IP_NOT_ALLOWED", signIn("Admin-pass1"));
        run("REMOVE_IP_RESTRICTION");
        assertEquals("TRUE", signIn("Admin-pass1"));

        // the tool's password is in the sign-in service's own stored form: the old one no longer signs in, and it is to be changed
        run("RESET_ADMIN_PASSWORD");
        assertEquals("true", value("SELECT CAST(IS_ONE_TIME_PASSWORD AS TEXT) FROM IAMUserPassword WHERE USER_AUTO_ID = " + admin));
        assertEquals("INVALID_PASSWORD", signIn("Admin-pass1"));
    }
}
