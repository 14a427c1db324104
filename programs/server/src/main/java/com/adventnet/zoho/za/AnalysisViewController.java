/*
 * Builds the HTML view model for an analysis view page: a hidden div that carries the view's
 * configuration as attributes and nested JSON. updateViewModel takes that configuration from one
 * of three sources: the cached config of a saved view, a config loaded through the OBJKEY
 * parameter, or a fresh default for a new view under a parent view. Request attributes such as
 * PARENTVIEWID and INCLUDEFIELDSLIST are set alongside it, and the built markup is handed to the
 * ViewContext as its model.
 */
package com.adventnet.zoho.za;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.delete.ZDBDiskCleanup;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.za.propset.ZDBPropSet;
import com.adventnet.zoho.za.rel.ZRRelationConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisViewController extends DefaultViewController implements ZAQueryConstants,SQLQueryColConstants,ZDBMetaDataConstants,ZDBSecurityConstants, ZDBPermissionConstants, ZAErrorCodes, ZAUIConstants, ZRRelationConstants
{
    private static final Logger LOGGER = Logger.getLogger(AnalysisViewController.class.getName());

    /**
     * The model is filled for every ZDBACTION except FIELDS and DASHFIELDS; for those two only
     * INTEGRATIONMODE is set and no model is assigned.
     */
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        ZDBRequestHttpImpl request = new ZDBRequestHttpImpl(viewCtx.getRequest());
        request.setAttribute("INTEGRATIONMODE", request.getBooleanParam("INTEGRATIONMODE", false));
        String action = request.getParam("ZDBACTION","DEFAULT");
        if(!("FIELDS".equals(action) || "DASHFIELDS".equals(action))){
            Long objId = request.getOptionalLongParam("OBJID");
            String redisKey = request.getParam("OBJKEY", null);
            // ISVIEWED is optional and a missing value counts as false, so the notification
            // cleanup runs only when the client sends true.
            boolean isViewed = request.getOptionalBooleanParam("ISVIEWED")!=null?request.getOptionalBooleanParam("ISVIEWED"):false;
            if(isViewed){
                ZDBDiskCleanup.deleteTemplateNotifyView(objId, request.getZUID());
                LOGGER.log(Level.INFO, "Notification removed for the object id :"+objId);
            }
            StringBuilder strBuf  = new StringBuilder("");
            // A saved view: read permission is checked against the view itself before its config
            // is loaded, and the view is then recorded in the user's recent items.
            if(!ViewConfig.isNew(objId)) {
                ZDBSecurityAPI.validateIfOperationAllowed(objId, request, "CANREAD", " " + I18NAPI.getValForRequest(request, "zrpt.data.throw_exception.to_see_view"));
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
                AnalysisConfigUtil.getViewConfigDiv(objId, request, strBuf);
                AnalysisViewConfig avc = (AnalysisViewConfig) vc;
                ZDBDataAPI.addToRecentItems(request, ZDBSecurityAPI.getZUID(), objId, avc.viewDet);
                // Index 9 of the view details holds the parent view id, which is exposed to the
                // page as PARENTVIEWID.
                Long parentViewId = (Long) avc.viewDet[9];
                request.setAttribute("PARENTVIEWID", parentViewId);            
            }
            else if(redisKey != null){
                AnalysisViewConfig avc = (AnalysisViewConfig) AnalysisConfigUtil.getConfigFromRedisDO(redisKey, request, objId);
                AnalysisConfigUtil.getViewConfigDiv(avc, request, strBuf);
            }
            else{
                // A brand-new view: PARENTVIEWID and OBJTYPE are mandatory, the database id comes
                // from index 6 of the parent's view details, and read permission is checked on the
                // parent.
                Long parentViewId = request.getRequiredLongParam("PARENTVIEWID");
                Long dbId = (Long)ZDBCacheAPI.getConfig(parentViewId,request).viewDet[6];
                ZDBSecurityAPI.validateIfOperationAllowed(parentViewId, request, "CANREAD",  " " + I18NAPI.getValForRequest(request, "zrpt.za.throw_exception.create_new_view"));
                String objType = request.getRequiredParam("OBJTYPE");          
                String dbNullVal = ZDBCacheAPI.getDBConfig(dbId,request).getDBProp("DEFAULT_NULL_VALUE");
                Boolean enableSumSubTot = false;
                // Summary subtotals are on for everyone when the global flag is exactly "true",
                // and otherwise only for users listed in the setting. Ids are matched with # on
                // both sides, so for the list "#123#456#" user 456 matches "#456#" while user 45
                // does not.
                if ("true".equals(ZDBGlobalSettings.get("zdb.summary.subtotal.enable", "false"))) {
                    enableSumSubTot = true;
                } else if (ZDBGlobalSettings.get("zdb.summary.subtotal.enable.users", "").indexOf("#" + request.getZUID() + "#") != -1) {
                    enableSumSubTot = true;  
                }
                request.setAttribute("PARENTVIEWID", parentViewId);
                request.setAttribute("PARENTDISPNAME", request.getParameter("PARENTDISPNAME"));
                
                request.setAttribute("LEGENDPOS", "AUTO");
                // Default attributes for the new view: an AUTO legend, BEST graph type, the next
                // object name in the database and the client permission level. The free-text
                // values dbNullVal and viewType are HTML-escaped.
                strBuf.append("<div style='display:none' id='ZDBAnalysisConfig_"+objId+"' ");
                if(dbNullVal != null)
                    strBuf.append("dbNullVal='").append(EscapeUtil.escSplCharsAsHTML(dbNullVal)).append("' ");
                strBuf.append("displayName='").append(ZDBMetaDataUtil.getNextObjectName(dbId,request)).append("'").append(" objId='").append(objId).append("'")
                .append(" enableSumSubTot ='").append(enableSumSubTot.toString()).append("'")
                .append(" dbId='").append(dbId).append("'").append(" parentViewId='").append(parentViewId).append("'").append(" permLevel='").append(ZDBPermissionsHandler.getViewPermissionsForClient(dbId, request, 2)).append("'")
                .append(" viewType='").append(EscapeUtil.escSplCharsAsHTML(objType))
                .append("' legendPos='").append("AUTO").append("' legendFilter='true")
                .append("'").append(" graphType='BEST' subGraphType='DEF'>");
                // A nested hidden div holds an empty chart config plus the default property set,
                // serialised as JSON and HTML-escaped so it can sit inside the markup.
                JSONObject chartConfig = new JSONObject();
                chartConfig.put("pvCritPropInfo", new JSONArray());
                chartConfig.put("chartProp", new JSONObject());
                chartConfig.put("defPropSet", ZDBPropSet.getDefaultPropAsJSON());
                strBuf.append("\n<div configType='ZAChartConfig' style='display:none;'>");
                strBuf.append(EscapeUtil.escSplCharsAsHTML(chartConfig.toString()));
                strBuf.append("\n</div>");
                strBuf.append("\n</div>");
            }
            // Shared by all three branches: INCLUDEFIELDSLIST (default false) is echoed as a
            // string, and the built markup becomes the view model.
            request.setAttribute("INCLUDEFIELDSLIST", String.valueOf(request.getBooleanParam("INCLUDEFIELDSLIST", false)));
            viewCtx.setViewModel(strBuf.toString());
        }
    }
}
