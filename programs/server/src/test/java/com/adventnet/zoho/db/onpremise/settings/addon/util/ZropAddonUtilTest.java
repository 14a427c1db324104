package com.adventnet.zoho.db.onpremise.settings.addon.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZropAddonUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipWithoutFolderEntriesIsUnpacked() throws Exception {
        File zip = tmp.newFile("addon.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("bin/run.sh"));
            out.write("echo run".getBytes(StandardCharsets.UTF_8));
        }
        File dest = new File(tmp.getRoot(), "addon");
        ZropAddonUtil.unZipFiles(zip.getPath(), dest.getPath());
        assertEquals("echo run", new String(Files.readAllBytes(new File(dest, "bin/run.sh").toPath()), StandardCharsets.UTF_8));
    }
}
