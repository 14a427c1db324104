package com.adventnet.zoho.db.grid;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.sheet.PivotComponent;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A grid of a view's rows as the client shows them: its columns (from the view config), a page of
 * rows (tableData, from realStartIndex to realEndIndex) and the script (JSON) that draws it.
 * Subclasses fill the data model; this class pages it and writes the script.
 */
public class ZDBGrid implements ZDBGridConstants {

    /** What generateScript writes: the whole grid, or only the rows of the page. */
    public enum ScriptGenOption {
        GENERATEBOTH, REFRESHDATAONLY
    }

    private static final ThreadLocal<Boolean> INDIAN_SUB_CONTINENT = new ThreadLocal<Boolean>();

    public String gridVarName;

    public String id;

    public ZDBRequest req;

    public ViewConfig vc;

    public ZDBDataSetModel tableData;

    /** The header rows above the columns (pivot views); null for a plain grid. */
    public List<Object[]>[] xHeaderModel;

    public Map<String, String[]> themeMap;

    /** The last row of the previous batch of a streamed export, so that groups continue. */
    public ZDBRow streamedExpLastRow;

    /** The rows of the model shown: from realStartIndex to realEndIndex (exclusive). */
    public int realStartIndex;

    public int realEndIndex;

    public PivotComponent pivot;

    public boolean isCompact;

    /** The page asked for: rows startIndex (from 1) to endIndex; -1 for all. */
    public int startIndex = 1;

    public long endIndex = -1;

    public int fetchSize = 100;

    public boolean fetchTotalCount;

    public ScriptGenOption option = ScriptGenOption.GENERATEBOTH;

    public Object permLevel;

    public boolean modifyAllowed;

    public int[] vcOpCodes;

    /** Repeated values of a grouped column are shown once. */
    public boolean displayGrouping = true;

    /** The export being made (CSV, PDF, HTML…); null when the grid is shown. */
    public String expFormat;

    /** The number of groups of the first grouped column on the page. */
    public int groupCount;

    public ZDBGrid(String gridVarName, String gridId, ZDBRequest request) {
        this.gridVarName = gridVarName;
        this.id = gridId;
        this.req = request;
    }

    public static Boolean getIndianSubContTL() {
        return INDIAN_SUB_CONTINENT.get();
    }

    /** Numbers of this thread's export are grouped the Indian way when the user's country asks for it. */
    public static void setIndianSubContTL() {
        String country = java.util.Locale.getDefault().getCountry();
        INDIAN_SUB_CONTINENT.set("IN".equals(country) || "PK".equals(country) || "BD".equals(country) || "NP".equals(country) || "LK".equals(country));
    }

    public static void resetIndianSubContTL() {
        INDIAN_SUB_CONTINENT.remove();
    }

    /** The views the view's data comes from (PARENTVIEWIDS: their ids), for the OBJID of the request. */
    public static JSONObject getParentViewIds(ZDBRequest request) throws Exception {
        Long objId = request.getRequiredLongParam("OBJID");
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        JSONArray ids = new JSONArray();
        for (Long id : vc.getCompleteParentViewIds(request)) {
            ids.put(id.toString());
        }
        JSONObject resp = new JSONObject();
        resp.put("OBJID", objId.toString());
        resp.put("PARENTVIEWIDS", ids);
        return resp;
    }

    /** The page to show: rows start to end (from 1); -1, -1 for all rows. */
    public void setIndex(int start, int end) {
        if (start == -1 && end == -1) {
            startIndex = 1;
            endIndex = -1;
            fetchSize = -1;
            return;
        }
        startIndex = Math.max(start, 1);
        endIndex = end;
        fetchSize = end - startIndex + 1;
    }

    public void setDataModel(ZDBDataSetModel model) {
        tableData = model;
        realStartIndex = 0;
        realEndIndex = model.getRowCount();
    }

    /** The columns left of this one stay in place when the grid scrolls: the row headers of a pivot. */
    public int getFreezeIDX() {
        return pivot != null ? pivot.rowList.size() : 0;
    }

