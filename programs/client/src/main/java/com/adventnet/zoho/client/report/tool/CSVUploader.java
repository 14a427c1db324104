package com.adventnet.zoho.client.report.tool;

import com.adventnet.zoho.client.report.ImportResult;
import com.adventnet.zoho.client.report.ParseException;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ReportClientHelper;
import com.adventnet.zoho.client.report.ServerException;
import com.adventnet.zoho.client.report.SimpleFormatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the upload tools share: the client that sends CSV files to the report API, the error log,
 * and the handler that reports the upload status.
 */
public class CSVUploader
{
	/**
	 * Receives the status messages of an upload.
	 */
	public interface StatusHandler
	{
		void handleStatus(String message);
	}

	/**
	 * Prints the status until a tool sets its own handler.
	 */
	public static StatusHandler statsHandler = new StatusHandler() {
		public void handleStatus(String message)
		{
			System.out.println(message);
		}
	};

	public static String getStackTrace(Throwable th)
	{
		StringWriter sw = new StringWriter();
		th.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Applies the proxy settings of the client's configuration (USEPROXY, PROXYHOST, PROXYPORT,
	 * PROXYUSERNAME, PROXYPASSWORD) to both HTTP and HTTPS.
	 */
	public static void setConnectionConfig(StandAloneClient rc)
	{
		Properties props = rc.props;
		if ("true".equalsIgnoreCase(props.getProperty("USEPROXY")))
		{
			Object[] info = {"proxy", props.getProperty("PROXYHOST"), Integer.parseInt(props.getProperty("PROXYPORT")), props.getProperty("PROXYUSERNAME"), props.getProperty("PROXYPASSWORD")};
			rc.setProxyInfo(info);
		}
	}

	/**
	 * The error log of a run: errors go to the logger and to logs/error.log under the working
	 * directory. The heading of a run's errors is written once, before its first error.
	 */
	public static class ErrorLog
	{
		public static final Logger LOGGER = Logger.getLogger(ErrorLog.class.getName());
		private boolean infoLogged = false;
		private File logFile;

		public synchronized void checkAndLogInfo(String info)
		{
			if (!infoLogged)
			{
				infoLogged = true;
				logError(info);
			}
		}

		/**
		 * At the end of a run: tells where the errors were written, if there were any.
		 */
		public synchronized void checkAndLogInfo()
		{
			if (logFile != null)
			{
				System.out.println("Errors occurred; they are written to " + logFile.getAbsolutePath());
			}
		}

		public synchronized void logError(String message)
		{
			if (logFile == null)
			{
				try
				{
					logFile = new File(System.getProperty("user.dir"), "logs" + File.separator + "error.log");
					logFile.getParentFile().mkdirs();
					FileHandler handler = new FileHandler(logFile.getPath(), true);
					handler.setFormatter(new SimpleFormatter());
					LOGGER.addHandler(handler);
				}
				catch (IOException e)
				{
					LOGGER.log(Level.WARNING, "Cannot write the error log", e);
				}
			}
			LOGGER.log(Level.SEVERE, message);
		}
	}

	/**
	 * The report API client of the upload tools, configured from the tool's settings: the server
	 * URLs, and an AUTHTOKEN or the OAuth CLIENT_ID, CLIENT_SECRET and REFRESH_TOKEN.
	 */
	public static class StandAloneClient extends ReportClient
	{
		/** Set by the advanced upload tool for its client. */
		public boolean isAdvancedTool = false;
		final Properties props;

		public StandAloneClient(Properties props)
		{
			super(props.getProperty("AUTHTOKEN"));
			this.props = props;
			setReportServerURL(props.getProperty("REPORT_SERVER_URL"));
			setIamServerURL(props.getProperty("IAM_SERVER_URL"));
		}

		/**
		 * A client that authenticates with OAuth when isOAuth is set.
		 */
		public StandAloneClient(Properties props, boolean isOAuth)
		{
			this(props);
			if (isOAuth)
			{
				this.isOAuth = Boolean.TRUE;
				clientId = props.getProperty("CLIENT_ID");
				clientSecret = props.getProperty("CLIENT_SECRET");
				refreshToken = props.getProperty("REFRESH_TOKEN");
			}
		}

		void setProxyInfo(Object[] info)
		{
			proxyInfo[0] = info;
			proxyInfo[1] = info;
		}

		public String getAuthToken()
		{
			return authtoken;
		}

		/**
		 * Signs in with the email address and password and keeps the authtoken the accounts
		 * server creates for the scope.
		 */
		public void create(String emailId, String password, String scope) throws IOException, ServerException
		{
			PostMethod meth = new PostMethod(iamServerURL + "/apiauthtoken/create");
			meth.addParameter("SCOPE", scope);
			meth.addParameter("EMAIL_ID", emailId);
			meth.addParameter("PASSWORD", password);
			Properties resp = callIAM(meth, "CREATEAUTHTOKEN");
			authtoken = resp.getProperty("AUTHTOKEN");
		}

		/**
		 * Deletes the authtoken made by create.
		 */
		public void delete() throws IOException, ServerException
		{
			callIAM(new GetMethod(iamServerURL + "/apiauthtoken/delete?AUTHTOKEN=" + eQ(authtoken)), "DELETEAUTHTOKEN");
			authtoken = null;
		}

