package com.adventnet.zoho.db.onpremise.tools.sif.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Owns the three chained output streams that zip() opens; close() must run afterwards, so use it
 * in try-with-resources.
 */
public class ZAOPArchiveCreator implements AutoCloseable {
    private final String inputDirectory;
    private final String outputDirectory;
    private ZipOutputStream zos;
    private BufferedOutputStream bos;
    private FileOutputStream fos;

    private static final int BUFFER_SIZE = 65536;
    private static final Logger LOGGER = Logger.getLogger(ZAOPArchiveCreator.class.getName());

    /**
     * This constructs a new Zip Archiver with input and output directory
     *
     * @param inputDirectory  path of directory whose files are to archive
     * @param outputDirectory path of output archive to be created
     */
    public ZAOPArchiveCreator(String inputDirectory, String outputDirectory) {
        this.inputDirectory = inputDirectory;
        this.outputDirectory = outputDirectory;
    }

    /**
     * Zips files to specified output location
     *
     * @throws IOException threw when output directory location or file not found
     */
    public void zip() throws IOException {
        File inputFile = new File(inputDirectory);
        String path = inputFile.getName();

        // The output is opened before the input is checked, so a missing or empty input still
        // leaves an empty archive once closed.
        createZip();

        // A single file becomes one entry under its own name. A directory's own name is not used
        // as a prefix, so its children sit at the archive root.
        if (inputFile.isFile()) {
            zipDirectory(inputFile, path);
        } else {
            // listFiles() returns null when the path is not a directory or cannot be read.
            if (inputFile.listFiles() != null) {
                for (File file : Objects.requireNonNull(inputFile.listFiles())) {
                    zipDirectory(file, file.getName());
                }
            }
        }
    }

    /**
     * This will close all the dependent streams<br>
     * Calling this directly is not advised, use {@link ZAOPArchiveCreator#close} instead
     *
     * @throws IOException threw when IO operation fails or it is interrupted
     */
    @Deprecated
    public void closeAll() throws IOException {
        this.close();
    }

    /**
     * This will close all the dependent streams<br>
     *
     * @throws IOException threw when IO operation fails or it is interrupted
     */
    @Override
    public void close() throws IOException {
        // zos must close first so it writes the archive's trailing directory through bos and fos.
        // The null checks cover a failure partway through createZip.
        if (zos != null) {
            zos.close();
        }
        if (bos != null) {
            bos.close();
        }
        if (fos != null) {
            fos.close();
        }
    }

    /**
     * Creates the zip output stream for zipping
     *
     * @throws IOException when the stream to the output zip file cannot be opened
     */
    private void createZip() throws IOException {
        File file = new File(outputDirectory);
        File parentDir = file.getParentFile();

        // The mkdirs result is ignored; if it fails, the FileOutputStream below throws instead.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        fos = new FileOutputStream(file);
        bos = new BufferedOutputStream(fos, BUFFER_SIZE);
        zos = new ZipOutputStream(bos);
        zos.setLevel(Deflater.BEST_SPEED);
    }

    /**
     * Zips the given file, or the files in the given directory recursively
     *
     * @param inputFile File to be zipped, or directory whose files are to be zipped
     * @param path      Entry name of the file, or prefix for the entries of the directory's files
     */
    private void zipDirectory(File inputFile, String path) throws IOException {
        // Paths that are neither a file nor a directory are skipped. Empty directories add no
        // entry.
        if (inputFile.isFile()) {
            addToZipDirectory(inputFile, path);
        } else if (inputFile.isDirectory()) {
            if (inputFile.listFiles() != null) {
                for (File f : Objects.requireNonNull(inputFile.listFiles())) {
                    // Entry names grow per level, e.g. "logs" + "/" + "a.txt".
                    zipDirectory(f, path + "/" + f.getName());
                }
            }
        }
    }

    /**
     * Adds files to the ZIP output
     *
     * @param inputFile file that needs to be added to the ZIP Output
     * @param path      name that needs to be in the ZIP archive for the given file
     * @see ZAOPArchiveCreator#zipDirectory
     */
    private void addToZipDirectory(File inputFile, String path) throws IOException {
        try (
                FileInputStream fis = new FileInputStream(inputFile);
                BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE)
        ) {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry = new ZipEntry(path);

            entry.setTime(inputFile.lastModified());
            zos.putNextEntry(entry);

            int length;
            while ((length = bis.read(buffer)) >= 0) {
                zos.write(buffer, 0, length);
            }

            zos.closeEntry();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error zipping file: {0} , Cause: {1}, Message: {2}",
                    new Object[]{inputFile.getName(), e.getCause(), e.getMessage()}
            );
            throw e;
        }
    }
}
