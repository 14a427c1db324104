/*
 * Builds a support archive. It resolves the mode to "complete" or "trimmed" and loads the archive
 * configuration from a JSON file. It then has three contributors fill a temporary logs directory,
 * zips that directory into the destination directory under a timestamped name, deletes every other
 * zip there, and empties the temporary directory. The step methods share the static paths and
 * configuration that zipItNow sets, so those fields must be filled before the steps that read
 * them. Progress goes to an optional tracker, and a failure is recorded on the tracker before it
 * is rethrown.
 */
package com.adventnet.zoho.db.onpremise.tools.sif;

import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.onpremise.tools.sif.config.SupportInfoArchiveConfig;
import com.adventnet.zoho.db.onpremise.tools.sif.contributors.ConfiguredFilesContributor;
import com.adventnet.zoho.db.onpremise.tools.sif.contributors.DiagnosticToolContributor;
import com.adventnet.zoho.db.onpremise.tools.sif.contributors.SupportInfoContributor;
import com.adventnet.zoho.db.onpremise.tools.sif.util.ZAOPArchiveCreator;
import com.adventnet.zoho.db.onpremise.tools.sif.util.ZAOPFileOperations;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thin orchestrator that delegates to ArchiveManager and contributors.
 */
public class SupportInfoTool {
	
	/**
	 * Produces the timestamp part of archive names, for example "2_Logs" preceded by
	 * yyyy-MM-dd_HH_mm_ss, so names from different runs differ down to the second.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH_mm_ss");
	/**
	 * Directory that contributors fill and zipFilesOfTemp archives; it is set on each zipItNow run
	 * after the configuration loads and is shared by every static step.
	 */
	private static String tempPath;
	private static String jsonFilePath;
	/**
	 * Configuration loaded from zipsources.json; generateArchiveName, buildZipFilePath and
	 * deletePreviousArchives read it, so it must be loaded before any of them runs.
	 */
	private static SupportInfoArchiveConfig config;
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private static final Logger LOGGER = Logger.getLogger(SupportInfoTool.class.getName());
		
	/**
	 * Uses the first argument as the mode after trimming and keeps "complete" when none is given;
	 * unknown values are corrected later in zipItNow. The logged location may be null when nothing
	 * was collected.
	 */
	public static void main(String[] args) throws Exception {
		String type = "complete";

		if (args.length > 0 && args[0] != null && !args[0].trim().isEmpty()) {
			type = args[0].trim();
		}

		String name = zipItNow(type);
		LOGGER.log(Level.INFO, "Location : {0}", name);
	}
	
	public static String zipItNow() throws ZropException, IOException {
        return zipItNow("complete", false);
	}

	public static String zipItNow(String type) throws ZropException, IOException {
		return zipItNow(type, false);
	}

