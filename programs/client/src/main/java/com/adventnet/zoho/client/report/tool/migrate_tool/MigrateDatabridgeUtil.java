/*
 * Reads the migration tool's configuration. getPropertiesFromFile loads a key=value file with
 * backslashes kept as written and trims every value. parseXML turns each Query element of the
 * queries XML into an InfoFromXML entry holding its workspace, table, import settings and query.
 * For MongoDB, getInfo reads the query, collection and field details from child elements instead
 * of the element text. Neither reader throws on failure: logException prints a suggestion, and the
 * reader returns null or whatever entries it has collected so far.
 */
package com.adventnet.zoho.client.report.tool.migrate_tool;

import com.adventnet.zoho.client.report.advancedtool.DummyEntityResolver;
import com.adventnet.zoho.client.report.advancedtool.InfoFromXML;
import com.adventnet.zoho.client.report.advancedtool.UploadInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MigrateDatabridgeUtil {

	public Properties getPropertiesFromFile(String fileName)
	{
		Properties properties = new Properties();
		InputStream is = null;
		Scanner scanner = null;
		try
		{
			is = new FileInputStream(fileName);
			scanner = new Scanner(is);
			StringBuilder sb = new StringBuilder();
			while (scanner.hasNextLine())
			{
				String nextLine = scanner.nextLine();
				// Collapses each doubled backslash to one, then doubles every backslash, so
				// Properties.load, which treats backslash as an escape, keeps them as written:
				// both C:\dir and C:\\dir become C:\\dir in the buffer and load as C:\dir.
				String temp = nextLine.replaceAll("\\\\\\\\", "\\\\");
				sb.append(temp.replaceAll("\\\\", "\\\\\\\\"));
				sb.append("\n");
			}

			properties.load(new StringReader(sb.toString()));
			properties = trimProperties(properties);
			return properties;
		}
		catch (Exception ex)
		{
			String suggestion = "Error occurred while reading the " + fileName + " file.";
			logException(ex,suggestion);
			// Any read or parse failure gives null instead of an exception, after the suggestion
			// naming the file is printed.
			return null;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Replaces each value with its trimmed form, so trailing spaces after a value in the file are
	 * dropped.
	 */
	private Properties trimProperties(Properties properties)
	{
		Enumeration e = properties.propertyNames();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			properties.setProperty(key, properties.getProperty(key).trim());
		}
		return properties;
	}

	private int getAsInteger (String input)
	{
		return getAsInteger (input, 0);
	}

	/**
	 * Returns defaultValue for any text that is not a plain integer, including the empty string
	 * that DOM gives for a missing attribute.
	 */
	private int getAsInteger (String input, int defaultValue) {
		try {
			return Integer.parseInt (input);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public List<InfoFromXML> parseXML(String fileName, String dbType) throws SAXException, IOException, ParserConfigurationException
	{
		List<InfoFromXML> queries = null;

		try {
			queries = new ArrayList<>();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setEntityResolver(new DummyEntityResolver());

			Document doc = builder.parse(fileName);
			doc.getDocumentElement().normalize();
			NodeList nl = doc.getElementsByTagName("Query");
			// Entries are numbered from 1 in document order, and that number becomes the entry id.
			for(int i=0;i<nl.getLength();i++) {
				Node node = nl.item(i);
				InfoFromXML entry = new InfoFromXML();
				// For mongodb the query is filled in later from the Find element by getInfo; for
				// other types it is the element's whole text content.
				if(!dbType.equalsIgnoreCase("mongodb")){
					entry.setQuery(node.getTextContent());
				}

				Element element = (Element) node;
				entry.setId(i+1);

				// The workspace name is looked up under four attribute names in turn, and the
				// first non-empty one wins; if all four are empty the entry gets an empty name.
				String dbNameFromXML = element.getAttribute("workspacename");
				if (dbNameFromXML == null || dbNameFromXML.equalsIgnoreCase("")) {
					dbNameFromXML = element.getAttribute("zohoreports_workspacename");
				}
				if (dbNameFromXML == null || dbNameFromXML.equalsIgnoreCase("")) {
					dbNameFromXML = element.getAttribute("dbname");
				}
				if( dbNameFromXML == null || dbNameFromXML.equalsIgnoreCase("") )
				{
					dbNameFromXML = element.getAttribute("zohoreports_dbname");
				}

				String tableNameFromXML = element.getAttribute("tablename");

				entry.setDbName(dbNameFromXML);

				entry.setTableName((tableNameFromXML==null||tableNameFromXML.equalsIgnoreCase(""))?element.getAttribute("zohoreports_tablename"):tableNameFromXML);
				entry.setImportType(element.getAttribute("importtype"));
				entry.setMatchingCols(element.getAttribute("matchingcols"));
				entry.setSelectCols(element.getAttribute("selectcols"));
				entry.setSkipTop(getAsInteger(element.getAttribute("skiptop")));
				// A missing, unparseable or zero batchsize falls back to 10000; queuesize and
				// batchimport are set only when present and are otherwise left unset here.
				int bSize = getAsInteger(element.getAttribute("batchsize"));
				if (bSize != 0)
				{
					entry.setBatchSize(bSize);
				}
				else
				{
					entry.setBatchSize(10000);
				}
				int qSize = getAsInteger(element.getAttribute("queuesize"));
				if (qSize != 0)
				{
					entry.setQueueSize(qSize);
				}
				String batchImport = element.getAttribute("batchimport");
				if (batchImport.length() != 0)
				{
					entry.setBatchImport(batchImport);
				}

				if(dbType.equalsIgnoreCase("mongodb")){
					getInfo(element,entry);
				}
				queries.add(entry);

				UploadInfo stat = new UploadInfo();
				stat.setQueryId(entry.getId());
				stat.setDbName(entry.getDbName());
				stat.setTableName(entry.getTableName());
			}
		}
		catch(Exception ex)
		{
			// An error ends the loop, and the entries already added are still returned, so the
			// list may be partial or empty.
			String suggestion = "Error occured while reading the database_sql_queries.xml file.";
			logException(ex, suggestion);
		}
		return queries;
	}

	private void getInfo(Element element, InfoFromXML info)
	{
		try
		{
			// Boolean.valueOf is true only for "true" in any letter case, so a missing attribute
			// means false and no column name is required.
			Boolean extractDateFromObjectId = Boolean.valueOf(element.getAttribute("extractdatefromobjectid"));
			info.setExtractDateFromObjectId(extractDateFromObjectId);

			String extractedDateColumnName = element.getAttribute("extracteddatecolumnname");
			if (extractDateFromObjectId && (extractedDateColumnName == null || extractedDateColumnName.equals("")))
			{
				throw new RuntimeException("Please provide the Extracted date column name in the database_sql_queries.xml file");
			}
			info.setExtractedDateColumnName(extractedDateColumnName);

			// Only the first child of the first CollectionName element is read; if either is
			// missing, the resulting exception is caught below.
			String collectionName = element.getElementsByTagName("CollectionName").item(0).getFirstChild().getNodeValue().trim();
			if (collectionName.equals(""))
			{
				throw new RuntimeException("Please provide the Collection name in the database_sql_queries.xml file");
			}
			info.setCollectionName(collectionName);

			// FieldNames, FieldAliasMapping and Find are optional: each is read from its first
			// element's first child, and only when that child exists.
			NodeList fieldsNodeList = element.getElementsByTagName("FieldNames");
			if (fieldsNodeList.getLength() != 0)
			{
				Node fieldNode = fieldsNodeList.item(0).getFirstChild();
				if (fieldNode != null)
				{
					info.setFields(fieldNode.getNodeValue().trim());
				}
			}

			NodeList aliasNodeList = element.getElementsByTagName("FieldAliasMapping");
			if (aliasNodeList.getLength() != 0)
			{
				Node aliasNode = aliasNodeList.item(0).getFirstChild();
				if (aliasNode != null)
				{
					info.setAlias(aliasNode.getNodeValue().trim());
				}
			}

			NodeList findNodeList = element.getElementsByTagName("Find");
			if (findNodeList.getLength() != 0)
			{
				Node findNode = findNodeList.item(0).getFirstChild();
				if (findNode != null)
				{
					info.setQuery(findNode.getNodeValue().trim());
				}
			}
		}
		catch(Exception ex)
		{
			// The error is only printed, so the entry keeps the values set before the failure and
			// parseXML still adds it.
			String suggestion = "Please provide the necassary information in database_sql_queries.xml file.";
			logException(ex, suggestion);
		}
	}

	/**
	 * Prints the suggestion alone when one is given; the stack trace is printed only when
	 * suggestion is null.
	 */
	public static void logException(Exception ex, String suggestion )
	{
		StringWriter errorMessage = new StringWriter();
		ex.printStackTrace(new PrintWriter(errorMessage));
		String stackTrace = "\n"+errorMessage.toString();
		if(suggestion != null)
		{
			System.out.println(suggestion);
		}
		else
		{
			System.out.println(stackTrace);
		}
	}
}
