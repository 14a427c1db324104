package com.adventnet.zoho.db.onpremise.ha.mergeutil;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesConfigMergerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Values with backslashes, in a line the target holds and in one it lacks, read back as the primary's. */
    @Test
    public void mergedValuesWithBackslashesReadBackUnchanged() throws Exception {
        File primary = tmp.newFile("primary.properties");
        File standby = tmp.newFile("standby.properties");
        Files.write(primary.toPath(), Arrays.asList("import.allowedMimeTypes=application/(json|vnd\\\\.ms-excel)", "backup.dir=C:\\\\ZA\\\\backup"));
        Files.write(standby.toPath(), Arrays.asList("# standby", "import.allowedMimeTypes=text/.*"));
        new PropertiesConfigMerger().merge(primary.getPath(), standby.getPath(), Collections.emptySet());
        Properties merged = new Properties();
        try (FileReader reader = new FileReader(standby)) {
            merged.load(reader);
        }
        assertEquals("application/(json|vnd\\.ms-excel)", merged.getProperty("import.allowedMimeTypes"));
        assertEquals("C:\\ZA\\backup", merged.getProperty("backup.dir"));
    }
}
