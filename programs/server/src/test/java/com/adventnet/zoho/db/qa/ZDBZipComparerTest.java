package com.adventnet.zoho.db.qa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZDBZipComparerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip holding a folder and a file in it matches its copy, and the files it was extracted to are removed afterwards. */
    @Test
    public void zipWithAFolderMatchesItsCopyAndIsCleanedUp() throws Exception {
        File newDir = tmp.newFolder("new"), refDir = tmp.newFolder("ref");
        assertTrue(ZDBZipComparer.compareZip(zip(newDir), zip(refDir), newDir.getPath(), refDir.getPath(), "check"));
        assertFalse(new File(newDir, "check").exists());
    }

    private static File zip(File dir) throws Exception {
        File file = new File(dir, "Sales.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("data/"));
            out.putNextEntry(new ZipEntry("data/Chart_1.csv"));
            out.write("Region,Amount\nEast,10\n".getBytes("UTF-8"));
        }
        return file;
    }
}
