package com.adventnet.zoho.client.report.advancedtool;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import zr.org.apache.commons.csv.CSVPrinter;

/**
 * One query's rows on their way to the server: its WriterThread writes them from the source
 * into batch files, its ImportThread sends the files, which wait for it in a queue of the
 * query's queue size.
 */
public abstract class Uploader
{
	/** Put in the queue after the last batch file. */
	static final File END = new File("");

	protected final InfoFromXML info;
	/** This query's own copy of the import settings. */
	protected final HashMap<String, Object> csvParams;
	final BlockingQueue<File> batches;

	protected Uploader(InfoFromXML info, HashMap<String, Object> csvParams)
	{
		this.info = info;
		this.csvParams = new HashMap<String, Object>(csvParams);
		this.batches = new ArrayBlockingQueue<File>(Math.max(1, info.getQueueSize()));
	}

	/** The column names for the CSV header. */
	protected abstract List<String> getHeader() throws Exception;

	/** Writes the next row; false when no row is left. */
	protected abstract boolean printRow(CSVPrinter out) throws Exception;

	/** Releases the source once all rows are written. */
	protected void close() throws Exception
	{
	}
}
