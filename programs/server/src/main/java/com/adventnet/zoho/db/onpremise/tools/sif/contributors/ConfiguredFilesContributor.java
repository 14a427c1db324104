package com.adventnet.zoho.db.onpremise.tools.sif.contributors;

import com.adventnet.zoho.db.onpremise.tools.sif.ArchiveContributor;
import com.adventnet.zoho.db.onpremise.tools.sif.SIFConstants;
import com.adventnet.zoho.db.onpremise.tools.sif.ZipSources;
import com.adventnet.zoho.db.onpremise.tools.sif.config.SupportInfoArchiveConfig;
import com.adventnet.zoho.db.onpremise.tools.sif.util.ZAOPFileOperations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies the files and folders that the archive settings list for the mode (and for both modes)
 * into the archive folder, each under its alias, leaving out the ignored file extensions.
 */
public class ConfiguredFilesContributor implements ArchiveContributor {

    private static final Logger LOGGER = Logger.getLogger(ConfiguredFilesContributor.class.getName());

    @Override
    public String getName() {
        return "Configured Files Contributor";
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void contribute(String tempPath, SupportInfoArchiveConfig config, boolean isTrimmedMode) throws IOException {
        List<String> ignored = config.getIgnoredExtensions(isTrimmedMode);
        Files.createDirectories(Paths.get(tempPath));
        for (ZipSources item : config.getItemsToArchive(isTrimmedMode)) {
            Path source = Paths.get(SIFConstants.REPORTS_HOME, item.getSource());
            if (!Files.exists(source)) {
                LOGGER.log(Level.INFO, "{0} does not exist, skipped", source);
                continue;
            }
            String alias = item.getAlias() == null ? source.getFileName().toString() : item.getAlias();
            if (Files.isDirectory(source)) {
                ZAOPFileOperations.copy(source.toString(), tempPath + File.separator + alias, ignored);
            } else if (ignored.stream().noneMatch(extn -> source.getFileName().toString().endsWith(extn))) {
                Files.copy(source, Paths.get(tempPath, alias), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
