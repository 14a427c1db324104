package com.adventnet.zoho.db.onpremise.tools.sif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.service.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SupportInfoToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The tool works on the parent of its working folder (the server's bin), so it runs in its own JVM there; the entries of the one archive left. */
    private List<String> runMain(String mode) throws Exception {
        ServerTestSupport.startDatabaseLayer();
        file("conf/configuration.properties", "");
        file("conf/app.properties", "SUPPORT_ZUID=1\ncoldb.grid.id=1\n");
        file("conf/install.txt", "product.name=My Product\n");
        file("conf/zipsources.json", "{\"destination_directory\": \"support\", \"output_folder_name\": \"null\","
                + " \"complete_items_to_archive\": [{\"source\": \"logs\"}], \"complete_ignore_file_extn\": [\"hprof\"],"
                + " \"trimmed_items_to_archive\": [{\"source\": \"logs/serverout0.txt\", \"alias\": \"serverout.txt\"}],"
                + " \"both_items_to_archive\": [{\"source\": \"conf/install.txt\"}]}");
        file("logs/serverout0.txt", "started");
        file("logs/dump.hprof", "heap");
        file("DiagnosticTool/selfdiagnosis.sh", "mkdir -p logs && echo ok > logs/diagnosis.txt\n");
        file("support/My_Product_2020-01-01_00_00_00_Logs.zip", "old");
        new File(tmp.getRoot(), "bin").mkdirs();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Ddb.url=" + System.getProperty("db.url"),
                "-Ddb.user=" + System.getProperty("db.user"), "-Ddb.password=" + System.getProperty("db.password"),
                "-cp", System.getProperty("java.class.path"), SupportInfoTool.class.getName(), mode)
                .directory(new File(tmp.getRoot(), "bin")).inheritIO().start();
        assertEquals(0, p.waitFor());

        File[] archives = new File(tmp.getRoot(), "support").listFiles();
        assertEquals(1, archives.length);
        assertTrue(archives[0].getName().matches("My_Product_\\d{4}-\\d{2}-\\d{2}_\\d{2}_\\d{2}_\\d{2}_Logs\\.zip"));
        assertEquals(1, new File(tmp.getRoot(), "support").list().length);
        try (ZipFile zip = new ZipFile(archives[0])) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("MiscDetailsAndApplUsage.txt")).readAllBytes()).contains("Workspaces"));
            return zip.stream().map(e -> e.getName()).filter(n -> !n.endsWith("/")).sorted().collect(Collectors.toList());
        }
    }

    @Test
    public void mainArchivesTheItemsTheDetailsAndTheDiagnosisAndDropsOlderArchives() throws Exception {
        assertEquals(List.of("DiagnosticTool_output/diagnosis.txt", "MiscDetailsAndApplUsage.txt", "install.txt", "logs/serverout0.txt"), runMain("complete"));
    }

    @Test
    public void aTrimmedArchiveHoldsOnlyTheTrimmedItemsAndNoDiagnosis() throws Exception {
        assertEquals(List.of("MiscDetailsAndApplUsage.txt", "install.txt", "serverout.txt"), runMain(" Trimmed "));
    }
}
