package com.adventnet.zoho.db.onpremise.distributedserver.noderegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZAOPNodeRegisterUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Stores the node's SSL details; run in a JVM of its own, whose server home comes from SERVER_HOME alone. */
    public static void main(String[] args) throws Exception {
        ZAOPNodeRegisterUtil.addAppNodeSSLDetails("NODE-PRIMARY-APP");
    }

    /** With the server home in SERVER_HOME alone, the https keystore is read from its server.xml and the plain password dropped. */
    @Test
    public void serverHomeFromTheEnvironmentAlone() throws Exception {
        File conf = tmp.newFolder("conf");
        Files.write(new File(conf, "server.xml").toPath(), Arrays.asList("<Server><Service>",
                "<Connector port=\"8443\" scheme=\"https\" keystoreFile=\"conf/server.keystore\"/>", "</Service></Server>"));
        File global = new File(tmp.newFolder("conf", "PC"), "pc_global.properties");
        Files.write(global.toPath(), Arrays.asList("ssl.keystore.password=changeit", "use.grpc.interceptors=true"));
        List<String> command = Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dcrypto.secret=node-test-secret",
                "-cp", System.getProperty("java.class.path"), getClass().getName());
        ProcessBuilder pb = new ProcessBuilder(command).directory(tmp.getRoot()).inheritIO();
        pb.environment().put("SERVER_HOME", tmp.getRoot().getPath());
        assertEquals(0, pb.start().waitFor());
        assertFalse(new String(Files.readAllBytes(global.toPath())).contains("ssl.keystore.password"));
    }
}
