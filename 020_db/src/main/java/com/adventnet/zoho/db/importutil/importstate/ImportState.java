package com.adventnet.zoho.db.importutil.importstate;

public class ImportState {
    public String totalSuccAndWarnRows;

    public String totalRows;

    public String totalCols;

    public String succCols;

    public String objId;

    public String impIdStr;

    public void batchFinished(long id, boolean flag, long id2, long id3, long id4) {
        throw new UnsupportedOperationException("ImportState.batchFinished not written yet");
    }

    public String getCurrentBatchCount() {
        throw new UnsupportedOperationException("ImportState.getCurrentBatchCount not written yet");
    }

    public static boolean isItZDBImportStateRelatedException(Exception exception) {
        throw new UnsupportedOperationException("ImportState.isItZDBImportStateRelatedException not written yet");
    }

    public static ImportState nextImport(Long id, String name) {
        throw new UnsupportedOperationException("ImportState.nextImport not written yet");
    }

    public static ImportState startImport(Long id, String name, boolean flag, String name3) {
        throw new UnsupportedOperationException("ImportState.startImport not written yet");
    }

    public void throwExceptionIfItIsNotMyImport() {
        throw new UnsupportedOperationException("ImportState.throwExceptionIfItIsNotMyImport not written yet");
    }

    public void updateCanOverRideToNotAllowed() {
        throw new UnsupportedOperationException("ImportState.updateCanOverRideToNotAllowed not written yet");
    }
}
