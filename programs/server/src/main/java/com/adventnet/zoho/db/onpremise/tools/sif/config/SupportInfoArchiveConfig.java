package com.adventnet.zoho.db.onpremise.tools.sif.config;

import com.adventnet.zoho.db.onpremise.tools.sif.ZipSources;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings of the support archive (conf/zipsources.json): where it goes, its name, and for the
 * trimmed and complete archives and for both, the items to put in and the file extensions to leave out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupportInfoArchiveConfig {

    @JsonProperty("destination_directory")
    private String destinationDirectory;
    @JsonProperty("output_folder_name")
    private String outputFolderName;
    @JsonProperty("trimmed_items_to_archive")
    private ZipSources[] trimmedItems;
    @JsonProperty("trimmed_ignore_file_extn")
    private String[] trimmedIgnored;
    @JsonProperty("complete_items_to_archive")
    private ZipSources[] completeItems;
    @JsonProperty("complete_ignore_file_extn")
    private String[] completeIgnored;
    @JsonProperty("both_items_to_archive")
    private ZipSources[] bothItems;
    @JsonProperty("both_ignore_file_extn")
    private String[] bothIgnored;

    public String getDestinationDirectory() {
        return destinationDirectory;
    }

    public String getOutputFolderName() {
        return outputFolderName;
    }

    /** The items of the trimmed or complete archive, then those of both. */
    public List<ZipSources> getItemsToArchive(boolean isTrimmedMode) {
        List<ZipSources> items = new ArrayList<>();
        ZipSources[] modeItems = isTrimmedMode ? trimmedItems : completeItems;
        if (modeItems != null) {
            items.addAll(Arrays.asList(modeItems));
        }
        if (bothItems != null) {
            items.addAll(Arrays.asList(bothItems));
        }
        return items;
    }

    /** The file extensions left out of the trimmed or complete archive, with those left out of both. */
    public List<String> getIgnoredExtensions(boolean isTrimmedMode) {
        List<String> ignored = new ArrayList<>();
        String[] modeIgnored = isTrimmedMode ? trimmedIgnored : completeIgnored;
        if (modeIgnored != null) {
            ignored.addAll(Arrays.asList(modeIgnored));
        }
        if (bothIgnored != null) {
            ignored.addAll(Arrays.asList(bothIgnored));
        }
        return ignored;
    }
}
