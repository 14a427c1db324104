package com.adventnet.zoho.db.onpremise.tools.sif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.service.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The tool works on the parent of its working folder (the server's bin), so it runs in its own JVM there. */
    @Test
    public void mainArchivesTheConfiguredItemsWithTheInstallationDetails() throws Exception {
        ServerTestSupport.startDatabaseLayer();
        file("conf/configuration.properties", "");
        file("conf/app.properties", "SUPPORT_ZUID=1\ncoldb.grid.id=1\n");
        file("conf/build_info.properties", "PRODUCT_NAME=My Product\nVERSION=6.0\n");
        file("conf/zipsources.json", "{\"destination_directory\": \"support\", \"output_folder_name\": \"\","
                + " \"complete_items_to_archive\": [{\"source\": \"logs\"}], \"complete_ignore_file_extn\": [\"hprof\"],"
                + " \"trimmed_items_to_archive\": [{\"source\": \"logs/serverout0.txt\"}],"
                + " \"both_items_to_archive\": [{\"source\": \"conf/build_info.properties\", \"alias\": \"build.txt\"}, {\"source\": \"conf/missing\"}]}");
        file("logs/serverout0.txt", "started");
        file("logs/dump.hprof", "heap");
        new File(tmp.getRoot(), "bin").mkdirs();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Ddb.url=" + System.getProperty("db.url"),
                "-Ddb.user=" + System.getProperty("db.user"), "-Ddb.password=" + System.getProperty("db.password"),
                "-cp", System.getProperty("java.class.path"), ZipTool.class.getName())
                .directory(new File(tmp.getRoot(), "bin")).inheritIO().start();
        assertEquals(0, p.waitFor());

        File[] archives = new File(tmp.getRoot(), "support").listFiles();
        assertEquals(1, archives.length);
        assertTrue(archives[0].getName().matches("My_Product_\\d{4}-\\d{2}-\\d{2}_\\d{2}_\\d{2}_\\d{2}_Logs\\.zip"));
        try (ZipFile zip = new ZipFile(archives[0])) {
            List<String> names = zip.stream().map(e -> e.getName()).filter(n -> !n.endsWith("/")).sorted().collect(Collectors.toList());
            assertEquals(List.of("MiscDetailsAndApplUsage.txt", "build.txt", "logs/serverout0.txt"), names);
            String details = new String(zip.getInputStream(zip.getEntry("MiscDetailsAndApplUsage.txt")).readAllBytes());
            assertTrue(details.contains("Product             My Product"));
            assertTrue(details.contains("Server Status       Down"));
            assertTrue(details.contains("Workspaces"));
        }
        assertFalse(new File(tmp.getRoot(), "conf/proxy_info.txt").exists());
    }
}
