/*
 * Downloads add-on packages and unpacks zip, tar.xz or tar.bz2 archives into a destination
 * directory, and builds the status key strings for an add-on. A download looks up the package URL
 * through getDownloadURL, which reads a properties file through getAddonURLs and may add an OS
 * suffix from getOs. Unpacking is a separate call the caller makes on the downloaded file. The
 * only shared state is the static cache of URL properties, loaded on first use and kept for the
 * life of the class. Each extractor rejects archive entries that would land outside the
 * destination directory.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.util;

import com.adventnet.zoho.db.onpremise.settings.addon.enums.KeyAction;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.sas.container.AppResources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class ZropAddonUtil {

    private static final Logger LOGGER = Logger.getLogger(ZropAddonUtil.class.getName());
    private static final String START_PATH = AppResources.getProperty("service.startPath");
    /**
     * Resolved once at class load from the service.startPath property, for example
     * "<start>/conf/addonLinks.properties".
     */
    private static final String ADDON_LINKS_FILE = START_PATH + File.separator + "conf" + File.separator + "addonLinks.properties";
    /**
     * Stays null until the first getAddonURLs call fills it; later calls reuse the same Properties
     * object.
     */
    private static Properties addOnURLs = null;

    /**
     * Creates the destination if it is absent, then writes each zip entry beneath it. The throws
     * clause names only IOException, but a failed file write inside extractFile reaches the caller
     * as a RuntimeException.
     */
    public static void unZipFiles(String src, String dest) throws IOException {
        File destDir = new File(dest);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        // The canonical form resolves ".." and symbolic links, so the prefix check below compares
        // real locations.
        String canonicalDest = destDir.getCanonicalPath();

        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(src));
        try {
        ZipEntry entry = zipIn.getNextEntry();

        while (entry != null) {
            File targetFile = new File(destDir, entry.getName());

            // Example: with dest /opt/a, an entry "../b/x" resolves to /opt/b/x and is rejected.
            // Because of the trailing separator, an entry that resolves to /opt/a itself is also
            // rejected.
            if (!targetFile.getCanonicalPath().startsWith(canonicalDest + File.separator)) {
                throw new IOException("Invalid ZIP entry: " + entry.getName());
            }

            if (!entry.isDirectory()) {
                // Parents are created here because a zip may list a file without an earlier entry
                // for its directory.
                targetFile.getParentFile().mkdirs();
                extractFile(zipIn, targetFile.getPath());
            } else {
                targetFile.mkdirs();
            }
            // Closing the entry positions the stream so that getNextEntry can read the next
            // header.
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }
        } finally {
            zipIn.close();
        }
    }

    /**
     * Does the same as unZipFiles for an xz-compressed tar. Every failure, including a rejected
     * entry, is wrapped in a RuntimeException. Files written before the failure stay on disk.
     */
    public static void unZipXzFiles(String src, String dest) {
        TarArchiveInputStream tarIn = null;
        try
        {
            File destDir = new File(dest);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            String canonicalDest = destDir.getCanonicalPath();
            tarIn = new TarArchiveInputStream(new XZCompressorInputStream(new BufferedInputStream(new FileInputStream(src))));
            TarArchiveEntry tarEntry = tarIn.getNextTarEntry();
            while (tarEntry != null)
            {
                File destPath = new File(dest, tarEntry.getName());
                if (!destPath.getCanonicalPath().startsWith(canonicalDest + File.separator)) {
                    throw new IOException("Invalid TAR entry: " + tarEntry.getName());
                }

                if(tarEntry.isDirectory())
                {
                    destPath.mkdirs();
                }
                else
                {
                    // Parent directories are not created for file entries. A file whose directory
                    // entry has not already appeared makes this call throw, which aborts the whole
                    // extraction.
                    destPath.createNewFile();
                    byte [] btoRead = new byte[1024];
                    BufferedOutputStream bout = null;
                    try
                    {
                        bout = new BufferedOutputStream(new FileOutputStream(destPath));
                        int len = 0;
                        // The tar stream reports -1 at the end of the current entry's data, not at
                        // the end of the archive, so each file receives only its own bytes.
                        while((len = tarIn.read(btoRead)) != -1)
                        {
                            bout.write(btoRead,0,len);
                        }
                    }
                    catch (Exception e) 
                    {
                        LOGGER.log(Level.INFO, e.getStackTrace().toString());
                        throw e;
                    }
                    finally
                    {
                        if (bout != null) {
                            bout.close();
                        }
                    }
                    // Each file entry gets its own 1024-byte buffer.
                    btoRead = null;
                }
                tarEntry = tarIn.getNextTarEntry();
            }
        } 
        catch (Exception e) {
            LOGGER.log(Level.INFO, e.getStackTrace().toString());
            throw new RuntimeException(e);
        } 
        finally {
            try
            {
                if (tarIn != null) {
                    tarIn.close();
                }
            }
            catch (IOException e)
            {
                LOGGER.log(Level.INFO, "Error : ", e);
            }
        }
    }
    /**
     * Copies the remaining bytes of the current zip entry into filePath in 4096-byte chunks. Any
     * failure is wrapped in a RuntimeException, while a failure when closing the output is only
     * logged.
     */
    private static void extractFile(ZipInputStream zipIn, String filePath) 
    {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filePath));
            byte[] bytesIn = new byte[4096];
            int read = 0;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } 
        catch (Exception e) {
            LOGGER.log(Level.INFO, e.getStackTrace().toString());
            throw new RuntimeException(e);
        } 
        finally
        {
            try
            {
                if (bos != null) {
                    bos.close();
                }
            } 
            catch (IOException e) 
            {
                LOGGER.log(Level.INFO, "Error : ", e);
            }
        }
    }

    /**
     * Follows the same steps and rules as unZipXzFiles, but decompresses the tar with bzip2
     * instead of xz.
     */
    public static void unZipBz2Files(String src, String dest) {
        TarArchiveInputStream tarIn = null;
        try
        {
            File destDir = new File(dest);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            String canonicalDest = destDir.getCanonicalPath();
            tarIn = new TarArchiveInputStream(new BZip2CompressorInputStream(new BufferedInputStream(new FileInputStream(src))));
            TarArchiveEntry tarEntry = tarIn.getNextTarEntry();
            while (tarEntry != null)
            {
                // The entry name is resolved against the raw dest string, while the check below
                // compares it with the canonical form of the same directory.
                File destPath = new File(dest, tarEntry.getName());

                if (!destPath.getCanonicalPath().startsWith(canonicalDest + File.separator)) {
                    throw new IOException("Invalid Bz entry: " + tarEntry.getName());
                }

                if(tarEntry.isDirectory())
                {
                    destPath.mkdirs();
                }
                else
                {
                    destPath.createNewFile();
                    byte [] btoRead = new byte[1024];
                    BufferedOutputStream bout = null;
                    try
                    {
                        bout = new BufferedOutputStream(new FileOutputStream(destPath));
                        int len = 0;
                        while((len = tarIn.read(btoRead)) != -1)
                        {
                            bout.write(btoRead,0,len);
                        }
                    }
                    catch (Exception e) 
                    {
                        LOGGER.log(Level.INFO, e.getStackTrace().toString());
                        throw e;
                    }
                    finally
                    {
                        if (bout != null) {
                            bout.close();
                        }
                    }
                    btoRead = null;
                }
                tarEntry = tarIn.getNextTarEntry();
            }
        } 
        catch (Exception e) {
            LOGGER.log(Level.INFO, e.getStackTrace().toString());
            throw new RuntimeException(e);
        }  
        finally {
            try
            {
                if (tarIn != null) {
                    tarIn.close();
                }
            }
            catch (IOException e)
            {
                LOGGER.log(Level.INFO, "Error : ", e);
            }
        }
    }

    /**
     * Example: key "foo" with IS_DOWNLOADED gives "is.foo.downloaded", and with
     * IS_UPDATE_AVAILABLE gives "is.foo.updates.available". A null keyAction throws a
     * NullPointerException when equals is called.
     */
    public static String getAddonDBEntryKey(String key, KeyAction keyAction)
    {
        if (keyAction.equals(KeyAction.IS_DOWNLOADED))
        {
            return "is." + key + ".downloaded";
        }
        else if (keyAction.equals(KeyAction.IS_UPDATE_AVAILABLE))
        {
            return "is." + key + ".updates.available";
        }
        else if (keyAction.equals(KeyAction.IS_UPTO_DATE))
        {
            return "is." + key + ".uptodate";
        }
        // Any KeyAction other than the three handled above yields null.
        return null;
    }
    
    /**
     * Returns false when no URL is configured or when opening or copying the download fails, and
     * true once the copy finishes. An existing file at dest is overwritten.
     */
    public static boolean downloadAddonPackage(String module, String dest) throws Exception
    {
        String url = getDownloadURL(module);
        if (url != null) {
            // The URL is built outside the try block, so a malformed entry in the properties file
            // throws to the caller instead of returning false.
            URL downloadUrl = new URL(url);
            ReadableByteChannel rbc = null;
            FileOutputStream fos = null;
            try {
                rbc = Channels.newChannel(downloadUrl.openStream());
                fos = new FileOutputStream(dest);
                // Long.MAX_VALUE as the count lets the copy run until the remote stream ends.
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                LOGGER.log(java.util.logging.Level.INFO, "Successfully downloaded url : {0} for module : {1}", new Object[]{url, module});
            }
            catch (Exception e) 
            {
                LOGGER.log(java.util.logging.Level.SEVERE, "Error while downloading url : {0} for module : {1}.  Reason : {2}", new Object[]{url, module, e.getMessage()});
                LOGGER.log(Level.INFO, e.getStackTrace().toString());
                return false;
            } 
            finally {
                // Exceptions from closing either resource are not caught, so they escape the
                // method through its throws clause.
                if (fos != null) {
                    fos.close();
                }
                if (rbc != null) {
                    rbc.close();
                }
            }
            return true;
        }
        LOGGER.log(java.util.logging.Level.SEVERE, "Error while fetching the url for {0}.  Hence skipping the download.", new Object[]{module});
        return false;
    }
    
    /**
     * Looks up the plain module key first and only then the OS-specific key. For example, module
     * "x" on Linux tries "x" and then "x_linux". Returns null if neither key exists.
     */
    public static String getDownloadURL(String module)
    {
        String url = getAddonURLs().getProperty(module);
        if (url == null)
        {
            String os = getOs();
            url = getAddonURLs().getProperty(module + "_" + os);
        }
        return url;
    }
    
    /**
     * Loads the file on the first call only, so edits to the file after that point are not seen.
     */
    public static Properties getAddonURLs()
    {
        if (addOnURLs == null)
        {
            addOnURLs = ZDBFileUtil.readPropertiesFile(ADDON_LINKS_FILE);
        }
        return addOnURLs;
    }
    
    /**
     * Chooses the value by the prefix of the os.name system property. Any name that starts with
     * neither "Windows" nor "Linux" maps to "mac".
     */
    public static String getOs()
    {
        String osName;
        if(System.getProperty("os.name").startsWith("Windows"))
        {
            osName = "windows";
        }
        else if (System.getProperty("os.name").startsWith("Linux"))
        {
            osName = "linux";
        }
        else
        {
            osName = "mac";
        }
        return osName;
    }
}
