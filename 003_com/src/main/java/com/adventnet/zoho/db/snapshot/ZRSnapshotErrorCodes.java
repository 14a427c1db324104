package com.adventnet.zoho.db.snapshot;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZRSnapshotErrorCodes {
    public static final ZDBErrorCode VIEWCOL_USED_IN_SNAPSHOT = new ZDBErrorCode(2900, "VIEWCOL_USED_IN_SNAPSHOT", "zrpt.javaerr.snapshot.viewcol_used_in_snapshot", 400);

    public static final ZDBErrorCode SNAPSHOT_CANNOT_ADD_COLUMNS_COLUMNS_SHELF = new ZDBErrorCode(2901, "SNAPSHOT_CANNOT_ADD_COLUMNS_COLUMNS_SHELF", "zrpt.javaerr.snapshot.snapshot_cannot_add_columns_columns_shelf", 400);
}
