package com.adventnet.zoho.client.report.tool;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.AuthenticationMechanism;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bson.types.ObjectId;

import zr.org.apache.commons.csv.CSVPrinter;
import zr.org.apache.commons.csv.CSVStrategy;

/**
 * The upload tool's MongoDB source: the paths of its configuration files, the connection, and
 * the writing of a collection's documents as CSV.
 */
public class ExtractDataFromMongoDB
{
	public static String connParamFilePath;
	public static String impConfFilePath;
	private static MongoClient mongoClient;

	/**
	 * Resolves the connection settings file and the queries file against the tool directory.
	 */
	public static void initialize(String uploadToolDir, String connParamFile, String impConfFile)
	{
		connParamFilePath = uploadToolDir + connParamFile;
		impConfFilePath = uploadToolDir + impConfFile;
	}

	/**
	 * Connects to the database, as the user when a user name is given, with the named
	 * authentication mechanism or the server's default one.
	 */
	public static DB getDB(String hostName, String port, String dbName, String userName, String passWord, String mechanism)
	{
		closeMongoClientObj();
		ServerAddress address = new ServerAddress(hostName, port == null || port.isEmpty() ? ServerAddress.defaultPort() : Integer.parseInt(port));
		if (userName == null || userName.isEmpty())
		{
			mongoClient = new MongoClient(address);
		}
		else
		{
			MongoCredential credential = MongoCredential.createCredential(userName, dbName, passWord.toCharArray());
			if (mechanism != null && !mechanism.isEmpty())
			{
				credential = credential.withMechanism(AuthenticationMechanism.fromMechanismName(mechanism));
			}
			mongoClient = new MongoClient(address, credential, MongoClientOptions.builder().build());
		}
		return mongoClient.getDB(dbName);
	}

	public static DBCollection getCollection(DB db, String collectionName)
	{
		return db.getCollection(collectionName);
	}

	public static void closeMongoClientObj()
	{
		if (mongoClient != null)
		{
			mongoClient.close();
			mongoClient = null;
		}
	}

	/**
	 * Writes the documents that match the find query as CSV: the comma-separated fields (all
	 * fields of the first document when none are named; a dotted name reaches into embedded
	 * documents), headed by their aliases from the "field:alias,..." mapping, and, when asked, a
	 * last column with the creation date held in each document's ObjectId. Dates are written as
	 * dd/MM/yyyy HH:mm:ss; SET_EMPTY_FORNULL and SET_SPACE_FOR_NEWLINE apply as for a SQL query.
	 * Returns whether a document was written.
	 */
	public static boolean getQueryAsCSV(DBCollection dbCollection, String findQuery, String commaSepFields, String fieldAliasMapping, Writer fw, Properties impParams, String nodeAsStr, Boolean extractDateFromObjectId, String extractedDateColumnName) throws IOException
	{
		DBObject query = getQuery(findQuery);
		List<String> fields = getFields(dbCollection, query, commaSepFields);
		CSVPrinter writer = new CSVPrinter(fw);
		writer.setStrategy(new CSVStrategy(',', '"', '#'));
		for (String name : getHeader(fields, fieldAliasMapping, extractDateFromObjectId ? extractedDateColumnName : null))
		{
			writer.print(name);
		}
		writer.println();
		String emptyForNull = "true".equalsIgnoreCase(impParams.getProperty("SET_EMPTY_FORNULL")) ? "" : "null";
		boolean spaceForNewLine = Boolean.parseBoolean(impParams.getProperty("SET_SPACE_FOR_NEWLINE", "true"));
		boolean wroteRow = false;
		try (DBCursor cursor = dbCollection.find(query))
		{
			while (cursor.hasNext())
			{
				printRow(writer, cursor.next(), fields, emptyForNull, spaceForNewLine, extractDateFromObjectId);
				wroteRow = true;
			}
		}
		return wroteRow;
	}

	public static DBObject getQuery(String findQuery)
	{
		return findQuery == null || findQuery.isEmpty() ? new BasicDBObject() : BasicDBObject.parse(findQuery);
	}

	/**
	 * The named fields, or those of the first matching document.
	 */
	public static List<String> getFields(DBCollection dbCollection, DBObject query, String commaSepFields)
	{
		List<String> fields = new ArrayList<String>();
		if (commaSepFields != null && !commaSepFields.isEmpty())
		{
			for (String field : commaSepFields.split(","))
			{
				fields.add(field.trim());
			}
			return fields;
		}
		DBObject first = dbCollection.findOne(query);
		if (first != null)
		{
			fields.addAll(first.keySet());
		}
		return fields;
	}

	/**
	 * The header: each field under its alias, if it has one, then the date column if named.
	 */
	public static List<String> getHeader(List<String> fields, String fieldAliasMapping, String extractedDateColumnName)
	{
		Map<String, String> aliases = new LinkedHashMap<String, String>();
		if (fieldAliasMapping != null && !fieldAliasMapping.isEmpty())
		{
			for (String pair : fieldAliasMapping.split(","))
			{
				int colon = pair.indexOf(':');
				aliases.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
			}
		}
		List<String> header = new ArrayList<String>();
		for (String field : fields)
		{
			header.add(aliases.containsKey(field) ? aliases.get(field) : field);
		}
		if (extractedDateColumnName != null)
		{
			header.add(extractedDateColumnName);
		}
		return header;
	}

	public static void printRow(CSVPrinter writer, DBObject doc, List<String> fields, String emptyForNull, boolean spaceForNewLine, boolean extractDateFromObjectId) throws IOException
	{
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		for (String field : fields)
		{
			Object value = doc;
			for (String part : field.split("\\."))
			{
				value = value instanceof DBObject ? ((DBObject) value).get(part) : null;
			}
			String text = value == null ? emptyForNull : value instanceof Date ? df.format((Date) value) : value.toString();
			writer.print(spaceForNewLine ? text.replace('\r', ' ').replace('\n', ' ') : text);
		}
		if (extractDateFromObjectId)
		{
			Object id = doc.get("_id");
			writer.print(id instanceof ObjectId ? df.format(((ObjectId) id).getDate()) : "");
		}
		writer.println();
	}
}
