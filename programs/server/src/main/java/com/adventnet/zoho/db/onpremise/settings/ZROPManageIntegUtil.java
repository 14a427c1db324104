/*
 * Builds the list of connector integrations to show for the requesting user. It reads the JSON
 * array in conf/manageIntegrations.json under ANALYTICS_HOME and checks each entry's connector in
 * one of two ways. Custom connectors are matched by name against the enabled list and against the
 * user's importable custom connectors, which gives a version id and a tile image. Built-in
 * connectors get their key property names and enabled flag from the ConnectorCommonInfo of their
 * group. Only entries that are enabled and integrated for the user are returned, after being
 * annotated in place.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.bi.zacustomconnector.cache.CDNUtil;
import com.zoho.bi.zacustomconnector.connector.CustomConnectorService;
import com.zoho.bi.zacustomconnector.connectorbuilder.ZAConnectorBuilder;
import com.zoho.bi.zacustomconnector.customconnector.ZAConnConsumerUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Implements the constants interface, so its fields such as ANALYTICS_HOME are in scope here.
 */
public class ZROPManageIntegUtil implements ZROPConstants {

	private static final Logger LOGGER = Logger.getLogger(ZROPManageIntegUtil.class.getName());

	/**
	 * Returns the parsed config entries themselves, with keys added, not copies. Any exception is
	 * logged and ends the scan, so the caller gets the entries gathered before the failure. The
	 * result is empty if the file is missing or is not a JSON array.
	 */
	public static JSONArray getIntegratedConnectors(ZDBRequest req){
		JSONArray result = new JSONArray();
		try{
	        	JSONParser jsonParser = new JSONParser();
			JSONArray jsonArray;
			// ANALYTICS_HOME already ends with a separator, so this resolves to <working
			// dir>/../conf/manageIntegrations.json. The try-with-resources closes the reader
			// before the loop starts.
			try (FileReader reader = new FileReader(ZROPConstants.ANALYTICS_HOME+"conf"+File.separator+"manageIntegrations.json")) {
				jsonArray = (JSONArray) jsonParser.parse(reader);
			}
			for(Object obj : jsonArray) {
				JSONObject jsonObject = (JSONObject)obj;
				// Every entry needs a "service" value; a missing one throws a NullPointerException
				// here, which aborts the whole loop.
				String service = jsonObject.get("service").toString();
				Long versionId = null;
				// The cast needs a JSON boolean; a string such as "true" throws ClassCastException
				// and ends the scan.
				boolean isCustomConn = (boolean) jsonObject.getOrDefault("isCustomConnector",false);
	            	ConnectorCommonInfo cci = null;
	            	// For custom connectors, the key names come from the entry itself, defaulting
	            	// to empty strings. The built-in branch overwrites them.
	            	String idKey = (String) jsonObject.getOrDefault("idKey","");
	            	String secretKey = (String) jsonObject.getOrDefault("secretKey","");
				boolean isEnabled;
				if (isCustomConn){
					isEnabled = ZAConnectorBuilder.getEnabledCustomConnectors().toList().contains(service);
					// The scan stops at the first connector whose name equals the service. If none
					// matches, versionId stays null and the check below drops the entry.
					HashMap<Long, CustomConnectorService> connectors = ZAConnConsumerUtil.getAllCustomConnectorsForImport(req,req.getZUID(), req.getZSOID());
		            	for (CustomConnectorService conn : connectors.values()) {
		            		if (conn.getConnectorName().equals(service)) {
		            			versionId = conn.getVersionId();
		            			org.json.JSONObject imageUrl = CDNUtil.getImageURL(req,versionId,"tile",req.getZSOID());
		            			jsonObject.put("imageUrl",imageUrl);
		            			jsonObject.put("versionId",versionId);
		            			break;
		            		}
		            	}
				}else{
			                // The service is mapped to its group, and the group's common info
			                // supplies the consumer key and secret property names and the enabled
			                // state.
			                cci = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.getByService(service).getGroup());
			                idKey = cci.getConsumerKeyPropName(service);
			                secretKey = cci.getConsumerSecretPropName(service);
			                isEnabled = cci.isEnabled(req,service);
				}
	            	// && skips the integration lookup for disabled connectors and for custom
	            	// connectors that the user has no version of. Custom connectors
	            	// are checked under "versionId_service", for example version 12 and service
	            	// "abc" give "12_abc".
	            	boolean isIntegrated = isEnabled && !(isCustomConn && versionId == null) && ConnectorUtil.isIntegratedForThisUser(req.getZUID(), isCustomConn ? versionId.toString()+"_"+service:service, isCustomConn);
	            	if(isIntegrated) {
			              jsonObject.put("isEnabled",isEnabled);
			              jsonObject.put("isIntegrated",isIntegrated);
			              jsonObject.put("idKey",idKey);
			              jsonObject.put("secretKey",secretKey);
			              // Only the "gad" service also gets a developer-token property name, read
			              // from the cci set in the built-in branch.
			              if(service.equalsIgnoreCase("gad")){
			        	        jsonObject.put("tokenKey",cci.getDevloperTokenPropName(service));
			              }
			              jsonObject.put("isMultiapp",ConnectorUtil.isMultiAppIntegration(service));
			              result.add(jsonObject);
	            	}
			}	
		}catch(Exception e){
			// Any failure is logged rather than thrown, so callers cannot tell a partial list from
			// a complete one.
			LOGGER.log(Level.SEVERE, "Error while getting manage integ info. Error trace: " , e);
		}
		return result;
	}
}
