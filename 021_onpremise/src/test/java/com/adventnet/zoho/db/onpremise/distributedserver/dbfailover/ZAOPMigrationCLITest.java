package com.adventnet.zoho.db.onpremise.distributedserver.dbfailover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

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
}
