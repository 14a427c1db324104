package com.adventnet.zoho.db.onpremise.distributedserver.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.zoho.db.service.ServerTestSupport;
import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ColDBConnectionDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.ControllerNodeDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerType;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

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

    /**
     * main ends the JVM, so it runs in its own, on a server home whose database settings point at the test database: the nodes are
     * the ones the start registers (this machine, its application and primary database nodes) with the bundled controller, as the
     * column store's set-up registers it, and a machine added for the database.
     */
    @Test
    public void mainPointsTheBundledControllerAndPrimaryNodeAtTheGivenHost() throws Exception {
        ServerTestSupport.startDatabaseLayer();
        String host = "127.0.0.2";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.executeUpdate("DELETE FROM PCServerTable WHERE SERVER_IP = '" + host + "'");
        }
        DBNode primary = PCAppDistribution.INSTANCE().getPrimaryDBNode();
        ServerEntity remote = ServerEntity.builder().serverName("db").ip(host).enabled(true).build();
        PCServerAPI.getINSTANCE().getServerManager().add(remote);
        ControllerNode bundled = ControllerNode.builder().nodeName("PRIMARY-CSTORE").controllerNodeDetails(ControllerNodeDetails.builder().isBundled(true)
                .controllerType(ControllerType.PRIMARY_NODE.getType()).colDBConnectionDetails(ColDBConnectionDetails.builder().serverId(primary.getServerId()).build()).build()).build();
        Long controllerId = ControllerNodeService.INSTANCE().getNodeConfigManager().add(bundled);
        File params = file("conf/database_params.conf", "url=" + System.getProperty("db.url") + "\nusername=" + System.getProperty("db.user")
                + "\npassword=" + System.getProperty("db.password") + "\n");
        File customerConfig = file("conf/customer-config.xml", new String(Files.readAllBytes(new File(System.getProperty("server.home"), "conf/customer-config.xml").toPath())));
        File rocksdb = file("rocksdb/data/000001.sst", "x").getParentFile().getParentFile();
        File coldbRocksdb = file("ColDB/rocksdb/data/000001.sst", "x").getParentFile().getParentFile();
        try {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + tmp.getRoot(),
                    "-cp", System.getProperty("java.class.path"), RemoteDBConfig.class.getName(), host).inheritIO().start();
            assertEquals(0, p.waitFor());
            try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
                assertEquals((long) remote.getId(), serverId(st, "ColDBConnectionDetails", controllerId));
                assertEquals((long) remote.getId(), serverId(st, "PCNodeConnectionDetails", primary.getId()));
            }
        } finally {
            ControllerNodeService.INSTANCE().getNodeConfigManager().deleteAll(Arrays.asList(controllerId));
            PCServerAPI.getINSTANCE().getServerManager().delete(remote.getId());
            PCRdbAPI.INSTANCE().getRdbNodeService().getNodeConfigManager().update(primary);
        }
        assertTrue(new String(Files.readAllBytes(params.toPath())).startsWith("url=jdbc:postgresql://" + host + ":"));
        assertTrue(new String(Files.readAllBytes(customerConfig.toPath()))
                .contains("<extended-configurations><configuration name=\"StartDBServer\" value=\"false\"/></extended-configurations>"));
        assertFalse(rocksdb.exists() || coldbRocksdb.exists());
    }

    @Test
    public void aRunThatFailsEndsWithAFailureStatus() throws Exception {
        file("conf/database_params.conf", "url=jdbc:postgresql://127.0.0.1:5432/no_such_database\nusername=" + System.getProperty("db.user")
                + "\npassword=" + System.getProperty("db.password") + "\n");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + tmp.getRoot(),
                "-cp", System.getProperty("java.class.path"), RemoteDBConfig.class.getName(), "127.0.0.2").inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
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
