/*
 * Error codes for DFS requests, numbered 7632 to 7638. Each gives a numeric code, a short name, a
 * message key and a final number, which is 400 for all of them except DFS_UNABLE_TO_DEL.
 */
package com.adventnet.zoho.db.dfs;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/**
 * Error code collection at dfs package level.<br>
 *
 */
public interface ZDBDFSErrorCodes
{
	/**
	 * Codes 7632 and 7633 take their message keys from the common prefix, not the dfs one.
	 */
	public static final ZDBErrorCode DB_REQUIRE_PARAM = new ZDBErrorCode(
		7632, "MISSING_PARAM", "zrpt.javaerr.common.db_require_param", 400);
	public static final ZDBErrorCode DFS_FILENAME_NOT_SENT = new ZDBErrorCode(
		7633, "FILENAME_NOT_SENT", "zrpt.javaerr.common.dfs_filename_not_sent",400);
	public static final ZDBErrorCode DFS_ILLEGAL_OBJID = new ZDBErrorCode(
		7634, "ILLEGAL_OBJID", "zrpt.javaerr.common.dfs_illegal_objid", 400);
	public static final ZDBErrorCode DFS_NO_PERMISSION = new ZDBErrorCode(7635,
		"NOT_PERMITED", "zrpt.javaerr.dfs.dfs_no_permission",400);
	public static final ZDBErrorCode DFS_MIME_TYPE_ERROR = new ZDBErrorCode(
		7636, "UNKNOWN_MIMETYPE", "zrpt.javaerr.common.dfs_mime_type_error",400);
	public static final ZDBErrorCode DFS_NO_TXN = new ZDBErrorCode(7637,
		"NOT_INTRANSACTION", "zrpt.javaerr.dfs.dfs_no_txn",400);
	/**
	 * This is the only entry whose last argument is 500 instead of 400.
	 */
	public static final ZDBErrorCode DFS_UNABLE_TO_DEL = new ZDBErrorCode(7638,
		"FILE_NOT_DELETED_IN_DFS", "zrpt.javaerr.dfs.dfs_unable_to_del", 500);
}
