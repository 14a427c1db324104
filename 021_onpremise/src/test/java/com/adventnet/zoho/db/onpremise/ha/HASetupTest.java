/*
 * Runs HASetup's main in a separate JVM against a temporary server home and checks what it leaves
 * on disk. runMain builds the child command from the running JVM's java home and class path. It
 * points server.home at the temporary folder, starts the child in that folder's bin and returns
 * its exit code. One test aims the child at a port where nothing listens and expects a failure
 * with no standby record. The other test copies the shipped home and stands up a local HTTPS
 * server that answers as the primary. The child trusts that server's freshly generated key through
 * trust-store options, and the test then checks the files the set-up writes.
 */
package com.adventnet.zoho.db.onpremise.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HASetupTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so runs never share
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The standby's set-up in the home's bin, with the JVM's options given; its exit code. */
    private int runMain(String primaryPort, String... options) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + tmp.getRoot()));
        // These go before -cp, so the child treats them as JVM options rather than program
        // arguments.
        command.addAll(java.util.List.of(options));
        command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), HASetup.class.getName(), "127.0.0.1", "127.0.0.1", primaryPort));
        // The bin folder must already exist, or start() fails. inheritIO sends the child's output
        // to the test log.
        ProcessBuilder pb = new ProcessBuilder(command).directory(new File(tmp.getRoot(), "bin")).inheritIO();
        // A SERVER_HOME set in the test machine's environment is not passed on to the child.
        pb.environment().remove("SERVER_HOME");
        // There is no timeout, so a child that hangs also hangs the test.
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
        // Port 0 lets the OS pick a free port. Closing the socket leaves that port with no
        // listener, so the child's connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertNotEquals(0, runMain(String.valueOf(closedPort)));

        // The file must hold exactly "1", with no newline.
        assertEquals("1", read("bin/haConfiguration_output.txt"));
        assertFalse(new File(tmp.getRoot(), "conf/standby_info.properties").exists());
    }

    private static void answer(HttpExchange exchange, Object body) throws java.io.IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // The exact byte count is sent before the body is written.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * On a copy of the shipped home, against a primary that answers over https as the primary's HA servlet does (this test: the
     * standby's build and OS checked by the primary's rule, its configuration reported done): the standby is prepared for HA.
     */
    @Test
    public void aReachablePrimaryGetsTheStandbyPreparedForReplication() throws Exception {
        // The child works on copies, so the shipped home is never changed.
        for (String dir : new String[] {"conf", "bin", "pgsql", "tools"}) {
            FileUtils.copyDirectory(new File(System.getProperty("server.home"), dir), new File(tmp.getRoot(), dir));
        }
        File keystore = new File(tmp.getRoot(), "primary.p12");
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA", "-alias", "primary",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "primary", "-validity", "1")
                .inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, "primary".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "primary".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Passing null for the trust managers and the random source uses the platform defaults.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer primary = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        primary.setHttpsConfigurator(new HttpsConfigurator(ssl));
        primary.createContext("/ha/statuscheck", exchange -> answer(exchange, "{}"));
        primary.createContext("/ha/setupmaster", exchange -> {
            Map<String, String> params = new HashMap<>();
            // Values are URL-decoded as UTF-8 but names are not. A limit of 2 keeps any "=" inside
            // a value, and a repeated name keeps its last value.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            answer(exchange, "validateStandbySetup".equals(params.get("action"))
                    ? new JSONObject().put("status", HASetupUtil.validateHASetup(System.getProperty("os.name"), params.get("standbyOS"), HAGeneralUtil.getProductBuildNumber(), params.get("standbyBuildVersion")))
                    : new JSONObject().put("status", "configureprimary".equals(params.get("action")) && "127.0.0.1".equals(params.get("standbyServerIP"))));
        });
        primary.start();
        try {
            // The trust store is the same PKCS12 file, so the child accepts the self-signed
            // certificate.
            assertEquals(0, runMain(String.valueOf(primary.getAddress().getPort()), "-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=primary"));
        } finally {
            // Stopping in finally frees the port even when the child fails. A delay of 0 does not
            // wait for open exchanges.
            primary.stop(0);
        }

        assertEquals("0", read("bin/haConfiguration_output.txt"));
        assertTrue(read("conf/standby_info.properties").contains("standby.build.version=6430"));
        assertTrue(read("conf/HA/module-startstop-processors.xml").contains("PROCESSOR_NAME=\"HA\""));
        // The listen_addresses line must be the last line of the file, including its newline.
        assertTrue(read("pgsql/ext_conf/00framework_ext.conf").endsWith("listen_addresses = '*'\n"));
        assertFalse(read("pgsql/ext_conf/00framework_ext.conf").contains("'localhost'"));
        assertTrue(new File(tmp.getRoot(), "bin/ha_standby_firststartup.lock").exists());
        assertTrue(new File(tmp.getRoot(), "pgsql/data/archive.sh").exists() && new File(tmp.getRoot(), "bin/ha_restore.sh").exists());
    }
}
