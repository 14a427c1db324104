package com.adventnet.zoho.db.onpremise.tools.serveroutparser;

import com.adventnet.zoho.db.onpremise.tools.serveroutparser.regex.PatternMatcher;
import com.csvreader.CsvWriter;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Worker that turns one log file into one CSV file for one property map. It groups lines into
 * entries, matches each against REGEX_PATTERN, builds a row from the listed groups plus optional
 * database columns, and writes rows that pass the filter. The shared latch is counted down once
 * per run, on success or failure, so the awaiting caller learns when every worker is done.
 */
class ParserThread extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(ParserThread.class.getName());
	
	private final Map<String, String> prop;
	private final Path filePath;
	private final CountDownLatch countDownLatch;
	private final PatternMatcher reg;
	private final boolean viewType;
	private final Path outputDirPath;
	private final String fileName;
	private final String[] filterArrayStr;

	ParserThread(CountDownLatch countDownLatch, String[] filterArrayStr, Path filePath, String fileName, Map<String, String> prop, boolean viewType)
	{
		this.prop = prop;
		this.viewType = viewType;
		this.countDownLatch = countDownLatch;
		this.filterArrayStr = filterArrayStr;

		String parentFile = filePath.getParent().getFileName().toString();
		// Output goes to OUTPUT_PATH, or server.home/logs/process_time when absent, in a subfolder
		// named after the log file's parent directory; the folder is created here, before run
		// opens the CSV.
		this.outputDirPath = prop.get("OUTPUT_PATH") != null ? Paths.get(prop.get("OUTPUT_PATH"), parentFile) : Paths.get(AppResources.getProperty("server.home"), "logs", "process_time", parentFile);
		reg = new PatternMatcher(prop.get("REGEX_PATTERN"));

		if(Files.notExists(outputDirPath))
		{
			outputDirPath.toFile().mkdirs();
		}
		this.filePath = filePath;
		this.fileName = fileName;
	}

	@Override
	public void run()
	{
		CsvWriter csvWriter = new CsvWriter(outputDirPath.toAbsolutePath() + File.separator + fileName + ".csv");
		try (BufferedReader logFileReader = new BufferedReader(new FileReader(filePath.toFile())))
		{
			if(prop.containsKey("CSV_HEADER"))
			{
				csvWriter.writeRecord(prop.get("CSV_HEADER").split(","));
			}
			// GROUP_LIST must be present; a missing key throws outside the IOException handler,
			// though finally still closes the writer and releases the latch.
			String[] groupList = prop.get("GROUP_LIST").split(",");
			String line;
			StringBuilder log = new StringBuilder();

			LOGGER.log(Level.INFO, "The tool is starting to parse log file({0}) to collect {1}", new Object[] {fileName, prop.get("TARGET")});
			boolean isFirstLine = true;
			while ((line = logFileReader.readLine()) != null)
			{
				// A line starting with the bracketed time and date prefix begins a new entry, so
				// the buffered one is flushed first. Other lines are appended with no separator,
				// joining a multi-line entry into one string. The first line never flushes,
				// avoiding an empty entry.
				if((!isFirstLine) && line.matches("\\[(\\d{2}:\\d{2}:\\d{2}:\\d{3})\\]\\|\\[\\d{2}-\\d{2}-\\d{4}\\].*"))
				{
					writeIntoFile(log.toString(), csvWriter, groupList);
					log = new StringBuilder();
				}
				isFirstLine = false;
				log.append(line);
			}

			if(0 < log.length())
			{
				writeIntoFile(log.toString(), csvWriter, groupList);
			}
			LOGGER.log(Level.INFO, "Log file has been parsed successfully. {0}.csv is present in {1}", new Object[] {fileName, outputDirPath.toAbsolutePath()});
		}
		catch (IOException e)
		{
			if(e instanceof FileNotFoundException)
			{
				LOGGER.log(Level.SEVERE, "Log File Not Found...\n{0}", e.getStackTrace());
				return;
			}

			LOGGER.log(Level.SEVERE, "An error occurred while reading the file\n{0}", e.getStackTrace());
		}
		finally
		{
			try
			{
				csvWriter.close();
			}
			finally
			{
				// Nested finally releases the latch even if closing the writer throws, so the
				// awaiting caller cannot hang.
				countDownLatch.countDown();
			}
		}
	}

	private void writeIntoFile(String log, CsvWriter csvWriter, String...groupList) throws IOException
	{
		Matcher matcher = reg.getMatcher(log);
		if(matcher != null)
		{
			List<String> csvData = new LinkedList<>();
			for (String group : groupList)
			{
				if(!group.contains("DB"))
				{
					try
					{
						csvData.add(reg.getMatchedGroupByIndex(Integer.parseInt(group)));
					}
					catch (NumberFormatException e)
					{
						LOGGER.log(Level.WARNING, "Group_List contains illegal characters(" + group + ")", e);
						csvData.add("");
					}
				}
				else
				{
					// A token such as DB/3 adds database columns: with a result, the first row's
					// columns are added, each cast to String; otherwise 3 empty cells keep the row
					// width. The query runs once per matched entry.
					int size = Integer.parseInt(group.substring(group.indexOf("/")+1));
					List<Object[]> dataList = null;
					String query = prop.get("QUERY");
					if(query != null)
					{
						query = ServerOutParserUtil.formatQuery(query, prop.get("PARAMETER_LIST").split(","), reg);
						dataList = ServerOutParserUtil.getDataFromDBAsList(query);
					}

					if(dataList != null && !dataList.isEmpty() && dataList.get(0) != null)
					{
						Arrays.asList(dataList.get(0)).forEach(obj -> csvData.add(obj != null ? (String)obj : ""));
					}
					else
					{
						for (int i = 0; i < size; i++)
						{
							csvData.add("");
						}
					}
				}
			}

			String []arrayStr = new String[csvData.size()];

			if(viewType)
			{
				try
				{
					// TYPE_INDEX is 1-based: "9" replaces the ninth cell with ViewType.getViewType
					// of its value; any exception leaves the row unchanged.
					int ind = Integer.parseInt(prop.get("TYPE_INDEX")) - 1;
					String type = csvData.get(ind);
					csvData.remove(ind);
					csvData.add(ind, ViewType.getViewType(type));
				}
				catch (Exception e)
				{
				}
			}

			// With filter strings, a row is written only if each equals some cell exactly, e.g.
			// filter {"42"} keeps rows with a cell "42"; each row is flushed at once.
			if(filterArrayStr == null || csvData.containsAll(Arrays.asList(filterArrayStr)))
			{
				arrayStr = csvData.toArray(arrayStr);
				csvWriter.writeRecord(arrayStr);
				csvWriter.flush();
			}
		}
	}
}
