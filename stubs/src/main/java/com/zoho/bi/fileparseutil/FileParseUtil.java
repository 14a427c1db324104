// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.fileparseutil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns JSON, XML, HTML and spreadsheet files into CSV (RFC 4180, UTF-8) with a header line.
 *
 * JSON and XML: the records are the objects of the first array found (the document itself when it
 * is an array, else the first array value met, depth first), or the document as one record. Nested
 * objects are flattened into columns named by their path ("customer.name"); other arrays stay as
 * JSON text. The columns are the allowed nodes given, or, when none are given, every node found,
 * which is then added to the list given. A column is headed by its name in nodeDispNameMap, else
 * by its whole path when column names are retained, else by the last part of its path.
 *
 * HTML: the rows of the tableNo-th table (from 0), cells of th and td elements, tags and entities
 * of the common kinds removed. Spreadsheets (xls and xlsx): the rows of the sheetNo-th sheet (from
 * 0) as the spreadsheet shows them, hidden rows and columns left out unless asked for.
 */
public final class FileParseUtil
{
	private static final Pattern TABLE = Pattern.compile("<table\\b.*?</table\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ROW = Pattern.compile("<tr\\b.*?(?=<tr\\b|</table|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CELL = Pattern.compile("<t[dh]\\b[^>]*>(.*?)(?=<t[dh]\\b|</tr|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private FileParseUtil()
	{
	}

	public static File convertJSONToCSV(Boolean retainColNames, List allowedNodes, Map nodeDispNameMap, int maxColumnCount, long allowedSize, boolean isXML, Boolean ifTableExists,
		Long maxAllowedLines, String inputFileName, String outputFileName, String filePath) throws FileUtilException
	{
		File input = new File(filePath + inputFileName);
		return writeRecords(getRecords(readJSON(input)), retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, maxAllowedLines, new File(filePath + outputFileName));
	}

	public static File convertXMLToCSV(Boolean retainColNames, List allowedNodes, Map nodeDispNameMap, int maxColumnCount, long allowedSize, boolean isXML, Boolean ifTableExists,
		Long maxAllowedLines, String inputFileName, String outputFileName, String filePath) throws FileUtilException
	{
		JSONObject document = FileParserExternalAPI.getJSONObjFromXMLFile(new File(filePath + inputFileName));
		return writeRecords(getRecords(document), retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, maxAllowedLines, new File(filePath + outputFileName));
	}

	public static File convertHTMLToCSV(String inputFileName, int tableNo, String outputFileName, String outputPath) throws FileUtilException
	{
		String html = new String(read(new File(inputFileName)), StandardCharsets.UTF_8);
		Matcher table = TABLE.matcher(html);
		for (int i = 0; i <= tableNo; i++)
		{
			if (!table.find())
			{
				throw new FileUtilException(FileUtilException.FILE_EMPTY, "no table " + tableNo + " in " + inputFileName);
			}
		}
		List<List<String>> rows = new ArrayList<>();
		Matcher row = ROW.matcher(table.group());
		while (row.find())
		{
			List<String> cells = new ArrayList<>();
			Matcher cell = CELL.matcher(row.group());
			while (cell.find())
			{
				cells.add(htmlText(cell.group(1)));
			}
			if (!cells.isEmpty())
			{
				rows.add(cells);
			}
		}
		return writeRows(rows, new File(outputPath, outputFileName + ".csv"));
	}

	public static File convertXLSToCSV(String inputFileName, int sheetNo, boolean considerHiddenRows, boolean considerHiddenCols, String outputFileName, String outputPath, String licensePath)
		throws FileUtilException
	{
		File input = new File(inputFileName);
		if (!input.isFile())
		{
			throw new FileUtilException(FileUtilException.FILE_NOT_FOUND, inputFileName);
		}
		List<List<String>> rows = new ArrayList<>();
		try (Workbook workbook = WorkbookFactory.create(input, null, true))
		{
			if (sheetNo < 0 || sheetNo >= workbook.getNumberOfSheets())
			{
				throw new FileUtilException(FileUtilException.FILE_EMPTY, "no sheet " + sheetNo + " in " + inputFileName);
			}
			Sheet sheet = workbook.getSheetAt(sheetNo);
			DataFormatter formatter = new DataFormatter();
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			for (Row r : sheet)
			{
				if (!considerHiddenRows && r.getZeroHeight())
				{
					continue;
				}
				List<String> cells = new ArrayList<>();
				for (int c = 0; c < r.getLastCellNum(); c++)
				{
					if (!considerHiddenCols && sheet.isColumnHidden(c))
					{
						continue;
					}
					Cell cell = r.getCell(c);
					cells.add(cell == null ? "" : formatter.formatCellValue(cell, evaluator));
				}
				rows.add(cells);
			}
		}
		catch (IOException | RuntimeException e)
		{
			throw new FileUtilException(FileUtilException.XLS_PARSER_FAILED, inputFileName, 0, e);
		}
		return writeRows(rows, new File(outputPath, outputFileName + ".csv"));
	}

	static Object readJSON(File file) throws FileUtilException
	{
		try
		{
			return new JSONTokener(new String(read(file), StandardCharsets.UTF_8)).nextValue();
		}
		catch (JSONException e)
		{
			throw new FileUtilException(FileUtilException.JSON_PARSER_FAILED, file.getName(), 0, e);
		}
	}

	/** The records of a document: the objects of its first array, or the document itself. */
	static List<JSONObject> getRecords(Object document)
	{
		JSONArray array = firstArray(document);
		List<JSONObject> records = new ArrayList<>();
		if (array == null)
		{
			if (document instanceof JSONObject)
			{
				records.add((JSONObject) document);
			}
			return records;
		}
		for (int i = 0; i < array.length(); i++)
		{
			Object item = array.get(i);
			records.add(item instanceof JSONObject ? (JSONObject) item : new JSONObject().put("value", item));
		}
		return records;
	}

	/** Every node (flattened column path) of the records, in the order first met. */
	static List<String> getNodes(List<JSONObject> records)
	{
		Map<String, String> nodes = new LinkedHashMap<>();
		for (JSONObject record : records)
		{
			nodes.putAll(flatten(record, ""));
		}
		return new ArrayList<>(nodes.keySet());
	}

	private static JSONArray firstArray(Object value)
	{
		if (value instanceof JSONArray)
		{
			return (JSONArray) value;
		}
		if (value instanceof JSONObject)
		{
			JSONObject object = (JSONObject) value;
			for (Iterator<String> keys = object.keys(); keys.hasNext();)
			{
				JSONArray found = firstArray(object.get(keys.next()));
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static Map<String, String> flatten(JSONObject object, String prefix)
	{
		Map<String, String> values = new LinkedHashMap<>();
		for (Iterator<String> keys = object.keys(); keys.hasNext();)
		{
			String key = keys.next();
			Object value = object.get(key);
			if (value instanceof JSONObject)
			{
				values.putAll(flatten((JSONObject) value, prefix + key + "."));
			}
			else
			{
				values.put(prefix + key, value == JSONObject.NULL ? "" : String.valueOf(value));
			}
		}
		return values;
	}

	private static File writeRecords(List<JSONObject> records, Boolean retainColNames, List allowedNodes, Map nodeDispNameMap, int maxColumnCount, Long maxAllowedLines, File output)
		throws FileUtilException
	{
		if (records.isEmpty())
		{
			throw new FileUtilException(FileUtilException.FILE_EMPTY, output.getName());
		}
		if (allowedNodes.isEmpty())
		{
			allowedNodes.addAll(getNodes(records));
		}
		if (allowedNodes.size() > maxColumnCount)
		{
			throw new FileUtilException(FileUtilException.NUMBER_OF_FIELDS_EXCEEDS_SIZE, "columns", allowedNodes.size(), null);
		}
		if (maxAllowedLines != null && records.size() > maxAllowedLines)
		{
			throw new FileUtilException(FileUtilException.FILE_EXCEEDS_IMPORT_LINES, "lines", records.size(), null);
		}
		List<List<String>> rows = new ArrayList<>();
		List<String> header = new ArrayList<>();
		for (Object node : allowedNodes)
		{
			String path = String.valueOf(node);
			Object shown = nodeDispNameMap == null ? null : nodeDispNameMap.get(path);
			header.add(shown != null ? String.valueOf(shown) : Boolean.TRUE.equals(retainColNames) ? path : path.substring(path.lastIndexOf('.') + 1));
		}
		rows.add(header);
		for (JSONObject record : records)
		{
			Map<String, String> values = flatten(record, "");
			List<String> row = new ArrayList<>();
			for (Object node : allowedNodes)
			{
				row.add(values.getOrDefault(String.valueOf(node), ""));
			}
			rows.add(row);
		}
		return writeRows(rows, output);
	}

	private static File writeRows(List<List<String>> rows, File output) throws FileUtilException
	{
		if (rows.isEmpty())
		{
			throw new FileUtilException(FileUtilException.FILE_EMPTY, output.getName());
		}
		try (BufferedWriter out = Files.newBufferedWriter(output.toPath(), StandardCharsets.UTF_8))
		{
			for (List<String> row : rows)
			{
				for (int i = 0; i < row.size(); i++)
				{
					String v = row.get(i);
					out.write(i > 0 ? "," : "");
					out.write(v.matches("(?s).*[,\"\\r\\n].*") ? '"' + v.replace("\"", "\"\"") + '"' : v);
				}
				out.write("\r\n");
			}
		}
		catch (IOException e)
		{
			throw new FileUtilException(FileUtilException.FILE_NOT_FOUND, output.getPath(), 0, e);
		}
		return output;
	}

	private static byte[] read(File file) throws FileUtilException
	{
		if (!file.isFile())
		{
			throw new FileUtilException(FileUtilException.FILE_NOT_FOUND, file.getPath());
		}
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			byte[] bytes = in.readAllBytes();
			if (bytes.length == 0)
			{
				throw new FileUtilException(FileUtilException.FILE_EMPTY, file.getPath());
			}
			return bytes;
		}
		catch (IOException e)
		{
			throw new FileUtilException(FileUtilException.FILE_NOT_FOUND, file.getPath(), 0, e);
		}
	}

	/** The text of an HTML fragment: tags removed, the common entities decoded, spaces joined. */
	private static String htmlText(String fragment)
	{
		String text = fragment.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "").replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		return text.replaceAll("\\s+", " ").trim();
	}
}
