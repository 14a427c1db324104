package com.adventnet.zoho.db.onpremise.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.api.ReportAPITestSupport;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HASetupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The standby's set-up in the home's bin, with the JVM's options given; its exit code. */
    private int runMain(String primaryPort, String... options) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + tmp.getRoot()));
        command.addAll(java.util.List.of(options));
        command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), HASetup.class.getName(), "127.0.0.1", "127.0.0.1", primaryPort));
        ProcessBuilder pb = new ProcessBuilder(command).directory(new File(tmp.getRoot(), "bin")).inheritIO();
        pb.environment().remove("SERVER_HOME");
        return pb.start().waitFor();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()));
    }

    /** The standby's set-up tells the installer through bin/haConfiguration_output.txt that the primary can't be reached, and changes nothing. */
    @Test
    public void anUnreachablePrimaryEndsTheStandbySetupWithCodeOne() throws Exception {
        new File(tmp.newFolder("conf"), "app.properties").createNewFile();
        tmp.newFolder("bin");
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertNotEquals(0, runMain(String.valueOf(closedPort)));

        assertEquals("1", read("bin/haConfiguration_output.txt"));
        assertFalse(new File(tmp.getRoot(), "conf/standby_info.properties").exists());
    }

    /**
     * The primary, run in its home's bin (-Dserver.home): the web app as web.xml joins it, licence filter aside (ReportAPITestSupport),
     * also over https with the keystore args[0]; its https port is written to the file args[1] once it answers.
     */
    public static void main(String[] args) throws Exception {
        ReportAPITestSupport.start();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(args[0]);
        ssl.setKeyStorePassword("primary");
        ServerConnector https = new ServerConnector(ReportAPITestSupport.server(), ssl);
        ReportAPITestSupport.server().addConnector(https);
        https.start();
        File port = new File(args[1] + ".part");
        Files.write(port.toPath(), String.valueOf(https.getLocalPort()).getBytes(StandardCharsets.UTF_8));
        assertTrue(port.renameTo(new File(args[1])));
    }

    /**
     * On copies of the shipped home, the standby's set-up against the web app of the primary (its database params holding the
     * replication password, as the database's HA set-up stores it): the primary's HA servlet checks the standby's build and OS and
     * configures itself, and the standby is prepared for HA.
     */
    @Test
    public void aReachablePrimaryGetsTheStandbyPreparedForReplication() throws Exception {
        File home = new File(System.getProperty("server.home"));
        File primaryHome = tmp.newFolder("primary");
        for (File entry : home.listFiles()) {
            if (!entry.getName().equals("com")) {
                FileUtils.copyToDirectory(entry, primaryHome);
            }
            if (Arrays.asList("conf", "bin", "pgsql").contains(entry.getName())) {
                FileUtils.copyToDirectory(entry, tmp.getRoot());
            }
        }
        FileUtils.copyToDirectory(new File(home.getParentFile(), "clienthashing"), tmp.getRoot());
        Files.write(new File(primaryHome, "conf/database_params.conf").toPath(), "repl.password=replication\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        File keystore = new File(tmp.getRoot(), "primary.p12");
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA", "-alias", "primary",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "primary", "-validity", "1")
                .inheritIO().start().waitFor());
        File port = new File(tmp.getRoot(), "primary.port");
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + primaryHome));
        for (String property : new String[] {"db.url", "db.user", "db.password", "root.webinf.path", "java.locale.providers"}) {
            command.add("-D" + property + "=" + System.getProperty(property));
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), HASetupTest.class.getName(), keystore.getPath(), port.getPath()));
        Process primary = new ProcessBuilder(command).directory(new File(primaryHome, "bin")).inheritIO().start();
        try {
            while (!port.exists()) {
                assertTrue("the primary's web app ended before it answered", primary.isAlive());
                Thread.sleep(500);
            }
            String[] trust = {"-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=primary"};
            // Without its HA tools the standby's set-up fails (code 5) and leaves the primary out of HA.
            assertNotEquals(0, runMain(read("primary.port"), trust));
            assertEquals("5", read("bin/haConfiguration_output.txt"));
            assertFalse(new File(primaryHome, "conf/ha.conf").exists());
            FileUtils.copyToDirectory(new File(home, "tools"), tmp.getRoot());
            assertEquals(0, runMain(read("primary.port"), trust));

            assertEquals("0", read("bin/haConfiguration_output.txt"));
            assertTrue(read("conf/standby_info.properties").contains("standby.build.version=6430"));
            assertTrue(read("conf/HA/module-startstop-processors.xml").contains("PROCESSOR_NAME=\"HA\""));
            assertTrue(read("pgsql/ext_conf/00framework_ext.conf").endsWith("listen_addresses = '*'\n"));
            assertFalse(read("pgsql/ext_conf/00framework_ext.conf").contains("'localhost'"));
            assertTrue(new File(tmp.getRoot(), "bin/ha_standby_firststartup.lock").exists());
            assertTrue(new File(tmp.getRoot(), "pgsql/data/archive.sh").exists() && new File(tmp.getRoot(), "bin/ha_restore.sh").exists());
            assertTrue(read("primary/conf/ha.conf").contains("peer.ip=127.0.0.1"));

            // Set up again, the primary, now in HA, refuses (code 4) and keeps its HA: the status check changes nothing there.
            assertNotEquals(0, runMain(read("primary.port"), trust));
            assertEquals("4", read("bin/haConfiguration_output.txt"));
            assertTrue(read("primary/conf/HA/module-startstop-processors.xml").contains("PROCESSOR_NAME=\"HA\""));
        } finally {
            primary.destroy();
            primary.waitFor();
        }
    }
}
