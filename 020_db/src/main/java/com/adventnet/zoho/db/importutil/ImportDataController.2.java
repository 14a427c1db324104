package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.swissqlapi.util.misc.CastingUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ModellingUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.reports.connector.ConnectorConstants;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Holds the maps from data type ids to class names and priorities, and
 * picks the page an import request is sent to, based on the file type,
 * subtype and source of the upload.
 */
public class ImportDataController extends TxnViewController implements WebConstants,JavaScriptConstants, SQLQueryColConstants,ZDBImportErrorCodes,ZDBImportConstants,ZDBReportAPIConstants,ZDBMetaDataConstants,ZDBCommonErrorCodes,ZDBSecurityConstants,ZDBPaymentErrorCodes,ZDBQueryTableErrorCodes,ZDBPricingConstants,ZDBIntegConstants,ConnectorConstants,ZRGeoRedisConstants {

	public Map<Long,String> dataTypeClassNameMap = ModellingUtil.getDataTypeVsClassMap();
	public Map<Long,Long> dataTypeVsPriorityMap = ModellingUtil.getDataTypeVsPriorityMap();
	
    @Override
    public String processPreRendering(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String viewUrl){
        String fileType = request.getParameter("FILETYPE");
        String fileSubtype = request.getParameter("ZDBFILESUBTYPE");
        String fromHtmlScr = request.getParameter("FROMHTMLSCR");
        String location = request.getParameter("LOCATION");
        String fileName = request.getParameter("ZDBFILENAME");
        String fileIndex = ZipImportUtil.getExtension(fileName);
        boolean isFromGDrive = Boolean.parseBoolean(request.getParameter("ISFROMGDRIVE"));
        boolean isGDriveCSV = false;
        String gDrive_Format = fileType;
        // The subtype is read only for integration files, so those requests must carry
        // ZDBFILESUBTYPE or equals throws a NullPointerException.
        boolean isIntegXLSHTMFile = ZDBIntegrationUtil.isIntegFile(fileType) && (fileSubtype.equals("XLS") ||  fileSubtype.equals("XLSX") || fileSubtype.equals("HTML"));
        boolean isIntegAccessFile = ZDBIntegrationUtil.isIntegFile(fileType) && ("ACCDB".equals(fileSubtype) || "MDB".equals(fileSubtype));
        if("GSHEET".equalsIgnoreCase(fileType) && isFromGDrive) {
        	// For a Drive sheet the format parameter replaces the file type; otherwise the file
        	// type itself is the format the Access check tests.
        	gDrive_Format = request.getParameter("ZDBGDRIVEFORMAT");
        	List<String> csvFileExtn = Arrays.asList(ZDBImportConstants.GDRIVE_CSV_EXTNS);
        	isGDriveCSV = CastingUtil.ContainsIgnoreCase(csvFileExtn, gDrive_Format);
        }
        // This check runs first, so a request that also matches the Access case still goes to the
        // grid page. FROMHTMLSCR "true" skips it. Integration XLS and HTML files need LOCATION
        // set.
        if( ("HTML".equals(fileType) || "XLS".equals(fileType) || ("GSHEET".equals(fileType) && !isGDriveCSV) || (isIntegXLSHTMFile && !location.equals("PASTEDATA")) ) && !"true".equals(fromHtmlScr)) {
    		return "/import/WebDataTable.jsp?UNIQUE_ID"+viewCtx.getUniqueId();
    	}
    	// Drive files match on any format containing MDB or ACCDB, ignoring case. R data files
    	// match only by the file name's extension under the statistical type.
    	if("MSACCESS".equals(fileType) || (isFromGDrive && (gDrive_Format.toUpperCase().contains("MDB") || gDrive_Format.toUpperCase().contains("ACCDB"))) || isIntegAccessFile || ("rdata".equalsIgnoreCase(fileIndex) && "STATISTICAL".equals(fileType))) {
    		return "/import/AccessDatabase.jsp?UNIQUE_ID"+viewCtx.getUniqueId();
    	}
        // Any other type keeps the view's own URL.
        return viewUrl;
    }
}
