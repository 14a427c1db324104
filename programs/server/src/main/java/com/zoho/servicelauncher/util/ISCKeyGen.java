/*
 * Runs once per server start to set up keys and the JRE blocked-certificate list, and records its
 * progress in conf/app.properties. main skips everything when a prepackage or prebundler lock file
 * marks a cold-start build. Otherwise it loads the properties into the shared properties field,
 * generates ISC keys and runs genCodeStudioKeys.sh. It then writes the properties back only if a
 * setter changed them, and finally copies blocked.certs into the JRE. The properties must be
 * loaded before either key step, because getProperty reads the field directly.
 */
package com.zoho.servicelauncher.util;

import com.zoho.onprem.fw.pc.util.PCUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

// Generates ISC keys for the server only the first time.
// Generates CodeStudio keys only the first time.

public class ISCKeyGen
{
    private static final Logger LOGGER = Logger.getLogger(ISCKeyGen.class.getName());
    /**
     * Null until main loads it, so every getProperty call depends on that load coming first.
     */
    private Properties properties = null;
    /**
     * Set by setProperty so that writePropertiesToFile rewrites app.properties only when a value
     * changed.
     */
    private boolean propsupdated = false;

    private void generateISCKeys()
    {
        // A missing flag defaults to false, so a fresh install generates the keys.
        boolean isISCKeyGenerated = getProperty("isc.key.generated", false);
        if (isISCKeyGenerated)
        {
            LOGGER.log(Level.INFO, "ISC keys are already generated. Skipping key generation.");
            return;
        }

        try
        {
            // Create bin/isc_key.lock if it is not present.
            File LockFile = new File(Paths.get(PCUtil.getServerHome().toString(), "bin", "isc_key.lock").toString());
            if (!LockFile.exists())
            {
                LockFile.createNewFile();
            }

            // Securing the new security-privatekey.xml file 
            Path serverHome = PCUtil.getServerHome();
            Path rootKeyFilePath = serverHome.resolve(Paths.get("webapps", "ROOT", "WEB-INF", "conf", "security-privatekey.xml"));
            Path codeStudioKeyFilePath = serverHome.resolve(Paths.get("webapps", "codestudio", "WEB-INF", "security-privatekey.xml"));

            // The anonymous subclass extends the base list of files that receive the key. The ROOT
            // private-key file is added only if it exists; the codestudio file is added in every
            // case.
            ISCKeyGenerator iscKeyGenerator = new ISCKeyGenerator()
            {
                @Override
                protected List<Path> filesToUpdateKey()
                {
                    List<Path> filePaths = super.filesToUpdateKey();
                    if (Files.exists(rootKeyFilePath))
                    {
                        filePaths.add(rootKeyFilePath);
                    }

                    filePaths.add(codeStudioKeyFilePath);
                    return filePaths;
                }
            };
            iscKeyGenerator.setKey();

            // The flags are set only after setKey returns, so a failure leaves isc.key.generated
            // unset and the next run tries again. isc.publickey.updated.in.iam is reset to false
            // alongside it.
            setProperty("isc.key.generated", "true");
            setProperty("isc.publickey.updated.in.iam", "false");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error generating ISC keys", e);
            // The rethrow stops main before writePropertiesToFile runs, so no flag from this run
            // is saved.
            throw new RuntimeException(e);
        }
    }

    private Properties getAppProperties()
    {
        Properties properties = new Properties();
        try
        {
            try (InputStream in = Paths.get(PCUtil.getServerHome().toString(), "conf", "app.properties").toUri().toURL().openStream())
            {
                properties.load(in);
            }
            return properties;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error loading app.properties", e);
            throw new RuntimeException(e);
        }
    }

