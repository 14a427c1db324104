package com.adventnet.zoho.client.report.advancedtool;

import java.util.HashMap;
import java.util.List;

import zr.org.apache.commons.csv.CSVPrinter;

/**
 * The documents of a MongoDB query opened by MongoDB.executeQuery.
 */
public class MongoDBUploader extends Uploader
{
	private final MongoDB mongo;

	public MongoDBUploader(MongoDB mongo, HashMap<String, Object> csvParams)
	{
		super(mongo.getInfo(), csvParams);
		this.mongo = mongo;
	}

	protected List<String> getHeader()
	{
		return mongo.getHeader();
	}

	protected boolean printRow(CSVPrinter out) throws Exception
	{
		return mongo.printRow(out);
	}

	protected void close()
	{
		mongo.closeCursor();
	}
}
