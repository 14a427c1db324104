package com.adventnet.zoho.db.onpremise.distributedserver.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.zoho.db.service.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteDBConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private static long serverId(Statement st, String table, long nodeId) throws Exception {
        ResultSet rs = st.executeQuery("SELECT SERVER_ID FROM " + table + " WHERE NODE_ID = " + nodeId);
        rs.next();
        return rs.getLong(1);
    }

    /** main ends the JVM, so it runs in its own, on a server home whose database settings point at the test database. */
    @Test
    public void mainPointsTheBundledControllerAndPrimaryNodeAtTheGivenHost() throws Exception {
        ServerTestSupport.startDatabaseLayer();
        String host = "127.0.0.1";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.executeUpdate("DELETE FROM PCServerTable WHERE SERVER_IP = '" + host + "' OR ID = 97001");
            st.executeUpdate("DELETE FROM ControllerNodeDetails WHERE IS_BUNDLED OR NODE_ID = 97002");
            st.executeUpdate("DELETE FROM PCDBNodeDetails WHERE DB_ROLE = 1 OR NODE_ID = 97003");
            st.executeUpdate("DELETE FROM ColDBConnectionDetails WHERE NODE_ID = 97002");
            st.executeUpdate("DELETE FROM PCNodeConnectionDetails WHERE NODE_ID = 97003");
            st.executeUpdate("INSERT INTO PCServerTable (ID, SERVER_IP) VALUES (97001, '" + host + "')");
            st.executeUpdate("INSERT INTO ControllerNodeDetails (NODE_ID, IS_BUNDLED, CONTROLLER_TYPE) VALUES (97002, TRUE, 1)");
            st.executeUpdate("INSERT INTO PCDBNodeDetails (NODE_ID, DB_ROLE) VALUES (97003, 1)");
            st.executeUpdate("INSERT INTO ColDBConnectionDetails (NODE_ID, SERVER_ID) VALUES (97002, 0)");
            st.executeUpdate("INSERT INTO PCNodeConnectionDetails (NODE_ID, SERVER_ID) VALUES (97003, 0)");
        }
        File params = file("conf/database_params.conf", "url=" + System.getProperty("db.url") + "\nusername=" + System.getProperty("db.user")
                + "\npassword=" + System.getProperty("db.password") + "\n");
        File customerConfig = file("conf/customer-config.xml", "<customer-config><extended-configurations/></customer-config>");
        File rocksdb = file("rocksdb/data/000001.sst", "x").getParentFile().getParentFile();
        File coldbRocksdb = file("ColDB/rocksdb/data/000001.sst", "x").getParentFile().getParentFile();

        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + tmp.getRoot(),
                "-cp", System.getProperty("java.class.path"), RemoteDBConfig.class.getName(), host).inheritIO().start();
        assertEquals(0, p.waitFor());

        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            assertEquals(97001, serverId(st, "ColDBConnectionDetails", 97002));
            assertEquals(97001, serverId(st, "PCNodeConnectionDetails", 97003));
        }
        assertTrue(new String(Files.readAllBytes(params.toPath())).startsWith("url=jdbc:postgresql://" + host + ":"));
        assertTrue(new String(Files.readAllBytes(customerConfig.toPath()))
                .contains("<extended-configurations><configuration name=\"StartDBServer\" value=\"false\"/></extended-configurations>"));
        assertFalse(rocksdb.exists() || coldbRocksdb.exists());
    }

    @Test
    public void aHostThatIsNotAnIPv4AddressEndsTheRunBeforeAnyChange() throws Exception {
        File params = file("conf/database_params.conf", "url=jdbc:postgresql://localhost:5432/zdb\n");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + tmp.getRoot(),
                "-cp", System.getProperty("java.class.path"), RemoteDBConfig.class.getName(), "db-host").inheritIO().start();
        assertEquals(1, p.waitFor());
        assertEquals("url=jdbc:postgresql://localhost:5432/zdb\n", new String(Files.readAllBytes(params.toPath())));
    }
}