    private String getProperty(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    private boolean getProperty(String key, boolean defaultValue)
    {
        // Boolean.parseBoolean treats any value other than a case-insensitive "true" as false. For
        // example, "yes" gives false even when the default is true.
        return Boolean.parseBoolean(getProperty(key, String.valueOf(defaultValue)));
    }

    private void setProperty(String key, String value)
    {
        properties.setProperty(key, value);
        propsupdated = true;
    }

    private void writePropertiesToFile()
    {
        if (!propsupdated)
        {
            return;
        }

        try
        {
            // properties.store rewrites the whole file from the in-memory set, so comments and the
            // key order in the file are not kept.
            try (FileOutputStream out = new FileOutputStream(Paths.get(PCUtil.getServerHome().toString(), "conf", "app.properties").toFile()))
            {
                properties.store(out, null);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error writing to app.properties", e);
            throw new RuntimeException(e);
        }
    }

    private void generateCodeStudioKeys() throws IOException, InterruptedException
    {
        // This flag defaults to true, the opposite sense of isc.key.generated, so a missing entry
        // means generation is needed.
        boolean needToGenerateCodeStudioKeys = getProperty("codestudio.key.generation.needed", true);
        if (!needToGenerateCodeStudioKeys)
        {
            LOGGER.log(Level.INFO, "CodeStudio keys are already generated. Skipping key generation.");
            return;
        }

        // On Windows the step returns without clearing the flag, so the check repeats on every
        // run.
        if (System.getProperty("os.name").startsWith("Windows"))
        {
            return;
        }

        final Path binPath =  PCUtil.getServerHome().resolve("bin").toAbsolutePath();
        File logFile = binPath.resolve("codestudikeygenlog.txt").toFile();

        // The script runs from bin with stdout and stderr merged and appended to the log file, so
        // output from earlier runs is kept.
        Process process = new ProcessBuilder("bash", binPath.resolve("genCodeStudioKeys.sh").toString())
            .directory(binPath.toFile())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
            .start();

        int exitCode = process.waitFor();

        // A non-zero exit throws before the flag is cleared, so the script runs again next time.
        // Because main then stops, app.properties is not written either.
        if (exitCode != 0) throw new IOException("CodeStudio key generation failed with exit code " + exitCode + ". See " + logFile);
        setProperty("codestudio.key.generation.needed", "false");
    }

    public static void main(String[] args) throws IOException, InterruptedException
    {
        if (isColdStart())
        {
            LOGGER.log(Level.INFO, "Running cold start build. So skipping ISC and CodeStudio key generation.");
            return;
        }
        ISCKeyGen keyGen = new ISCKeyGen();
        keyGen.properties = keyGen.getAppProperties();
        keyGen.generateISCKeys();
        keyGen.generateCodeStudioKeys();
        keyGen.writePropertiesToFile();
        // Runs after the properties are written, and also on runs where both key steps were
        // skipped.
        updateJreBlockCerts();
    }

    private static boolean isColdStart()
    {
        // A cold start build is detected by the prepackage or prebundler lock file in bin
        File  ppkgLockFile = new File(Paths.get(PCUtil.getServerHome().toString(), "bin", "prepackage.lock").toString());
        File  preBundlerLockFile = new File(Paths.get(PCUtil.getServerHome().toString(), "bin", "prebundler.lock").toString());
        return ppkgLockFile.exists() || preBundlerLockFile.exists();
    }

    private static void updateJreBlockCerts()
    {
        String folder = SystemUtils.IS_OS_WINDOWS ? "windows" : "linux";
        Path blockedCerts = Paths.get(PCUtil.getServerHome().toString(), "jre_fix", folder, "blocked.certs");
        Path jreCerts = Paths.get(PCUtil.getServerHome().toString(), "jre", "lib", "security", "blocked.certs");
        if (!new File(blockedCerts.toString()).exists())
        {
            LOGGER.log(Level.INFO, "Blocked certs file does not exist. Skipping update.");
            return;
        }
        try
        {
            Files.copy(blockedCerts, jreCerts, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "Updated blocked certs in JRE.");
            // jre_fix is deleted only after a successful copy, so later runs find no source file
            // and skip this step.
            FileUtils.deleteDirectory(new File(PCUtil.getServerHome().toString(), "jre_fix"));
        }
        catch (IOException e)
        {

            LOGGER.log(Level.SEVERE, "Error updating blocked certs in JRE", e);
            throw new RuntimeException(e);
        }
    }
}
