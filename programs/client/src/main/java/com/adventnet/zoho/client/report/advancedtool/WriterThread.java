package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.tool.SuggestError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import zr.org.apache.commons.csv.CSVPrinter;

/**
 * Writes a query's rows into CSV batch files of the query's batch size (one file when its batch
 * import is "false") in the TEMP_DIR under TOOLHOME, and queues them for its ImportThread.
 * Writers start in query order, at most the allowed number at a time.
 */
public class WriterThread extends Thread
{
	private final Uploader up;
	private final int id;

	public WriterThread(Uploader up)
	{
		this.up = up;
		this.id = up.info.getId();
		StatusThread.threadCreated();
		AdvancedUploader.setWriteStatus(id, AdvancedUploader.WAITING);
	}

	/**
	 * A slot is free and every earlier query's writing has begun or ended.
	 */
	private boolean canStart()
	{
		if (AdvancedUploader.noOfWriterThreadsRunning >= AdvancedUploader.noOfThreadsAllowed)
		{
			return false;
		}
		for (UploadInfo other : AdvancedUploader.queryIdVsUploadInfoMap.values())
		{
			if (other.getQueryId() < id && other.getWriteStatus() < AdvancedUploader.IN_PROGRESS)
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
						AdvancedUploader.noOfWriterThreadsRunning++;
						break;
					}
				}
				Thread.sleep(100);
			}
			try
			{
				write();
			}
			finally
			{
				synchronized (AdvancedUploader.class)
				{
					AdvancedUploader.noOfWriterThreadsRunning--;
				}
			}
		}
		catch (Exception ex)
		{
			AdvancedUploader.setWriteStatus(id, AdvancedUploader.ERROR);
			AdvancedUploader.logException(ex, "\nError in writing the rows of query #" + id + ".", SuggestError.ERROR_ON_DB);
		}
		finally
		{
			try
			{
				if (!AdvancedUploader.isTestRun)
				{
					up.batches.put(Uploader.END);
				}
				up.close();
			}
			catch (Exception ex)
			{
			}
			StatusThread.threadEnded();
		}
	}

	private void write() throws Exception
	{
		AdvancedUploader.setWriteStatus(id, AdvancedUploader.IN_PROGRESS);
		String toolHome = System.getProperty("TOOLHOME", System.getProperty("user.dir"));
		File tempDir = new File(System.getProperty("TEMP_DIR", "temp"));
		tempDir = tempDir.isAbsolute() ? tempDir : new File(toolHome, tempDir.getPath());
		tempDir.mkdirs();
		long limit = "false".equalsIgnoreCase(up.info.getBatchImport()) ? Long.MAX_VALUE : up.info.getBatchSize();
		UploadInfo stat = AdvancedUploader.getLogInfo(id);
		boolean more = true;
		for (int batch = 1; more && AdvancedUploader.hasNoErrors(); batch++)
		{
			File file = new File(tempDir, "query" + id + "_batch" + batch + ".csv");
			long count = 0;
			try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)))
			{
				CSVPrinter printer = new CSVPrinter(out);
				for (String name : up.getHeader())
				{
					printer.print(name);
				}
				printer.println();
				while (count < limit && (more = up.printRow(printer)))
				{
					count++;
				}
			}
			stat.rowsWritten += count;
			if (AdvancedUploader.isTestRun)
			{
				// A test run only writes the files.
			}
			else if (count > 0 || batch == 1)
			{
				up.batches.put(file);
			}
			else
			{
				file.delete();
			}
		}
		AdvancedUploader.setWriteStatus(id, more ? AdvancedUploader.STOPPED : AdvancedUploader.COMPLETED);
	}
}
