package com.zoho.servicelauncher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChangeHostPortTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()));
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The tool works on paths relative to the server's bin folder, so it runs in its own JVM there, on a copy of the shipped home. */
    @Test
    public void mainMovesTheServerToTheGivenPortAndABusyControllerPortToTheNextFree() throws Exception {
        int https = freePort();
        for (String dir : new String[] {"conf", "bin", "webapps", "ColDB", "op_files"}) {
            FileUtils.copyDirectory(new File(System.getProperty("server.home"), dir), new File(tmp.getRoot(), dir));
        }
        file("conf/pdffontstyles.properties", "font.regular=/old/fonts/Arial.ttf\n");
        file("op_files/op_common.js", "var zropHttpsPort = ':18443';\n");
        try (ServerSocket busy = new ServerSocket(0)) {
            int controller = busy.getLocalPort();
            Util.updateKeyValuePair(new File(tmp.getRoot(), "conf/port.properties").getPath(), "coldb.controller.https.port", String.valueOf(controller));
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + tmp.getRoot(),
                    "-cp", System.getProperty("java.class.path"), ChangeHostPort.class.getName(), String.valueOf(https))
                    .directory(new File(tmp.getRoot(), "bin")).inheritIO().start();
            assertEquals(0, p.waitFor());

            Properties ports = Util.readPropertiesFile(new File(tmp.getRoot(), "conf/port.properties").getPath());
            assertEquals(String.valueOf(https), ports.getProperty("reports.https.port"));
            assertEquals(String.valueOf(https), ports.getProperty("iam.https.port"));
            assertEquals(ports.getProperty("reports.http.port"), ports.getProperty("iam.http.port"));
            assertEquals(String.valueOf(controller + 10), ports.getProperty("coldb.controller.https.port"));
            assertTrue(read("ColDB/conf/server.xml").contains("port=\"" + (controller + 10) + "\""));
            assertEquals(ports.getProperty("analytics.grpc.port"),
                    String.valueOf(new JSONObject(read("conf/PC/GRPC/grpc_config.json")).query("/grpc_servers/default/port")));
            assertEquals(ports.getProperty("coldb.controller.grpc.port"),
                    String.valueOf(new JSONObject(read("ColDB/conf/PC/GRPC/grpc_config.json")).query("/grpc_servers/default/port")));
        }
        String http = Util.readPropertiesFile(new File(tmp.getRoot(), "conf/port.properties").getPath()).getProperty("reports.http.port");
        String host = Util.getHostName();
        String serverXml = read("conf/server.xml");
        assertTrue(serverXml.contains("port=\"" + http + "\" protocol=\"HTTP/1.1\" redirectPort=\"" + https + "\"") && serverXml.contains("port=\"" + https + "\" protocol=\"HTTP/1.1\" scheme=\"https\""));
        assertEquals("var reportsHttpUrl = 'http://localhost:" + http + "';var reportsHttpsUrl = 'https://" + host + ":" + https + "';var jsStaticVersion = '';",
                read("conf/install.js"));
        Properties app = Util.readPropertiesFile(new File(tmp.getRoot(), "conf/app.properties").getPath());
        assertEquals("localhost:" + https, app.getProperty("server.url"));
        assertEquals("1", app.getProperty("SUPPORT_ZUID"));
        assertEquals(new File(tmp.getRoot(), "webapps/ROOT/themes/common/fonts/Arial.ttf").getPath(),
                Util.readPropertiesFile(new File(tmp.getRoot(), "conf/pdffontstyles.properties").getPath()).getProperty("font.regular"));
        assertTrue(read("op_files/op_common.js").contains("':" + https + "';"));
        assertTrue(read("conf/onpremise_configurations.yml").contains("iam.server.url: https://localhost:" + https + "/iam"));
        Properties install = Util.readPropertiesFile(new File(tmp.getRoot(), "conf/install.txt").getPath());
        assertEquals(String.valueOf(https), install.getProperty("reports.https.port"));
        assertEquals("op+admin@zaop.com", install.getProperty("user.emailid"));
        assertEquals("https://" + host + ":" + https,
                Util.readPropertiesFile(new File(tmp.getRoot(), "conf/domain/zadomain.properties").getPath()).getProperty("SERVER_ALIAS_URL"));
        assertFalse(read("webapps/codestudio/WEB-INF/security-privatekey.xml").contains("value=\"\""));
    }

    @Test
    public void aRunningServerKeepsItsPorts() throws Exception {
        try (ServerSocket running = new ServerSocket(0)) {
            String ports = "reports.https.port=" + running.getLocalPort() + "\n";
            File portFile = file("conf/port.properties", ports);
            new File(tmp.getRoot(), "bin").mkdirs();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dserver.home=" + tmp.getRoot(),
                    "-cp", System.getProperty("java.class.path"), ChangeHostPort.class.getName(), String.valueOf(freePort()))
                    .directory(new File(tmp.getRoot(), "bin")).inheritIO().start();
            assertEquals(0, p.waitFor());
            assertEquals(ports, new String(Files.readAllBytes(portFile.toPath())));
        }
    }
}
