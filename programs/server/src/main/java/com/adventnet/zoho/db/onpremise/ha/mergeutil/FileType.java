package com.adventnet.zoho.db.onpremise.ha.mergeutil;

/**
 * Kinds of configuration file that can be merged, by their file extension.
 */
public enum FileType {

    PROPERTIES("properties");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
