package com.adventnet.zoho.client.report;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The report API client: the row, import and export requests on a table or integration URI, and
 * the reading of each action's answer.
 */
public class ReportClient extends BaseClient implements ReportConstants
{
	protected Boolean isISCTicket = Boolean.FALSE;
	protected Boolean isOAuth = Boolean.FALSE;

	public ReportClient(String authtoken)
	{
		this.authtoken = authtoken;
	}

	/**
	 * A client that authenticates with OAuth, getting its access token with the refresh token.
	 */
	public ReportClient(String clientId, String clientSecret, String refreshToken)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
		isOAuth = Boolean.TRUE;
	}

	/**
	 * The API URI of a table or view of the owner's workspace.
	 */
	public String getURI(String emailId, String dbName, String tableName) throws IOException
	{
		return reportServerURL + "/api/" + URIUtil.encodePath(emailId, "UTF-8") + "/" + URIUtil.encodePath(dbName, "UTF-8") + "/" + URIUtil.encodePath(tableName, "UTF-8");
	}

	/**
	 * The URL that embeds the view, with the embed settings of config; its criteria, given as
	 * CRITERIA, goes as ZOHO_CRITERIA.
	 */
	public String getEmbedURL(String uri, Map config) throws IOException, ServerException, ParseException
	{
		Map params = ReportClientHelper.getCombinedMap(config, null);
		if (params.containsKey("CRITERIA"))
		{
			params.put("ZOHO_CRITERIA", params.remove("CRITERIA"));
		}
		return (String) sendRequest(getClient(uri), ReportClientHelper.addParams(authtoken, uri, "GETEMBEDURL", "XML", params, null), "GETEMBEDURL", null);
	}

	/**
	 * The value encoded for use inside a query string.
	 */
	public static String eQ(String value) throws URIException
	{
		return URIUtil.encodeWithinQuery(value, "UTF-8");
	}

	/**
	 * Adds a row with the given column values and returns the values the server stored for it.
	 */
	public Map addRow(String uri, Map columnValues, Map config) throws IOException, ServerException, ParseException
	{
		HttpMethod meth = ReportClientHelper.addParams(authtoken, uri, "ADDROW", "XML", ReportClientHelper.getCombinedMap(config, columnValues), null);
		return (Map) sendRequest(getClient(uri), meth, "ADDROW", null);
	}

	/**
	 * Sets the column values in the rows that match the criteria (all rows when it is null).
	 */
	public void updateData(String uri, Map columnValues, String criteria, Map config) throws IOException, ServerException, ParseException
	{
		Map params = ReportClientHelper.getCombinedMap(config, columnValues);
		params.put("ZOHO_CRITERIA", criteria);
		sendRequest(getClient(uri), ReportClientHelper.addParams(authtoken, uri, "UPDATE", "XML", params, null), "UPDATE", null);
	}

	/**
	 * Deletes the rows that match the criteria (all rows when it is null).
	 */
	public void deleteData(String uri, String criteria, Map config) throws IOException, ServerException, ParseException
	{
		Map params = ReportClientHelper.getCombinedMap(config, null);
		params.put("ZOHO_CRITERIA", criteria);
		sendRequest(getClient(uri), ReportClientHelper.addParams(authtoken, uri, "DELETE", "XML", params, null), "DELETE", null);
	}

	/**
	 * Imports the CSV file with the import type and settings. The data type mapping (column name
	 * to type) goes as ZOHO_COLUMNNAME and ZOHO_COLUMNTYPE pairs. With asFile the file is sent as
	 * an upload, otherwise its text is sent in ZOHO_IMPORT_DATA.
	 */
	public ImportResult importTblData(String uri, String importType, File csvFile, Map config, HashMap dataTypeMapping, boolean asFile) throws IOException, ServerException, ParseException
	{
		Map params = ReportClientHelper.getCombinedMap(config, null);
		params.put("ZOHO_IMPORT_TYPE", importType);
		if (dataTypeMapping != null)
		{
			List names = new ArrayList(dataTypeMapping.keySet());
			List types = new ArrayList();
			for (Object name : names)
			{
				types.add(dataTypeMapping.get(name));
			}
			params.put("ZOHO_COLUMNNAME", names);
			params.put("ZOHO_COLUMNTYPE", types);
		}
		if (!asFile)
		{
			params.put("ZOHO_IMPORT_DATA", new String(Files.readAllBytes(csvFile.toPath()), StandardCharsets.UTF_8));
		}
		PostMethod meth = (PostMethod) ReportClientHelper.addParams(authtoken, uri, "IMPORT", "XML", params, null);
		if (asFile)
		{
			List<Part> parts = new ArrayList<Part>();
			for (NameValuePair pair : meth.getParameters())
			{
				parts.add(new StringPart(pair.getName(), pair.getValue(), "UTF-8"));
			}
			parts.add(new FilePart("ZOHO_FILE", csvFile));
			meth.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), meth.getParams()));
		}
		return (ImportResult) sendRequest(getClient(uri), meth, "IMPORT", null);
	}

	/**
	 * Writes the rows that match the criteria, in the given format, to the stream.
	 */
	public void exportData(String uri, String format, OutputStream exportToStream, String criteria, Map config) throws IOException, ServerException, ParseException
	{
		Map params = ReportClientHelper.getCombinedMap(config, null);
		params.put("ZOHO_CRITERIA", criteria);
		sendRequest(getClient(uri), ReportClientHelper.addParams(authtoken, uri, "EXPORT", format, params, null), "EXPORT", exportToStream);
	}

	/**
	 * The key that lets another user copy the database.
	 */
	public String getCopyDBKey(String uri, Map config) throws IOException, ServerException, ParseException
	{
		return (String) sendRequest(getClient(uri), ReportClientHelper.addParams(authtoken, uri, "GETCOPYDBKEY", "XML", config, null), "GETCOPYDBKEY", null);
	}

	/**
	 * Reads the answer as the action expects: an import summary, a streamed export, the body for
	 * list and JSON answers, or the result element as an id, text, flag, map or list.
	 */
	protected Object handleResponse(HttpMethod method, String action, Object callBackData) throws IOException, ParseException
	{
		if ("EXPORT".equals(action))
		{
			InputStream in = method.getResponseBodyAsStream();
			in.transferTo((OutputStream) callBackData);
			return null;
		}
		String body = method.getResponseBodyAsString();
		switch (action)
		{
			case "IMPORT":
				return new ImportResult(body);
			case "GETCOLUMNDEPENDENTS":
			case "GETAGGFORMULALIST":
			case "VIEWLIST":
			case "TEMPLATEVIEWLIST":
			case "COPYREPORTS":
			case "COPYFORMULA":
			case "USERINFOQA":
			case "GETRELATEDTABLES":
				return body;
		}
		Element result = getResult(body);
		try
		{
			switch (action)
			{
				case "CREATEDB":
				case "CREATEFOLDER":
				case "CREATETABLE":
				case "SAVEANALYSIS":
				case "COPYREPORT":
					return Long.valueOf(result.getTextContent().trim());
				case "GETVIEWNAME":
				case "GETEMBEDURL":
				case "GETCOPYDBKEY":
					return result.getTextContent().trim();
				case "ISADMINTAKEOVERENABLED":
					return Boolean.valueOf(result.getTextContent().trim());
				case "ADDROW":
				case "COPYDATABASE":
				case "ADMINTAKEOVER":
					return getChildTexts(result, new HashMap());
				case "DELETECOLUMN":
					return new ArrayList(getChildTexts(result, new HashMap()).values());
				case "COLUMNDETAILS":
					// One entry a column, its details in the order of the COL_DET_ indexes.
					ArrayList columns = new ArrayList();
					for (Element col : getChildren(result))
					{
						List<Element> det = getChildren(col);
						String[] values = new String[det.size()];
						for (int i = 0; i < values.length; i++)
						{
							values[i] = det.get(i).getTextContent().trim();
						}
						columns.add(values);
					}
					return columns;
				default:
					return null;
			}
		}
		catch (NumberFormatException e)
		{
			throw new ParseException("Unexpected answer to " + action + ": " + body, e);
		}
	}

	private static Element getResult(String body) throws ParseException
	{
		try
		{
			Node result = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("result").item(0);
			if (result == null)
			{
				throw new IllegalArgumentException("no result element");
			}
			return (Element) result;
		}
		catch (Exception e)
		{
			throw new ParseException("Not a report API response: " + body, e);
		}
	}

	private static List<Element> getChildren(Element parent)
	{
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i) instanceof Element)
			{
				children.add((Element) nodes.item(i));
			}
		}
		return children;
	}

	private static Map getChildTexts(Element parent, Map map)
	{
		for (Element child : getChildren(parent))
		{
			map.put(child.getTagName(), child.getTextContent().trim());
		}
		return map;
	}
}
