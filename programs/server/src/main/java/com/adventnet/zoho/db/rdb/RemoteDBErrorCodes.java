/*
 * Error codes for remote database failures, each built from a number in the 1701 to 1712 range, a
 * name, a message and a trailing 400 or 500. Some messages are i18n keys, others are literal text.
 */
package com.adventnet.zoho.db.rdb;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public interface RemoteDBErrorCodes {

	    public static final ZDBErrorCode RDB_PARENT_NOT_PRESENT = new ZDBErrorCode(1701, "RDB_PARENT_NOT_PRESENT", "zrpt.javaerr.rdb.parent_not_found", 400);
	    public static final ZDBErrorCode RDB_QUERY_ERROR = new ZDBErrorCode(1702, "RDB_QUERY_ERROR",  "zrpt.javaerr.rdb.query_error", 400);
	    public static final ZDBErrorCode RDB_FORBIDDEN_HOST = new ZDBErrorCode(1703, "RDB_FORBIDDEN_HOST", "This hostname is forbidden!", 400);
	    /**
	     * The {0} placeholder takes the SQL error detail.
	     */
	    public static final ZDBErrorCode RDB_SQL_ERROR = new ZDBErrorCode(1704, "RDB_SQL_ERROR", "SQL Error: {0}. Please do a sync.", 400);
	    public static final ZDBErrorCode RDBTABLE_NAME_DUPLICATED = new ZDBErrorCode(1705, "META_RDBTABLE_NAME_DUPLICATED", "zrpt.javaerr.metadata.rdbtable_name_duplicated", 400);
	    public static final ZDBErrorCode RDBCOLUMN_NAME_DUPLICATED = new ZDBErrorCode(1706, "META_RDBCOLUMN_NAME_DUPLICATED", "zrpt.javaerr.metadata.rdbcolumn_name_duplicated", 400);
	    public static final ZDBErrorCode RDB_META_ERROR_ADMIN = new ZDBErrorCode(1707, "RDB_META_ERROR_ADMIN", "zrpt.javaerr.rdb.viewnotaccess_admin",400);
	    public static final ZDBErrorCode RDB_META_ERROR_SHARE = new ZDBErrorCode(1708, "RDB_META_ERROR_SHARE", "zrpt.javaerr.rdb.viewnotaccess_share",400);
	    /**
	     * The whole message is the {0} argument.
	     */
	    public static final ZDBErrorCode RDB_QA_ERROR_CODE = new ZDBErrorCode(1709, "RDB_QA_ERROR", "{0}",500);
	    public static final ZDBErrorCode RDB_UNKNOWN_HOST = new ZDBErrorCode(1710, "RDB_UNKNOWN_HOST", "This hostname could not be determined!", 400);
	    /**
	     * This code reuses the name of 1707 but has its own number and message key.
	     */
	    public static final ZDBErrorCode RDB_META_ERROR_ADMIN_NEW = new ZDBErrorCode(1711, "RDB_META_ERROR_ADMIN", "zrpt.javaerr.rdb.viewnotaccess_admin_new",400);
	    public static final ZDBErrorCode RDB_SERVICE_NAME_NOTVALID = new ZDBErrorCode(1712, "RDB_SERVICE_NAME_NOTVALID", "zrpt.javaerr.conn_service_name_invalid",500);
	    /**
	     * This code shares the number 1712 with the service-name code, so only the name and
	     * message key tell the two apart.
	     */
	    public static final ZDBErrorCode RDB_DB_NAME_NOTVALID = new ZDBErrorCode(1712, "RDB_DB_NAME_NOTVALID", "zrpt.javaerr.rdb_db_name_invalid",500);
}
