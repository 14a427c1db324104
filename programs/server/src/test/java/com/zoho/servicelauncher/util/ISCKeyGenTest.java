package com.zoho.servicelauncher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ISCKeyGenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The server home is read once per JVM, so the tool runs in its own JVM on a copy of the shipped home; the script, when given, in place of the shipped one. */
    private Properties runMain(String script, int exit) throws Exception {
        for (String dir : new String[] {"conf", "bin", "webapps", "ColDB"}) {
            FileUtils.copyDirectory(new File(System.getProperty("server.home"), dir), new File(tmp.getRoot(), dir));
        }
        if (script != null) {
            file("bin/genCodeStudioKeys.sh", script);
        }
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dserver.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"), ISCKeyGen.class.getName())
                .inheritIO().start();
        assertEquals(exit, p.waitFor());
        return Util.readPropertiesFile(new File(tmp.getRoot(), "conf/app.properties").getPath());
    }

    @Test
    public void mainGeneratesTheKeysRunsTheCodeStudioScriptAndFixesTheJreCerts() throws Exception {
        file("jre_fix/linux/blocked.certs", "blocked");
        new File(tmp.getRoot(), "jre/lib/security").mkdirs();

        Properties app = runMain(null, 0);

        assertEquals("true", app.getProperty("isc.key.generated"));
        assertEquals("false", app.getProperty("isc.publickey.updated.in.iam"));
        assertEquals("false", app.getProperty("codestudio.key.generation.needed"));
        assertEquals("1", app.getProperty("SUPPORT_ZUID"));
        assertTrue(new File(tmp.getRoot(), "bin/isc_key.lock").exists());
        String key = new String(Files.readAllBytes(new File(tmp.getRoot(), "conf/security-privatekey.xml").toPath()));
        assertFalse(key.contains("value=\"\""));
        for (String copy : new String[] {"webapps/codestudio/WEB-INF", "webapps/ROOT/WEB-INF/conf", "ColDB/conf"}) {
            assertEquals(key, new String(Files.readAllBytes(new File(tmp.getRoot(), copy + "/security-privatekey.xml").toPath())));
        }
        assertTrue(Util.readPropertiesFile(new File(tmp.getRoot(), "ColDB/conf/configuration.properties").getPath()).containsKey("internalrequest.publickey"));
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "bin/codestudikeygenlog.txt").toPath())).contains("no code studio keys made"));
        assertEquals("blocked", new String(Files.readAllBytes(new File(tmp.getRoot(), "jre/lib/security/blocked.certs").toPath())));
        assertFalse(new File(tmp.getRoot(), "jre_fix").exists());
    }

    @Test
    public void aFailedCodeStudioScriptSavesNoFlag() throws Exception {
        Properties app = runMain("echo no tool >&2; exit 3\n", 1);

        assertNull(app.getProperty("isc.key.generated"));
        assertEquals("no tool", new String(Files.readAllBytes(new File(tmp.getRoot(), "bin/codestudikeygenlog.txt").toPath())).trim());
    }
}
