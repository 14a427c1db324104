package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import org.json.JSONObject;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes,
        ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes,
        ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants,
        ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants {

    private static final Logger LOGGER = Logger.getLogger(ZDBReportAPIServlet.class.getName());

    /**
     * Fills the caller's fieldNames and dataTypes as parallel lists with one entry per file
     * column, then points ic at those lists when a column subset is selected.
     */
    private void setImportConfigAttr(ImportConfig ic, ZDBRequestHttpImpl request, ArrayList fieldNames, ArrayList dataTypes) throws Exception {

        setImportCSVConfigAttr(ic, request);
        /*
         *  IMPORTCOLS - selected columns. otherwise considered as "All"
         */

        ArrayList<String> selCols = new ArrayList<>();
        if(request.getAttribute("IMPORTCOLS")!=null && !((String)request.getAttribute("IMPORTCOLS")).trim().equals("")){
            String importCols = (String)request.getAttribute("IMPORTCOLS");
            StringTokenizer imColsTok = new StringTokenizer(importCols,",");
            while(imColsTok.hasMoreTokens()){
                String col = imColsTok.nextToken();
                selCols.add(col);
            }
        }

        /*
          updation of ImportConfig object with Column names and datatypes.
         */

        ic.initializeForFileUploaded(request);

        // With a local table config the schema is taken from that config. Otherwise it is
        // identified from the uploaded file.
        if(request.getParam("ZOHO_LOCAL_TABLE_CONFIG")!=null){
            ic.initializeImportReqParams(request);
            String tableConfig = request.getParam("ZOHO_LOCAL_TABLE_CONFIG");
            request.setAttribute("TABLECONFIG" ,tableConfig );
            ic.extractTableSchemaDetails(request);
        }
        else {
            ic.identifyTableSchema(true, null, request); //Identifying table details.
        }
        String importType = (String)request.getAttribute("ZOHO_IMPORT_TYPE");
        ic.importAPIId=getImportAPIId(importType);
        ic.allowedNodes = (ArrayList) request.getAttribute("NODELIST");

        /* verifying imported columns exist in selected columns. If yes, then the identified datatype is kept, else datatype -2. */

        if(selCols!=null &&  selCols.size()>0){
            for(int j=0;j<ic.fieldNames.size();j++){
                String actCol = (String)ic.fieldNames.get(j);
                boolean isSelected = false;
                for(int i=0;i<selCols.size();i++){
                    String impCol = (String)selCols.get(i);
                    // The comparison ignores case, and only the file column is trimmed.
                    if(actCol.trim().equalsIgnoreCase(impCol)){
                        isSelected = true;
                        break;
                    }
                }
                fieldNames.add(ic.fieldNames.get(j));
                if(isSelected)  {
                    // DATE becomes DATE_AS_DATE only when the feature check passes and the global
                    // setting, which defaults to "true", is "true".
                    dataTypes.add((ZDBGeneralUtil.isDateAsDateEnabled() && "true".equals(ZDBGlobalSettings.get("zdb.importapi.date.as.date.enable", "true")) && ZDBUserDefinedTypeAPI.DATE.equals(ic.dataTypes.get(j))) ? ZDBUserDefinedTypeAPI.DATE_AS_DATE : (Long) ic.dataTypes.get(j));
                }
                else {
                    // Unselected columns are kept with type -2 rather than dropped, so names,
                    // types and date formats stay aligned by position. For example, columns A,B,C
                    // with IMPORTCOLS "B" give types [-2, type of B, -2].
                    dataTypes.add(new Long(-2));
                }
            }
            // From here ic shares the caller's lists, so a change made through either one is seen
            // by both.
            ic.fieldNames = fieldNames;
            ic.dataTypes = dataTypes;
        }
        else   {
            for (int i = 0; i < ic.fieldNames.size(); i++) {
                ZDBImportUtil.handleColumnDisplayLength((String) ic.fieldNames.get(i));
                fieldNames.add((String)ic.fieldNames.get(i));
                dataTypes.add((Long)ic.dataTypes.get(i));
                if(ZDBGeneralUtil.isDateAsDateEnabled() && "true".equals(ZDBGlobalSettings.get("zdb.importapi.date.as.date.enable", "true")) && ZDBUserDefinedTypeAPI.DATE.equals(ic.dataTypes.get(i))) {
                    ic.dataTypes.set(i, ZDBUserDefinedTypeAPI.DATE_AS_DATE);
                }
            }
        }

        if(request.getAttribute("COLUMNDATEFORMATS")!=null && !((String)request.getAttribute("COLUMNDATEFORMATS")).trim().equals("")){
            try {
                // Formats are keyed by column name and stored at that column's index. This must
                // run after ic.fieldNames is final. Malformed JSON is only logged, and the
                // identified formats stay.
                JSONObject jsonData = new JSONObject(request.getAttribute("COLUMNDATEFORMATS").toString());
                for(int j=0;j<ic.fieldNames.size();j++){
                    if(jsonData.has( (String)ic.fieldNames.get(j) ) && jsonData.get( (String)ic.fieldNames.get(j) )!=null ){
                        ic.dateFormatArr.set(j,jsonData.get((String)ic.fieldNames.get(j)).toString());
                    }
                }
            }catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception in parsing dateformat : ",e);
            }
        }
        String existColsArr[] = (String[]) request.getAttribute("ZDBEXCOLLIST");
        // When MATCH_NULLS is absent it defaults to false.
        ic.matchNulls = request.getAttribute("MATCH_NULLS") != null ? (boolean)request.getAttribute("MATCH_NULLS") : false;
        if(Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.datatype.logs", "false"))){
            RequestLogUtil.addToAddtnlLogParams(request, " :: Batch :: ");//No I18N
            String val = "FIELD NAME :: "+ (ic.fieldNames==null?" NULL ":ic.fieldNames.toString())  + " :: FIELD TYPE ::  " + (ic.dataTypes==null?" NULL ":ic.dataTypes.toString());//No I18N
            RequestLogUtil.addToAddtnlLogParams(request,val);

            String csvConfig = "DELIMITER :: " + EscapeUtil.escSplCharsAsJSON(new Character(ic.delimChar))  + " QUOTE :: " + EscapeUtil.escSplCharsAsJSON(new Character(ic.quoteChar)) + " COMMENT CHAR :: " + EscapeUtil.escSplCharsAsJSON(new Character(ic.commentChar));
            RequestLogUtil.addToAddtnlLogParams(request,csvConfig);
        }
        if(existColsArr != null) {
            for(int colIdx=0; colIdx<existColsArr.length; colIdx++) {
                int index = ic.fieldNames.indexOf(existColsArr[colIdx]);
                // Every matching column must exist in the file and must not be excluded with -2.
                // The first one that fails aborts the import with its name.
                if( (index == -1) || (ic.dataTypes.get(index).equals(new Long(-2))) ) {
                    throw new ZDBException(ZDBImportErrorCodes.SELECTED_MATCHEDCOLS_MISMATCH,new Object[]{existColsArr[colIdx]},null);
                }
            }
        }

        if(request.getAttribute("COMMENTCHAR") != null
                && !((String)request.getAttribute("COMMENTCHAR")).trim().equals("")) {
            // Only the first character of COMMENTCHAR is used. Because this runs after the logging
            // above, the log shows the comment character from before this override.
            char commentChar = ((String)request.getAttribute("COMMENTCHAR")).charAt(0);
            ic.commentChar = commentChar;
        }

    }


}
