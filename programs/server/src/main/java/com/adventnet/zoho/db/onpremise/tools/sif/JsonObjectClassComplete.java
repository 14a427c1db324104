package com.adventnet.zoho.db.onpremise.tools.sif;

import com.google.gson.annotations.SerializedName;

/**
 * The settings of conf/zipsources.json for the complete archive: where the archive goes, its name, and the
 * items ("complete_items_to_archive") and ignored file extensions ("complete_ignore_file_extn").
 */
public class JsonObjectClassComplete {

    private String destination_directory;
    private String output_folder_name;
    @SerializedName("complete_items_to_archive")
    private ZipSources[] items_to_archive;
    @SerializedName("complete_ignore_file_extn")
    private String[] ignore_file_extn;

    public String getDestination_directory() {
        return destination_directory;
    }

    /** The archive's name before its time stamp; empty means the product's name. */
    public String getOutput_folder_name() {
        return output_folder_name == null ? "" : output_folder_name;
    }

    public ZipSources[] getItems_to_archive() {
        return items_to_archive;
    }

    public String[] getIgnore_file_extn() {
        return ignore_file_extn == null ? new String[0] : ignore_file_extn;
    }
}
