package com.adventnet.zoho.db.common;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.importutil.ImportBackUpZipController;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.reports.connector.ZRConnectionUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;
import com.zoho.sas.container.AppResources;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdminAction extends TxnAction implements ZDBSecurityConstants, ZDBMetaDataErrorCodes,SQLQueryColConstants,ZDBPricingConstants,ZRGeocodingConstants,ZRGeoRedisConstants
{
    public static Logger logger = Logger.getLogger(AdminAction.class.getName());

    public void insertOrUpdateFeatureSampleDBList(String connectorKey, String categoryKey, long dbID, String objIDs, boolean isEnabled, Long ownerZUID, boolean dateColUpdNeeded){
    	try {
        	final String sql = SQLQueryAPI.getSQLString("ZRAddToSampleDBList", new Object[][]{
        		{"CONNECTORKEY", connectorKey}, {"DBID", dbID}, {"OBJIDS", objIDs.toString()},
        		{"ISENABLED", isEnabled}, {"OWNER_ZUID", ownerZUID}, {"DATECOLUMNUPDATENEEDED", dateColUpdNeeded} }, true);
        	logger.log(Level.INFO,"sql query :"+sql);
        	ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(final Object callBackData) throws Exception {
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
                    return true;
                }
            }, null);
        	logger.log(Level.INFO,"Successfully added to feature sample db list - dbId : "+dbID);
    	} catch (Exception e ) {
    		e.printStackTrace();
    	}
    }

	public static void addSampleDBDateColUpdateScheduler(final ZDBRequestHttpImpl req) throws Exception {
		final DefaultTaskInputParams uniqDtIp = new DefaultTaskInputParams(req.getZUID()+"" , "SAMPLEDBDATECOLUMNUPDATESCHEDULE", "java.lang.String");
    	String[] task_name_class = {"ZRSampleDBColUpdTask", "com.adventnet.zoho.db.common.ZRSampleDBColumnUpdateTask"};
    	String repetitionInfo = req.getParameter("REPETITIONINFO");
    	if(repetitionInfo == null || repetitionInfo.isEmpty()) {
    		repetitionInfo = "06,00_daily";
    	}
    	final MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, uniqDtIp, repetitionInfo, true);
    	final OptJobProps ojp = APIFactoryProvider.getOptJobProps();
    	ojp.setTxnTimeOut(-1);
    	ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
    }

    /**
     * Exports the given database from another grid as a zip and imports it here under newDBName.
     */
    private Long doGridShiftProcess(String email,String dbName, String endPointUrl, String authToken, String withData, HttpServletRequest request, HttpServletResponse response, String newDBName,boolean dbOwnerCheckNeeded) throws Exception {
    	Long DBID = null;
		String url = endPointUrl+"/api/"+email+"/"+dbName;
		ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(url);
		targetURL.addParam("ZOHO_ACTION", "CROSSGRIDDBEXPORT", false);
		targetURL.addParam("ZOHO_API_VERSION", "1.0", false);
		targetURL.addParam("ZOHO_ERROR_FORMAT", "JSON", false);
		targetURL.addParam("authtoken", authToken, true);
		targetURL.addParam("ZOHO_OUTPUT_FORMAT", "JSON",false);
		targetURL.addParam("WITHDATA", withData, false);
		targetURL.addParam("FETCHDBOWNERVIEWSONLY", dbOwnerCheckNeeded+"", false);
		HttpPost httpMethod = new HttpPost(URIUtil.encodeQuery(targetURL.getFullUrl()));
		httpMethod.setConfig(gethttpClientRequestConfig());
		CloseableHttpClient httpClient= HttpClientBuilder.create().useSystemProperties().build();
		      
        try(CloseableHttpResponse httpResponse =httpClient.execute(httpMethod)){
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode != 200)
		{
		    response.getWriter().println("DB export as zip failed");
		}
		else
		{
			InputStream is = httpResponse.getEntity().getContent();
			request.setAttribute("GRIDSHIFT", "true");
		    request.setAttribute("FILE_INPUT_STREAM", is);
		    DBID = ImportBackUpZipController.importCrossServiceXml(request, response,newDBName);
			ZRResource.updateUserResourcesInfo(new ZDBRequestHttpImpl(request).getZUID());
			return DBID;
		}		
		}
        catch(Exception e){
        	throw e;
        }
		return DBID;
    }
    
    /**
     * This method gets sampleDBlist from the templateDB's owner in different grid
     * @param req request holding EMAIL, AUTHTOKEN and ENDPOINTURL
     * @return the sample db list, or null if the remote call fails
     */
    JSONArray getSampleDBListFromTemplateUsingAPI(ZDBRequestHttpImpl req) throws Exception {
		String email = req.getRequiredParam("EMAIL");
		String authToken = req.getRequiredParam("AUTHTOKEN");
		String gridUrl = req.getRequiredParam("ENDPOINTURL");
		String url = gridUrl+"/api/"+email;
		ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(url);
		targetURL.addParam("ZOHO_ACTION", "CROSSGRIDSAMPLEDBLIST", false);
		targetURL.addParam("ZOHO_API_VERSION", "1.0", false);
		targetURL.addParam("ZOHO_ERROR_FORMAT", "JSON", false);
		targetURL.addParam("authtoken", authToken, true);
		targetURL.addParam("ZOHO_OUTPUT_FORMAT", "JSON",false);
		
		HttpPost httpMethod = new HttpPost(URIUtil.encodeQuery(targetURL.getFullUrl()));
		httpMethod.setConfig(gethttpClientRequestConfig());
		CloseableHttpClient httpClient= HttpClientBuilder.create().useSystemProperties().build();
		      
        try(CloseableHttpResponse httpResponse =httpClient.execute(httpMethod)){
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				String resp = IOUtils.toString(httpResponse.getEntity().getContent());
				logger.log(Level.INFO,"Failed to Get Sample DB list from Template & URL="+targetURL.getURLForLogging()+"\nResponse="+resp);
			} else {
                JSONObject responseObj = new JSONObject(IOUtils.toString(httpResponse.getEntity().getContent()));
                JSONArray responseArray = responseObj.getJSONObject("response").getJSONObject("result").getJSONArray("SAMPLEDBS");
                return responseArray;
			}		
		} catch(Exception e) {
        	throw e;
        }
		return null;
    }
	
    /**
     * This method gets template list from the authToken owner in different grid
     * @param req request holding EMAIL, AUTHTOKEN and ENDPOINTURL
     * @return the template dbs, or null if the remote call fails
     */
    JSONObject getTemplateDBSListUsingAPI(ZDBRequestHttpImpl req) throws Exception {
		String email = req.getRequiredParam("EMAIL");
		String authToken = req.getRequiredParam("AUTHTOKEN");
		String gridUrl = req.getRequiredParam("ENDPOINTURL");
		String url = gridUrl+"/api/"+email;
		ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(url);
		targetURL.addParam("ZOHO_ACTION", "CROSSGRIDTEMPLATEDBSLIST", false);
		targetURL.addParam("ZOHO_API_VERSION", "1.0", false);
		targetURL.addParam("ZOHO_ERROR_FORMAT", "JSON", false);
		targetURL.addParam("authtoken", authToken, true);
		targetURL.addParam("ZOHO_OUTPUT_FORMAT", "JSON",false);
		
		HttpPost httpMethod = new HttpPost(URIUtil.encodeQuery(targetURL.getFullUrl()));
		httpMethod.setConfig(gethttpClientRequestConfig());
		CloseableHttpClient httpClient= HttpClientBuilder.create().useSystemProperties().build();
		JSONObject responseObjsArray = null;
        try(CloseableHttpResponse httpResponse =httpClient.execute(httpMethod)) { 
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				String resp = IOUtils.toString(httpResponse.getEntity().getContent());
				logger.log(Level.INFO,"Failed to Get Template DB'S List & URL="+targetURL.getURLForLogging()+"\nResponse="+resp);
			} else {
                JSONObject responseObj = new JSONObject(IOUtils.toString(httpResponse.getEntity().getContent()));
                responseObjsArray = responseObj.getJSONObject("response").getJSONObject("result").getJSONObject("TEMPLATEDBS");
			}		
		} catch(Exception e) {
        	throw e;
        }
		return responseObjsArray;
    }

	static RequestConfig gethttpClientRequestConfig(){
		RequestConfig.Builder requestConfig = RequestConfig.custom();
		requestConfig.setConnectTimeout(60000);
		requestConfig.setConnectionRequestTimeout(60000);
		requestConfig.setSocketTimeout(300000);	
    	return requestConfig.build();
	}
    
    private void updateDBFeatureStatus(boolean value, long dbId, ZDBRequestHttpImpl req) throws Exception {
        String sqlName = "ZDBDBFeatured";
        String sql = SQLQueryAPI.getSQLString(sqlName, new Object[][] { { "VALUE", value }, { "DBID", dbId } });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId, req);
    }

    public static void createAdminTables(ZDBRequest req) throws Exception{
        createErrorTable(req);
        createSlowQueriesTable(req);
        createClientErrorTable(req);                    
   }

    public static void createErrorTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/ErrorTable.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }

    public String explainRDBQuery(ZDBRequest req){
        StringBuilder sb = new StringBuilder();
        try {
            String query = req.getParameter("queryText");
            Long dbId = Long.parseLong(req.getParameter("DBID"));
            String sql = "Explain " + query;
            ArrayList<Object[]> tableDet = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getAdapter(dbId, false, null, -1L, null, null));
                sb.append("<table class=\"remotetablemap\" border=\"1\" >");
                sb.append("<tr>");
                sb.append("<th>ID</th>");
                sb.append("<th>Select_Type</th>");
                sb.append("<th>Table</th>");
                sb.append("<th>Type</th>");
                sb.append("<th>Possible Keys</th>");
                sb.append("<th>Key</th>");
                sb.append("<th>Key Length</th>");
                sb.append("<th>Reference</th>");
                sb.append("<th>Rows</th>");
                sb.append("<th>Extra</th>");
                sb.append("</tr>");
                for (int i = 0; i < tableDet.size(); i++) {
                    sb.append("<tr onmouseover=\"this.style.backgroundColor='#ffff66';\" onmouseout=\"this.style.backgroundColor='#d4e3e5';\">>");
                    Object[] TableRow = (Object[]) tableDet.get(i);
                    for (int j = 0; j < TableRow.length; j++) {
                        String TD = ((String) String.valueOf(TableRow[j]));
                        sb.append("<td> " + TD.replace('<', ' ').replace('>', ' ') + "</td>");
                    }
                    sb.append("</tr>");
                }
            sb.append("</table>");
        } catch (Exception ex) {
                sb.append(" :: Error Message  :: " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
        }
        return sb.toString();
    }
    public String killRDBQuery(ZDBRequest req){
        StringBuilder sb = new StringBuilder();
        try {
        	String[] killIdDetails = req.getParameter("KILLID").split(",");
            Long dbId = Long.parseLong(req.getParameter("DBID"));
            if(killIdDetails!=null && killIdDetails.length>0){
                for(int i=0;i<killIdDetails.length;i++) {
                    String tableColumn = killIdDetails[i];
                    // only numeric query ids may reach the SQL text
                    String sql = "Kill "+ Long.parseLong(tableColumn.trim());
                    SQLQueryAPI.execute(sql, SQLQueryAPI.getAdapter(dbId, false, null, -1L, null, null));
                    sb.append("Success for kill query id " + tableColumn+"<BR>");
                }
            }
        } catch (Exception ex) {
                sb.append(" :: Error Message  :: " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
        }
        return sb.toString();
    }

    public String killQuery(ZDBRequest req) throws Exception{
        StringBuilder sb = new StringBuilder();
        try {
        	String dbServerIp = req.getParameter("DBSERVERIP");
        	Object[] killIdDetails = req.getParameterValues("KILLID");
            if(killIdDetails!=null && killIdDetails.length>0){
                for(int i=0;i<killIdDetails.length;i++) {
                    String getCredQry = SQLQueryAPI.getSQLString("ZDBGetCredQryForGvnDBIP",new Object[][]{{"DBSERVERIP",dbServerIp}});
                    Object[] userNameAndPassWd=(Object[])SQLQueryAPI.getFirstResultAsArray(getCredQry,SQLQueryAPI.getJbossDBAdapter());
                    String tableColumn = (String) killIdDetails[i];
                    // only numeric query ids may reach the SQL text
                    long queryId = Long.parseLong(tableColumn.trim());
                    String sql = null;
                    if(!ZDBGeneralUtil.isPGBuild()){
                       	sql = "Kill "+ queryId;
                    }else{
                    	sql = "SELECT pg_terminate_backend("+queryId+")";
                    }
                    DBServerIpCred ipCred=new DBServerIpCred(dbServerIp,userNameAndPassWd[0].toString(),userNameAndPassWd[1].toString(),"mysql");
                    SQLQueryAPI.execute(sql, new RptSlaveAdapter(ipCred));
                    sb.append("Success for kill query id " + tableColumn+"<BR>");
                }
            }
        } catch (Exception ex) {
                sb.append(" :: Error Message  :: " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
        }
        return sb.toString();
    
    }

    public static void createSlowQueriesTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/SlowQueryLogs.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }
    
    public static void createClientErrorTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/ClientErrorTable.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }
    
    public static void createNLPQueryLogTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/NLPQueryLogTable.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }
    
    public static void createNLPFeedbackTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/NLPFeedbackTable.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }
    public static void createMarketingTable(ZDBRequest req) throws Exception{
        String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/MarketingTable.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml, true);
    }


    /**
     * Appends a value to the current value of the given system property
     * (read from 'ZDBGlobalSettings') and stores the result in the database.
     * 
     * @param key - the key for which you need to update the value
     * @param value - the value which needs to be appended
     * @param delimiter - the delimiter that which used to separate the values
     */
	public static void appendSysProp(String key, String value, String delimiter) throws Exception {
		String oldVal = ZDBGlobalSettings.get(key);
		String newVal = (oldVal == null || oldVal.equals("")) ? value : oldVal + delimiter + value;
		String sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery", new String[][] { { "PROPKEY", key }, { "TABLE", "ZDBSysProp" }, { "PROPVALUE", newVal }, { "KEY", "PROPKEY" }, { "VALUE", "PROPVALUE" } }, true);
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
	}

    public static void addSysProp(String key, String value) throws Exception{
        String sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery",new String[][] {{"PROPKEY",key},{"TABLE","ZDBSysProp"},{"PROPVALUE",value},{"KEY","PROPKEY"},{"VALUE","PROPVALUE"}},true);
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
    }

    public static void addSysPropInTxn(final String key,final String value) throws Exception{
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(final Object callBackData) throws Exception {
          
            String sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery",new String[][] {{"PROPKEY",key},{"TABLE","ZDBSysProp"},{"PROPVALUE",value},{"KEY","PROPKEY"},{"VALUE","PROPVALUE"}},true);
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
            return true;
            }
        }, new Object[]{});
    }
}
