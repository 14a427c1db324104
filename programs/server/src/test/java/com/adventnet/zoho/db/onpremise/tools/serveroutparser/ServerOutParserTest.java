package com.adventnet.zoho.db.onpremise.tools.serveroutparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.service.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerOutParserTest {

    private static final String LOG = "[10:20:30:123]|[15-01-2024]|[com.zoho.reports.View]|[INFO]|[42]: Time taken for VIEW ID-97102 to get JSON"
            + " result from PGSQL is 1.5Sec. user=u1, browser=chrome, SessionId=s1, UniqueId=q1, ActualTime=1.2Sec, ControllerIP=local,"
            + " query=select 1, CONFIGURATION_INFO{RamSize=16GB, OsType=Linux, CacheMode=ON, HardDiskSize=100GB, HostName=h1}|\n"
            + "[10:20:31:000]|[15-01-2024]|[com.zoho.reports.cache.responseCache.ResponseProvider]|[INFO]|[42]: Overall Time Taken for"
            + " VIEW ID-97103 to get JSON response is 2.0Sec. UniqueId=q1, SessionId=s1, User=u1|\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** On a copy of the shipped conf, with the debug printing of its configuration.properties as given. */
    private void runMain(String debug) throws Exception {
        FileUtils.copyDirectory(new File(System.getProperty("server.home"), "conf"), new File(tmp.getRoot(), "conf"));
        File conf = new File(tmp.getRoot(), "conf/configuration.properties");
        Files.write(conf.toPath(), new String(Files.readAllBytes(conf.toPath())).replace("zrop.debug.print.enabled=false", "zrop.debug.print.enabled=" + debug).getBytes());
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + tmp.getRoot(),
                "-Ddb.url=" + System.getProperty("db.url"), "-Ddb.user=" + System.getProperty("db.user"), "-Ddb.password=" + System.getProperty("db.password"),
                "-cp", System.getProperty("java.class.path"), ServerOutParser.class.getName()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    private List<String> csv(String target) throws Exception {
        return Files.readAllLines(new File(tmp.getRoot(), "logs/process_time/" + target + "/logs/serverout_2024-01-15.csv").toPath());
    }

    /** The server home is read once per JVM, so the tool runs in its own on a temp home. */
    @Test
    public void mainWritesTheTimesOfEachViewWithItsWorkspaceNameAndType() throws Exception {
        ServerTestSupport.startDatabaseLayer();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.executeUpdate("DELETE FROM ZDBDatabase WHERE ID = 97101");
            st.executeUpdate("DELETE FROM ZDBDBObject WHERE ID IN (97102, 97103)");
            st.executeUpdate("DELETE FROM ZAWidgetConfig WHERE VIEWID = 97103");
            st.executeUpdate("INSERT INTO ZDBDatabase (ID, NAME) VALUES (97101, 'Sales')");
            st.executeUpdate("INSERT INTO ZDBDBObject (ID, NAME, DISPLAYNAME, TYPE, DBID) VALUES (97102, 'm', 'Monthly', 0, 97101), (97103, 'k', 'KPI', 8, 97101)");
            st.executeUpdate("INSERT INTO ZAWidgetConfig (VIEWID, POSITION, POSITIONKEY, VALUE) VALUES (97103, 'opr1', 'LABEL', 'Revenue')");
        }
        file("logs/serverout_2024-01-15.log", LOG);

        runMain("true");

        assertEquals(Arrays.asList("Execution Time,PID,DB Type,Controller IP,Query Type,View ID,Workspace Name,View Name,View Type,Time Taken in Sec,"
                + "Actual Time in Sec,User,Browser,SessionId,UniqueId,Ram Size,OS Type,Cache Mode,HardDisk Size,HostName,Query",
                "10:20:30:123,42,PGSQL,local,JSON,97102,Sales,Monthly," + ZDBMetaDataConstants.TYPE_DISPLAY_NAMES[0]
                        + ",1.5,1.2,u1,chrome,s1,q1,16GB,Linux,ON,100GB,h1,select 1"), csv("execution_time"));
        assertEquals(Arrays.asList("Execution Time,PID,View ID,Workspace Name,View Name,View Type,Overall Time Taken in Sec,UniqueId,SessionId,User",
                "10:20:31:000,42,97103,Sales,Revenue," + ZDBMetaDataConstants.TYPE_DISPLAY_NAMES[8] + ",2.0,q1,s1,u1"), csv("response_time"));
    }

    @Test
    public void nothingIsParsedUnlessDebugPrintingIsOn() throws Exception {
        file("logs/serverout_2024-01-15.log", LOG);
        runMain("false");
        assertFalse(new File(tmp.getRoot(), "logs/process_time").exists());
    }
}
