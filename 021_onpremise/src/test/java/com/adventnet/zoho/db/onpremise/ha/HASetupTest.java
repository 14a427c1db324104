package com.adventnet.zoho.db.onpremise.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HASetupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The standby's set-up tells the installer through bin/haConfiguration_output.txt that the primary can't be reached, and changes nothing. */
    @Test
    public void anUnreachablePrimaryEndsTheStandbySetupWithCodeOne() throws Exception {
        new File(tmp.newFolder("conf"), "app.properties").createNewFile();
        tmp.newFolder("bin");
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + tmp.getRoot(),
                "-cp", System.getProperty("java.class.path"), HASetup.class.getName(), "127.0.0.1", "127.0.0.1", String.valueOf(closedPort))
                .directory(new File(tmp.getRoot(), "bin")).inheritIO();
        pb.environment().remove("SERVER_HOME");
        assertNotEquals(0, pb.start().waitFor());

        assertEquals("1", new String(Files.readAllBytes(new File(tmp.getRoot(), "bin/haConfiguration_output.txt").toPath())));
        assertFalse(new File(tmp.getRoot(), "conf/standby_info.properties").exists());
    }
}
