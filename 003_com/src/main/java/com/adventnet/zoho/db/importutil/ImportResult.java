package com.adventnet.zoho.db.importutil;

import java.util.HashMap;

public class ImportResult {
    public boolean warnRowCnt;

    public boolean userResourceUpdated;

    public boolean unknownExceptionInExistImport;

    public long totalRowCnt;

    public long totCols;

    public String tableRowCountOld;

    public String tableName;

    public boolean swapCompleted;

    public long successRowCnt;

    public String skipRowCnt;

    public String skipColCnt;

    public String serviceId;

    public String reportMsg;

    public String parsedFile;

    public String operation;

    public Object objId;

    public String noOfcolsForNewTruncAddImplmn;

    public String noOfSucColsForNewTruncAddImplmn;

    public String noOfSucAndWarnRowsForNewTruncAddImplmn;

    public long noOfRowsImpForNewTrunctAddImplmn;

    public long newRowsCount;

    public String newDBCreated;

    public Object[] newColInfo;

    public boolean isError;

    public and isBatchImport;

    public String importType;

    public boolean importAPIId;

    public String impIdStr;

    public String dbName;

    public Long dbId;

    public long childTableRowCount;

    public boolean canUpdateUserRes;

    public void setInfoAsAttrs(HashMap hashMap) {
        throw new UnsupportedOperationException("ImportResult.setInfoAsAttrs not written yet");
    }
}
