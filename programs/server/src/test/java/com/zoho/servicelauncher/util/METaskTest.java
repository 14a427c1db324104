package com.zoho.servicelauncher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class METaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The task works on paths relative to its working folder (the server's bin), so it runs in its own JVM there. */
    @Test
    public void installRunRemovesPreBundlerFilesOverlaysBrandAndMarksAnOemTrimmedBuild() throws Exception {
        File installTxt = file("conf/install.txt", "is.op.oem=true\ntrimmed.build.name=lite\nproduct.edition=Professional\n");
        File script = file("bin/preBundler.sh", "echo");
        File lock = file("bin/prebundler.lock", "");
        File sanity = file("pgsql/data/BackupSanity/check", "x").getParentFile();
        file("brand/conf/product.properties", "PRODUCT_NAME=Brand");
        file("brand/images/logo.png", "png");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dserver.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"), METask.class.getName(), "true")
                .directory(new File(tmp.getRoot(), "bin")).inheritIO().start();
        assertEquals(0, p.waitFor());

        assertFalse(script.exists() || lock.exists() || sanity.exists());
        assertEquals("PRODUCT_NAME=Brand", new String(Files.readAllBytes(new File(tmp.getRoot(), "conf/product.properties").toPath())));
        assertTrue(new File(tmp.getRoot(), "images/logo.png").isFile());
        assertTrue(new File(tmp.getRoot(), "doOEMMerge.lck").exists());
        assertEquals("Standard", Util.readPropertiesFile(installTxt.getPath()).getProperty("product.edition"));
    }

    @Test
    public void aHomeWithoutBrandStillGetsTheOemLockAndTheEdition() throws Exception {
        File installTxt = file("conf/install.txt", "is.op.oem=true\ntrimmed.build.name=lite\nproduct.edition=Professional\n");
        new File(tmp.getRoot(), "bin").mkdirs();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dserver.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"), METask.class.getName(), "false")
                .directory(new File(tmp.getRoot(), "bin")).inheritIO().start();
        assertEquals(0, p.waitFor());

        assertTrue(new File(tmp.getRoot(), "doOEMMerge.lck").exists());
        assertEquals("Standard", Util.readPropertiesFile(installTxt.getPath()).getProperty("product.edition"));
    }
}
