package com.adventnet.zoho.db.onpremise.tools.DBQuery;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * The recovery tool as its command runs it: a server home whose conf holds app.properties, install.txt (the administrator's
 * address) and database_params.conf (the database, its password in plain text), and an action as the argument.
 */
public class SecurityActionsTest {

    private static final String URL = System.getProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/zdb");

    /** A server home for the tool whose install.txt holds the given lines; the tables emptied. */
    private static Statement serverHome(Connection conn, String installTxt) throws Exception {
        PersistenceInitializer.initialize(System.getProperty("server.home") + File.separator + "conf");
        Path home = Files.createTempDirectory("secactions");
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.writeString(conf.resolve("app.properties"), "product.name=server\n");
        Files.writeString(conf.resolve("install.txt"), installTxt);
        Files.writeString(conf.resolve("database_params.conf"), "url=" + URL + "\nusername=zdb\npassword=zdb\ndrivername=org.postgresql.Driver\n");
        System.setProperty("server.home", home.toString());
        Statement st = conn.createStatement();
        for (String table : new String[] {"IAMUserEmail", "IAMUserExtendedInfo", "IAMUserPassword", "IAMAccountAuthDomainIP", "IAMAccountIPAddress"}) {
            st.executeUpdate("DELETE FROM " + table);
        }
        return st;
    }

    @Test
    public void eachActionChangesTheAdministratorsRowsOnlyAndAnUnknownOneNothing() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "zdb", "zdb"); Statement st = serverHome(conn, "user.emailid=o'admin@zaop.com\n")) {

            st.executeUpdate("INSERT INTO IAMUserEmail VALUES (1, 'o''admin@zaop.com'), (2, 'user@zaop.com')");
            st.executeUpdate("INSERT INTO IAMUserExtendedInfo VALUES (1, 999), (2, 999)");
            st.executeUpdate("INSERT INTO IAMUserPassword VALUES (1, 'old', false), (2, 'old', false)");
            st.executeUpdate("INSERT INTO IAMAccountAuthDomainIP VALUES (1, 'zaop.com', '10.0.0.1')");
            st.executeUpdate("INSERT INTO IAMAccountIPAddress VALUES (1, '10.0.0.1', '10.0.0.9')");

            SecurityActions.main(new String[] {"UNLOCK"});
            assertEquals("1:999,2:999", rows(st, "SELECT USER_AUTO_ID || ':' || LOCKED_UNTIL FROM IAMUserExtendedInfo"));
            SecurityActions.main(new String[] {"unlock_admin_user"});
            assertEquals("1:-1,2:999", rows(st, "SELECT USER_AUTO_ID || ':' || LOCKED_UNTIL FROM IAMUserExtendedInfo"));

            SecurityActions.main(new String[] {"RESET_ADMIN_PASSWORD"});
            assertEquals("1:true,2:false", rows(st, "SELECT USER_AUTO_ID || ':' || IS_ONE_TIME_PASSWORD FROM IAMUserPassword"));
            assertEquals("1", rows(st, "SELECT USER_AUTO_ID FROM IAMUserPassword WHERE PASSWORD LIKE '$2a$%'"));

            SecurityActions.main(new String[] {"REMOVE_IP_RESTRICTION"});
            assertEquals("0", rows(st, "SELECT (SELECT COUNT(*) FROM IAMAccountAuthDomainIP) + (SELECT COUNT(*) FROM IAMAccountIPAddress)"));
        }
    }

    private static String rows(Statement st, String sql) throws Exception {
        StringBuilder out = new StringBuilder();
        try (ResultSet rs = st.executeQuery(sql + (sql.contains("COUNT") ? "" : " ORDER BY 1"))) {
            while (rs.next()) {
                out.append(out.length() == 0 ? "" : ",").append(rs.getString(1));
            }
        }
        return out.toString();
    }
}
