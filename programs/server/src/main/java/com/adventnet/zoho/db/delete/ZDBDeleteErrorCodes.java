package com.adventnet.zoho.db.delete;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZDBDeleteErrorCodes {
    public static final ZDBErrorCode USER_ALREADY_CLOSED_ACCOUNT = new ZDBErrorCode(2100, "USER_ALREADY_CLOSED_ACCOUNT", "zrpt.javaerr.delete.user_already_closed_account", 400);

    public static final ZDBErrorCode DROP_USER_TABLE_ERROR = new ZDBErrorCode(2101, "DROP_USER_TABLE_ERROR", "zrpt.javaerr.delete.drop_user_table_error", 500);

    public static final ZDBErrorCode DROP_SRL_TABLE_ERROR = new ZDBErrorCode(2102, "DROP_SRL_TABLE_ERROR", "zrpt.javaerr.delete.drop_srl_table_error", 500);

    public static final ZDBErrorCode DELETE_VIEW_ERROR = new ZDBErrorCode(2103, "DELETE_VIEW_ERROR", "zrpt.javaerr.delete.delete_view_error", 500);

    public static final ZDBErrorCode DB_STATUS_NOT_CHAMGED = new ZDBErrorCode(2104, "DB_STATUS_NOT_CHAMGED", "zrpt.javaerr.delete.db_status_not_chamged", 400);

    public static final ZDBErrorCode DELETE_TABLE_ERROR = new ZDBErrorCode(2105, "DELETE_TABLE_ERROR", "zrpt.javaerr.delete.delete_table_error", 500);

    public static final ZDBErrorCode TBL_STATUS_NOT_CHAMGED = new ZDBErrorCode(2106, "TBL_STATUS_NOT_CHAMGED", "zrpt.javaerr.delete.tbl_status_not_chamged", 400);

    public static final ZDBErrorCode DELETE_DB_ERROR = new ZDBErrorCode(2107, "DELETE_DB_ERROR", "zrpt.javaerr.delete.delete_db_error", 500);

    public static final ZDBErrorCode DELETE_DB_ERR_FOR_USER = new ZDBErrorCode(2108, "DELETE_DB_ERR_FOR_USER", "zrpt.javaerr.delete.delete_db_err_for_user", 500);
}
