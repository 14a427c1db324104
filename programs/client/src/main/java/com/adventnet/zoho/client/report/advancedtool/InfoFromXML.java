package com.adventnet.zoho.client.report.advancedtool;

import java.util.ArrayList;
import java.util.List;

/**
 * One Query element of the queries file: where its rows go, how they are imported and batched,
 * the MongoDB collection settings, and the earlier queries whose uploads must finish first.
 */
public class InfoFromXML
{
	private int id;
	private String query;
	private String dbName;
	private String tableName;
	private String importType;
	private String matchingCols;
	private String selectCols;
	private int skipTop;
	private int batchSize;
	/** How many written batches may wait for their upload. */
	private int queueSize = 5;
	/** "false" sends all rows in one request. */
	private String batchImport = "true";
	private String collectionName;
	private String fields;
	private String alias;
	private Boolean extractDateFromObjectId = Boolean.FALSE;
	private String extractedDateColumnName;
	private final List<Integer> dependentQueries = new ArrayList<Integer>();

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getQuery() { return query; }
	public void setQuery(String query) { this.query = query; }
	public String getDbName() { return dbName; }
	public void setDbName(String dbName) { this.dbName = dbName; }
	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public String getImportType() { return importType; }
	public void setImportType(String importType) { this.importType = importType; }
	public String getMatchingCols() { return matchingCols; }
	public void setMatchingCols(String matchingCols) { this.matchingCols = matchingCols; }
	public String getSelectCols() { return selectCols; }
	public void setSelectCols(String selectCols) { this.selectCols = selectCols; }
	public int getSkipTop() { return skipTop; }
	public void setSkipTop(int skipTop) { this.skipTop = skipTop; }
	public int getBatchSize() { return batchSize; }
	public void setBatchSize(int batchSize) { this.batchSize = batchSize; }
	public int getQueueSize() { return queueSize; }
	public void setQueueSize(int queueSize) { this.queueSize = queueSize; }
	public String getBatchImport() { return batchImport; }
	public void setBatchImport(String batchImport) { this.batchImport = batchImport; }
	public String getCollectionName() { return collectionName; }
	public void setCollectionName(String collectionName) { this.collectionName = collectionName; }
	public String getFields() { return fields; }
	public void setFields(String fields) { this.fields = fields; }
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public Boolean getExtractDateFromObjectId() { return extractDateFromObjectId; }
	public void setExtractDateFromObjectId(Boolean extractDateFromObjectId) { this.extractDateFromObjectId = extractDateFromObjectId; }
	public String getExtractedDateColumnName() { return extractedDateColumnName; }
	public void setExtractedDateColumnName(String extractedDateColumnName) { this.extractedDateColumnName = extractedDateColumnName; }
	/** The ids of the earlier queries into the same or a related table. */
	public List<Integer> getDependentQueries() { return dependentQueries; }
}
