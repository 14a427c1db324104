package com.adventnet.zoho.client.report.advancedtool;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reports the progress of every query at intervals until the run is over, and ends the tool
 * with a failure when it must stop or when the run ended in errors.
 */
public class StatusThread extends Thread
{
	private static final String[] STATES = {"NOT STARTED", "WAITING", "IN PROGRESS", "COMPLETED", "STOPPED", "ERROR"};
	private static final long INTERVAL = 5000L;
	/** The writer and import threads made and not yet ended. */
	private static final AtomicInteger liveThreads = new AtomicInteger();

	public StatusThread()
	{
		setDaemon(true);
	}

	static void threadCreated()
	{
		liveThreads.incrementAndGet();
	}

	static void threadEnded()
	{
		liveThreads.decrementAndGet();
	}

	/**
	 * Every query is written and (unless this is a test run) uploaded, or an error happened and
	 * no thread is left that could go on.
	 */
	public static boolean isRunOver()
	{
		for (UploadInfo info : AdvancedUploader.queryIdVsUploadInfoMap.values())
		{
			if (info.getWriteStatus() < AdvancedUploader.COMPLETED || (!AdvancedUploader.isTestRun && info.getUploadStatus() < AdvancedUploader.COMPLETED))
			{
				return AdvancedUploader.errorOccurred && liveThreads.get() == 0;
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
				Thread.sleep(INTERVAL);
				if (AdvancedUploader.needToExit)
				{
					report();
					AdvancedUploader.quitAbnormally();
				}
				boolean over = isRunOver();
				report();
				if (over)
				{
					if (AdvancedUploader.errorOccurred)
					{
						AdvancedUploader.quitAbnormally();
					}
					return;
				}
			}
		}
		catch (InterruptedException | IOException ex)
		{
		}
	}

	private static void report() throws IOException
	{
		StringBuilder sb = new StringBuilder(AdvancedUploader.getLine());
		for (UploadInfo info : AdvancedUploader.queryIdVsUploadInfoMap.values())
		{
			sb.append("\nQuery #").append(info.getQueryId()).append(" (").append(info.getDbName()).append(" / ").append(info.getTableName()).append(") :: writing ").append(STATES[info.getWriteStatus()]).append(" (").append(info.rowsWritten).append(" rows)");
			if (!AdvancedUploader.isTestRun)
			{
				sb.append(", upload ").append(STATES[info.getUploadStatus()]).append(" (").append(info.rowsUploaded).append(" rows)");
			}
		}
		System.out.println(sb);
		ZohoReportUploadDataFromDB.logWriter.write(sb.toString());
		ZohoReportUploadDataFromDB.logWriter.flush();
	}
}
