package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZDBQueryTableErrorCodes {
    public static final ZDBErrorCode ZDB_QT_FAILURE_INVOLVING_FORMULA_COLUMN = new ZDBErrorCode(3000, "ZDB_QT_FAILURE_INVOLVING_FORMULA_COLUMN", "zrpt.javaerr.querytable.zdb_qt_failure_involving_formula_column", 500);

    public static final ZDBErrorCode UNSUPPORTED_MYSQL_FN = new ZDBErrorCode(3001, "UNSUPPORTED_MYSQL_FN", "zrpt.javaerr.querytable.unsupported_mysql_fn", 400);

    public static final ZDBErrorCode UNEXPECTED_ERROR = new ZDBErrorCode(3002, "UNEXPECTED_ERROR", "zrpt.javaerr.querytable.unexpected_error", 500);

    public static final ZDBErrorCode REFERENCE_EXISTS = new ZDBErrorCode(3003, "REFERENCE_EXISTS", "zrpt.javaerr.querytable.reference_exists", 400);

    public static final ZDBErrorCode INVALID_GROUP_FUNC_USE = new ZDBErrorCode(7414, "INVALID_GROUP_FUNC_USE", "zrpt.javaerr.querytable.invalid_group_func_use", 400);

    public static final ZDBErrorCode ARGUMENT_COUNT_MISMATCH = new ZDBErrorCode(3005, "ARGUMENT_COUNT_MISMATCH", "zrpt.javaerr.querytable.argument_count_mismatch", 400);

    public static final ZDBErrorCode ZDB_ALIASNAME_SIZE_EXCEEDED_IN_RENAME = new ZDBErrorCode(3006, "ZDB_ALIASNAME_SIZE_EXCEEDED_IN_RENAME", "zrpt.javaerr.querytable.zdb_aliasname_size_exceeded_in_rename", 400);

    public static final ZDBErrorCode ZDB_DUPL_MYSQL_DISP_COL_FOUND_AFTER_RENAME = new ZDBErrorCode(3007, "ZDB_DUPL_MYSQL_DISP_COL_FOUND_AFTER_RENAME", "zrpt.javaerr.querytable.zdb_dupl_mysql_disp_col_found_after_rename", 400);

    public static final ZDBErrorCode ZDB_DUPL_MYSQL_DISP_COL_FOUND_BEFORE_RENAME = new ZDBErrorCode(3008, "ZDB_DUPL_MYSQL_DISP_COL_FOUND_BEFORE_RENAME", "zrpt.javaerr.querytable.zdb_dupl_mysql_disp_col_found_before_rename", 400);

    public static final ZDBErrorCode ZDB_INVALID_COL_FOUND_IN_RENAME = new ZDBErrorCode(3009, "ZDB_INVALID_COL_FOUND_IN_RENAME", "zrpt.javaerr.querytable.zdb_invalid_col_found_in_rename", 400);

    public static final ZDBErrorCode ZDB_RENAMING_BASECOL_NOT_ALLOWED = new ZDBErrorCode(3010, "ZDB_RENAMING_BASECOL_NOT_ALLOWED", "zrpt.javaerr.querytable.zdb_renaming_basecol_not_allowed", 400);

    public static final ZDBErrorCode INVALID_SQL_QUERY = new ZDBErrorCode(3011, "INVALID_SQL_QUERY", "zrpt.javaerr.querytable.invalid_sql_query", 400);

    public static final ZDBErrorCode INVALID_TABLE_IN_QUERY = new ZDBErrorCode(7427, "INVALID_TABLE_IN_QUERY", "zrpt.javaerr.querytable.invalid_table_in_query", 400);

    public static final ZDBErrorCode INVALID_COLUMN_IN_QUERY = new ZDBErrorCode(7407, "INVALID_COLUMN_IN_QUERY", "zrpt.javaerr.querytable.invalid_column_in_query", 400);

    public static final ZDBErrorCode AMBIGUOUS_COLUMN_IN_QUERY = new ZDBErrorCode(3014, "AMBIGUOUS_COLUMN_IN_QUERY", "zrpt.javaerr.querytable.ambiguous_column_in_query", 400);

    public static final ZDBErrorCode DUPLICATE_COLUMN_IN_QUERY = new ZDBErrorCode(3015, "DUPLICATE_COLUMN_IN_QUERY", "zrpt.javaerr.querytable.duplicate_column_in_query", 400);

    public static final ZDBErrorCode QUERY_EXECUTION_FAILED = new ZDBErrorCode(3016, "QUERY_EXECUTION_FAILED", "zrpt.javaerr.querytable.query_execution_failed", 400);

    public static final ZDBErrorCode INVALID_FORMULA_EXPRESSION = new ZDBErrorCode(3017, "INVALID_FORMULA_EXPRESSION", "zrpt.javaerr.querytable.invalid_formula_expression", 400);
}
