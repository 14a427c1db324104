package com.adventnet.zoho.db.onpremise.distributedserver.dbfailover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.zoho.db.service.ServerTestSupport;
import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.ControllerNodeDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerType;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * The failover migration as its command runs it, on a single installation: persistence and the framework's data dictionary
 * load and the database starts, but no primary controller is registered, so the tool stops before it changes the cluster
 * settings or deletes any data.
 */
public class ZAOPMigrationCLITest {

    @Test
    public void withoutAPrimaryControllerNothingIsMigrated() throws Exception {
        Path home = Paths.get(System.getProperty("server.home"));
        Path rocks = Files.createDirectories(home.resolve("rocksdb").resolve("data"));
        Path settings = home.resolve("conf").resolve("PC").resolve("pc_global.properties");
        // Other tests of the same build may have left the cluster settings: they must stand unchanged.
        long before = Files.exists(settings) ? Files.getLastModifiedTime(settings).toMillis() : -1;
        try {
            ZAOPMigrationCLI.main(new String[0]);
            fail("migrated without a primary controller");
        } catch (RuntimeException expected) {
            assertTrue(Arrays.stream(expected.getStackTrace()).anyMatch(e -> e.getMethodName().equals("getPrimaryControllerId")));
            assertEquals(before, Files.exists(settings) ? Files.getLastModifiedTime(settings).toMillis() : -1);
            assertTrue(Files.exists(rocks));
        }
    }

    /**
     * With the primary controller registered (through the controller node service, as the column store's set-up registers
     * it), the command, in its own JVM, finds it and the primary database makes this installation the cluster's DC side: the
     * failover settings name the controller, the cluster change is recorded and the RocksDB data is deleted.
     */
    @Test
    public void withAPrimaryControllerTheInstallationBecomesTheDCSide() throws Exception {
        ServerTestSupport.startDatabaseLayer();
        Path home = Paths.get(System.getProperty("server.home"));
        Path rocks = Files.createDirectories(home.resolve("rocksdb").resolve("data"));
        Path settings = home.resolve("conf").resolve("PC").resolve("pc_global.properties");
        byte[] before = Files.exists(settings) ? Files.readAllBytes(settings) : null;
        ControllerNode primary = ControllerNode.builder().nodeName("PRIMARY-CSTORE")
                .controllerNodeDetails(ControllerNodeDetails.builder().isBundled(true).controllerType(ControllerType.PRIMARY_NODE.getType()).build()).build();
        Long id = ControllerNodeService.INSTANCE().getNodeConfigManager().add(primary);
        long start = System.currentTimeMillis();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            Process cli = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dserver.home=" + home, "-Ddb.url=" + System.getProperty("db.url"),
                    "-Ddb.user=" + System.getProperty("db.user"), "-Ddb.password=" + System.getProperty("db.password"), "-cp", System.getProperty("java.class.path"),
                    ZAOPMigrationCLI.class.getName()).inheritIO().start();
            assertEquals(0, cli.waitFor());
            Properties props = new Properties();
            props.load(new StringReader(Files.readString(settings)));
            assertEquals("DC/" + id, props.getProperty("cluster.type") + "/" + props.getProperty("pc.local.controller.id"));
            assertTrue(!Files.exists(rocks));
            try (ResultSet rs = st.executeQuery("SELECT CONFIG_VALUE FROM PCDBSysConfig WHERE CONFIG_NAME = 'is.cluster.changed' AND MODIFIED_TIME >= " + start)) {
                assertTrue(rs.next() && rs.getString(1).equals("true"));
            }
        } finally {
            ControllerNodeService.INSTANCE().getNodeConfigManager().deleteAll(Arrays.asList(id));
            if (before == null) {
                Files.deleteIfExists(settings);
            } else {
                Files.write(settings, before);
            }
        }
    }
}
