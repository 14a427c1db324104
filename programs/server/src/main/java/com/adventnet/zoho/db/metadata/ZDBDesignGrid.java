/*
 * Configures a grid for editing a table's design, whose column definitions are built in code with
 * labels localized for the request. The constructor fills the inherited ViewConfig with those
 * definitions, a lower-cased name lookup from the edited table's cached config, and an id-keyed
 * map of the definitions, then reads permissions for the database. generateDataScript and
 * populateDataModel each call ZDBMetaDataAPI.fetchDesignViewModel with this grid before handing
 * over to the superclass, so the constructor's state must exist first.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZDBDesignGrid extends ZDBGrid implements ZDBSecurityConstants,ZDBMetaDataConstants {

	private static Logger logger = Logger.getLogger(ZDBDesignGrid.class.getName());
    /**
     * Table being designed; generateDataScript treats null as having no table and skips loading.
     */
    Long viewId;
	private Long dbId;
    public ZDBRequest request;

    /**
     * viewColsMap is built from the list just assigned to vc.viewCols, and viewColNameMap stays
     * null when ViewConfig.isNew(viewId) holds.
     */
    public ZDBDesignGrid(String gridVarName, String gridId, Long viewId, Long dbId, ZDBRequest req) throws Exception {
		super(gridVarName, gridId, req);
		this.request = req;
        this.viewId = viewId;
		this.dbId = dbId;
        vc = new ViewConfig();
        vc.viewCols = getViewColsForDesign(request, viewId);
        vc.viewColNameMap = getViewColNameMap(request, viewId);
        vc.viewColsMap = generateViewColsMapForEditDesignGrid(request, vc.viewCols);
		// Permissions come from the database id with TYPE_TABLE (0), while modifyAllowed is set to
		// true without consulting them.
		permLevel = ZDBPermissionsHandler.getViewPermissionsForClient(dbId,req,TYPE_TABLE);
		modifyAllowed = true;
	}

	@Override
	public void generateNewGridScript(JSONObject jsonResp) throws Exception {
		JSONArray new_grid = new JSONArray();
		new_grid.put(dbId.toString());
		if(ViewConfig.isNew(viewId)) {
			new_grid.put("null");
			new_grid.put(ZDBMetaDataUtil.getNextObjectName(new Long(dbId), request)); //get the next object name
		}else{
			Object[] viewDet = ZDBCacheAPI.getConfig(viewId, request).viewDet;
			new_grid.put(viewId.toString());
			new_grid.put(viewDet[1].toString());
			new_grid.put(viewDet[2].toString());
		}
		jsonResp.put("new_grid", new_grid);
		jsonResp.getJSONObject("grid_param").put("type", "TableDesign");
	}

	@Override
	public void generateDataScript(JSONObject jsonResp) throws Exception {
		// With no view id nothing is fetched and the superclass is not called; only showFirstPage
		// is returned.
		if(viewId != null){
			ZDBMetaDataAPI.fetchDesignViewModel(this);
			super.generateDataScript(jsonResp);
		}else{
			jsonResp.put("showFirstPage", true);
		}
	}

	@Override
	public void populateDataModel(boolean updateModel) throws Exception {
		ZDBMetaDataAPI.fetchDesignViewModel(this);
		super.populateDataModel(updateModel);
	}

    /**
     * Maps each existing column's lower-cased name to {arr[0], arr[2], arr[17]}, so lookups ignore
     * case, and a later name that differs only in case replaces an earlier one. Returns null for a
     * new view.
     */
    private static HashMap<String, Object[]> getViewColNameMap(ZDBRequest req, Long viewId) throws Exception {
        if(!ViewConfig.isNew(viewId)) {
            HashMap<String, Object[]> colDetMap = new HashMap<String, Object[]>();
            ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
            Object[] arr;
            for(int i=0; i<vc.viewCols.size(); i++) {
                arr = vc.viewCols.get(i);
                Object[] colDetArr = new Object[3];
                colDetArr[0] = arr[0]; //COLUMN_ID
                colDetArr[1] = arr[2]; //COLUMN_ALIAS (FIELDID)
                colDetArr[2] = arr[17]; //FORMULA
                colDetMap.put(((String)arr[1]).toLowerCase(), colDetArr); //COLUMN_NAME
            }
            return colDetMap;
        }
        return null;
    }

	/**
	 * Expands each 14-value row of vcVals into a 76-slot array, putting value j at slot toMap[j],
	 * then adds per-row flags and shared defaults. Slot 0 gets the list position i, so the ids run
	 * 0 to 18.
	 */
	private static ArrayList<Object[]> getViewColsForDesign(ZDBRequest req, Long objId) throws Exception {
		//viewCol index for each value of a vcVals row
		int[] toMap = {1,2,3,4,5,6,10,12,16,17,18,23,13,11};
		// Position 9 of each row (slot 17) equals a data type code, for example 13 (AUTO) for
		// FIELDID and 15 (FORMULACOL) for FORMULACOLUMN. The last three rows take position 7 (slot
		// 12) from isAllowedNLPUser, and their last values 17 to 19 are one above their list
		// positions 16 to 18.
		Object[][] vcVals = {
							{"FIELDID","FIELDID",new Long(0),"GEN_0.__ZDBID",Boolean.FALSE,"AUTO",new Integer(80),Boolean.FALSE,Boolean.FALSE,new Long(13),new Integer(8),Boolean.FALSE,null,0},
							{"FIELDNAME",I18NAPI.getValForRequest(req,"zrpt.chartview.chartfilter.clmname"),null,null,Boolean.FALSE,"PLAIN",new Integer(140),Boolean.TRUE,Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,1},
							{"DATATYPE",I18NAPI.getValForRequest(req,"zrpt.metadata.editdesign.js.data_type"),null,null,Boolean.FALSE,"DATATYPE",new Integer(120),Boolean.TRUE,Boolean.FALSE,new Long(12),new Integer(6),Boolean.FALSE,new JSONArray("['1',"+I18NAPI.getValForRequest(req,"zrpt.home.import.step2.js.plaintxt")+"]"),2},
							{"MANDATORY",I18NAPI.getValForRequest(req,"zrpt.metadata.editdesign.mandataory"),null,null,Boolean.FALSE,"BOOLEAN",new Integer(100),Boolean.TRUE,Boolean.FALSE,new Long(10),new Integer(4),Boolean.FALSE,"false",3},
							{"DEFAULT",I18NAPI.getValForRequest(req,"zrpt.metadata.editdesign.default"),null,null,Boolean.TRUE,"DEFAULTVAL",new Integer(130),Boolean.TRUE,Boolean.FALSE,new Long(16),new Integer(5),Boolean.FALSE,null,4},
							{"REFERREDCOLUMN",I18NAPI.getValForRequest(req,"zrpt.metadata.editdesign.lookupclm"),null,null,Boolean.TRUE,"FKCOL",new Integer(140),Boolean.TRUE,Boolean.FALSE,new Long(11),new Integer(5),Boolean.FALSE,null,5},
							{"DRILLDOWN",I18NAPI.getValForRequest(req,"zrpt.common.drilldowncolhdr"),null,null,Boolean.TRUE,"DRILLDOWN",new Integer(140),Boolean.TRUE,Boolean.FALSE,new Long(11),new Integer(5),Boolean.FALSE,null,6},
							{"FORMULACOLUMN",I18NAPI.getValForRequest(req,"zrpt.metadata.editdesign.formula"),null,null,Boolean.TRUE,"FORMULACOL",new Integer(130),Boolean.TRUE,Boolean.FALSE,new Long(15),new Integer(5),Boolean.FALSE,I18NAPI.getValForRequest(req,"zrpt.common.addformula"),7},
							{"PII",I18NAPI.getValForRequest(req,"zrpt.metadata.editdesign.pii"),null,null,Boolean.FALSE,"BOOLEAN",new Integer(120),Boolean.TRUE,Boolean.FALSE,new Long(10),new Integer(4),Boolean.FALSE,"false",8},
							{"DESCRIPTION",I18NAPI.getValForRequest(req,"zrpt.common.desc1"),null,null,Boolean.TRUE,"PLAIN",new Integer(140),Boolean.TRUE,Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,9},
							{"DATATYPEOPT","DATATYPEOPT",null,null,Boolean.TRUE,"PLAIN",new Integer(80),Boolean.FALSE,Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,10},
							{"MANDATORYOPT","MANDATORYOPT",null,null,Boolean.TRUE,"PLAIN",new Integer(80),Boolean.FALSE,Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,11},
							{"REFERREDCOLUMNOPT","REFERREDCOLUMNOPT",null,null,Boolean.TRUE,"PLAIN",new Integer(80),Boolean.FALSE,Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,12},
							{"DBCOLNAME","DBCOLNAME",null,null,Boolean.TRUE,"PLAIN",new Integer(80),Boolean.FALSE,Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,13},
							{"DRILLDOWNOPT","DRILLDOWNOPT",null,null,Boolean.TRUE,"PLAIN",new Integer(170),Boolean.FALSE,Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,14},
							{"GEOOPT","GEOOPT",null,null,Boolean.TRUE,"PLAIN",new Integer(170),Boolean.FALSE,Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,15},
							{"SYNONYMS",I18NAPI.getValForRequest(req,"zrpt.common.js.synonym"),null,null,Boolean.TRUE,"PLAIN",new Integer(170),ZDBSecurityProvider.isAllowedNLPUser(req),Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,17},
							{"DEFAULT_FUNCTION",I18NAPI.getValForRequest(req,"zrpt.common.js.defaultfunction"),null,null,Boolean.TRUE,"DEFAULT_FUNC",new Integer(170),ZDBSecurityProvider.isAllowedNLPUser(req),Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,18},
							{"COLUMN_PRIORITY",I18NAPI.getValForRequest(req,"zrpt.common.js.columnpriority"),null,null,Boolean.TRUE,"COLUMN_PRIORITY",new Integer(170),ZDBSecurityProvider.isAllowedNLPUser(req),Boolean.FALSE,new Long(1),new Integer(1),Boolean.FALSE,null,19}
                            };
		ArrayList<Object[]> designVC = new ArrayList<Object[]>();
		int colLength = vcVals.length;
		int mapLength = toMap.length;
		for (int i = 0; i < colLength; i++) {
			Object [] viewCol = new Object [76];
			designVC.add(viewCol);
			for(int j = 0; j < mapLength; j++) {
				// A row shorter than toMap throws here; the row and position are logged before the
				// exception is rethrown.
				try
				{
				   viewCol[toMap[j]] = vcVals[i][j];
				}
				catch(RuntimeException rune)
				{
					logger.log(Level.INFO, "I : "+i + " j : " +j);
					throw rune;
				}
			
			}
			// Only the DATATYPE (2) and REFERREDCOLUMN (5) rows copy their key from slot 1 into
			// slot 9.
			if(i == 2 || i == 5) {
				viewCol[9] = viewCol[1];
			}

			// The DRILLDOWN row (6) sets slot 12 and slot 75, the last index of the array.
			if(i==6) {
				viewCol[12] = true;
				viewCol[75] = true;
			}

			// DRILLDOWNOPT (14) and GEOOPT (15) each set one flag slot, 68 and 69.
			if(i == 14) {
				viewCol[68] = true;
			}
			if(i == 15) {
				viewCol[69] = true;
			}
            // None of these default slots is a toMap target or one of the per-row flag slots
            // above, so no mapped or flagged value is replaced.
            viewCol[0] = new Long(i);
            viewCol[14] = new Integer(0);
            viewCol[15] = new Integer(-1);
			viewCol[26] = null;
			viewCol[27] = null;
			viewCol[31] = "Left";
			viewCol[32] = 0;
            viewCol[33] = -1;
			viewCol[34] = null;
			viewCol[35] = null;
			viewCol[36] = null;
			viewCol[42] = true;
			viewCol[43] = new Integer(-1);
			viewCol[44] = 0;
			viewCol[45] = ZDBSheetFormat.DEFAULT_USERLOCALE;
			viewCol[30] = objId;
		}
		return designVC;
	}

    /**
     * Keys each row by its slot-0 id; the map holds the same arrays as the list, so a change
     * through either shows in both. Ids 0 to 18 are distinct, so no row is lost.
     */
    private static Map<Long, Object[]> generateViewColsMapForEditDesignGrid(ZDBRequest req, ArrayList<Object[]> designViewCols) throws Exception {
        Map<Long, Object[]> viewColsMap = new HashMap<Long, Object[]>();
        Object[] colRow;
        HashMap<String, Integer> keyRefNoMap = new HashMap<String, Integer>();
        for(int i=0; i<designViewCols.size(); i++) {
            colRow = designViewCols.get(i);
            viewColsMap.put((Long)colRow[0], colRow);
        }
        return viewColsMap;
    }
}