	/**
	 * Normalizes the mode. For example, " Trimmed " becomes "trimmed", while null, blank or "full"
	 * becomes "complete" (only "full" logs a warning). It then runs load, collect, zip, prune and
	 * cleanup strictly in that order and returns the zip's absolute path, or null when the
	 * temporary directory ended up empty.
	 */
	public static String zipItNow(String type, boolean trackProgress) throws ZropException, IOException {

		if (type == null || type.trim().isEmpty()) {
			type = "complete";
		}

		type = type.trim().toLowerCase();

		if (!type.equals("complete") && !type.equals("trimmed")) {
			LOGGER.log(Level.SEVERE, "Unknown mode: {0}, defaulting to ''{1}''", new Object[]{type, "complete"});
			type = "complete";
		}
		
		// The tracker is looked up only when tracking is requested, so every progress call below
		// is guarded against null.
		SupportFileProgressTracker tracker = trackProgress ? SupportFileProgressTracker.getInstance() : null;

		try {
			if (tracker != null) {
				tracker.updateProgress(5);  // Initializing
			}

			initializeAppResources();
			
			jsonFilePath = Paths.get(SIFConstants.REPORTS_HOME, "conf", "zipsources.json").toString();
			loadObjectsFromJsonFile();		
			
			// This depends on config, so it must follow loadObjectsFromJsonFile; the result is
			// REPORTS_HOME/destinationDirectory/logs.
			tempPath = Paths.get(SIFConstants.REPORTS_HOME, config.getDestinationDirectory(), "logs").toString();
			
			if (tracker != null) {
				tracker.updateProgress(10);  // Preparation complete
			}

			boolean isTrimmedMode = type.equals("trimmed");
			// Progress between 10 and 92 is left to this step; the manager's tracking is switched
			// on only when trackProgress is true.
			buildArchiveContent(isTrimmedMode, trackProgress);

			if (tracker != null) {
				tracker.updateProgress(92);  // Collection complete, starting archive
			}

			String zipFile = zipFilesOfTemp();

			if (tracker != null) {
				tracker.updateProgress(96);  // Archive created
			}

			// A null zipFile makes this return at once, so earlier archives are kept when nothing
			// new was produced.
			deletePreviousArchives(zipFile);

			if (tracker != null) {
				tracker.updateProgress(98);  // Cleanup in progress
			}

			cleanup();

			return zipFile;

		} catch (Exception e) {
			if (tracker != null) {
				tracker.markError(e.getMessage());
			}
			throw e;
		}
	}
	
	/**
	 * Build archive content using ArchiveManager and contributors.
	 */
        private static void buildArchiveContent(boolean isTrimmedMode, boolean trackProgress) throws IOException {
		ArchiveManager manager = new ArchiveManager();

		if (trackProgress) {
			manager.enableProgressTracking();
		}

		// Add content contributors
		manager.addContributor(new ConfiguredFilesContributor());
		manager.addContributor(new SupportInfoContributor());
		manager.addContributor(new DiagnosticToolContributor());

		// Mode is determined by the caller
		manager.contribute(tempPath, config, isTrimmedMode);
	}
	  
    /**
     * Property files are loaded from REPORTS_HOME/conf only when the server is reported down;
     * otherwise the app resources are left as they are.
     */
    private static void initializeAppResources() throws IOException {
    	
        if (ZROPSupportUtil.isServerDown()) {
            AppResources.load(Paths.get(SIFConstants.REPORTS_HOME, "conf", "configuration.properties").toString());
            AppResources.load(Paths.get(SIFConstants.REPORTS_HOME, "conf", "app.properties").toString());
        }
    }
    
    private static void cleanup() {       
        deleteTemp();
    }
           
    /**
     * Deletes every .zip in the destination directory except the archive just written. It matches
     * files by absolute path, and a failed deletion is logged without stopping the loop.
     */
    private static void deletePreviousArchives(String currentZipPath) {
        if (currentZipPath == null) return;

        File destinationDir = new File(Paths.get(SIFConstants.REPORTS_HOME, config.getDestinationDirectory()).toString());

        if (!destinationDir.exists() || !destinationDir.isDirectory()) {
            return;
        }

        File currentZip = new File(currentZipPath);

        // listFiles returns null on an I/O error, which the next check handles.
        File[] zipFiles = destinationDir.listFiles((dir, name) -> name.endsWith(".zip"));

        if (zipFiles == null) return;

        for (File zipFile : zipFiles) {
            if (!zipFile.getAbsolutePath().equals(currentZip.getAbsolutePath())) {
                try {
                    Files.delete(zipFile.toPath());
                    LOGGER.log(Level.INFO, "Deleted old support archive: {0}", zipFile.getName());
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to delete old support archive: {0}", zipFile.getName());
                    LOGGER.log(Level.WARNING, "Exception details", e);
                }
            }
        }
    }

    /**
     * Only the contents are deleted, so the logs directory remains for the next run. Errors are
     * logged rather than thrown, so a built archive is still returned.
     */
    private static void deleteTemp() { 
        File tempDir = new File(tempPath);
        if(tempDir.exists()) {
            try {
                ZAOPFileOperations.deleteContentsOf(tempDir);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while deleting temp directory: {0}", tempPath);
                LOGGER.log(Level.SEVERE, "Exception details", e);
            }
        }
    }

