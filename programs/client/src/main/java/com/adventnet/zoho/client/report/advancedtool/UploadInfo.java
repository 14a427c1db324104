package com.adventnet.zoho.client.report.advancedtool;

/**
 * The progress of one query: the state of its writing and of its upload (the AdvancedUploader
 * NOT_STARTED to ERROR states) and the rows each has handled.
 */
public class UploadInfo
{
	private int queryId;
	private String dbName;
	private String tableName;
	private volatile int writeStatus = AdvancedUploader.NOT_STARTED;
	private volatile int uploadStatus = AdvancedUploader.NOT_STARTED;
	volatile long rowsWritten;
	volatile long rowsUploaded;

	public int getQueryId() { return queryId; }
	public void setQueryId(int queryId) { this.queryId = queryId; }
	public String getDbName() { return dbName; }
	public void setDbName(String dbName) { this.dbName = dbName; }
	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public int getWriteStatus() { return writeStatus; }
	public void setWriteStatus(int writeStatus) { this.writeStatus = writeStatus; }
	public int getUploadStatus() { return uploadStatus; }
	public void setUploadStatus(int uploadStatus) { this.uploadStatus = uploadStatus; }
}
