package com.adventnet.zoho.db.importutil;

import java.util.HashMap;

/** The outcome of one import: rows and columns taken, warned and skipped, and the report of it. */
public class ImportResult {
    public long warnRowCnt;
    public boolean userResourceUpdated;
    public Exception unknownExceptionInExistImport;
    public long totalRowCnt;
    public long totCols;
    public long tableRowCountOld;
    public String tableName;
    public boolean swapCompleted;
    public long successRowCnt;
    public long skipRowCnt;
    public long skipColCnt;
    public long serviceId;
    public StringBuilder reportMsg = new StringBuilder();
    public String parsedFile;
    public String operation;
    public Long objId;
    public int noOfcolsForNewTruncAddImplmn;
    public int noOfSucColsForNewTruncAddImplmn;
    public int noOfSucAndWarnRowsForNewTruncAddImplmn;
    public long noOfRowsImpForNewTrunctAddImplmn = -1;
    public long newRowsCount;
    public int newDBCreated;
    public Object[] newColInfo;
    public boolean isError;
    public boolean isBatchImport;
    public String importType;
    public long importAPIId;
    public String impIdStr;
    public String dbName;
    public Long dbId;
    public long childTableRowCount;
    public boolean canUpdateUserRes = true;

    /**
     * Puts the counts of the import into the map under the IM_ keys the import pages and the
     * stored import details read.
     */
    public void setInfoAsAttrs(HashMap map) {
        map.put("IM_OBJID", objId);
        map.put("IM_TOTALCOL", totCols);
        map.put("IM_SUCCESSCOL", totCols - skipColCnt);
        map.put("IM_TOTAL", totalRowCnt);
        map.put("IM_SUCCESS", successRowCnt);
        map.put("IM_WARN", warnRowCnt);
        map.put("IM_FAIL", skipRowCnt);
        map.put("IM_ABORTED", "aborted".equals(operation));
    }
}
