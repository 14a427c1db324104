/*
 * Holds shared helpers for the REST handlers. They read a request flag, match the mobile
 * sample-copy URL and look up a view or table by owner, database and name. They also pull typed
 * values out of JSON configuration, turning parse problems into ZDBException codes. In the
 * getRequired* readers a missing key gives ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION with the
 * key name, while a present value of the wrong type gives INVALID_JSON_CONFIGURATION. The
 * getOptional* readers return a default for a missing key and otherwise apply the same type rule.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportAPIMetaData;
import com.adventnet.zoho.db.api.ZDBReportExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ZDBDataTypeUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.restapi.resource.ZRAPIPreRequestFilter;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRAPICommonUtil implements ZRAPIRequestProperties 
{
	/**
	 * The IS_REST_API_V1 attribute is read as a Boolean, and a request without it counts as not
	 * v1.
	 */
	public static boolean isRestAPIv1(ZDBRequest req)
	{
		if(req.getAttribute("IS_REST_API_V1")!=null)
		{
			return (Boolean)req.getAttribute("IS_REST_API_V1");
		}
		return false;
	}

	public static boolean isMobileAppCopySample(HttpServletRequest request){
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		String reqUrl = req.getRequestURI();
		String httpMethod = request.getMethod();
		// True only when the URI fits the pattern and the method is POST, checked without regard
		// to case; for example a POST to /restapi/internal/v1/mobapp/sample/workspace/42 gives
		// true, and a GET to the same URI gives false.
		if(ZRAPIPreRequestFilter.isMatch(reqUrl, "/restapi/internal/v1/mobapp/sample/workspace/[0-9]+") && httpMethod.equalsIgnoreCase("POST")){
			return true;
		}
		return false;
	}
	
	public static void throwIfViewNotExist(ZDBRequest req, Long workspaceId, Long viewId) throws Exception
	{
		// The returned info is discarded; this method exists only for what getViewInfo does when
		// the view is absent from the workspace.
		ZDBReportAPIMetaData.getViewInfo(req, viewId, workspaceId);
		
	}
	
	public static Object[] getViewDetails(ZDBRequest request, boolean throwExpIfNotPresent, boolean isImport, Long zuId, String dbName, String tableName) throws Exception
	{
		 // These attributes are set before the lookup and stay on the request even when the method
		 // returns null; VIEWNAME deliberately reuses tableName.
		 request.setAttribute("TABLENAME", tableName);
		 request.setAttribute("VIEWNAME", tableName);
		 request.setAttribute("DBNAME", dbName);
		 String sql = "";
		 
		 
		 // isImport picks the table-id query; otherwise the object query is used, matching the
		 // name against VIEWNAME instead of TABLENAME.
		 if(isImport)
		 {
			 sql = SQLQueryAPI.getSQLString("ZDBGetTableIdFromURL", new Object[][]{{"OWNER_ZUID", zuId},{"DBNAME", dbName}, {"TABLENAME", tableName}});
		 }
		 else
		 {
			 sql = SQLQueryAPI.getSQLString("ZDBGetObjFromURL", new Object[][]{{"OWNER_ZUID", zuId},{"DBNAME", dbName}, {"VIEWNAME", tableName}});
		 }
		 
		 // The query runs through an adapter built from the service-org id found for the owner
		 // ZUID.
		 Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);	
		 Object[] result = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(zsoId.toString()));
		 
		 // With no row and throwExpIfNotPresent false, the caller gets null. With it true, the
		 // database id is looked up and passed to throwDBNotPresent first, and if that call
		 // returns, VIEW_NOT_PRESENT is thrown with tableName and dbName.
		 if(result == null)
		 {
			 if(throwExpIfNotPresent){
				 sql = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][]{{"DBNAME", dbName}, {"OWNER_ZUID", zuId}});
				 Long dbId = (Long)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(zsoId.toString()));
				 ZDBReportExceptionAPI.throwDBNotPresent(dbId, request);
				 throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT,new Object[]{tableName,dbName}, null); 
			 }
			 return null;
		 }
		 return result;
		 
	}
	
	
	public static Long getDatabaseId(ZDBRequest req, Long zuId, String dbName, boolean throwException) throws Exception
	{
		return ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, throwException);
	}
	
	/**
	 * Both null and "" count as empty, giving a fresh empty object unless throwIfEmpty asks for
	 * EMPTY_JSON_CONFIGURATION; any other parse failure becomes INVALID_JSON_CONFIGURATION.
	 */
	public static JSONObject getJSONConfiguration(String jsonInfo, boolean throwIfEmpty) throws Exception
	{
		try
		{
			if (jsonInfo == null || jsonInfo.equals(""))
			{
				if (throwIfEmpty)
				{
					throw new ZDBException(ZDBReportAPIErrorCodes.EMPTY_JSON_CONFIGURATION, null, null);
				}
				return new JSONObject();
			}
			return new JSONObject(jsonInfo);	
		}
		catch(ZDBException zex)
		{
			throw zex;
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}
	
	/**
	 * The presence check sits outside the try so the missing-key code reaches the caller
	 * unchanged; a present value that getString rejects becomes INVALID_JSON_CONFIGURATION.
	 */
	public static String getRequiredStringValue(JSONObject jObj, String keyName)
	{
		if(!jObj.has(keyName))
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION, new Object[]{keyName}, null);
		}
		try
		{
			return jObj.getString(keyName);
		}
		catch(ZDBException zex)
		{
			throw zex;
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}
	
	public static int getRequiredIntValue(JSONObject jObj, String keyName)
	{
		if(!jObj.has(keyName))
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION, new Object[]{keyName}, null);
		}
		try
		{
			return jObj.getInt(keyName);
		}
		catch(ZDBException zex)
		{
			throw zex;
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}
	
	/**
	 * A missing key returns defaultValue as given, which may be null; a present value that getInt
	 * rejects, such as "abc", becomes INVALID_JSON_CONFIGURATION.
	 */
	public static Integer getOptionalIntValue(JSONObject jObj, String keyName, Integer defaultValue)
	{
		try
		{
			if(!jObj.has(keyName))
			{
				return defaultValue;
			}
			return jObj.getInt(keyName);
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}
	
	public static float getRequiredFloatValue(JSONObject jObj, String keyName)
	{
		if(!jObj.has(keyName))
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION, new Object[]{keyName}, null);
		}
		try
		{
			Object val = jObj.get(keyName);
			// Any number class is read as a float. A value of any other type ends in
			// INVALID_JSON_CONFIGURATION.
			return ((Number)val).floatValue();
		}
		catch(ZDBException zex)
		{
			throw zex;
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}
	
	/**
	 * Like the required float reader, a present value must be a Number, so a string "1.5" fails
	 * the cast and becomes INVALID_JSON_CONFIGURATION.
	 */
	public static Float getOptionalFloatValue(JSONObject jObj, String keyName, Float defaultValue)
	{
		try
		{
			if(!jObj.has(keyName))
			{
				return defaultValue;
			}
			Object val =  jObj.get(keyName);
			return ((Number)val).floatValue();
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}
	
	public static boolean getRequiredBooleanValue(JSONObject jObj, String keyName)
	{
		if(!jObj.has(keyName))
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION, new Object[]{keyName}, null);
		}
		try
		{
			return jObj.getBoolean(keyName);
		}
		catch(ZDBException zex)
		{
			throw zex;
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}
	
	/**
	 * The result is boxed from getLong; a missing key is reported with its name before any
	 * conversion is tried.
	 */
	public static Long getRequiredLongValue(JSONObject jObj, String keyName)
	{
		if(!jObj.has(keyName))
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION, new Object[]{keyName}, null);
		}
		try
		{
			return jObj.getLong(keyName);
		}
		catch(ZDBException zex)
		{
			throw zex;
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}
	
	public static Long getOptionalLongValue(JSONObject jObj, String keyName, Long defaultValue)
	{
		try
		{
			if(!jObj.has(keyName))
			{
				return defaultValue;
			}
			return jObj.getLong(keyName);
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}
	
	public static JSONObject getRequiredJSONObjectValue(JSONObject jObj, String keyName)
	{
		if(!jObj.has(keyName))
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION, new Object[]{keyName}, null);
		}
		try
		{
			return jObj.getJSONObject(keyName);
		}
		catch(ZDBException zex)
		{
			throw zex;
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}	
	
	/**
	 * For a missing key, returnNull chooses between null and a new empty object; a present value
	 * that is not an object becomes INVALID_JSON_CONFIGURATION.
	 */
	public static JSONObject getOptionalJSONObjectValue(JSONObject jObj, String keyName,boolean returnNull)
	{
		try
		{
			if(!jObj.has(keyName))
			{
				return ((returnNull == true) ? null : new JSONObject());
			}
			return jObj.getJSONObject(keyName);
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	} 
	
	public static JSONArray getRequiredJSONArrayValue(JSONObject jObj, String keyName)
	{
		if(!jObj.has(keyName))
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION, new Object[]{keyName}, null);
		}
		try
		{
			return jObj.getJSONArray(keyName);
		}
		catch(ZDBException zex)
		{
			throw zex;
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}	
	
	/**
	 * Same rule as the object reader: returnNull picks null or a new empty array for a missing
	 * key.
	 */
	public static JSONArray getOptionalJSONArrayValue(JSONObject jObj, String keyName,boolean returnNull)
	{
		try
		{
			if(!jObj.has(keyName))
			{
				return ((returnNull == true) ? null : new JSONArray());
			}
			return jObj.getJSONArray(keyName);
		}
		catch(Exception ex)
		{
			throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_JSON_CONFIGURATION, null, null);
		}
	}
	
	public static String[] convertJSONArrayIntoStringArray(String attName, JSONArray jArr, boolean validateEmptyArr, boolean validateEmail) throws Exception
	{	
		// A null or empty array is rejected with EMPTY_JSON_ATTRIBUTE_FOUND and attName only when
		// validateEmptyArr is set; otherwise null is treated as empty and the result is a
		// zero-length array.
		if(jArr==null || jArr.length()==0)
		{
			if(validateEmptyArr)
			{
				throw new ZDBException(ZDBReportAPIErrorCodes.EMPTY_JSON_ATTRIBUTE_FOUND, new Object[]{attName}, null);			
			}
			if(jArr == null)
			{
				jArr = new JSONArray();			
			}
		}
		List<String> validData = new ArrayList<String>();		
		for(int i=0;i<jArr.length();i++)
		{
			// Each element is trimmed before the email check and the duplicate check, so " b" and
			// "b" count as the same entry.
			String data = jArr.getString(i).trim();
			// The first element that fails the email check stops the whole conversion, and the
			// trimmed value is reported.
			if(validateEmail && !ZDBDataTypeUtil.isEmail(data))
			{
				throw new ZDBException(ZDBReportAPIErrorCodes.SHARE_INVALID_EMAIL_ADDRESS, new Object[]{data}, null);			
			}
			// Duplicates are dropped and first-seen order is kept; for example ["a ", "b", "a"]
			// yields ["a", "b"].
			if(!validData.contains(data))
			{
				validData.add(data);
			}
		}
		String dataArray[] = new String[validData.size()];
		validData.toArray(dataArray);
		return dataArray;
	}	
}