    /** Fills tableData with the page; with updateModel set the rows are then grouped and summarised. */
    public void populateDataModel(boolean updateModel) throws Exception {
        if (tableData == null) {
            tableData = new ZDBDataSetModel(vc.viewCols, vcOpCodes);
        }
        realStartIndex = 0;
        realEndIndex = tableData.getRowCount();
        if (updateModel) {
            updateTableModel();
        }
    }

    /** Adds what the rows need beyond their values (groups, summaries); a plain grid needs nothing. */
    public void updateTableModel() throws Exception {
    }

    /** Writes the grid: its frame, columns, permissions and theme unless only the data is asked for, then the rows. */
    public void generateScript(JSONObject jsonResp) throws Exception {
        if (!jsonResp.has("grid_param")) {
            jsonResp.put("grid_param", new JSONObject());
        }
        if (option != ScriptGenOption.REFRESHDATAONLY) {
            generateNewGridScript(jsonResp);
            generateHeaderScript(jsonResp);
            generatePermissionScript(jsonResp);
            generateThemeScript(jsonResp);
        }
        generateDataScript(jsonResp);
    }

    /** The grid's identity: its variable, id and view. */
    public void generateNewGridScript(JSONObject jsonResp) throws Exception {
        JSONArray newGrid = new JSONArray();
        newGrid.put(String.valueOf(vc.viewId));
        newGrid.put(vc.viewDet != null ? vc.viewDet[1] : null);
        jsonResp.put("new_grid", newGrid);
        JSONObject gridParam = jsonResp.getJSONObject("grid_param");
        gridParam.put("var", gridVarName);
        gridParam.put("id", id);
    }

    /** One entry per shown column: [id, name, display name, type, width, position, sort order]. */
    public void generateHeaderScript(JSONObject jsonResp) throws Exception {
        JSONArray headers = new JSONArray();
        for (int i = 0; i < vc.viewCols.size(); i++) {
            Object[] viewCol = vc.viewCols.get(i);
            if (viewCol[12] != null && !(Boolean) viewCol[12]) {
                continue;
            }
            JSONArray col = new JSONArray();
            col.put(String.valueOf(viewCol[0]));
            col.put(viewCol[1]);
            col.put(viewCol[2]);
            col.put(viewCol[6]);
            col.put(viewCol[10]);
            col.put(i);
            col.put(viewCol[14]);
            headers.put(col);
        }
        jsonResp.put("colHead", headers);
        jsonResp.put("freezeIdx", getFreezeIDX());
    }

    public void generatePermissionScript(JSONObject jsonResp) throws Exception {
        jsonResp.put("permLevel", permLevel);
        jsonResp.put("modifyAllowed", modifyAllowed);
    }

    public void generateThemeScript(JSONObject jsonResp) throws Exception {
        JSONObject theme = vc.getThemeProp();
        if (theme != null) {
            jsonResp.put("theme_prop", theme);
        }
    }

    /** The rows of the page, each a list of its shown cells, with the page's place among all rows. */
    public void generateDataScript(JSONObject jsonResp) throws Exception {
        populateDataModel(true);
        JSONArray rows = new JSONArray();
        for (int r = realStartIndex; r < realEndIndex; r++) {
            ZDBRow row = tableData.getRowAt(r);
            if (row.skipRow) {
                continue;
            }
            JSONArray rowArr = new JSONArray();
            for (int c = 0; c < vc.viewCols.size(); c++) {
                Object[] viewCol = vc.viewCols.get(c);
                if (viewCol[12] != null && !(Boolean) viewCol[12]) {
                    continue;
                }
                ZDBCell cell = row.getCell(c);
                if (cell != null) {
                    cell.generateScript(rowArr, null, c, null, false);
                } else {
                    rowArr.put(new JSONArray());
                }
            }
            rows.put(rowArr);
        }
        jsonResp.put("data", rows);
        jsonResp.put("startIndex", tableData.getStartIndex());
        jsonResp.put("endIndex", tableData.getEndIndex());
        jsonResp.put("totalCount", tableData.getTotalRecordsCount());
        jsonResp.put("groupCount", groupCount);
        if (tableData.getRowCount() == 0 && startIndex == 1) {
            jsonResp.put("showFirstPage", true);
        }
    }
}
