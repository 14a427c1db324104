package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.tool.ExtractDataFromMongoDB;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import zr.org.apache.commons.csv.CSVPrinter;

/**
 * The advanced tool's MongoDB source: one connection for the run, then for each query the
 * cursor over its documents, written as CSV in the upload tool's way.
 */
public class MongoDB
{
	private static MongoClient client;
	private static ServerAddress address;
	private InfoFromXML info;
	private DBCursor cursor;
	private List<String> fields;
	private String emptyForNull;
	private boolean colsHasDateType;

	/**
	 * @param sysProperties the tool's system settings, of which the MongoDB source needs none
	 */
	public MongoDB(Properties sysProperties)
	{
	}

	public DB getDB(String hostName, String port, String dbName)
	{
		address = new ServerAddress(hostName, port == null || port.isEmpty() ? ServerAddress.defaultPort() : Integer.parseInt(port));
		client = new MongoClient(address);
		return client.getDB(dbName);
	}

	/**
	 * Connects again as the user, when one is named, and tells whether the database accepts
	 * the user name and password.
	 */
	public boolean userValidate(String userName, String password, DB db)
	{
		if (userName == null || userName.isEmpty())
		{
			return true;
		}
		closeMongoClientObj();
		client = new MongoClient(address, MongoCredential.createCredential(userName, db.getName(), password.toCharArray()), MongoClientOptions.builder().build());
		try
		{
			client.getDB(db.getName()).command("dbStats").throwOnError();
			return true;
		}
		catch (MongoException e)
		{
			return false;
		}
	}

	public DBCollection getCollection(DB db, String collectionName)
	{
		return client.getDB(db.getName()).getCollection(collectionName);
	}

	/**
	 * Opens the cursor over the query's documents and finds whether its fields hold dates.
	 */
	public void executeQuery(InfoFromXML info, DBCollection dbCollection, String setEmptyForNull)
	{
		this.info = info;
		DBObject query = ExtractDataFromMongoDB.getQuery(info.getQuery());
		fields = ExtractDataFromMongoDB.getFields(dbCollection, query, info.getFields());
		emptyForNull = "true".equalsIgnoreCase(setEmptyForNull) ? "" : "null";
		DBObject first = dbCollection.findOne(query);
		colsHasDateType = info.getExtractDateFromObjectId();
		for (String field : fields)
		{
			colsHasDateType |= first != null && first.get(field) instanceof Date;
		}
		cursor = dbCollection.find(query);
	}

	public boolean isColsHasDateType()
	{
		return colsHasDateType;
	}

	InfoFromXML getInfo()
	{
		return info;
	}

	List<String> getHeader()
	{
		return ExtractDataFromMongoDB.getHeader(fields, info.getAlias(), info.getExtractDateFromObjectId() ? info.getExtractedDateColumnName() : null);
	}

	boolean printRow(CSVPrinter out) throws Exception
	{
		if (!cursor.hasNext())
		{
			return false;
		}
		ExtractDataFromMongoDB.printRow(out, cursor.next(), fields, emptyForNull, false, info.getExtractDateFromObjectId());
		return true;
	}

	void closeCursor()
	{
		cursor.close();
	}

	public void closeMongoClientObj()
	{
		if (client != null)
		{
			client.close();
			client = null;
		}
	}
}
