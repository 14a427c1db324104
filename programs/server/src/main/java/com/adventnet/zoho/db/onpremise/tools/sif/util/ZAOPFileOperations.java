package com.adventnet.zoho.db.onpremise.tools.sif.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A set of utility methods to copy and delete
 */
public class ZAOPFileOperations {
    private final static Logger LOGGER = Logger.getLogger(ZAOPFileOperations.class.getName());

    /**
     * Copies given source to destination<br>
     * This will skip files that ends with given extensions
     *
     * @param source      Location of source for which the files and its content needs to be copied
     * @param dest        Location to where this needs to be copied to
     * @param extnsToSkip Marks particular set of extensions to skip
     * @see ZAOPFileOperations#copy(String, String, List, boolean, int)
     */
    public static void copy(
            String source, String dest,
            List<String> extnsToSkip
    ) throws IOException {
        // With filterByDate false, daysLimit is ignored and files of any age are copied.
        copy(source, dest, extnsToSkip, false, 0);
    }

    /**
     * Copies given source to destination
     * <br>
     * <b>Note:</b> This will skip files that ends
     * with given extensions<br>
     * This can also skip files not modified within the given number of days
     *
     * @param source       Location of source whose contents needs to be copied
     * @param dest         Location to where the contents needs to be copied to
     * @param extnsToSkip  Marks particular set of extensions to skip
     * @param filterByDate Will take only files modified in the past given days
     * @param daysLimit    Number of days within which the files must have been modified
     * @see ZAOPFileOperations#copy(String, String, List)
     */
    public static void copy(
            final String source, String dest,
            List<String> extnsToSkip, final boolean filterByDate, final int daysLimit
    ) throws IOException {
        final Path sourcePath = Paths.get(source);
        final Path destPath = Paths.get(dest);

        if (!Files.exists(destPath)) {
            Files.createDirectories(destPath);
        }

        // A null list skips nothing. Entries are compared, case-sensitively, with the text after
        // the last dot, so use "log", not ".log".
        final Set<String> extnsSet = extnsToSkip != null ? new HashSet<>(extnsToSkip) : new HashSet<>();
        // For example, daysLimit 7 gives a cutoff of now minus 604,800,000 ms. The 0 is never read
        // when filtering is off.
        final long cutoffTime = filterByDate ? System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysLimit) : 0L;

        // Symbolic links are not followed, because FOLLOW_LINKS is not passed.
        Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // For the source root, relativize gives an empty path, so targetDir is dest
                // itself. Directories are recreated even when every file in them is filtered out.
                Path targetDir = destPath.resolve(sourcePath.relativize(dir));

                if (!Files.exists(targetDir)) {
                    Files.createDirectories(targetDir);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // The age filter applies to files only, never to directories.
                if (filterByDate && attrs.lastModifiedTime().toMillis() < cutoffTime) {
                    return FileVisitResult.CONTINUE;
                }

                String fileName = file.getFileName().toString();
                int lastDot = fileName.lastIndexOf('.');

                // The check is > 0 so that a leading dot, as in ".gitignore", is not taken as an
                // extension. "a.tar.gz" yields "gz".
                if (lastDot > 0) {
                    String extension = fileName.substring(
                            lastDot + 1);
                    if (extnsSet.contains(extension)) {
                        return FileVisitResult.CONTINUE;
                    }
                }

                Path targetFile = destPath.resolve(sourcePath.relativize(file));

                try {
                    // Existing targets are overwritten and timestamps are kept. A failure skips
                    // only this file.
                    Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE,
                            "Cannot copy {0} : File Skipped",
                            fileName
                    );

                    LOGGER.log(Level.SEVERE, "Exception details", e);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                LOGGER.log(Level.SEVERE, "Failed to access file: {0}", file);
                LOGGER.log(Level.SEVERE, "Exception details", exc);
                // Unreadable entries are logged and the walk goes on instead of aborting.
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Deletes the given path along with its contents
     *
     * @param inputFile Location of the directory to be deleted with its contents
     */
    public static void deleteContentsOf(File inputFile) throws IOException {
        // This also removes inputFile itself, not just its contents. A missing path is a no-op.
        if (inputFile.exists()) {
            deleteContentsOf(inputFile.toPath());
        }
    }

    /**
     * Deletes the given path along with its contents
     *
     * @param directory Location of the directory to be deleted with its contents
     */
    private static void deleteContentsOf(Path directory) throws IOException {
        if (Files.exists(directory)) {
            Files.walkFileTree(
                    directory,
                    new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(
                                Path file, BasicFileAttributes attrs
                        ) throws IOException {
                            // A failed delete throws and ends the walk, leaving the remaining
                            // entries in place.
                            Files.delete(file);
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(
                                Path dir, IOException exc
                        ) throws IOException {
                            // When listing the directory failed, it is left in place because it
                            // may still hold entries.
                            if (exc == null) {
                                Files.delete(dir);
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    }
            );
        }
    }
}
