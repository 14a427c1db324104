// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.fileparseutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/** What the file parser tells of a JSON or XML file before it is turned into CSV. */
public final class FileParserExternalAPI
{
	private FileParserExternalAPI()
	{
	}

	/** The XML file as JSON: elements become keys, attributes and text their values. */
	public static JSONObject getJSONObjFromXMLFile(File xmlFile) throws FileUtilException
	{
		try
		{
			return XML.toJSONObject(new String(Files.readAllBytes(xmlFile.toPath()), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new FileUtilException(FileUtilException.FILE_NOT_FOUND, xmlFile.getName(), 0, e);
		}
		catch (JSONException e)
		{
			throw new FileUtilException(FileUtilException.XML_PARSER_FAILED, xmlFile.getName(), 0, e);
		}
	}

	/**
	 * The selected nodes (column paths such as "order.customer.name") that the file's records have,
	 * in the order selected; xmlAsJSON is the XML file as JSON, or null for a JSON file.
	 * INVALID_COLUMNS_SELECTED when none is found, NUMBER_OF_FIELDS_EXCEEDS_SIZE when more than
	 * maxColumnCount are.
	 */
	public static ArrayList<String> getAllowedNodes(File file, List selectedNodes, JSONObject xmlAsJSON, int maxColumnCount) throws FileUtilException
	{
		Object document = xmlAsJSON != null ? xmlAsJSON : FileParseUtil.readJSON(file);
		List<String> nodes = FileParseUtil.getNodes(FileParseUtil.getRecords(document));
		ArrayList<String> allowed = new ArrayList<>();
		for (Object selected : selectedNodes)
		{
			if (nodes.contains(String.valueOf(selected)) && !allowed.contains(String.valueOf(selected)))
			{
				allowed.add(String.valueOf(selected));
			}
		}
		if (allowed.isEmpty())
		{
			throw new FileUtilException(FileUtilException.INVALID_COLUMNS_SELECTED, String.valueOf(selectedNodes));
		}
		if (allowed.size() > maxColumnCount)
		{
			throw new FileUtilException(FileUtilException.NUMBER_OF_FIELDS_EXCEEDS_SIZE, "columns", allowed.size(), null);
		}
		return allowed;
	}
}
