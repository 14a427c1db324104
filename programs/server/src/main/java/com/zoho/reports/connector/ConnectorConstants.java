package com.zoho.reports.connector;

/**
 * Codes that the connector framework stores for connector databases and their modules, and the
 * layout of the rows it reads for them.
 */
public interface ConnectorConstants
{
	/** Sync modes: the first fetch after setup, and each later sync. */
	public static final int INITIAL_MODE = 1;
	public static final int SYNC_MODE = 2;

	/** Status of a connector database (ConnectorDBInfo.STATUS). */
	public static final int CONN_DB_CREATED = 0;
	public static final int CONN_DB_INITIAL_FAILED = 2;
	public static final int CONN_DB_SYNC_FAILED = 3;
	public static final int CONN_DB_INITIAL_SUCCESS = 100;
	public static final int CONN_DB_SYNC_SUCCESS = 200;

	/** Status of a module (ConnectorModuleInfo.STATUS). */
	public static final long CONN_MOD_TO_BE_INITIATED = 0L;
	public static final long CONN_MOD_INITIAL_IN_PROGRESS = 3L;
	public static final long CONN_MOD_INITIAL_FAILED = 5L;
	public static final long CONN_MOD_INITIAL_SUCCESS = 100L;
	public static final long CONN_MOD_SYNC_SUCCESS = 200L;
	public static final long CONN_MOD_SYNC_FAILED = 700L;

	/** Delete status of a connector database: live, deleted with its database, deleted by a plan change. */
	public static final int CONN_NOT_DELETED = 0;
	public static final int CONN_DELETED = 1;
	public static final int CONN_DELETED_BY_PLAN = 2;

	/** Columns of a connector database row, in the order its details query returns them. */
	public static final int CONN_DB_INFO_ID = 0;
	public static final int CONN_DB_DBID = 1;
	public static final int CONN_DB_STATUS = 2;
	public static final int CONN_DB_TIMEZONE = 3;
	public static final int CONN_DB_SCHTIME = 4;
	public static final int CONN_DB_FAILURECOUNT = 5;
	public static final int CONN_DB_LASTFETCHTIME = 6;
	public static final int CONN_DB_CLEANUPMONTHS = 7;
	public static final int CONN_DB_CONNECTORNAME = 8;
	public static final int CONN_DB_DELETESTATUS = 9;
	public static final int CONN_DB_LASTSUCCESSFULTIME = 10;
	public static final int CONN_DB_ZUID = 11;
	public static final int CONN_DB_SYNCNOWCOUNT = 12;
	public static final int CONN_DB_SERVICENAME = 13;

	/** Columns of a module row: as insConnectorModInfo stores them and the module queries return them. */
	public static final int CONN_MOD_INFO_ID = 0;
	public static final int CONN_MOD_DBINFO_ID = 1;
	public static final int CONN_MOD_STATUS = 2;
	public static final int CONN_MOD_OBJID = 3;
	public static final int CONN_MOD_LASTFETCHTIME = 4;
	public static final int CONN_MOD_NAME = 5;
}
