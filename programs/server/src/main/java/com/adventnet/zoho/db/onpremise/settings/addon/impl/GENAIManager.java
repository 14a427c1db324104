/*
 * Unpacks the GENAI archive at GENAIDATA_SRC into GENAIDATA_DEST and then deletes the archive. The
 * "apiclient/" prefix is removed from each entry name. Every entry must resolve inside the
 * destination, and an entry is skipped if it lies under lib or is a license file missing from
 * licenseList. Folders are created one level at a time as their entries appear, and files are
 * streamed through a 1 KB buffer. Any exception in the loop is logged and returned as false, which
 * leaves the archive in place; getKey ties this manager to the "genai" key under which
 * AddOnFactory registers it.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class GENAIManager extends AbstractAddOnManager {
    private static final Logger LOGGER = Logger.getLogger(GENAIManager.class.getName());
    /**
     * Only the license files named here are extracted from the licenses folder; all other files
     * there are skipped.
     */
    List<String> licenseList  = new ArrayList<>(Arrays.asList(new String[]{"LICENSE_IBAN4J_3_2_11.txt"}));


    @Override
    public Boolean installAddOn() throws IOException {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry ze = null;
        FileOutputStream fos = null;

        byte[] buffer = new byte[1024];

        File destDir = new File(GENAIDATA_DEST);
        // Canonical form of the destination, used by the second containment check on each file and
        // folder.
        String canonicalDest = destDir.getCanonicalPath();

        try {
            fis = new FileInputStream(GENAIDATA_SRC);
            zis = new ZipInputStream(fis);
            ze = zis.getNextEntry();

            while (ze != null) {
                // Strips "apiclient/" so the contents land directly under the destination. For
                // example, "apiclient/licenses/LICENSE_IBAN4J_3_2_11.txt" becomes
                // "licenses/LICENSE_IBAN4J_3_2_11.txt". replace removes every occurrence of the
                // segment, not only a leading one.
                String filePath = ze.getName().replace("apiclient/", "");
                final Path normalizedEntryPath = destDir.toPath().resolve(filePath).normalize();
                // If the stripped path resolves outside the destination, for example "../x", the
                // whole archive is rejected, not just that entry.
                if (!normalizedEntryPath.startsWith(destDir.toPath().normalize())) {
                    // Bad entry found: this ZIP try to access files
                    // outside the destinationDirectory (see
                    // Zip Slip vulnerability)
                    throw new IOException("Invalid ZIP entry (path traversal "
                            + "attempt): " + ze.getName());
                }

                //get file name locally
                Path p = Paths.get(filePath);
                String fileName = p.getFileName().toString();

                // File entries under "lib" are dropped, as are files under "licenses" whose name
                // is not in licenseList. For example, "apiclient/lib/a.jar" becomes "lib/a.jar"
                // and is skipped.
                if (!ze.isDirectory()) {
                    //skip 'lib' entries and licenses not in the list
                    if (filePath.startsWith("lib") ||
                            (filePath.startsWith("licenses") && !licenseList.contains(fileName))) {
                        zis.closeEntry();
                        ze = zis.getNextEntry();
                        continue;
                    }
                    File newDestFile = new File(destDir,filePath);
                    // Checks the canonical path a second time. The trailing separator stops a
                    // sibling such as "destX" from passing as a path inside "dest".
                    if (!newDestFile.getCanonicalPath().startsWith(canonicalDest + File.separator)) {
                        // Bad entry found: this ZIP try to access files
                        // outside the destinationDirectory (see
                        // Zip Slip vulnerability)
                        throw new IOException("Invalid ZIP entry: "
                                + ze.getName());
                    }
                    // The parent folder must already exist, because folders are made from their
                    // own entries earlier in the archive. If it does not, opening the stream
                    // throws and the install returns false.
                    fos = new FileOutputStream(newDestFile);
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    LOGGER.log(Level.SEVERE, "File copied - {0}", filePath);
                } else if( !filePath.equals("") && ze.isDirectory()) {
                    File newDestDir = new File(destDir, filePath);
                    if (!newDestDir.getCanonicalPath().startsWith(canonicalDest + File.separator)) {
                        // Bad entry found: this ZIP try to access files
                        // outside the destinationDirectory (see
                        // Zip Slip vulnerability)
                        throw new IOException("Invalid ZIP entry: "
                                + ze.getName());
                    }
                    if (!newDestDir.exists()) {
                        // mkdir creates only one level, so nested folders depend on their parent
                        // folder entries coming first.
                        newDestDir.mkdir();
                        LOGGER.log(Level.SEVERE, "Folder created - {0}", filePath);
                    }
                }
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            if (fos != null) {
                fos.close();
            }
            // This line is reached only after every entry has been processed, so a failed install
            // keeps the archive.
            FileUtils.forceDelete(new File(GENAIDATA_SRC));
            LOGGER.log(Level.INFO, "Successfully extracted GENAI file");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while loading the files. Error - {0}", e);
            // Exceptions inside the try are returned as false. The canonical path lookup before
            // the try and the closes in finally can still throw IOException.
            return false;
        }
        finally {
            if (zis != null) {
                zis.closeEntry();
                zis.close();
            }
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return true;
    }

    @Override
    public String getKey() {
        return "genai";
    }
}
