package com.adventnet.zoho.db.snapshot;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZRSnapshotErrorCodes {
    public static final ZDBErrorCode VIEWCOL_USED_IN_SNAPSHOT = new ZDBErrorCode(2900, "VIEWCOL_USED_IN_SNAPSHOT", "zrpt.javaerr.snapshot.viewcol_used_in_snapshot", 400);

    public static final ZDBErrorCode SNAPSHOT_CANNOT_ADD_COLUMNS_COLUMNS_SHELF = new ZDBErrorCode(2901, "SNAPSHOT_CANNOT_ADD_COLUMNS_COLUMNS_SHELF", "zrpt.javaerr.snapshot.snapshot_cannot_add_columns_columns_shelf", 400);

    public static final ZDBErrorCode SNAPSHOT_ANOTHER_RUN_INPROGRESS = new ZDBErrorCode(2902, "SNAPSHOT_ANOTHER_RUN_INPROGRESS", "zrpt.javaerr.snapshot.snapshot_another_run_inprogress", 400);

    public static final ZDBErrorCode SNAPSHOT_COLUMNS_IN_COLUMN_SHELF = new ZDBErrorCode(2903, "SNAPSHOT_COLUMNS_IN_COLUMN_SHELF", "zrpt.javaerr.snapshot.snapshot_columns_in_column_shelf", 400);

    public static final ZDBErrorCode SNAPSHOT_COUNT_EXCEED = new ZDBErrorCode(2904, "SNAPSHOT_COUNT_EXCEED", "zrpt.javaerr.snapshot.snapshot_count_exceed", 400);

    public static final ZDBErrorCode SNAPSHOT_EXPORT_FAILED = new ZDBErrorCode(2905, "SNAPSHOT_EXPORT_FAILED", "zrpt.javaerr.snapshot.snapshot_export_failed", 500);

    public static final ZDBErrorCode SNAPSHOT_NOT_ASSOCIATED_TO_WORKSPACE = new ZDBErrorCode(2906, "SNAPSHOT_NOT_ASSOCIATED_TO_WORKSPACE", "zrpt.javaerr.snapshot.snapshot_not_associated_to_workspace", 400);

    public static final ZDBErrorCode SNAPSHOT_NOT_SUPPORTED_VIEWTYPE = new ZDBErrorCode(2907, "SNAPSHOT_NOT_SUPPORTED_VIEWTYPE", "zrpt.javaerr.snapshot.snapshot_not_supported_viewtype", 400);

    public static final ZDBErrorCode SNAPSHOT_RUN_NOW_NOT_ALLOWED = new ZDBErrorCode(2908, "SNAPSHOT_RUN_NOW_NOT_ALLOWED", "zrpt.javaerr.snapshot.snapshot_run_now_not_allowed", 400);
}
