package com.adventnet.zoho.client.report;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The server's answer to an import: the summary counts of the importSummary element, the
 * importErrors text, the table's id and, for an import sent in batches, the id that the next batch
 * continues.
 */
public class ImportResult
{
	private final String response;
	private final Element summary;
	private final String importErrors;

	public ImportResult(String response) throws ParseException
	{
		this.response = response;
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes("UTF-8")));
			summary = (Element) doc.getElementsByTagName("importSummary").item(0);
			if (summary == null)
			{
				throw new IllegalArgumentException("no importSummary element");
			}
			Node errors = doc.getElementsByTagName("importErrors").item(0);
			importErrors = errors == null ? "" : errors.getTextContent().trim();
		}
		catch (Exception e)
		{
			throw new ParseException("Not an import response: " + response, e);
		}
	}

	private String get(String name)
	{
		Node node = summary.getElementsByTagName(name).item(0);
		return node == null ? null : node.getTextContent().trim();
	}

	private long getCount(String name)
	{
		String value = get(name);
		return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
	}

	public long getSuccessRowCount()
	{
		return getCount("successRowCount");
	}

	public long getRowsWithWarningsCount()
	{
		return getCount("warnings");
	}

	public String getImportErrors()
	{
		return importErrors;
	}

	/**
	 * The id of the table the rows went into, or null when the answer does not name it.
	 */
	public Long getTableId()
	{
		String id = get("tableId");
		return id == null || id.isEmpty() ? null : Long.valueOf(id);
	}

	/**
	 * The id under which the server keeps a batch import open, or null.
	 */
	public String getImportId()
	{
		return get("importId");
	}

	/**
	 * The server's answer as it came.
	 */
	public String toString()
	{
		return response;
	}
}
