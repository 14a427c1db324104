package com.adventnet.zoho.db.onpremise.tools.sif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.service.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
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

    /** The tool works on the parent of its working folder (the server's bin), so it runs in its own JVM there, on a copy of the shipped conf; the entries of the one archive left. */
    private List<String> runMain(String mode) throws Exception {
        ServerTestSupport.startDatabaseLayer();
        FileUtils.copyDirectory(new File(System.getProperty("server.home"), "conf"), new File(tmp.getRoot(), "conf"));
        file("logs/ThreadDump.txt", "threads");
        file("logs/dump.hprof", "heap");
        file("DiagnosticTool/selfdiagnosis.sh", "mkdir -p logs && echo ok > logs/diagnosis.txt\n");
        file("support/Analytics_2020-01-01_00_00_00_Logs.zip", "old");
        new File(tmp.getRoot(), "bin").mkdirs();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Ddb.url=" + System.getProperty("db.url"),
                "-Ddb.user=" + System.getProperty("db.user"), "-Ddb.password=" + System.getProperty("db.password"),
                "-cp", System.getProperty("java.class.path"), SupportInfoTool.class.getName(), mode)
                .directory(new File(tmp.getRoot(), "bin")).inheritIO().start();
        assertEquals(0, p.waitFor());

        File[] archives = new File(tmp.getRoot(), "support").listFiles();
        assertEquals(1, archives.length);
        assertTrue(archives[0].getName().matches("Analytics_\\d{4}-\\d{2}-\\d{2}_\\d{2}_\\d{2}_\\d{2}_Logs\\.zip"));
        assertEquals(1, new File(tmp.getRoot(), "support").list().length);
        try (ZipFile zip = new ZipFile(archives[0])) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("MiscDetailsAndApplUsage.txt")).readAllBytes()).contains("Workspaces"));
            return zip.stream().map(e -> e.getName()).filter(n -> !n.endsWith("/")).sorted().collect(Collectors.toList());
        }
    }

    @Test
    public void mainArchivesTheItemsTheDetailsAndTheDiagnosisAndDropsOlderArchives() throws Exception {
        assertEquals(List.of("DiagnosticTool_output/diagnosis.txt", "MiscDetailsAndApplUsage.txt", "build_info.properties", "logs/ThreadDump.txt", "port.properties"),
                runMain("complete"));
    }

    @Test
    public void aTrimmedArchiveHoldsOnlyTheTrimmedItemsAndNoDiagnosis() throws Exception {
        assertEquals(List.of("MiscDetailsAndApplUsage.txt", "ThreadDump.txt", "build_info.properties", "port.properties"), runMain(" Trimmed "));
    }
}
