package com.adventnet.zoho.db.onpremise.ssl;

/**
 * The outcome of a download: 11 downloaded, 12 failed (any HTTP status but 200, or an error),
 * 13 the link cannot be reached, 3 proxy failure, 4 no internet connection.
 */
public class DownloadStatus {

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