		private Properties callIAM(HttpMethod meth, String action) throws IOException, ServerException
		{
			try
			{
				int status = getClient(iamServerURL).executeMethod(meth);
				Properties resp = new Properties();
				resp.load(new ByteArrayInputStream(meth.getResponseBody()));
				if (status != HttpStatus.SC_OK || !"TRUE".equalsIgnoreCase(resp.getProperty("RESULT")))
				{
					throw new ServerException(status, "Accounts server: " + resp.getProperty("CAUSE", "request failed"), action);
				}
				return resp;
			}
			finally
			{
				meth.releaseConnection();
			}
		}

		/**
		 * The API URI of a table.
		 */
		public String getURI(String emailId, String dbName, String tableName) throws IOException
		{
			return getURI(emailId, dbName) + "/" + URIUtil.encodePath(tableName, "UTF-8");
		}

		/**
		 * The API URI of a workspace.
		 */
		public String getURI(String emailId, String dbName) throws IOException
		{
			return reportServerURL + "/api/" + URIUtil.encodePath(emailId, "UTF-8") + "/" + URIUtil.encodePath(dbName, "UTF-8");
		}

		/**
		 * Imports the whole CSV file in one request.
		 */
		public ImportResult importData(String tableURI, String importType, File csvFile, Map config, boolean asFile) throws IOException, ServerException, ParseException
		{
			return importTblData(tableURI, importType, csvFile, config, null, asFile);
		}

		/**
		 * Sends one batch of an import that the server keeps open between batches: the first
		 * batch goes with importId null, each later one with the id of the answer before it, and
		 * only the last one lets the server commit.
		 */
		public ImportResult importBatch(String tableURI, String importType, File batchFile, Map config, String importId, boolean last) throws IOException, ServerException, ParseException
		{
			Map params = ReportClientHelper.getCombinedMap(config, null);
			params.put("ZOHO_ISBATCHIMPORT", "true");
			params.put("ZOHO_ENHANCED_UPLOAD", "true");
			params.put("ZOHO_IMPIDSTR", importId == null ? "start" : importId);
			params.put("ZOHO_CANCOMMIT", String.valueOf(last));
			return importTblData(tableURI, importType, batchFile, params, null, true);
		}

		/**
		 * Imports the CSV file in batches of linesToSend records, each with the header, pausing
		 * sleepTimeBetweenAPIs milliseconds between requests. Returns the answer to the last batch,
		 * whose summary covers the whole import.
		 */
		public ImportResult importDataInBatches(String tableURI, String importType, File csvFile, Map config, int linesToSend, Long sleepTimeBetweenAPIs) throws IOException, ServerException, ParseException, InterruptedException
		{
			ImportResult ir = null;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), StandardCharsets.UTF_8)))
			{
				String header = readRecord(in);
				String record = readRecord(in);
				do
				{
					File batch = File.createTempFile("batch", ".csv", csvFile.getParentFile());
					try
					{
						try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(batch), StandardCharsets.UTF_8)))
						{
							out.write(header == null ? "" : header);
							for (int n = 0; n < linesToSend && record != null; n++, record = readRecord(in))
							{
								out.write(record);
							}
						}
						if (ir != null && sleepTimeBetweenAPIs != null && sleepTimeBetweenAPIs > 0)
						{
							Thread.sleep(sleepTimeBetweenAPIs);
						}
						ir = importBatch(tableURI, importType, batch, config, ir == null ? null : ir.getImportId(), record == null);
					}
					finally
					{
						batch.delete();
					}
				}
				while (record != null);
			}
			return ir;
		}

		/**
		 * The next CSV record with its line end, joining the lines of a quoted value that holds
		 * line breaks; null at the end.
		 */
		private static String readRecord(BufferedReader in) throws IOException
		{
			String line = in.readLine();
			if (line == null)
			{
				return null;
			}
			StringBuilder record = new StringBuilder(line);
			while (record.chars().filter(c -> c == '"').count() % 2 == 1 && (line = in.readLine()) != null)
			{
				record.append('\n').append(line);
			}
			return record.append('\n').toString();
		}

		/**
		 * For each of the tables of the workspace, the tables related to it (by lookup columns).
		 */
		public Map<String, Set<String>> getRelatedTablesList(String dbURI, String[] tableNames, Map config) throws IOException, ServerException, ParseException
		{
			Map params = ReportClientHelper.getCombinedMap(config, null);
			params.put("ZOHO_TABLES", Arrays.asList(tableNames));
			HttpMethod meth = ReportClientHelper.addParams(authtoken, dbURI, "GETRELATEDTABLES", "XML", params, null);
			String body = (String) sendRequest(getClient(dbURI), meth, "GETRELATEDTABLES", null);
			Map<String, Set<String>> related = new HashMap<String, Set<String>>();
			try
			{
				NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("table");
				for (int i = 0; i < tables.getLength(); i++)
				{
					Element table = (Element) tables.item(i);
					Set<String> set = new HashSet<String>();
					NodeList rel = table.getElementsByTagName("relatedtable");
					for (int j = 0; j < rel.getLength(); j++)
					{
						set.add(rel.item(j).getTextContent().trim());
					}
					related.put(table.getAttribute("name"), set);
				}
			}
			catch (Exception e)
			{
				throw new ParseException("Not a related tables response: " + body, e);
			}
			return related;
		}
	}
}
