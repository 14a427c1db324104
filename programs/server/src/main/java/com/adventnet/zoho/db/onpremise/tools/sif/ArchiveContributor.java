package com.adventnet.zoho.db.onpremise.tools.sif;

import com.adventnet.zoho.db.onpremise.tools.sif.config.SupportInfoArchiveConfig;

import java.io.IOException;

/**
 * A plugin that adds files, directories, or content to the SIF output archive.
 * <p>
 * Unlike {@link SupportInfoCollector}, which writes structured metrics into a shared
 * diagnostics file, an ArchiveContributor deposits <em>arbitrary files and
 * directories</em> into the temp output folder that the archive is built from.
 * <p>
 * Contributors are registered with {@link ArchiveManager#addContributor} and run
 * in the order given by {@link #getPriority()}.
 */
public interface ArchiveContributor {

    /** @return a short, unique name used in log messages. */
    String getName();

    /**
     * Execution order. Lower values run first.
     * @return execution priority (lower = earlier)
     */
    default int getPriority() {
        // Contributors that keep this default share priority 100. The manager's sort is stable, so
        // tied contributors keep their registration order.
        return 100;
    }

    /**
     * Whether this contributor is applicable to the given SIF generation mode.
     * {@code true} (default) = applicable to both modes. Return {@code false} to
     * be skipped, e.g. for heavy operations that a trimmed SIF should drop.
     * @param isTrimmedMode {@code true} for a trimmed SIF, {@code false} for complete
     * @return whether to run this contributor
     */
    default boolean isApplicable(boolean isTrimmedMode) {
        // The manager checks this once per run, before any contributor starts. Returning false
        // skips only that run; the contributor is still registered.
        return true;
    }

    /**
     * Whether this contributor runs in parallel with the other contributors.
     * Defaults to {@code false} (synchronous) so that new contributors are
     * serialized unless they explicitly opt into concurrency.
     * @return {@code true} if this contributor is thread-safe / independent
     */
    default boolean isAsync() {
        // An async contributor runs at the same time as the sync ones and the other async ones, in
        // the same temp directory. It must write only to paths no other contributor uses.
        return false;
    }

    /**
     * Performs the contribution work. Should create its own sub-directories under
     * {@code tempPath} as needed.
     * @param tempPath the temporary output directory the archive is built from
     * @param config the loaded SIF configuration
     * @param isTrimmedMode {@code true} if generating a trimmed SIF
     * @throws java.io.IOException if an I/O error prevents the contribution
     */
    void contribute(String tempPath, SupportInfoArchiveConfig config, boolean isTrimmedMode) throws IOException;
}
