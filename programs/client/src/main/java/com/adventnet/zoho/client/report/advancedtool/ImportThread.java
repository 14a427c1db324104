package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.ImportResult;
import com.adventnet.zoho.client.report.tool.CSVUploader;
import com.adventnet.zoho.client.report.tool.SuggestError;

import java.io.File;

/**
 * Sends a query's batch files to its table as its WriterThread queues them, once the uploads of
 * the earlier queries into the same or related tables are over; at most the allowed number of
 * imports run at a time. The batches of a query form one import on the server.
 */
public class ImportThread extends Thread
{
	private final Uploader up;
	private final int id;

	public ImportThread(Uploader up)
	{
		this.up = up;
		this.id = up.info.getId();
		StatusThread.threadCreated();
		AdvancedUploader.setUploadStatus(id, AdvancedUploader.WAITING);
	}

	/**
	 * A slot is free, the query's writing has begun and the queries it depends on are uploaded.
	 */
	private boolean canStart()
	{
		if (AdvancedUploader.noOfImportThreadsRunning >= AdvancedUploader.noOfThreadsAllowed || AdvancedUploader.getWriteStatus(id) < AdvancedUploader.IN_PROGRESS)
		{
			return false;
		}
		for (Integer dep : up.info.getDependentQueries())
		{
			if (AdvancedUploader.getUploadStatus(dep) < AdvancedUploader.COMPLETED)
			{
				return false;
			}
		}
		return true;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				synchronized (AdvancedUploader.class)
				{
					if (canStart())
					{
						AdvancedUploader.noOfImportThreadsRunning++;
						break;
					}
				}
				Thread.sleep(100);
			}
			try
			{
				upload();
			}
			finally
			{
				synchronized (AdvancedUploader.class)
				{
					AdvancedUploader.noOfImportThreadsRunning--;
				}
			}
		}
		catch (Exception ex)
		{
			AdvancedUploader.setUploadStatus(id, AdvancedUploader.ERROR);
			AdvancedUploader.logException(ex, "\nError in uploading the rows of query #" + id + " into " + up.info.getDbName() + " / " + up.info.getTableName() + ".", SuggestError.ERROR_ON_UPLOAD);
			try
			{
				// The writer may still be putting batches: take them so it can finish.
				for (File f = up.batches.take(); f != Uploader.END; f = up.batches.take())
				{
					f.delete();
				}
			}
			catch (InterruptedException ie)
			{
			}
		}
		finally
		{
			StatusThread.threadEnded();
		}
	}

	private void upload() throws Exception
	{
		AdvancedUploader.setUploadStatus(id, AdvancedUploader.IN_PROGRESS);
		CSVUploader.StandAloneClient rc = AdvancedUploader.getRc();
		InfoFromXML info = up.info;
		String uri = rc.getURI((String) up.csvParams.get("DBOWNER_EMAIL_ADDRESS"), info.getDbName(), info.getTableName());
		boolean single = "false".equalsIgnoreCase(info.getBatchImport());
		UploadInfo stat = AdvancedUploader.getLogInfo(id);
		String importId = null;
		File file = up.batches.take();
		while (file != Uploader.END)
		{
			File next = single ? Uploader.END : up.batches.take();
			ImportResult ir;
			try
			{
				ir = single ? rc.importData(uri, info.getImportType(), file, up.csvParams, true) : rc.importBatch(uri, info.getImportType(), file, up.csvParams, importId, next == Uploader.END);
			}
			finally
			{
				file.delete();
			}
			importId = ir.getImportId();
			stat.rowsUploaded = ir.getSuccessRowCount();
			if (ir.getRowsWithWarningsCount() > 0)
			{
				AdvancedUploader.el.logError("Query #" + id + " :: Import Error Occurred :: \n" + ir.getImportErrors());
			}
			file = next;
		}
		int writeStatus = AdvancedUploader.getWriteStatus(id);
		AdvancedUploader.setUploadStatus(id, writeStatus == AdvancedUploader.COMPLETED ? AdvancedUploader.COMPLETED : AdvancedUploader.STOPPED);
	}
}
