/*
 * Connects the reporting server to a network monitoring server's JSON API, setting up a reporting
 * database and pulling its data on a schedule. setupProcess either copies tables into an existing
 * database or creates a new one, then storeInitialInfo writes the connector and module rows and
 * reloads dbInfo, which the schedule calls that follow read. Before each download,
 * preDownloadOperations fetches the device list, business views, report ids and sync start time
 * into the shared data factory under fixed keys. getRestAPIConnModule picks a module class by
 * name, and every request goes through getResponseFor and processResponse. The failure handlers
 * update status, failure counts, schedules, mail and history.
 */
package com.zoho.reports.connector.restapi.itom.opm;

import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.sqltable.LazyRefreshQueryTable;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.restapi.DataFetcher;
import com.zoho.reports.connector.restapi.RESTAPIConnModule;
import com.zoho.reports.connector.restapi.RESTAPIConnUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;
import com.zoho.reports.connector.restapi.itom.opm.modules.Alarms;
import com.zoho.reports.connector.restapi.itom.opm.modules.BVHistory;
import com.zoho.reports.connector.restapi.itom.opm.modules.BVMapping;
import com.zoho.reports.connector.restapi.itom.opm.modules.BusinessViews;
import com.zoho.reports.connector.restapi.itom.opm.modules.DevicesInventory;
import com.zoho.reports.connector.restapi.itom.opm.modules.Events;
import com.zoho.reports.connector.restapi.itom.opm.modules.PerformanceMetrics;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class OPMConnector extends RESTAPIConnector {

    private static final Logger LOGGER = Logger.getLogger(OPMConnector.class.getName());

    /**
     * Package-private constructor that binds only the service group, with no connector record
     * loaded.
     */
    OPMConnector() throws Exception {
        super(ConnectorService.OPM.getGroup());
    }

    /**
     * Binds this connector to an existing connector database info row, so dbInfo is available to
     * the other methods.
     */
    public OPMConnector(long connectorDBInfoId, ZDBRequest req) throws Exception {
        super(ConnectorService.OPM.getGroup(), connectorDBInfoId, req);
    }

    @Override
    public String getClientName() {
        // The port gets a leading colon unless its string form is empty, so host "h" with port 80
        // yields the label "(h:80)" after the fixed prefix.
        String port = String.valueOf(getDBInfo().getPort());
        port = port.equals("") ? "" : ":" + port;
        return "OpManager (" + ((OPMDBInfo)dbInfo).getHost()+ port + ")";
    }

    @Override
    public String getResponseFor(DataFetcher dataFetcher) throws Exception {
        String url = dataFetcher.getUrl();
        Map<String, String> params = dataFetcher.getParams();
        String method = dataFetcher.getMethod();
        // Only the exact method string "POST" sets the POST flag, and any other value is sent as a
        // non-POST call. A null method throws NullPointerException here. The access token always
        // comes from the connector's stored database info.
        return method.equals("POST") ? OPMIntegUtil.getResponseFor(url,params, ((OPMDBInfo)dbInfo).getAccessToken(),true) : OPMIntegUtil.getResponseFor(url,params, ((OPMDBInfo)dbInfo).getAccessToken(),false);
    }

    @Override
    public void processResponse(String response) throws Exception {
        // Only a JSON object response is checked for an "error" key, so array responses pass
        // through unchecked. The error is logged in full before the code test, so codes that are
        // let through still appear in the log.
        Object resObj = new JSONParser().parse(response);
        if (resObj instanceof JSONObject) {
            Object errJson = ((JSONObject) resObj).get("error");

            if (errJson != null) {

                LOGGER.severe(String.valueOf(resObj));

                // A missing "code" becomes the string "null", which matches neither allowed code
                // and so throws.
                String errorCode = String.valueOf(((JSONObject) errJson).get("code"));
                // Error codes 5004 and 5009 are not treated as failures
                if(!errorCode.equals("5004") && !errorCode.equals("5009")) {
                    throw new Exception("Error in json response from connector : " + dbInfo.getConnectorDBInfoId());
                }
            }
        }
    }

    /**
     * Responses are handled through the data factory, but saveResponsesInFactory returning false
     * keeps raw responses out of it. The factory only holds the objects that preDownloadOperations
     * puts there.
     */
    @Override
	public boolean connUsesDataFactory(){
		return true;
	}
	
	@Override
	public boolean saveResponsesInFactory(){
		return false;
	}

    @Override
    public RESTAPIConnModule getRestAPIConnModule(Object[] runningModuleDetails, ZDBRequest req) throws Exception {

        // An unknown name throws instead of returning null, and a null name fails the String
        // switch with NullPointerException.
        String moduleName = RESTAPIConnUtil.getModuleName(runningModuleDetails);

        switch (moduleName){
            case "OPM Inventory":
                return new DevicesInventory(this, runningModuleDetails, req);
            case "OPM Alarms":
                return new Alarms(this, runningModuleDetails, req);
            case "OPM Alarm History":
                return new Events(this, runningModuleDetails, req);
            case "OPM Business View History":
                return new BVHistory(this, runningModuleDetails, req);
            case "OPM Business Views":
                return new BusinessViews(this, runningModuleDetails, req);
            case "OPM Business View to Device Mapping":
                return new BVMapping(this, runningModuleDetails, req);
            case "OPM Performance Details":
                return new PerformanceMetrics(this, runningModuleDetails, req);
            default:
                throw new Exception("Invalid module name : " + moduleName);
        }
    }

    /**
     * Order matters here: storeInitialInfo reloads dbInfo for the new connector row, and
     * addSyncSch then reads that row's id and schedule time. The sync schedule is added with
     * status false. The returned map carries DBNAME, EMAILID, CREATEDNEWDB and DBID.
     */
    public HashMap<String, Object> setupProcess(ZDBRequest req) throws Exception {

        HashMap<String, String> modVsTableName = null;
        HashMap<String, Object> hm = new HashMap<>();
        Long dbId;
        String service = ConnectorService.OPM.getService();
        boolean createdNewDB = false;
        ArrayList<String> moduleList = new ArrayList<>(getCommonInfo().getModFieldsMap().keySet());
        // A copy id of 0, the default when the request has no copy parameter, means a new database
        // is created instead.
        if ((dbId = getDbIdToCopyFromReq(req)) != 0) {
            String connSuffix = getConnSuffixForSetupCreation(req, service, 1, getClientName(req, service), dbId);
            modVsTableName = copyInSameDB(req, moduleList, connSuffix, dbId, service);
            hm.put("DBNAME", ZDBCacheAPI.getDBConfig(dbId, req).getDBName());
            // Removes every entry equal to dbId. The index steps back after each removal so the
            // entry that shifts into its slot is also checked. With [5,5,7] and dbId 5, i=0
            // removes and becomes -1, then the loop moves it back to 0 and the second 5 is
            // removed.
            for (int i = 0; i < LazyRefreshQueryTable.dbIdInCopyingState.size(); i++) {
                // The values are compared as primitive longs, because comparing two Long objects
                // with == tests identity.
                if (LazyRefreshQueryTable.dbIdInCopyingState.get(i).longValue() == dbId.longValue()) {
                    LazyRefreshQueryTable.dbIdInCopyingState.remove(i--);
                }
            }
        } else {
            dbId = copyDatabase(req, moduleList, false, service);
            hm.put("DBNAME", req.getParameter("DATABASENAME"));
            createdNewDB = true;
        }
        hm.put("EMAILID", req.getEmailId());
        hm.put("CREATEDNEWDB", createdNewDB);
        hm.put("DBID", dbId);

        LOGGER.log(Level.INFO, "Setup created DBID : {0} , IsNewDB : {1}", new Object[]{dbId, createdNewDB});

        storeInitialInfo(req, dbId, moduleList, modVsTableName, createdNewDB, service);
        addInitialSch(req);
        addSyncSch(req, false);

        return hm;
    }

    @Override
    public long getDbIdToCopyFromReq(ZDBRequest req) {
        return req.getLongParam("OPMCOPYDBID", 0);
    }

    @Override
    public String getDatabaseDesc(ZDBRequest req) {
        return req.g("zrop.integ.monitoring.db.desc");
    }

    @Override
    public void addSyncSch(ZDBRequest req, boolean status) throws Exception {
        // The schedule is keyed by the connector database info id. It uses the stored schedule
        // time and admin ZUID, and the server's default time zone rather than the user's.
        ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), dbInfo.getSchTime(), info.getSyncFetchSchDetails(),status,Long.valueOf(dbInfo.getConnAdminZUID()),Calendar.getInstance().getTimeZone().getID());
    }

    public void storeInitialInfo(ZDBRequest req, long dbId, ArrayList<String> moduleList, HashMap<String, String> modVsTabName, boolean isNewDB, String service) throws Exception {

        // A fresh connector id from the sequence. The module rows built below point back to it.
        long connDBInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorDBInfo.CONNDBINFOID");
        String tZone = IAMUtil.getCurrentUser().getTimezone();
        // Data fetching starts the span of THIRTY_ONE_DAY_IN_MILLIS before now, and every module
        // row shares this same start time.
        long initTime = System.currentTimeMillis() - OPMConstants.THIRTY_ONE_DAY_IN_MILLIS;
        // Defaults to 12 months when the request has no CLEANUPMONTHS parameter.
        int cleanupMonths = req.getIntParam("CLEANUPMONTHS", 12);
        String connectorName = getClientName(req, service);
        String schTime = ITOMIntegUtil.getScheduleTimeFromReq(req);
        // The flag is 0 for a newly created database and 1 when tables were copied into an
        // existing one, and the same flag is stored in the connector row.
        String connSuffix = getConnSuffixForSetupCreation(req, service, isNewDB ? 0 : 1, connectorName, dbId);
        ConnectorUtil.insConnectorDBInfo(connDBInfoId, dbId, 0, tZone, schTime, 0, initTime, cleanupMonths, connectorName, isNewDB ? 0 : 1, connSuffix, req.getZUID(), 0, service, TemplateAPI.NULL_OBJECT, 0);
        List<Object[]> moduleInfo = new ArrayList<>();
        HashMap<String, Long> viewIdvsObjIdMap = ConnectorUtil.getTableDisplayNameAndObjId(dbId);

        for (String moduleName : moduleList) {

            // On the copy path, the module name is first mapped to its copied table's display
            // name. Otherwise the module name itself is the table name. A name missing from the
            // map unboxes null and throws NullPointerException.
            long objId = viewIdvsObjIdMap.get(modVsTabName != null ? modVsTabName.get(moduleName) : moduleName);
            long connModInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorModuleInfo.CONNMODINFOID");
            AdminAction.addViewProps("zdb.system.table", "true", objId, req);
            // Each row holds the module id, the connector id, a zero field, the table object id,
            // the shared start time and the module name. All rows are inserted together after the
            // loop.
            Object[] moduleEntry = {connModInfoId, connDBInfoId, 0, objId, initTime, moduleName};

            moduleInfo.add(moduleEntry);
        }
        AdminAction.addDBProps("zdb.system.table", "true", dbId, req);
        ConnectorUtil.insConnectorModInfo(moduleInfo);

        OPMIntegUtil.insertOPMConnectionInfo(connDBInfoId, req);

        // Reloads the connector from storage, so dbInfo reflects the rows just inserted before the
        // selected columns, user info and schedules use it.
        dbInfo = info.getConnectorDBInfo(connDBInfoId, req);

        insertSelCols(req, service);
        ConnectorUtil.insConnectorUserInfo(connectorName, req.getZUID(), dbId, connDBInfoId, service);
    }

    @Override
    public HashMap<String, ArrayList<String>> getSelectedModulesFromRequest(ZDBRequest req) throws Exception {
        // Every known module is selected, each with an empty field list. The request's contents
        // are not consulted.
        HashMap<String, ArrayList<String>> selFields = new HashMap<>();

        String[] modules = new String[0];
        modules = getCommonInfo().getModFieldsMap().keySet().toArray(modules);

        for (String module : modules) {
            selFields.put(module, new ArrayList<>());
        }
        return selFields;
    }

        @Override
        public void preDownloadOperations(RESTAPIDataFactory restapiDataFactory, int mode, long dataFetchFromTime, String service) throws Exception {

        LOGGER.info("Fetching data for opm connector :" + dbInfo.getConnectorDBInfoId());
        // The build number is read from a fixed slot of the stored connector details and must
        // parse as an integer, or NumberFormatException stops the download. For example, 11600
        // uses the older device listing and 12000 uses the v2 listing.
        int buildNumber = Integer.parseInt(String.valueOf(dbInfo.connDBInfoDetails[18]));
        // Builds below 12000 use the older device listing API
        List<JSONObject> devicesList = buildNumber < Integer.parseInt("12000") ? getDeviceList() : getV2DeviceList();
        restapiDataFactory.saveObjToFactory("DEVICES_LIST", devicesList);
        LOGGER.info("Fetching devices list Successful for :" + dbInfo.getConnectorDBInfoId() + ". Devices List count : " + devicesList.size());

        List<JSONObject> bvList = getBusinessViewsList();
        restapiDataFactory.saveObjToFactory("BV_LIST", bvList);
        LOGGER.info("Fetching Business Views List Successful for :" + dbInfo.getConnectorDBInfoId() + ". Business Views count : " + bvList.size());

        Map<String, String> reportVsIdMap = getReportVsIdMap();
        restapiDataFactory.saveObjToFactory("REPORTS_LIST", reportVsIdMap);
        LOGGER.info("Fetching Report Names with Ids Successful for :" + dbInfo.getConnectorDBInfoId() + ". Reports count : " + reportVsIdMap.size());

        // The stored sync start time is placed in the factory as well, so all four entries are
        // ready before any module runs.
        restapiDataFactory.saveObjToFactory("INITIALSYNCFROMDATE",getSyncFromTime(dbInfo.getConnectorDBInfoId(), "OPMDBInfo"));
        LOGGER.info("Fetching Initial Sync From Time is Successful for :" + dbInfo.getConnectorDBInfoId());
    }

    private List<JSONObject> getBusinessViewsList() throws Exception {
        Map<String, String> params = new HashMap<>();
        List<JSONObject> bvList = new ArrayList<>();
        // A "message" key inside the BusinessView object signals that no views exist, and an empty
        // list is returned. Otherwise the views are read from its "Details" array. A response
        // without a BusinessView object throws NullPointerException.
        Object obj = getJsonResponse("/api/json/businessview/getBusinessView", params, null, false, ConnectorService.OPM.getService());
        JSONObject response = (JSONObject) obj;
        Object message = ((JSONObject) ((JSONObject) obj).get("BusinessView")).get("message");
        if (message != null) {
            LOGGER.info(((OPMDBInfo)dbInfo).getBaseURL() + "==> There are no business views");
            return new ArrayList<>();
        }
        JSONArray array = (JSONArray) ((JSONObject) response.get("BusinessView")).get("Details");
        for (Object anArray : array) {
            bvList.add((JSONObject) anArray);
        }
        return bvList;
    }

    private List<JSONObject> getDeviceList() throws Exception {
        Map<String, String> params = new HashMap<>();
        List<JSONObject> list = new ArrayList<>();
        // The older endpoint returns a bare array on success. A JSON object means a message
        // instead of data, so it is logged and an empty list is returned.
        Object obj = getJsonResponse("/api/json/device/listDevices", params, null, false, ConnectorService.OPM.getService());
        if(obj instanceof JSONObject) {
        	LOGGER.info(((OPMDBInfo)dbInfo).getBaseURL() + "==>" + ((JSONObject) obj).get("message"));
        	return list;
        }
        JSONArray array = (JSONArray) obj;
        for (Object anArray : array) {
            JSONObject data = (JSONObject) anArray;
            list.add(data);
        }
        return list;
    }

    private List<JSONObject> getV2DeviceList() throws Exception {
        Map<String, String> params = new HashMap<>();
        List<JSONObject> list = new ArrayList<>();
        // The v2 endpoint always returns an object. An "error" key yields an empty list after
        // logging, and otherwise the devices are read from its "rows" array.
        Object obj = getJsonResponse("/api/json/v2/device/listDevices", params, null, false, ConnectorService.OPM.getService());
        JSONObject jsonObject = (JSONObject) obj;
        if (jsonObject.get("error") != null) {
            LOGGER.log(Level.INFO, "Error while fetching the OPM Devices: {0}, {1}", new Object[]{((OPMDBInfo)dbInfo).getBaseURL(), ((JSONObject) jsonObject.get("error")).get("message")});
            return list;
        }
        JSONArray dataArray = (JSONArray) jsonObject.get("rows");
        for (Object dataObj : dataArray) {
            JSONObject jsonDataObj = (JSONObject) dataObj;
            list.add(jsonDataObj);
        }
        return list;
    }

    private Map<String, String> getReportVsIdMap() throws Exception {
    	Map<String,String> reportVsId = new HashMap<>();
        // Reports are fetched only while the global setting is true, which is its default, and
        // otherwise an empty map is returned.
        if(Boolean.parseBoolean(ZDBGlobalSettings.get("opm.need.device.availability", "true"))) {
            // The request asks the server to include favourite reports.
            Object response = getJsonResponse("/api/json/reports/getReportsList", new HashMap<String, String>() {{
                put("isFavouriteNeeded", "true");
            }}, null, false, ConnectorService.OPM.getService());
            // A JSON object response means an error, so it is logged and the map stays empty.
            if (response instanceof JSONObject) {
                LOGGER.severe(((OPMDBInfo)dbInfo).getBaseURL() + "==>" + ((JSONObject) response).get("error").toString());
            } else {
                JSONArray listArr=new JSONArray();
                JSONArray list = new JSONArray();
                JSONObject obj = new JSONObject();
                if(response != null && !((JSONArray) response).isEmpty()) {
                    for (Object listObj : ((JSONArray) response)) {
                        // The report entries sit two levels down: each top-level element's "list"
                        // array, then the "list" of that array's first element only. Later
                        // elements of the outer "list" are not read.
                        listArr=(JSONArray) ((JSONObject) listObj).get("list");
                        if (listArr != null && !listArr.isEmpty()) {
                            list=(JSONArray)((JSONObject) listArr.get(0)).get("list");
                            for (int i = 0; i < list.size(); i++) {
                                obj = (JSONObject)list.get(i);
                                // Keys and values go through String.valueOf, so a missing name or
                                // id is stored as "null", and a repeated name keeps the id seen
                                // last.
                                reportVsId.put(String.valueOf(obj.get("Name")), String.valueOf(obj.get("id")));
                            }
                        }
                    }
                }
            }
        }else {
            LOGGER.info("Not fetching Report Names and Ids as the <required property> is false");
        }
        return reportVsId;
    }

    @Override
    public Map<String, String> getModsToCleanVsDateCol() {
        // Only these three history modules are listed, each with the date column used to pick out
        // old rows for cleanup.
        Map<String, String> modToDateCol = new HashMap<>();
        modToDateCol.put("OPM Alarm History", "Event Generation Time");
        modToDateCol.put("OPM Performance Details", "Device Polled Time");
        modToDateCol.put("OPM Business View History", "Sync Time");
        return modToDateCol;
    }

    /**
     * Sets the request's ZDBEXCOLLIST attribute to the columns that identify a row in each module.
     * The four modules given columns here are the four that getImportType maps to UPDATEADD. Other
     * modules leave the attribute untouched.
     */
    private void setColumnstoMatchForModule(ZDBRequest req, String modId) {
        switch (modId) {
            case "OPM Alarm History":
                req.setAttribute("ZDBEXCOLLIST", new String[]{"Event ID"});
                break;
            case "OPM Alarms":
                req.setAttribute("ZDBEXCOLLIST", new String[]{"Entity"});
                break;
            case "OPM Performance Details":
                req.setAttribute("ZDBEXCOLLIST", new String[]{"Device Name", "Attribute", "Device Polled Time"});
                break;
            case "OPM Business View History":
                req.setAttribute("ZDBEXCOLLIST", new String[]{"Business View Name", "Sync Time"});
                break;
            default:
                break;
        }
    }
    
    /**
     * The choice depends only on the module name, and importMode and isFirstTime are ignored.
     * Inventory, business views and the view-to-device mapping are replaced on each run, while the
     * history, alarm and performance modules are merged. An unknown module returns null.
     */
    @Override
	public String getImportType(int importMode, boolean isFirstTime, String mod) {
		String importType = null;
		switch(mod)
		{
		 case "OPM Alarm History": importType = "UPDATEADD";		
	     break;
	     
		 case "OPM Alarms": importType = "UPDATEADD";		
	     break;
		 
	     case "OPM Inventory": importType = "TRUNCATEADD";		
	     break;
	     
	     case "OPM Performance Details": importType = "UPDATEADD";		
	     break;
	     
	     case "OPM Business View History": importType = "UPDATEADD";		
	     break;
	     
	     case "OPM Business View to Device Mapping": importType = "TRUNCATEADD";		
	     break;
	     
	     case "OPM Business Views": importType = "TRUNCATEADD";		
	     break;
	     
		 default: break;
		}
		return importType;
	}
	
	 private void removeInitialSchInTxn() throws Exception{
			// Removes the initial schedule in a separate transaction with no callback data, so the
			// removal stands on its own.
			ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {		
				@Override
				public boolean executeCode(Object callBackData) throws Exception {
					removeInitialSch();
					return true;
				}
			},null);
		}
	 
	 @Override
		public void handleConnErrorOnInitial(ZDBRequest req, Exception ex) throws Exception{
			// The schedule is removed before the status is set to 2 and the mail is sent. The
			// history entry is recorded last with failure type 1.
			removeInitialSchInTxn();
			updateConnectorDBStatus(2);
			ITOMIntegUtil.sendInitialFailureMail(req, ex ,dbInfo, "OpManager");
			insFailureStatusInConnHistory(req, ex, 1);
		}
	 
	 @Override
		public void handleConnErrorOnSync(ZDBRequest req, Exception e) throws Exception {
			// A sync failure sets status 3 and raises the failure count by one, the value used
			// below.
			ConnectorUtil.updateConnDBStatus(dbInfo.getConnectorDBInfoId(), 3L);
			int newFailureCount = dbInfo.getFailureCount() + 1;
			updateConnectorDBFailureCount(newFailureCount);
			// The sync schedule is dropped, in its own transaction, once the count reaches the
			// service's maximum. With a maximum of 3, the first two failures keep it and the third
			// removes it. The error mail and history entry, type 2, follow every failure.
			if(newFailureCount >= info.getMaxFailureCnt(dbInfo.getConnServiceName())) {
				ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception {
						removeSyncSch();
						return true;
					}
				}, null);
			}
			ITOMIntegUtil.sendSyncErrorMail(req, newFailureCount, dbInfo, info,"OpManager", dbInfo.getConnServiceName());
			insFailureStatusInConnHistory(req, e, 2);
		}
	 
	 @Override
		public void sendInitialSuccessMail(ZDBRequest req) throws Exception {
			ITOMIntegUtil.sendZROPInitialSuccessMail(req, dbInfo, "OpManager");
		}
	 
	 @Override
		public ConnectorUtil.ConnDetsHolder deleteConnector(int deleteStatus, ZDBRequest req) throws Exception{
			List<Long> viewsToDel = new ArrayList<>();
			// Collects every view that depends on the running modules' tables. After updating the
			// system database status, it passes them on to the general delete with a null third
			// argument.
			ArrayList<Long> viewIds = ZDBCopyReportUtil.getAllDependentViews(dbInfo.getRunningModuleObjIds(), dbInfo.getDBID(), req);
			viewsToDel.addAll(viewIds);
			ITOMIntegUtil.updateSystemDBStatus(dbInfo.getDBID(), req);
			return deleteConnector(deleteStatus, req, null, viewsToDel);
		}
	 
	 @Override
		public ArrayList<Long> addOtherDependentViews(ArrayList<Long> dependentViews, String service) throws Exception{
			// Extends the given dependent views with the combined views tied to the service's
			// template id.
			return ITOMIntegUtil.addCombinedViews(dependentViews, info.getTemplateId(service));
		}
}