	private static String zipFilesOfTemp() throws IOException
	{
		return zipFilesOfTemp(null);
	}

        /**
         * With a non-null directory, zips it into a sibling file named directory + ".zip" without
         * checking for contents and without needing the configuration. With null, it archives the
         * shared tempPath into the configured destination, but only if that directory has entries.
         */
        public static String zipFilesOfTemp(String tempPath1) throws IOException
        {
                if (tempPath1 != null) {
                    String destinationZipFile = tempPath1 + ".zip";
                    try (ZAOPArchiveCreator archiver = new ZAOPArchiveCreator(tempPath1, destinationZipFile)) {
                            archiver.zip();
                    }
                    File zip = new File(destinationZipFile);
                    return zip.getAbsolutePath();
                } else {
                    String archiveName = generateArchiveName();
                    File temp = new File(tempPath1 != null ? tempPath1 : tempPath);

                        if (hasFiles(temp)) {
                            File zipFile = buildZipFilePath(archiveName);

                            try (ZAOPArchiveCreator archiver = new ZAOPArchiveCreator(tempPath, zipFile.getAbsolutePath())) {
                                archiver.zip();
                            }

                            LOGGER.log(Level.INFO, "Successfully zipped as {0}.zip", archiveName);

                            return zipFile.getAbsolutePath();

                        } else {
                            LOGGER.log(Level.INFO, "Nothing to zip");
                        }
                    }

                    // This is reached only when the temporary directory is missing or empty.
                    return null;
           }
	
	    /**
	     * Maps the JSON file onto the configuration type. A null result, as from JSON null
	     * content, and any read or parse IOException both become a ZropException that names the
	     * path.
	     */
	    private static void loadObjectsFromJsonFile() throws ZropException {
	        try {
	            File configFile = new File(jsonFilePath);
	            config = OBJECT_MAPPER.readValue(configFile, SupportInfoArchiveConfig.class);
	            
	            if (config == null) {
	                throw new ZropException(jsonFilePath + " is empty");
	            }
	            
	        } catch (IOException e) {
	            throw new ZropException("Error while reading configuration from: " + jsonFilePath, e);
	        }
	    }
	
   	/**
   	 * Returns false for a missing path, a non-directory, an unlistable directory or an empty one.
   	 */
   	private static boolean hasFiles(File directory) {
		if (directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			return files != null && files.length > 0;
		}
		return false;
	}
	
	/**
	 * Uses the configured output folder name as the prefix when it is set, and falls back to the
	 * product name otherwise. For example, product "A B" gives A_B_ followed by the timestamp and
	 * then _Logs.
	 */
	private static String generateArchiveName() {
		String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);
		String productName = determineProductName();
		
		String outputFolderName = config.getOutputFolderName();
		String prefix = isNullOrEmpty(outputFolderName) ? productName : outputFolderName;
		
		return prefix + "_" + timestamp + "_Logs";
	}
	
	private static String determineProductName() {
		String productName = ZROPSupportUtil.getProductInfo().getProperty("PRODUCT_NAME").replace(" ", "_");
		
		// In OEM mode the domain API name takes priority; if that lookup throws, the name from the
		// product info is kept.
		if (ZDBUtil.IS_OP_OEM) {
			try {
				productName = ZADomainAPI.getProductName().replace(" ", "_");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to get OEM product name, using default", e);
			}
		}
		
		return productName;
	}
	
	private static boolean isNullOrEmpty(String str) {
		// A literal "null" string in any case counts as empty, so a config value of "null" falls
		// back to the product name.
		return str == null || str.trim().isEmpty() || str.equalsIgnoreCase("null");
	}
	
	private static File buildZipFilePath(String archiveName) {
		return new File(Paths.get(SIFConstants.REPORTS_HOME, config.getDestinationDirectory(), archiveName + ".zip").toString());
	}
	
}
