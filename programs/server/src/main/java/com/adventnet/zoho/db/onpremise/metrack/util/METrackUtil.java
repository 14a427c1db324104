/*
 * Gathers license, usage, performance and integration figures into form records and sends them
 * through METrack, routing every METrack call through a proxy built from JVM system properties
 * when one is configured. The record builders return FormRecord objects, or null when building
 * fails, and uploadToMETrack sends a batch in one call and then notifies records that observe
 * their own upload. getIntegDBMapJson tallies per-integration counts across every org user into
 * one JSON map, subtracting connector totals from the "others" bucket at the end. The
 * collector-based methods delegate to builders and return an empty result after logging any
 * failure.
 */
package com.adventnet.zoho.db.onpremise.metrack.util;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.onpremise.filters.ZROPFilter;
import com.adventnet.zoho.db.onpremise.metrack.appPerm.AppPerfmCollectorResult;
import com.adventnet.zoho.db.onpremise.metrack.appPerm.AppPerformCollector;
import com.adventnet.zoho.db.onpremise.metrack.constants.ZROPMETrackConstants;
import com.adventnet.zoho.db.onpremise.metrack.exception.ZROPMeTrackException;
import com.adventnet.zoho.db.onpremise.metrack.forms.ApplicationPerformanceMetricsForm;
import com.adventnet.zoho.db.onpremise.metrack.forms.InputUsageForm;
import com.adventnet.zoho.db.onpremise.metrack.forms.IntegDBForm;
import com.adventnet.zoho.db.onpremise.metrack.forms.LicenseForm;
import com.adventnet.zoho.db.onpremise.metrack.forms.ServiceDeskMapForm;
import com.adventnet.zoho.db.onpremise.metrack.integdata.Collector;
import com.adventnet.zoho.db.onpremise.metrack.integdata.CollectorResult;
import com.adventnet.zoho.db.onpremise.metrack.integdata.data.ConnectorFetcher;
import com.adventnet.zoho.db.onpremise.metrack.integdata.data.UserFetcher;
import com.adventnet.zoho.db.onpremise.metrack.integdata.data.WorkspaceFetcher;
import com.adventnet.zoho.db.onpremise.metrack.interfaces.FormRecord;
import com.adventnet.zoho.db.onpremise.metrack.observer.METrackRecordObserver;
import com.adventnet.zoho.db.onpremise.metrack.usage.UsageMetricCollector;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense.ZROPLicenseCategory;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants.ZROPLicCategMetaData;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.google.gson.Gson;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackUtil {
    static ZCUtil         zcUtil = new ZCUtil();
    private static Logger logger = Logger.getLogger(METrackUtil.class.getName());
	private static final String BUILD_NUMBER = "BUILDNUMBER";//No I18n
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long ACTIVE_SESSION_THRESHOLD_TIME =  24 * 60 * 60 * 1000 ;
    /**
     * Returns only the entries of newDet whose key is missing from oldProp or whose value differs;
     * keys present only in oldProp are not reported. With oldProp null, newDet itself is returned
     * rather than a new object. Example: newDet {a=1, b=2} and oldProp {a=1, b=3} give {b=2}. Keys
     * of newDet must be Strings because of the cast below.
     */
    public static Properties differedProperties(Properties newDet, Properties oldProp){
        Properties updateProp = new Properties() ;
        if(oldProp != null){
            for(Enumeration en = newDet.keys(); en.hasMoreElements();){
                String propertyKey = (String) en.nextElement();
                if(null == oldProp.getProperty(propertyKey) || !oldProp.getProperty(propertyKey).equals(newDet.getProperty(propertyKey))){
                    updateProp.setProperty(propertyKey, newDet.getProperty(propertyKey)) ;
                }
            }
        }else{
            updateProp = newDet ;
        }
        return updateProp ;
    }
    
    /**
     * Wraps the single record in a list so it takes the same batch path as several records.
     */
    public static void uploadToMETrack(FormRecord record) {
    	List<FormRecord> listToUpload = new ArrayList<>();
    	listToUpload.add(record);
    	uploadToMETrack(listToUpload);    	
    }
        
    /**
     * All records with non-empty entries go into one ApplicationData and are sent in a single
     * call. Records whose entries are null or empty are left out of the send, yet the loop after
     * the send still notifies them if they are observers. If the send throws, the exception
     * propagates and no record is notified.
     */
    public static void uploadToMETrack(List<FormRecord> listToUpload) {
    	ApplicationData aData = new ApplicationData();
    	for(FormRecord record : listToUpload) {
    		Properties toUpload = record.getFormRecordEntries();
    		if(toUpload != null && !toUpload.isEmpty()) {
        		aData.addRecord(record.getFormName(), toUpload);
        	}
    	}
            // getProxyProps may return null here when no complete proxy setting is present.
            METrack.updateMultiFormdData(aData,getProxyProps());
            
            // Runs only after the send returns normally, so observers see recordUploaded just for
            // a completed upload.
            for (FormRecord record: listToUpload) {
            	if(record instanceof METrackRecordObserver) {
                	((METrackRecordObserver)record).recordUploaded();
                }
            }
            logger.log(Level.INFO,"Data successfully added to creator and persisted locally");
        }
    	
    //Usage methods    
    
    public static FormRecord getLicenseFormRecord() {
		// When building the record throws ZROPMeTrackException, the trace is printed and null is
		// returned, so callers must handle a null record.
		try {
			LicenseForm record = new LicenseForm();
			record.setLicenseid(ZROPLicense.getInstance().getLicenseID());
			record.setUsertype(ZROPLicense.getInstance().getLicenseType().toString());
			return record;
		} catch (ZROPMeTrackException e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Each category read below must be present in the map, because its used count is read straight
     * from the lookup result; only ZROPMeTrackException is caught, and that case returns null.
     */
    public static FormRecord getUsageFormRecord() {
		Map<String, ZROPLicenseCategory> map = ZROPLicense.getInstance().getLicenseCategoriesForApplication(false);
		try {
		InputUsageForm record = new InputUsageForm();
		// String.valueOf on the enum constant and toString() on the others both produce the enum's
		// string form, so all lookups use the same kind of key.
		record.setUsers(String.valueOf(map.get(String.valueOf(ZROPLicCategMetaData.Users)).getUsedCount()));
		record.setDatabases(String.valueOf(map.get(ZROPLicCategMetaData.DataBases.toString()).getUsedCount()));
		record.setRows(String.valueOf(map.get(ZROPLicCategMetaData.Rows.toString()).getUsedCount()));
		record.setQueryTables(String.valueOf(map.get(ZROPLicCategMetaData.QueryTables.toString()).getUsedCount()));
		record.setScheduledImports(String.valueOf(map.get(ZROPLicCategMetaData.ScheduleImports.toString()).getUsedCount()));
		record.setScheduledEmails(String.valueOf(map.get(ZROPLicCategMetaData.MailSchedule.toString()).getUsedCount()));
		record.setAnalysisViews(String.valueOf(map.get(ZROPLicCategMetaData.AnalysisViews.toString()).getUsedCount()));
		record.setDashboards(String.valueOf(map.get(ZROPLicCategMetaData.Dashboards.toString()).getUsedCount()));
		record.setPivotTables(String.valueOf(map.get(ZROPLicCategMetaData.Pivot.toString()).getUsedCount()));
		record.setReports(String.valueOf(map.get(ZROPLicCategMetaData.Reports.toString()).getUsedCount()));
		record.setSummaryViews(String.valueOf(map.get(ZROPLicCategMetaData.Summary.toString()).getUsedCount()));
		record.setTables(String.valueOf(map.get(ZROPLicCategMetaData.Table.toString()).getUsedCount()));
		record.setTabularViews(String.valueOf(map.get(ZROPLicCategMetaData.TabularViews.toString()).getUsedCount()));
		// If BUILDNUMBER is absent, getProperty returns null and String.valueOf turns it into the
		// text "null".
		record.setBuildNumber(String.valueOf(ZROPSupportUtil.getProductInfo().getProperty(BUILD_NUMBER)));
        record.setTotalSessionCount(String.valueOf(ZROPFilter.getTotalSessionCount()));
        record.setActiveSessionCount(String.valueOf(ZROPFilter.getActiveSessionCount()));
        record.setLicenseType(ZROPLicense.getInstance().getLicenseType()) ;
        record.setEdition(ZROPLicense.getInstance().getEdition().toString());
		return record;
		}catch(ZROPMeTrackException e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Returns proxy settings only when some host (http or https), some port (http or https) and
     * both the https user and password are set; otherwise null, which every METrack call in this
     * class receives. Example: http.proxyHost=h1 and https.proxyPort=8443 with no http port give
     * host h1 and port 8443. Credentials always come from the https keys.
     */
    public static Properties getProxyProps(){
       if((System.getProperty("http.proxyHost") != null || System.getProperty("https.proxyHost") != null) && (System.getProperty("http.proxyPort") != null || System.getProperty("https.proxyPort") != null) && (System.getProperty("https.proxyUser") != null && System.getProperty("https.proxyPassword") != null)){
            Properties proxyProp = new Properties();
            // The http host and port are used only when both are set. Otherwise the https values
            // are used, each falling back to its http counterpart when absent.
            if((System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null)){
                proxyProp.setProperty("host", System.getProperty("http.proxyHost"));
                proxyProp.setProperty("port", System.getProperty("http.proxyPort"));
            }else{
                proxyProp.setProperty("host", System.getProperty("https.proxyHost", System.getProperty("http.proxyHost")));
                proxyProp.setProperty("port", System.getProperty("https.proxyPort", System.getProperty("http.proxyPort")));
            }
            proxyProp.setProperty("username", System.getProperty("https.proxyUser"));
            proxyProp.setProperty("password", System.getProperty("https.proxyPassword"));
            return proxyProp ;
        }
        return null ;
    }

    /**
     * Each InstallTxt value must be non-null, because Properties, as a Hashtable, rejects null
     * values with NullPointerException.
     */
    public static Properties getInstallProps(){
        Properties installProps = new Properties();
        installProps.setProperty("Installation_Mail", InstallTxt.getOrgAdminEmailId());
        installProps.setProperty("Installation_Phone", InstallTxt.getOrgAdminPhone());
        installProps.setProperty("Installation_Company", InstallTxt.getOrgName());
        installProps.setProperty("Installation_Name", InstallTxt.getOrgAdminName());
        return installProps ;
    }
    
    /**
     * Uploads a single mapping record. Any exception is logged at INFO and swallowed, so callers
     * cannot tell whether the mapping was sent.
     */
    public static void addMETrackSDPMap(String sdpId) {
    	try {
    	ServiceDeskMapForm record = new ServiceDeskMapForm();
    	record.setSDPCustomerId(sdpId);
    	logger.log(Level.INFO,"SDP with id "+sdpId+" mapping with METrack");
    	uploadToMETrack(record);
    	logger.log(Level.INFO,"Mapped");
    	}catch (Exception e) {
    		logger.log(Level.INFO,"-- addMETrackSDPMap failed --"+e.getMessage());
			e.printStackTrace();
		}
    }
    
    //Application performance metrics
	
	public static FormRecord getApplicationPerformanceMetricsFormRecord() {
		// The JVM and database size values are stripped of " MB" before being set, so "512 MB"
		// becomes "512". Each key read below must match the key produced by the support util; a
		// missing key sets null on the form.
		try {
		ApplicationPerformanceMetricsForm record = new ApplicationPerformanceMetricsForm();		
		Properties jvmProps = ZROPSupportUtil.getJVMDetails();
		Properties dbSizeDetails = ZROPSupportUtil.getPgsqlDBSizes();
		jvmProps = formatAppPerfMetricsFormRecord(jvmProps);
	    dbSizeDetails = formatAppPerfMetricsFormRecord(dbSizeDetails);
		record.setJvmTotalMemory(jvmProps.getProperty("Total Memory"));
		record.setJvmMaxMemory(jvmProps.getProperty("Max Memory"));
		record.setJvmUsedMemory(jvmProps.getProperty("Used Memory"));
		record.setZReportsDBSize(dbSizeDetails.getProperty("zreportsdb"));//no i18n
		record.setTotalDBSize(dbSizeDetails.getProperty("Total"));//No I18n
		return record;
		}catch(ZROPMeTrackException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each integration count arrives as a Double and is truncated with intValue, so 3.0 becomes
	 * "3". The form property name comes from INTEG_APP_MAP using the returned key. Any exception
	 * prints the trace and returns null.
	 */
	public static FormRecord getIntegDBFormRecord() {
		try {
			IntegDBForm record  = new IntegDBForm();
			// When the fetch fails this map is empty, and the record is returned with no
			// properties set.
			Map<String, Double> integrationMap = getIntegratedDBCountViaZDBTemplateUser();
			for(Entry<String, Double> entry : integrationMap.entrySet()) {
				record.setFormProperty(ZROPMETrackConstants.INTEG_APP_MAP.get(entry.getKey()), String.valueOf(entry.getValue().intValue()));
			}
			return record;
		}
		catch(Exception e) {
			e.printStackTrace();
		}		 
		return null;	
	}
	
	/**
	 * Passes the same proxy settings as the upload path, or null when none are configured.
	 */
	public static void shutdown() {
		METrack.shutdown(getProxyProps());
	}
	
	/**
	 * Builds a new Properties rather than changing the argument. propertyNames includes default
	 * entries as well. replace removes every " MB" in a value, not just a trailing one, and values
	 * in other units pass through unchanged, e.g. "2 GB" stays "2 GB".
	 */
	public static Properties formatAppPerfMetricsFormRecord(Properties props) {
		Enumeration e = props.propertyNames();
		Properties toReturn = new Properties(); 
		while (e.hasMoreElements()) 
		{
			String key = (String) e.nextElement();
			String value = props.getProperty(key).replace(" MB", "");
			toReturn.setProperty(key, value);
		} 
		return toReturn;
	}
	
	/**
	 * Exceptions from METrack are printed and swallowed, so a failed enable is invisible to the
	 * caller.
	 */
	public static void enable() {
		try {
		METrack.enable(getProxyProps());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Failures are printed and swallowed, matching enable.
	 */
	public static void disable() {
		try {
		METrack.disable(getProxyProps());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any exception from METrack is treated as disabled and yields false.
	 */
	public static boolean isEnabled() {
		boolean toReturn=false;
		try {
		toReturn = METrack.isEnable();
		}catch(Exception e) {
			return toReturn;
		}
		return toReturn;
	}
	
	/**
	 * Posts the admin action as the share-info user with the default account password and parses
	 * the JSON reply into a map. On any exception the empty map created below is returned.
	 */
	public static Map<String, Double> getIntegratedDBCountViaZDBTemplateUser()
    {
        Map<String, Double> toReturn = new HashMap<>();
        try
        {
            Gson gson = new Gson();
            // toReturn.getClass() is a raw HashMap, so Gson has no value type and reads JSON
            // numbers as Double, which is why the map is declared with Double values.
            toReturn = gson.fromJson(InitialSetup.invokeActionAsPost("/ZDBAdminActionMI.ma?ZDBACTION=ZROPINTEGRATEDDBCOUNT",ZDBSecurityConstants.SHAREINFONAMESPACE_USERNAME, ZROPInitialSetup.getDefaultAccountPassword(), null),toReturn.getClass());
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO,"Exception while fetching total session count");
        }
        
        return toReturn;
    }
	
	/**
	 * Every INTEG_APP_MAP key starts at 0, and connector ids from the first query are added as
	 * their own keys. Each org user's integration, import, database and cloud storage counts are
	 * then added, and connectorCount is subtracted from "others" at the end. On any exception the
	 * loop stops, the trace is printed, and whatever has been summed so far is still returned as
	 * JSON.
	 */
	public static String getIntegDBMapJson() {
		Map<String, Long> integDBMap = new HashMap<>();
		for(Entry<String, String> integAppMap : ZROPMETrackConstants.INTEG_APP_MAP.entrySet()) {
			integDBMap.put(integAppMap.getKey(),Long.valueOf(0));
		}
        // Accumulates the connector totals plus each user's distinct database import count; the
        // sum is taken off "others" after the user loop.
        Long connectorCount = 0L;
		try {
			String connectorQuery = SQLQueryAPI.getSQLString("ZROPFetchConnectorInfo");
			HashMap<Integer, Long> connectorUserMap = new HashMap<>();
			SQLQueryAPI.getAsHashmap(connectorQuery, connectorUserMap, 1, 2, true, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
			for(Entry<Integer, Long> entry : connectorUserMap.entrySet()) {
				// Connector ids are stored as String keys, whether or not they appear in
				// INTEG_APP_MAP.
				integDBMap.put(Integer.toString(entry.getKey()), entry.getValue());
				connectorCount = connectorCount + entry.getValue();
			}
	        // Each user's counts are read through an adapter bound to that user's service zsoid.
	        Collection<User> orgUsers = ZROPIAMHandler.getInstance().getAllOrgUsers(ZROPUtil.getPartnerOrgId());
			for(User user: orgUsers) {
				String zsoid = String.valueOf(ZDBServiceOrgAPI.getServiceZSOID(Long.valueOf(user.getZUID())));
				Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(zsoid, true, TransactionOption.EXISTING_OR_CREATE_TXN);
				String dbIntegQry = SQLQueryAPI.getSQLString("ZROPDatabaseIntegration",new Object[][] { { "ZUID", Long.valueOf(user.getZUID()) } });
				HashMap<String, Long> sdpUserMap = new HashMap<>();
				SQLQueryAPI.getAsHashmap(dbIntegQry, sdpUserMap, 1, 2, true, adapter);
				// Overwrites every connector id in the user's map with 0, so connector totals
				// counted above are not added a second time per user.
				for(Entry<Integer, Long> entry : connectorUserMap.entrySet()) {
					sdpUserMap.put(Integer.toString(entry.getKey()), Long.valueOf(0));
				}
				// Keys found in INTEG_APP_MAP are added to their own bucket; all other keys go to
				// "others", which must be an INTEG_APP_MAP key because its value is unboxed here.
				for(Entry<String, Long> entry : sdpUserMap.entrySet()) {
					if(ZROPMETrackConstants.INTEG_APP_MAP.containsKey(entry.getKey())){
						integDBMap.put(entry.getKey(), integDBMap.containsKey(entry.getKey()) ? integDBMap.get(entry.getKey()) + entry.getValue(): entry.getValue());
					}
					else {
						integDBMap.put("others", integDBMap.get("others")+entry.getValue());
					}
				}
				
				String dbImpQry = SQLQueryAPI.getSQLString("ZROPDatabaseImportDISTINCTCount",new Object[][] { { "ZUID", Long.valueOf(user.getZUID()) } });
				// The first value is turned into text and parsed, so a null result becomes "null"
				// and NumberFormatException ends the whole tally. "DBIMP" must also exist as a key
				// for the addition below.
				Long dbImpCount= Long.parseLong(String.valueOf((Object) SQLQueryAPI.getFirstValue(dbImpQry, adapter)));
				String dataSourceCountQuery = SQLQueryAPI.getSQLString("ZROPDatabaseImportCount",new Object[][] { { "ZUID", Long.valueOf(user.getZUID()) } });
				Long dataSourceCount = Long.parseLong(String.valueOf((Object) SQLQueryAPI.getFirstValue(dataSourceCountQuery, adapter)));
				// DBIMP gets the plain import count while connectorCount gets the distinct one:
				// with 5 imports and 2 distinct, DBIMP rises by 5 and connectorCount by 2.
				integDBMap.put("DBIMP", integDBMap.get("DBIMP")+dataSourceCount);

				
				String localAndCloudDbCountQuery = SQLQueryAPI.getSQLString("ZROPLocalAndCloudDBImportCounts",new Object[][] { { "ZUID", Long.valueOf(user.getZUID()) } });
				List localAndCloudDbCounts = SQLQueryAPI.getAsListOfArray(localAndCloudDbCountQuery, adapter);
				// Each row holds a service code, a database type code and a count. For service
				// codes 9 and 0 the name joins the service name and the type name, otherwise the
				// service name alone is used. Spaces become underscores, so "A B" becomes "A_B",
				// and only names already in the map are counted.
				for(int i=0;i<localAndCloudDbCounts.size();i++) {
					Object temp[] = (Object[])localAndCloudDbCounts.get(i);
					String constanName = "";
					if((int)temp[0]!=9 && (int)temp[0]!=0) {
						constanName = CloudDBConstants.SERVICENAME_LIST.get((int)temp[0]);
					}
					else {
						constanName = CloudDBConstants.SERVICENAME_LIST.get((int)temp[0])+" "+CloudDBConstants.DBTYPE_LIST.get((int)temp[1]);
					}
					constanName = constanName.replaceAll(" ", "_");
					if(integDBMap.containsKey(constanName)) {
						// The count is cast to Long and truncated to int before being added to the
						// stored Long.
						integDBMap.put(constanName , integDBMap.get(constanName)+((Long)temp[2]).intValue());
					}
				}
                
                connectorCount = connectorCount + dbImpCount;
				String clousStorageCountQuery = SQLQueryAPI.getSQLString("ClousStorageImportCount",new Object[][] { { "ZUID", Long.valueOf(user.getZUID()) } });
				List cloudStorageDetails = SQLQueryAPI.getAsListOfArray(clousStorageCountQuery, adapter);
				// Each row holds a storage key and a Long count, and only keys already in the map
				// are increased.
				for(int i=0;i<cloudStorageDetails.size();i++) {
					Object[] eachEntry = (Object[])cloudStorageDetails.get(i);
					if(integDBMap.containsKey((String)eachEntry[0])) {
						integDBMap.put((String)eachEntry[0], integDBMap.get((String)eachEntry[0])+(Long)eachEntry[1]);
					}
				}
				

			}
            // Example: if "others" has reached 10 and connectorCount is 4, the stored value
            // becomes 6.
            integDBMap.put("others",integDBMap.get("others") - connectorCount);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		Gson gson = new Gson();
		return gson.toJson(integDBMap);
	}
	
	/**
	 * Builds a collector from the user, workspace and connector fetchers with JSON streaming on.
	 * Any exception is logged at SEVERE and an empty CollectorResult is returned instead.
	 */
	public static CollectorResult getAllWorkspacesAndDataSources() {
		CollectorResult result = new CollectorResult();
		try {
			Collector collector = Collector.builder()
					.userFetcher(new UserFetcher())
					.workspaceFetcher(new WorkspaceFetcher())
					.connectorFetcher(new ConnectorFetcher())
					.streamToJson(true)
					.build();
			result = collector.collect();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to fetch workspaces and data sources due to Exception - {0}", new Object[] {e});
		}
		return result;
	}
	
	/**
	 * On any exception the failure is logged and the empty result created above is returned.
	 */
	public static AppPerfmCollectorResult getAppPerformanceMetrics() {
		AppPerfmCollectorResult result = new AppPerfmCollectorResult();
		try {
			AppPerformCollector collector = AppPerformCollector.builder().build();
			result = collector.collect();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to fetch AppPerformanceMetrics due to Exception - {0}", new Object[] {e});
		}
		return result;
	}

	/**
	 * Each metric value is stored as its String.valueOf text, so a null value becomes "null". On
	 * failure the properties gathered so far are returned.
	 */
	public static Properties getUsageConsumptionMetrics() {
		Properties usageConsumptionMetrics = new Properties();
		try {
			UsageMetricCollector collector = UsageMetricCollector.builder().build();
			Map<String, Object> metrics = collector.collect();
			metrics.forEach((key, value) -> usageConsumptionMetrics.put(key, String.valueOf(value)));
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to fetch UsageConsumptionMetrics due to Exception - {0}", new Object[] {e});
		}
		return usageConsumptionMetrics;
	}
}
