package com.adventnet.zoho.db.onpremise.tools.sif.contributors;

import com.adventnet.zoho.db.onpremise.tools.sif.ArchiveContributor;
import com.adventnet.zoho.db.onpremise.tools.sif.SIFConstants;
import com.adventnet.zoho.db.onpremise.tools.sif.config.SupportInfoArchiveConfig;
import com.adventnet.zoho.db.onpremise.tools.sif.util.ZAOPFileOperations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the self-diagnosis script of the installation's diagnostic tool, when it is installed, and
 * puts the tool's logs into the archive. Complete archives only.
 */
public class DiagnosticToolContributor implements ArchiveContributor {

    private static final Logger LOGGER = Logger.getLogger(DiagnosticToolContributor.class.getName());
    private static final long TIMEOUT_MINUTES = 10;

    @Override
    public String getName() {
        return "Diagnostic Tool Contributor";
    }

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public boolean isApplicable(boolean isTrimmedMode) {
        return !isTrimmedMode;
    }

    @Override
    public void contribute(String tempPath, SupportInfoArchiveConfig config, boolean isTrimmedMode) throws IOException {
        boolean windows = File.separatorChar == '\\';
        Path script = Paths.get(SIFConstants.REPORTS_HOME, windows ? SIFConstants.DIAGNOSTIC_TOOL_SCRIPT_WINDOWS : SIFConstants.DIAGNOSTIC_TOOL_SCRIPT_UNIX);
        if (!Files.isRegularFile(script)) {
            LOGGER.log(Level.INFO, "No diagnostic tool at {0}, skipped", script);
            return;
        }
        ProcessBuilder pb = new ProcessBuilder(windows ? List.of("cmd", "/c", script.toString()) : List.of("sh", script.toString()))
                .directory(script.getParent().toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        try {
            Process process = pb.start();
            if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                LOGGER.log(Level.WARNING, "The diagnostic tool did not finish in {0} minutes", TIMEOUT_MINUTES);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running the diagnostic tool", e);
        }
        Path logs = Paths.get(SIFConstants.REPORTS_HOME, SIFConstants.DIAGNOSTIC_TOOL_LOGS_DIR);
        if (Files.isDirectory(logs)) {
            ZAOPFileOperations.copy(logs.toString(), tempPath + File.separator + SIFConstants.DIAGNOSTIC_TOOL_LOGS_ARCHIVE, List.of());
        }
    }
}
