package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ModellingUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Handles import actions selected by ZDBACTION. Actions it does not name fall through to
 * TxnViewController.
 */
public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants,
		SQLQueryColConstants, ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants, ZDBMetaDataConstants,
		ZDBCommonErrorCodes, ZDBSecurityConstants, ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants,
		ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants
{
	private static Logger logger = Logger.getLogger(ImportDataController.class.getName());

	public Map<Long,String> dataTypeClassNameMap = ModellingUtil.getDataTypeVsClassMap();


	@Override
	public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception
	{
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		// The login check runs before any parameter is read.
		ZDBSecurityAPI.checkAndThrowNeedsLoginException();
		// Every branch starts with this attribute true. VALIDATECLOUDDATEVALUES, and SAMPLEVIEW
		// with SERVICENAME 7, set it to false.
		request.setAttribute("FILENAMEHASZUID",true);
		String action = req.getRequiredParam("ZDBACTION");


		if("DATEFORMATVALIDATE".equals(action))
		{
			ZDBImportUtil.setDateFormatValidatation(request,response);
			return null;
		}
		else if("FILEUPLOADED".equals(action))
		{
			// This action always fails here.
			throw new RuntimeException("This was handled before. Please check the old code(Before security operation");
		}
		else if(action.equals("VALIDATEDATEVALUES"))
		{
			ImportConfig ic = new ImportConfig();
			String fileType = request.getParameter("FILETYPE");
			String location = request.getParameter("LOCATION");
			// A missing ISGDRIVECSV attribute counts as "false".
			String isGDriveCSV = request.getAttribute("ISGDRIVECSV") != null ? request.getAttribute("ISGDRIVECSV").toString() : "false";
			String fileSubType = request.getParameter("ZDBFILESUBTYPE");
			boolean isIntegXLSHTMFile = ZDBIntegrationUtil.isIntegFile(fileType) && ("HTML".equals(fileSubType) || "XLS".equals(fileSubType) || "XLSX".equals(fileSubType));
			// These sources are previewed as comma-delimited with double-quote qualifiers.
			// updateField marks the delimiter and qualifier as set, and this must happen before
			// initializeForCSVConfigChange reads the config.
			if("HTML".equalsIgnoreCase(fileType) || "DATABASE".equalsIgnoreCase(fileType) || ("CLOUDDATABASE".equalsIgnoreCase(location)) || "XLS".equalsIgnoreCase(fileType) || "XLSX".equalsIgnoreCase(fileType) 
					|| ("GSHEET".equalsIgnoreCase(fileType) && isGDriveCSV.equals("false") && !"PASTEDATA".equals(location)) || isIntegXLSHTMFile)
			{
				ic.delimChar = ',';
				ic.quoteChar = '"';
				ic.updateField = "MULTI:DELIM,QUALIFY";
			}
			ic.initializeForCSVConfigChange(req);
			validateDateValues(req,response,ic);
			return null;
		}
		else if(action.equals("VALIDATECLOUDDATEVALUES"))
		{
			ImportConfig ic = new ImportConfig();
			String location = request.getParameter("LOCATION");
			req.setAttribute("FILENAMEHASZUID",false);
			ic.initializeGenReqParams(req);
			// Cloud database data is read as comma-delimited with a header row, no comment
			// character, and the first thousand and decimal separator symbols.
			if("CLOUDDATABASE".equals(location))
			{
				ic.delimChar = ',';
				ic.quoteChar = '"';
				ic.commentChar = '\0';
				ic.headerPresent = true;
				ic.separators[0] = ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL[0]; 
				ic.separators[1] = ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL[0]; 
			}
			validateDateValues(req,response,ic);
			return null;
		}
		else if(action.startsWith("SAMPLEVIEW"))
		{
			int serviceName = req.getIntParam("SERVICENAME",0);
			if(serviceName == 7){
				request.setAttribute("FILENAMEHASZUID",false);
			}
			String updateField = req.getParameter("IMPORTUPDATEFIELD");
			Long dbId = req.getOptionalLongParam("DBID");
			Long objID = req.getOptionalLongParam("OBJID");
			// The owner check runs only for the exact SAMPLEVIEW action, not for other actions
			// that start with it.
			if ((dbId != null) && (action.equals("SAMPLEVIEW")))
			{
				ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));
			}
			// An object id is checked only when it is positive and a DBID is given. The object
			// must belong to that database.
			if((objID != null) && (objID > 0) && (dbId != null))
			{
				ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB(new long[]{objID},dbId,req);
			}


			boolean isJSONImp = ImportConfig.isJSONFileType(req);
			// Unless column names are retained, a NODELIST JSON array becomes a list of strings.
			// When NODELIST is absent, no attribute is set.
			if(!"RETAIN_COLNAMES".equals(updateField) && !req.getBooleanParam("RETAIN_COLNAMES", false))
			{
				String nodes = request.getParameter("NODELIST");
				if(nodes != null){
					ArrayList<String> nodeList = new ArrayList<String>();
					JSONArray jsonNodeArray =  new JSONArray(nodes);
					for(int i=0; i<jsonNodeArray.length();i++){
						nodeList.add(jsonNodeArray.get(i).toString());
					}
					req.setAttribute("NODELIST", nodeList);
				}						
			}
			else
			{
				// When column names are retained, the JSON or XML file is converted to CSV first,
				// and the preview reads the converted file.
				String orgFileName = req.getParameter("JSONFILENAME");
				Boolean retainColNames = req.getBooleanParam("RETAIN_COLNAMES", false);
				String csvFileName = isJSONImp ? ZDBImportUtil.convertJSONToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, orgFileName, req, retainColNames, null, null) : ZDBImportUtil.convertXMLToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, orgFileName, null, req, null, retainColNames); 
				String zuId = ZDBSecurityAPI.getZUID().toString();
				// This drops as many leading characters as the ZUID has. For example, ZUID "123"
				// and "123data.csv" give "data.csv".
				String fileNamePart = csvFileName.substring(zuId.length());
				req.setAttribute("NEWJSONFILENAME",fileNamePart);
			}


			boolean isFirstTime = false;
			StringBuilder sb = new StringBuilder();
			// The last argument is true only for the exact SAMPLEVIEW action.
			parseData(req,sb,isFirstTime,"SAMPLEVIEW".equals(action));
			ZDBReportClientAPIUtil.setJSONContentType(response,"DATAPREVIEW.txt");
			response.getWriter().append(sb.toString());
			return null;
		}
		else if(action.equalsIgnoreCase("VALIDATEJOINS"))
		{
			// validateJoins gets a second wrapper built from the view context's request.
			ZDBRequest zdbreq = new ZDBRequestHttpImpl(viewCtx.getRequest());
			validateJoins(req,zdbreq,response);
			return null;
		}
		else if(action.equalsIgnoreCase("SUGGESTRELATIONSHIP"))
		{
			JSONObject jsonresp = new JSONObject();
			String detailsAsXML = req.getRequiredParam("TABLECONFIG");//No I18N
			Document doc = null;
			try
			{
				// Request XML is parsed with the document builder from SecurityUtil.
				DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
				doc = docBuilder.parse(new InputSource(new StringReader(detailsAsXML)));
			}
			catch (Exception e)
			{
				throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_PARSE_TABLE_CONFIG,null,e,detailsAsXML);
			}
			// Only the first Fields and FieldType elements are read.
			Element fields = (Element)doc.getElementsByTagName("Fields").item(0);//No I18N
			Element types = (Element)doc.getElementsByTagName("FieldType").item(0);//No I18N
			String colName = null;
			HashMap<String, Object> joinList = new HashMap<String, Object>();
			HashMap<Long, Object> tableList = new HashMap<Long, Object>();
			ArrayList colHeaderList = new ArrayList();
			ArrayList subTypeList = new ArrayList();
			String whereCond = "";
			// DOM getAttribute returns an empty string for a missing attribute, so the loop stops
			// at the first absent or empty F<n>. FieldType must carry a numeric F<n> for each
			// field, or Long.valueOf throws.
			for (int j=0; (colName = fields.getAttribute("F"+j)) != null && (colName.length()) > 0;j++)
			{
				colHeaderList.add(colName);
				// This builds an OR chain of LIKE clauses with names escaped for SQL. For example,
				// columns A and B give "cd.DISPLAY_NAME like 'A' OR cd.DISPLAY_NAME like 'B'".
				whereCond = (whereCond + (whereCond.length() > 0 ? " OR cd.DISPLAY_NAME like '" + EscapeUtil.escSplCharsAsSQL(colName) + "'" : "cd.DISPLAY_NAME like '" + EscapeUtil.escSplCharsAsSQL(colName) + "'"));
				subTypeList.add(Long.valueOf(types.getAttribute("F" + j)));
			}
			Long dbId = req.getLongParam("DBID", 0L);
			String sql = SQLQueryAPI.getSQLString("ZDBGetColsListForLookup", new Object[][] { { "DBID", dbId }, { "DISPLAYNAMES", whereCond } });
			List<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);
			JSONArray joins = new JSONArray();
			StringBuilder colsList = new StringBuilder();
			Long colCount = 0l;
			colsList.append("<ul class=\"refColUi singleTblRnkList\">");
			for (int j=0; j < colHeaderList.size();j++)
			{
				// Date, date-as-date, auto-number, relation and reference columns are neither
				// offered in the combo nor matched for joins.
				if(!((subTypeList.get(j) == ZDBUserDefinedTypeAPI.DATE) || (subTypeList.get(j) == DATE_AS_DATE) || (subTypeList.get(j) == AUTO_NUMBER) || (subTypeList.get(j) == ZDBUserDefinedTypeAPI.RELCOL) || (subTypeList.get(j) == REFCOL))){
					colCount++;
					colsList.append("<li class=\" datatype new"+ dataTypeClassNameMap.get(subTypeList.get(j))+" RefFilterList\" onclick=\"changeColumn(this)\" style=\"\" value='"+IAMEncoder.encodeHTMLAttribute((String)colHeaderList.get(j))+"' subtype='"+subTypeList.get(j)+"'>"+EscapeUtil.escSplCharsAsHTML(colHeaderList.get(j))+"</li>");
					for (int i=0; i < result.size();i++)
					{
						Object[] row = result.get(i);
						// A stored column matches when its display name equals the new column
						// ignoring case and its type equals the new column's type. Currency and
						// percent columns never get a join.
						if (row[6].toString().equalsIgnoreCase(colHeaderList.get(j).toString()) && !joinList.containsKey(colHeaderList.get(j)) && subTypeList.get(j).equals(row[7]) && !row[9].equals(6) && !(subTypeList.get(j).equals(CURRENCY) || subTypeList.get(j).equals(PERCENT)))
						{
							// Each existing table (row[0]) keeps only one suggested join. A later
							// match on the same table replaces it only when ModellingUtil.ishigher
							// ranks its type above the kept one. The replaced column still stays
							// in joinList, so that column is not matched again.
							if (tableList.get((Long) row[0]) == null)
							{
								// The join target is row[0], row[3], row[5], row[1] and row[4],
								// joined with dots.
								String s = row[0] + "." + row[3] + "." + row[5] + "." + row[1] + "." + row[4];
								JSONArray join = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(colHeaderList.get(j).toString()) + "\",\"" + EscapeUtil.escSplCharsAsJS(s) + "\"]");
								joinList.put(colHeaderList.get(j).toString(), join);
								Object[] test = { (Long)row[7], join };
								tableList.put((Long)row[0],test);
							}
							else
							{
								Object[] allowedJoin = (Object[])(Object[])tableList.get((Long)row[0]);
								if (ModellingUtil.ishigher((Long)row[7],(Long)allowedJoin[0]))
								{
									String s = row[0] + "." + row[3] + "." + row[5] + "." + row[1] + "." + row[4];
									JSONArray join = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(colHeaderList.get(j).toString()) + "\",\"" + EscapeUtil.escSplCharsAsJS(s) + "\"]");
									tableList.put((Long)row[0],new Object[] { (Long) row[7], join });
									joinList.put(colHeaderList.get(j).toString(), join);
								}
							}
						}
					}
				}
			}

			// The joins array holds one entry per matched existing table.
			Iterator it = tableList.keySet().iterator();
			while (it.hasNext())
			{
				Object[] arr = (Object[])(Object[])tableList.get(it.next());
				joins.put(arr[1]);
			}
			colsList.append("</ul>");
			String fkColList = null;
			// The response gets its keys only when at least one column was eligible and
			// getColListCombo returned a value. Otherwise an empty JSON object is written.
			if(colCount > 0){
				fkColList = getColListCombo(dbId);
				if(fkColList != null){
					jsonresp.put("IDENTIFIEDJOINS", joins);
					// Both HTML lists are escaped for JavaScript and wrapped as single-element
					// JSON arrays.
					JSONArray existingTablesColCombo = new JSONArray("[\""+EscapeUtil.escSplCharsAsJS(fkColList)+"\"]");
					JSONArray newTableColCombo = new JSONArray("[\""+EscapeUtil.escSplCharsAsJS(colsList)+"\"]");
					jsonresp.put("FKCOMBO",existingTablesColCombo);
					jsonresp.put("NEWCOLSCOMBO",newTableColCombo);
				}
			}
			ZDBReportClientAPIUtil.setJSONContentType(response,"SUGGESTRELATIONSHIP.txt");
			response.getWriter().append(jsonresp.toString());
			return null;
		}
		else if("DELETEMAILATTACHCONF".equals(action)){
			long objId = req.getRequiredLongParam("OBJID");
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			// The owner check uses vc.viewDet[6] as the database id.
			ZDBSecurityAPI.validateIfDBOwner((Long)vc.viewDet[6], req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.toimportdata"));
			// Deletion fails with IFMA_NOT_DONE when no mail-attachment config exists for the
			// object.
			if(ImportMailAttachment.mailAttachConfImportProps(objId) == null){
				throw new ZDBException(ZDBImportErrorCodes.IFMA_NOT_DONE,null,null);
			}
			ImportMailAttachment.delIFMAConfig(objId);
			return null;
		}
		else if("SAVEMAILATTACHCONF".equals(action)){
			long objId = req.getRequiredLongParam("OBJID");
			ViewConfig vc =  ZDBCacheAPI.getConfig(objId, req);
			ZDBSecurityAPI.validateIfDBOwner((Long)vc.viewDet[6], req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.toimportdata"));
			// A view that cannot take a mail-attachment config is reported as RESOURCE_NOT_FOUND.
			if(!ImportMailAttachment.canDoMailAttachConf(vc, req)){
				throw new ZDBException(ZDBImportErrorCodes.RESOURCE_NOT_FOUND,null,null);
			}
			try{
				// All writes for the config and the whitelist run in one new transaction. Any
				// exception, whether SQL or not, is logged and rethrown as IFMA_NOT_DONE.
				ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
					@Override
					public boolean executeCode(Object callBackData)
					throws Exception{

						String matchingColsId ="";
						String importType = req.getRequiredParam("IMPORTTYPE");
						// Matching columns are read only for UPDATE, UPDATEADD and
						// DELETEUPDATEADD. They come from the first ZOHO_MATCHING_COLUMNS value,
						// split on commas. For other import types MATCHCOLS stays empty.
						if(importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD") || "UPDATE".equalsIgnoreCase(importType)){
							String[] matchColsArr = request.getParameterValues("ZOHO_MATCHING_COLUMNS")[0].split(",");
							if(matchColsArr != null && matchColsArr.length != 0){
								HashMap<String, Object[]> dispNameMap = vc.allViewColLCaseDispNameMap;
								for(int i=0;i<matchColsArr.length;i++){
									if(i>0){
										matchingColsId = matchingColsId +",";
									}
									// Names are looked up in lower case, so matching ignores case.
									// Any unknown name aborts the save. Known names map to ids
									// joined by commas, for example "Name,Email" gives
									// "<id1>,<id2>".
									Object[] col = dispNameMap.get(matchColsArr[i].toLowerCase());
									if(col == null){
										throw new ZDBException(ZDBImportErrorCodes.IMPORT_MATCHING_COLUMN_NOT_PRESENT,new Object[]{matchColsArr[i]},null);
									}
									else{
										matchingColsId = matchingColsId + col[0];
									}
								}
							}

						}															
						HashMap<Object,Object> hm = new HashMap<Object,Object>();
						hm.put("IMPORTTYPE", importType); // No I18N
						hm.put("MATCHCOLS", matchingColsId); // No I18N
						hm.put("FIRSTROWHEADER", req.getRequiredParam("FIRSTROWHEADER")); // No I18N
						hm.put("ONIMPERROR", req.getRequiredParam("ZOHO_ON_FORMAT_ERROR")); // No I18N
						hm.put("OBJID", objId); // No I18N
						hm.put("FILE_FORWARDED_TO_EMAIL", ImportMailAttachment.getAliasMailID(req.getRequiredLongParam("OBJID"),ZDBSecurityAPI.getZUID())); // No I18N
						hm.put("ZUID", ZDBSecurityAPI.getZUID()); // No I18N
						hm.put("FAILURENOTIFICATION", req.getRequiredParam("FAILURENOTIFICATION")); // No I18N
						hm.put("CANADDNEWCOLUMN", req.getRequiredParam("CANADDNEWCOLUMN")); // No I18N
						String ZDBSaveImportMailAttachConfQry1 = SQLQueryAPI.getSQLString("ZDBSaveImportMailAttachConf", hm, true);
						SQLQueryAPI.executeUpdate(ZDBSaveImportMailAttachConfQry1, null);

						HashMap<Object,Object> hm1 = new HashMap<Object,Object>();
						hm1.put("OBJID", objId);
						String[] whitlistIdListArray = req.getRequiredParamValues("WHITELISTEMAILID");
						String whitlistIdListArrayStr = "";
						// An address that fails the pattern check is removed from the array and
						// the index steps back, because the next entry has shifted into this slot.
						// The array that remains is the one inserted below, so rejected addresses
						// are never stored.
						for (int i=0; i < whitlistIdListArray.length; i++) 
						{
							if(ImportMailAttachment.validateEmailAddressPattern(whitlistIdListArray[i]))
							{
								if(i!=0)
								{
									whitlistIdListArrayStr += ",";
								}
								whitlistIdListArrayStr += whitlistIdListArray[i];
							}
							else
							{
								whitlistIdListArray = (String[]) ArrayUtils.removeElement(whitlistIdListArray, whitlistIdListArray[i]);
								// the next entry has moved into this index, so check it again
								i--;
							}
						}
						// Whitelist rows are rewritten only when the comma-joined valid addresses
						// differ from the stored string. When they differ, every row for the
						// object is deleted and each address is inserted again, trimmed.
						if (!whitlistIdListArrayStr.equals(ImportMailAttachment.getAllWhiteListIdAsString(req.getRequiredLongParam("OBJID"))))
						{
							String ZDBDelImportMailAttachWhiteListIdqry1 = SQLQueryAPI.getSQLString("ZDBDelImportMailAttachWhiteListId", hm1);
							SQLQueryAPI.executeUpdate(ZDBDelImportMailAttachWhiteListIdqry1, new RptSQLAdapter(objId));

							for (String w : whitlistIdListArray) {
								w = w.trim();
								hm1.put("WHITELISTEMAILID", w); // No I18N
								String ZDBSaveImportMailAttachWhiteListIdqry1 = SQLQueryAPI.getSQLString("ZDBSaveImportMailAttachWhiteListId", hm1); // No I18N
								SQLQueryAPI.executeUpdate(ZDBSaveImportMailAttachWhiteListIdqry1, new RptSQLAdapter(objId));
							}
						}


						return true;
					}				
				}, null);
				return null;
			}
			catch(ZDBSQLException ex){
				logger.log(Level.SEVERE, "ImportFromMailAttachment-Query execution Stack Trace : ",ex);
				throw new ZDBException(ZDBImportErrorCodes.IFMA_NOT_DONE,null,null);
			}
			catch(Exception ex){
				logger.log(Level.SEVERE, "ImportFromMailAttachment- Stack Trace : ",ex);
				throw new ZDBException(ZDBImportErrorCodes.IFMA_NOT_DONE,null,null);
			}
		}

		else if("REFRESHRELATIONSHIPCOUNT".equals(action))
		{
			JSONObject jsonresp = new JSONObject();
			String detailsAsXML = req.getRequiredParam("TABLECONFIG");//No I18N
			Document doc = null;
			try
			{
				DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
				doc = docBuilder.parse(new InputSource(new StringReader(detailsAsXML)));
			}
			catch (Exception e)
			{
				throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_PARSE_TABLE_CONFIG,null,e,detailsAsXML);
			}
			Element fields = (Element)doc.getElementsByTagName("Fields").item(0);//No I18N
			Element types = (Element)doc.getElementsByTagName("FieldType").item(0);//No I18N
			ArrayList colHeaderList = new ArrayList();
			ArrayList subTypeList = new ArrayList();
			String whereCond = "";
			String colName = null;
			for (int j=0; (colName = fields.getAttribute("F"+j)) != null && (colName.length()) > 0;j++)
			{
				colHeaderList.add(colName);
				whereCond = (whereCond + (whereCond.length() > 0 ? " OR cd.DISPLAY_NAME like '" + EscapeUtil.escSplCharsAsSQL(colName) + "'" : "cd.DISPLAY_NAME like '" + EscapeUtil.escSplCharsAsSQL(colName) + "'"));
				subTypeList.add(Long.valueOf(types.getAttribute("F" + j)));
			}

			// findNoOfJoins writes its result into jsonresp.
			findNoOfJoins(colHeaderList,subTypeList,whereCond,req,jsonresp);

			response.getWriter().append(jsonresp.toString());
			return null;
		}
		else if("CREATEMULTITABLE".equals(action)){
			ZDBRequest zdbreq = new ZDBRequestHttpImpl(viewCtx.getRequest());
			ZDBMultiTableImport.createEmptyTablesFromSample(zdbreq,response);
			return null;
		}

		else if("EXISTIMPORTDATA".equals(action)){
			// Importing into an existing table runs the superclass transaction with the import
			// timeout. Table sync is invoked after it returns.
			int timeOut = getImportTransactionTimeOut();
			ActionForward forward = super.processEvent(viewCtx, request, response, eventType,timeOut);
			ColDBAdminUtil.invokeTableSyncIfVWUser(request, req, action);
			return forward;
		}
		{
			// Any other action goes to the superclass with its default timeout, followed by table
			// sync.
			ActionForward forward = super.processEvent(viewCtx, request, response, eventType);
			ColDBAdminUtil.invokeTableSyncIfVWUser(request, req, action);
			return forward;
		}
	}
}
