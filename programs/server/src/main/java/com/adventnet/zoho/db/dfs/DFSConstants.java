/*
 * Shared constants for the DFS package. They cover column positions in the per-user file query
 * result, error codes for that lookup, and the local directory for DFS files.
 */
package com.adventnet.zoho.db.dfs;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.io.File;

/**
 * Constants collection<br>
 *
 */
public interface DFSConstants {
    /**
     * Positions 0 to 7 index the row that ZDBDFSUserFileServlet gets from its ZDBGetDFSByUser
     * query, and each one must match that query's column order.
     */
    public static final int USR_FILE_ID=0;
    public static final int USR_OWNER_ZUID=1;
    public static final int USR_BLOCK_ID=2;
    public static final int USR_FILEPATH=3;
    public static final int USR_USERZUID=4;
    public static final int USR_KEY=5;
    public static final int USR_ISENCRYPTED=6;
    public static final int USR_ISFILEIDENCRYPTION=7;
    public static final Long DEF_NULL_OBJID = -10L;
    public static final int SCHEDULE_COUNTER_LIMIT=3;
	public static final int FILE_NOT_DELETED_COUNTER=4;

    /**
     * Error codes and error strings
     */
    public static final ZDBErrorCode DFS_USR_NOSUCH_FILE=new ZDBErrorCode(17001,"NO_SUCH_USR_FILE","zrpt.javaerr.dfs.dfs_usr_nosuch_file",400);
    public static final ZDBErrorCode DFS_USR_NOPERMISSION=new ZDBErrorCode(17002,"NO_SUCH_USR_FILE","zrpt.javaerr.dfs.dfs_usr_nopermission",400);
    /**
     * The path is relative: on-premise builds use "qbdFiles" joined with the platform separator,
     * and other builds use the fixed "../dfsFiles".
     */
    public static final String DFSDIR = ZDBUtil.IS_ONPREMISE_BUILD ? ".."+File.separator+"qbdFiles" : "../dfsFiles";
}
