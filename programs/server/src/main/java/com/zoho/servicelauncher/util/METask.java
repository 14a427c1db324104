/*
 * Runs post-install setup and resolves every path against the parent of the working directory. Its
 * one argument says whether the installer steps run. For "true" it restores a prepackage backup
 * archive into pgsql/data if present, deletes the prebundler scripts and lock file, and clears the
 * BackupSanity folder. It then overlays the brand folder, creates the OEM lock file when
 * install.txt marks an OEM build, and sets product.edition to Standard for trimmed builds. Any
 * exception sets taskFailed, which main turns into exit status 1.
 */
package com.zoho.servicelauncher.util;

import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METask
{

    private static final Logger LOGGER;
    private static String separator = File.separator;
    /**
     * Set only by the catch in performTask and read by main after performTask returns.
     */
    private static boolean taskFailed = false;
    static
    {
        LOGGER = Logger.getLogger(METask.class.getName());
    }
    static String source = ".." + METask.separator + "brand";
    static String dest = "..";
    static String lockFileOEM = ".." + METask.separator + "doOEMMerge.lck";
    static String installTxt = ".." + METask.separator + "conf" + METask.separator + "install.txt";


    public static void main(String[] args)
    {
        // args[0] must exist; without it main throws before any work is done.
        performTask(args[0]);
        if (taskFailed)
        {
            System.exit(1);
        }
    }

    public static void performTask(String isInstallShield)
    {
        try
        {
            // Only the exact lowercase string "true" turns on the installer steps; null or any
            // other value skips them.
            if ("true".equals(isInstallShield))
            {
                File source = new File(".." + separator + "Backup" + separator + "PrePkgBackup.ezip");

                if (source.exists())
                {
                    File destination = new File(".." + separator + "pgsql" + separator + "data");
                    LOGGER.log(Level.INFO, "--------- PrePkg Data Zip to be copied to pgsql/data----------");
                    SevenZipUtils.unZip(source, destination, null, null, "<PREPKG_BACKUP_PASSWORD>");
                }

                File preBundlerBash = new File(".." + separator + "bin" + separator + "preBundler.sh");
                File preBundlerBat = new File(".." + separator + "bin" + separator + "preBundler.bat");
                // prebundler.lock is the same file name that ISCKeyGen.isColdStart checks under
                // bin. Once it is removed, that check no longer reports a cold start because of
                // this file.
                File preBundlerLock = new File(".." + separator + "bin" + separator + "prebundler.lock");
                if (preBundlerBash.exists())
                {
                    preBundlerBash.delete();
                }

                if (preBundlerBat.exists())
                {
                    preBundlerBat.delete();
                }

                if (preBundlerLock.exists())
                {
                    preBundlerLock.delete();
                }
                try
                {
                    // A failure here is logged and not rethrown, so the remaining steps still run
                    // and taskFailed stays unchanged.
                    FileUtils.deleteDir(new File(".." + separator + "pgsql" + separator + "data" + separator + "BackupSanity"));
                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.SEVERE, "Error while removing pgsql/data/BackSanity folder. Future Backup process might fails."
                            + " Cause: {0}", new Object[] {ex.getCause()});
                }

            }

            // Overlays brand onto the parent directory, replacing same-named files. A missing brand
            // folder leaves nothing to overlay; a failed copy skips the OEM and edition steps below.
            if (new File(METask.source).exists())
            {
                copyFolder(new File(METask.source), new File(METask.dest));
            }

            LOGGER.log(Level.INFO, "OP OEM CHECK VALUE {0}", new Object[] {InstallTxt.isOpOEM()});

            if (InstallTxt.isOpOEM())
            {
                LOGGER.log(Level.INFO, "creating OEM lock file");
                File f = new File(lockFileOEM);
                f.createNewFile();
            }

            // Any non-null value for trimmed.build.name triggers the edition change.
            if (InstallTxt.getProp("trimmed.build.name") != null)
            {
                Util.updateKeyValuePair(installTxt, "product.edition", "Standard");
            }
        }
        catch (Exception e)
        {
            // Exceptions are printed and not rethrown; main exits with a non-zero status.
            taskFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Recursively mirrors sourceFolder into destinationFolder: missing directories are created and
     * files are overwritten, but files that exist only in the destination are kept. For example,
     * brand/conf/a.txt replaces ../conf/a.txt and leaves ../conf/b.txt as it is.
     */
    public static void copyFolder(File sourceFolder, File destinationFolder) throws IOException
    {

        if (sourceFolder.isDirectory())
        {

            if (!destinationFolder.exists())
            {

                // mkdir creates one level only. The parent already exists because the recursion
                // handles the outer directory first, and the result of mkdir is not checked.
                destinationFolder.mkdir();
                LOGGER.log(Level.INFO, "Directory created :: " + destinationFolder);

            }

            String files[] = sourceFolder.list();


            for (String file : files)
            {
                File srcFile = new File(sourceFolder, file);
                File destFile = new File(destinationFolder, file);

                copyFolder(srcFile, destFile);
            }

        }
        else
        {
            Files.copy(sourceFolder.toPath(), destinationFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "File copied :: " + destinationFolder);
        }

    }

}
