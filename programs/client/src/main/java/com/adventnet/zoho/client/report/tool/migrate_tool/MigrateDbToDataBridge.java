/*
 * Runs an interactive command-line migration of a database configuration into a Databridge agent.
 * main checks that the three configuration files exist under conf in the working directory.
 * migrateDB then loads both property files, builds a MigrateBaseClient from OAuth or token
 * credentials, and calls the precheck endpoint to get the organisation id and the list of
 * installed Databridges. The user picks a Databridge when more than one exists, and a schedule
 * option, from standard input. The connection properties, one entry per parsed query and the
 * schedule are packed into one JSON parameter and sent with the organisation header.
 */
package com.adventnet.zoho.client.report.tool.migrate_tool;

import com.adventnet.zoho.client.report.advancedtool.InfoFromXML;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MigrateDbToDataBridge {
	public static final Logger LOGGER = Logger.getLogger(MigrateDbToDataBridge.class.getName());
	/**
	 * A single reader instance serves both property files and the queries XML.
	 */
	MigrateDatabridgeUtil migrateDatabridgeUtil  = new MigrateDatabridgeUtil();

	private String commonPropPath;
	private String dbPropPath;
	private String sqlXMLPath;


	public MigrateDbToDataBridge(String commonPath, String dbPath, String sqlXMLPath) {

		this.commonPropPath = commonPath;
		this.dbPropPath = dbPath;
		this.sqlXMLPath = sqlXMLPath;
	}

	public static void main(String args[])  throws Exception {
		String homePath = System.getProperty("user.dir")+File.separator;
		String commonPath=homePath+File.separator+"conf"+File.separator+"common_params.conf";
		String dbPath=homePath+File.separator+"conf"+File.separator+"database_connection_params.conf";
		String xmlPath = homePath+File.separator+"conf"+File.separator+"database_sql_queries.xml";


		File dir = new File(homePath);
		File commonFile = new File(commonPath);
		File dbFile = new File(dbPath);
		File xmlFile = new File(xmlPath);

		if(dir.isDirectory()) {
			if(commonFile.exists() && dbFile.exists() && xmlFile.exists()) {
				// These system properties are set only when the directory and all three files are
				// found.
				System.setProperty("TOOLHOME", homePath);
				System.setProperty("CONFFILE", "conf"+File.separator+"common_params.conf");

				MigrateDbToDataBridge migrateDbToDataBridge = new MigrateDbToDataBridge(commonPath, dbPath, xmlPath);
				migrateDbToDataBridge.migrateDB();
			}else {
				System.out.println("common_params.conf\n" + 
						"database_connection_params.conf\n" + 
						"database_sql_queries.xml\n" + 
						"Above files not found in "+homePath+"conf please check and try again");
			}
		}
		else {
			System.out.println("Not a valid directory!!");
		}

	}

	public void migrateDB() {
		try {
			int PASSWORD_AUTH = 1;

			JSONObject schDetails = new JSONObject();

			Scanner input = new Scanner(System.in);

			Properties commonProperties = getCommonProps();
			Properties dbProperties = getDBProps();
			MigrateBaseClient migrateBaseClient = null;

			String clientId = commonProperties.getProperty("CLIENT_ID");
			String clientSecret = commonProperties.getProperty("CLIENT_SECRET");
			String refreshToken = commonProperties.getProperty("REFRESH_TOKEN");
			// OAuth credentials are used only when client id, secret and refresh token are all
			// non-empty; otherwise the AUTHTOKEN value is used.
			if(clientSecret != null && !clientSecret.isEmpty() && clientId != null && !clientId.isEmpty() && refreshToken != null && !refreshToken.isEmpty()) {
				migrateBaseClient = new MigrateBaseClient(clientId, clientSecret, refreshToken,commonProperties.getProperty("IAM_SERVER_URL"), commonProperties.getProperty("REPORT_SERVER_URL"));
			}else {
				migrateBaseClient = new MigrateBaseClient(commonProperties.getProperty("AUTHTOKEN"),commonProperties.getProperty("IAM_SERVER_URL"),  commonProperties.getProperty("REPORT_SERVER_URL"));
			}
			String dbType=dbProperties.getProperty("DBTYPE");

			if (commonProperties.getProperty("USEPROXY") != null && "true".equalsIgnoreCase(commonProperties.getProperty("USEPROXY")))
			{
				String proxyHost = commonProperties.getProperty("PROXYHOST");
				String proxyPort = commonProperties.getProperty("PROXYPORT");

				// The host must be non-blank and the port digits only, e.g. 8080, before it is
				// parsed; the same proxy is then set for both HTTP and HTTPS.
				if (proxyHost == null || proxyHost.trim().isEmpty() || !proxyPort.matches("\\d+"))
				{
					throw new Exception("Please check and configure the proxy settings in the file");
				}
				migrateBaseClient.setProxy(proxyHost, Integer.parseInt(proxyPort), commonProperties.getProperty("PROXYUSERNAME"), commonProperties.getProperty("PROXYPASSWORD"), "BOTH");
			}

			String ownerEmailId = commonProperties.getProperty("USER_EMAIL_ADDRESS");
			String dbOwnerEmailId = commonProperties.getProperty("DBOWNER_EMAIL_ADDRESS");

			JSONObject preCheckDetails = new JSONObject();
			preCheckDetails.put("USEREMAILID",ownerEmailId);
			// The database owner address is sent only when it is set and differs from the user
			// address, ignoring case.
			if (dbOwnerEmailId != null && !dbOwnerEmailId.equalsIgnoreCase("") && !ownerEmailId.equalsIgnoreCase(dbOwnerEmailId)) {
				preCheckDetails.put("DBOWNEREMAILID", dbOwnerEmailId);
			}

			preCheckDetails.put("DBTYPE",dbType);

			HashMap<String, String> preCheckParam = new HashMap<String, String>();
			preCheckParam.put("PRECHECKDETAILS", preCheckDetails.toString());


			String preCheckResponse = migrateBaseClient.migrateDBPreCheck(preCheckParam);
			// handleResponse gives null when the answer has no body; an error while reading it is thrown.
			if(preCheckResponse == null) {
				throw new Exception("Sorry, Something went wrong. Please check Admin email Id or workspace admin email Id");
			}
			// The reply is JSON with STATUS, a REASON on failure, and RESPONSE holding a second
			// JSON document as a string, which is parsed again for ZSOID and DATABRIDGELIST.
			JSONObject preCheckJSON = new JSONObject(preCheckResponse);


			if(preCheckJSON.getString("STATUS").equals("NOTOK")){
				throw new Exception(preCheckJSON.getString("REASON")) ;
			}

			JSONObject preCheckResp = new JSONObject(preCheckJSON.getString("RESPONSE"));

			String zsoId = preCheckResp.getString("ZSOID");
			JSONArray databridgeList = preCheckResp.getJSONArray("DATABRIDGELIST");

			if(databridgeList.length() == 0){
				throw new Exception("Zoho Databridge not installed. Install the Databridge by following the below steps.\n" + 
						"\n" + 
						"1. Go to Zoho Analytics\n" + 
						"2. Click Setting icon and navigate to \"Manage Databridge\"\n" + 
						"3. Click \"Download Databridge\"\n" + 
						"4. Install Databridge\n" + 
						"5. Execute this script again");
			}

			// With one Databridge it is chosen without asking; with several the user enters a
			// 1-based index, e.g. entering 2 of 3 listed picks the element at position 1.
			int agentIndex = 1;
			if(databridgeList.length() >1 ){
				System.out.println("List of Databridge found in "+ownerEmailId+" account");
				for (int i=0; i<databridgeList.length(); i++){
					System.out.println((i+1) + " " + databridgeList.getJSONObject(i).getString("NAME"));
				}
				System.out.print("Enter the index of Databridge  you wish to migrate : ");
				if(input.hasNextInt()){
					agentIndex = input.nextInt();
				}else{
					throw new Exception("Not a valid input!!");
				}
				if(agentIndex <= 0 || agentIndex > databridgeList.length()) {
					throw new Exception("Not a valid input!!");
				}

			}
			JSONObject agentObject = databridgeList.getJSONObject(agentIndex-1);
			System.out.println("Zoho Databridge identified. Choosing '" + agentObject.getString("NAME") + "' Databridge...");

			// Parse errors are not thrown here; a failed parse gives an empty or partial list, and
			// fewer SQL entries are sent.
			List<InfoFromXML> queries = migrateDatabridgeUtil.parseXML(sqlXMLPath, dbType);

			HashMap<String, String> param = new HashMap<String, String>();
			JSONObject jsonObject = new JSONObject();
			JSONObject connectionDetails = new JSONObject();
			connectionDetails.put("DBTYPE", dbType);

			connectionDetails.put("HOSTNAME",dbProperties.getProperty("HOSTNAME"));
			connectionDetails.put("USERNAME",dbProperties.getProperty("USERNAME"));
			connectionDetails.put("PASSWORD",dbProperties.getProperty("PASSWORD"));
			// PORT must parse as an integer, or the exception stops the migration in the catch
			// below; SID and INSTANCENAME default to empty strings.
			connectionDetails.put("PORT", Integer.parseInt(dbProperties.getProperty("PORT")));
			connectionDetails.put("SID",dbProperties.getProperty("SID",""));
			connectionDetails.put("INSTANCENAME",dbProperties.getProperty("INSTANCENAME",""));
			connectionDetails.put("DBNAME",dbProperties.getProperty("DBNAME"));
			connectionDetails.put("AGENTID",agentObject.getLong("ID"));
			connectionDetails.put("AUTHENTICATIONTYPE",PASSWORD_AUTH);

			JSONArray sqlDetailsArray = new JSONArray();
			for(int i=0;i<queries.size();i++)
			{
				InfoFromXML info = queries.get(i);
				JSONObject sqlObject = new JSONObject();

				sqlObject.put("WORKSPACENAME",info.getDbName());
				sqlObject.put("TABLENAME",info.getTableName());
				sqlObject.put("SCHEDULEIMPORTTYPE",info.getImportType() );
				sqlObject.put("MATCHINGCOLS",info.getMatchingCols());
				// ON_ERROR from the common file defaults to 0 and must be an integer; the same
				// value is used for every query.
				sqlObject.put("ON_FORMAT_ERROR",Integer.parseInt(commonProperties.getProperty("ON_ERROR","0")));
				sqlObject.put("DATAFETCHTYPE",2);
				sqlObject.put("ONPREMISETBNAME","");
				// For mongodb this is the Find text set by getInfo; otherwise it is the Query
				// element text.
				sqlObject.put("ONPREMISECUSTOMQUERY",info.getQuery());
				sqlObject.put("ONPREMISESCHEMA","");

				sqlDetailsArray.put(sqlObject);
			}

			String schName = null;
			System.out.print("\nChoose the schedule option below.\n" + 
					"\n" + 
					"1 - DO NOT Schedule\n" + 
					"2 - Schedule DAILY at 12 AM in your timezone\n" + 
					"3 - Schedule WEEKLY on every sunday at 12 AM in your timezone\n" + 
					"4 - Schedule MONTHLY on the 1st day of every month at 12 AM in your timezone\n" + 
					"\n" + 
					"Option [1 / 2 / 3 / 4]: ");

			int schType = 0;
			// Only the next token is read, and any non-integer input aborts before a schedule is
			// chosen.
			if(input.hasNextInt()){
				schType = input.nextInt();
			}else{
				throw new Exception("Not a valid input!!");
			}

			// Set Schedule details
			switch (schType) {

			// Options 1 to 4 map to schedule names; any other number leaves schName null, which
			// the check below turns into an error.
			case 1:
				schName = "no_need";
				break;

			case 2:
				schName = "0_daily";
				break;

			case 3:
				schName = "0_weekly_1";
				break;

			case 4:
				schName = "0_monthly_1";
				break;

			default:
				break;
			}

			if(schName == null) {
				throw new Exception("Invalid schedule type input. Give value only [1 / 2 / 3 / 4]");
			}

			// Without a schedule only ISSCHNEEDED false is sent; otherwise the chosen name is sent
			// along with it.
			if(schName.equals("no_need")){
				schDetails.put("ISSCHNEEDED",false);
			}else {
				schDetails.put("ISSCHNEEDED",true);
				schDetails.put("SCHNAME", schName);
			}

			jsonObject.put("CONNECTIONDETAILS", connectionDetails);
			jsonObject.put("SQLDETAILS", sqlDetailsArray);
			jsonObject.put("SCHDETAILS", schDetails);
			param.put("DETAILS", jsonObject.toString());

			NameValuePair[] header = new NameValuePair[1];
			// The header carries the ZSOID returned by the precheck.
			header[0] = new NameValuePair("ZReports-Current-Org",zsoId);

			String response = migrateBaseClient.migrateDBtoDataBridge(param,header);

			System.out.println("\nMigrating...\n");
			// The server reply is printed as returned and is null if the answer has no body.
			System.out.println(response);

		}
		catch (Exception e) {
			// Every failure in the method ends here, including bad input, JSON and number parsing
			// errors, and only its message is printed; the method returns normally, so the caller
			// sees no exception.
			System.out.println(e.getMessage());
		}

	}

	/**
	 * Returns null when the file cannot be read, because getPropertiesFromFile catches the error;
	 * migrateDB then fails on first use and stops in its catch.
	 */
	public Properties getDBProps() {
		return migrateDatabridgeUtil.getPropertiesFromFile(dbPropPath);
	}

	public Properties getCommonProps() {
		return migrateDatabridgeUtil.getPropertiesFromFile(commonPropPath);
	}

}
