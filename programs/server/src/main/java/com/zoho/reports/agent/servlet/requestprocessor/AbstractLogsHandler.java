package com.zoho.reports.agent.servlet.requestprocessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** What the log handlers share: writing an uploaded part to the archive file. */
public abstract class AbstractLogsHandler implements AgentLogsHandler
{
	/** Appends the uploaded file's bytes to the output file, creating it when missing. */
	protected void writeToFile(File uploadedFile, File outputFile) throws IOException
	{
		try (InputStream in = new FileInputStream(uploadedFile); OutputStream out = new FileOutputStream(outputFile, true))
		{
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
		}
	}
}
