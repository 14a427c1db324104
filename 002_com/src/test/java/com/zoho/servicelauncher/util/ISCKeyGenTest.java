package com.zoho.servicelauncher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ISCKeyGenTest {

    private static final String KEY_XML = "<security><property name=\"privatekey\" value=\"old\"/></security>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The server home is read once per JVM, so the tool runs in its own JVM on a temp home. */
    private Properties runMain(String script, int exit) throws Exception {
        File app = file("conf/app.properties", "server.port=9090\n");
        file("bin/genCodeStudioKeys.sh", script);
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dserver.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"), ISCKeyGen.class.getName())
                .inheritIO().start();
        assertEquals(exit, p.waitFor());
        return Util.readPropertiesFile(app.getPath());
    }

    @Test
    public void mainGeneratesTheKeysRunsTheCodeStudioScriptAndFixesTheJreCerts() throws Exception {
        File conf = file("conf/security-privatekey.xml", KEY_XML);
        File studio = file("webapps/codestudio/WEB-INF/security-privatekey.xml", KEY_XML);
        file("jre_fix/linux/blocked.certs", "blocked");
        new File(tmp.getRoot(), "jre/lib/security").mkdirs();

        Properties app = runMain("echo generated > studio.keys\n", 0);

        assertEquals("true", app.getProperty("isc.key.generated"));
        assertEquals("false", app.getProperty("isc.publickey.updated.in.iam"));
        assertEquals("false", app.getProperty("codestudio.key.generation.needed"));
        assertEquals("9090", app.getProperty("server.port"));
        assertTrue(new File(tmp.getRoot(), "bin/isc_key.lock").exists());
        String key = new String(Files.readAllBytes(conf.toPath()));
        assertFalse(key.contains("\"old\""));
        assertEquals(key, new String(Files.readAllBytes(studio.toPath())));
        assertTrue(new File(tmp.getRoot(), "bin/studio.keys").exists());
        assertEquals("blocked", new String(Files.readAllBytes(new File(tmp.getRoot(), "jre/lib/security/blocked.certs").toPath())));
        assertFalse(new File(tmp.getRoot(), "jre_fix").exists());
    }

    @Test
    public void aFailedCodeStudioScriptSavesNoFlag() throws Exception {
        file("conf/security-privatekey.xml", KEY_XML);
        file("webapps/codestudio/WEB-INF/security-privatekey.xml", KEY_XML);

        Properties app = runMain("echo no tool >&2; exit 3\n", 1);

        assertNull(app.getProperty("isc.key.generated"));
        assertEquals("no tool", new String(Files.readAllBytes(new File(tmp.getRoot(), "bin/codestudikeygenlog.txt").toPath())).trim());
    }
}
