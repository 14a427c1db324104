package com.adventnet.zoho.db.api;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.sas.container.AppResources;
import java.io.StringReader;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants,ZDBImportErrorCodes,ZDBMetaDataErrorCodes,ZAQueryConstants,ZAChartTypes,ZDBDataErrorCodes,ZDBReportAPIErrorCodes,ZDBExportConstants,ZDBPricingConstants,ZAUIConstants,ZDBShareAPIConstants,ZDBSecurityErrorCodes,RecruitConstants,ConnectorConstants,ZCampaignsConstants{

	static String apiVersion = AppResources.getProperty("api.version");
	public static void addLookupColumn(ZDBRequestHttpImpl req,HttpServletResponse response)throws Exception{
		String childTable=req.getAttribute("TABLENAME").toString();
		String dbName= req.getAttribute("DBNAME").toString();
		Long zuId=Long.parseLong((String)req.getAttribute("ZUID"));
		Long dbId=ZDBMetaDataUtil.getDBIDFromZuId(dbName,zuId,true);
		
		//SecurityCheck
		ZDBSecurityAPI.validateIfDBOwner(dbId,req,"ADDLOOKUPCOLUMN");


		// The system-table check can be skipped only for databases created by an SDP service. For
		// every other database the parameter is ignored and the check always runs.
		boolean skipSysTable =false;
		if(ZDBReportAPIServlet.isSDPService(req,dbId))
		{
			skipSysTable = req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK",false);
		}
		String columnName=req.getParam("ZOHO_COLUMNNAME");
		String referredTable=req.getParam("ZOHO_REFERREDTABLE");
		String referredColumn=req.getParam("ZOHO_REFERREDCOLUMN");

		// The child table is resolved before locking because its object id is the key for both the
		// lock check and the lock.
		Object[] childTableDetails = (Object[])getTableDetails(req,false,false,zuId,dbName,childTable);
		if(childTableDetails==null){
			throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT,new Object[]{childTable,dbName},null);
		}
		Long childTableObjID  = (Long)childTableDetails[0];
		
		ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(childTableObjID,req);
		String startDateTime = DBLocking.getCurrentDateTimeAsString();
		try
		{
			DBLocking.ddldmlLockCheckAndLock("DDL",true,childTableObjID,req.getRequiredParam("ZOHO_ACTION"),req,startDateTime);

			//SecurityCheck
			ZDBSecurityAPI.validateIfDBOwnerForObject(childTableObjID,req,I18NAPI.getValForRequest(req,"ADDLOOKUPCOLUMN"));

			Object[] referredTableDetails = (Object[])getTableDetails(req,false,false,zuId,dbName,referredTable);
			if(referredTableDetails==null){
				throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT,new Object[]{referredTable,dbName},null);
			}
			Long referredTableObjID = (Long)referredTableDetails[0];
			Long referredTableID = ZDBMetaDataUtil.getTableIdForObjectId(referredTableObjID);
			Long referredColID = ZDBMetaDataUtil.getColumnIdForColumnName(referredTableID,referredColumn);
			if(referredColID==null){
				throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT,new Object[]{referredColumn},null);
			}

			// index 7 of the column details holds the column's sub type
			Long subType =((Long)((Object[])ZDBCacheAPI.getConfig(referredTableObjID,req).getColDetails().get(referredColID))[7]);
			// Sub type 14 is rejected as lookup-on-lookup, and sub types 9 and 22 are rejected as
			// date columns.
			if(subType.longValue()==14L){
				throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP,new Object[]{referredColumn},null);
			}
			if(subType.longValue() == 9L || subType.longValue() == 22L)
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_DATE_COLUMN,null,null);
			}
			Long referredTablePKColID = (Long)ZDBMetaDataUtil.getPKColDetails(referredTableID)[0];

			// the column name goes into an XML attribute, so markup characters are escaped
			String escapedColumnName = columnName == null ? null : columnName.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
			String xmlData="<T FIELDID=\"AUTOID:1\" FIELDNAME=\""+escapedColumnName+"\" FKCONSTRAINT=\"2\" REFERREDCOLUMN=\"";

			// REFERREDCOLUMN is built as tableId.pkColId.colId.T_tableId.__ZDBID. For table 5, PK
			// column 2 and column 7, that gives "5.2.7.T_5.__ZDBID".
			xmlData+=referredTableID+"."+referredTablePKColID+"."+referredColID+".T_"+referredTableID+".__ZDBID\" ___oper=\"1\"/>";

			// The single T element is wrapped in a data root so the parser sees one well-formed
			// document.
			InputSource source=new InputSource(new StringReader("<data>"+xmlData+"</data>"));
			Document doc = ZDBGeneralUtil.parseXMLFromRequest(source,"ADDLOOKUPCOLUMN",req);
			// The last argument turns the system-table check on unless the SDP skip flag was set.
			DesignViewController.modifyTable(req,null,Long.valueOf(System.currentTimeMillis()),childTableObjID.longValue(),doc,false,false,!skipSysTable);
		}
		finally
		{
			// The release runs in finally so that a failure in validation, lookup checks or
			// modifyTable never leaves the DDL lock held. It passes the same action and
			// startDateTime as the lock call.
			DBLocking.ddldmlLockCheckAndLock("DDL",false,childTableObjID,req.getRequiredParam("ZOHO_ACTION"),req,startDateTime);
		}

	}

	public static Boolean isSDPService(ZDBRequest req,Long dbId)throws Exception
	{
		DBConfig dbconf=ZDBCacheAPI.getDBConfig(dbId,req);
		String createdByService=(String)dbconf.getDBDetails()[13];
		// This returns true only for these four creator services, compared case-insensitively.
		return (createdByService.equalsIgnoreCase("zdbintegsdp") || createdByService.equalsIgnoreCase("zdbintegsdpmsp") || createdByService.equalsIgnoreCase("zdbintegsdpondemand") || createdByService.equalsIgnoreCase("zdbintegscp"));
	}

	private void validateAPIVersion(ZDBRequest req)throws Exception{
		String version = req.getParam("ZOHO_API_VERSION");
		if(version==null){
			String ver = req.getParameter("version");
			// A legacy "version" parameter gets an incompatibility error rather than a
			// missing-parameter error.
			if(ver!=null){//old version
				throw new ZDBException(VERSION_INCOMPATIBLE,new Object[]{ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)},null);
			}else{
				ZDBCommonExceptionAPI.throwParamNotFound("ZOHO_API_VERSION",req);
			}
		}
		// The version must match the api.version property exactly.
		if(!apiVersion.equals(version)){
			throw new ZDBException(VERSION_INCOMPATIBLE,new Object[]{ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)},null);
		}
	}
}
