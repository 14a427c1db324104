package com.adventnet.zoho.za.vmfilter;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.variable.ZRDBVarInfo;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User filters of views and dashboards (ZAVMFilters: 1 id, 2 view, 3 column, 4 add-on type,
 * 5 operation, 7 sub type, 10 label, 17 default criteria, 21 formula, 22 variable): the column
 * they filter, the range of a slider over it and the values of a workspace variable as criteria.
 */
public class ZAVMFilterUtil
{
    private static final Logger LOGGER = Logger.getLogger(ZAVMFilterUtil.class.getName());

    /** Logs when the table's data last changed, to tell a stale cached config from changed data. */
    public static void logTableModifiedTime(Long tblObjId, ZDBRequest req) throws Exception
    {
        Long modTime = ZDBGeneralUtil.getLastDataModTimeFromDB(tblObjId);
        LOGGER.log(Level.INFO, "Table {0}: data last modified at {1}", new Object[] {tblObjId, modTime == null ? "never" : new Date(modTime)}); // No I18N
    }

    /** A view column instance for the filter's column, so that the filter's field can be built like a chart's. */
    public static Row getVMFilterRowsAsVC(Row vmfRow)
    {
        Row vc = new Row("ZAViewColInst");
        vc.set(1, vmfRow.get(1));
        vc.set(2, vmfRow.get(2));
        vc.set(3, vmfRow.get(3));
        vc.set(4, vmfRow.get(5));
        vc.set(6, vmfRow.get(4));
        vc.set(7, "FILTER"); // No I18N
        vc.set(8, Boolean.TRUE);
        vc.set(11, 0);
        vc.set(16, vmfRow.get(10));
        vc.set(17, vmfRow.get(21));
        return vc;
    }

    /** The name of a column of the table (the view's parent when no table is given). */
    public static String getColName(Long viewId, Object unused, Long colId, Long parObjId, ZDBRequest req) throws Exception
    {
        ViewConfig vc = ZDBCacheAPI.getConfig(parObjId != null ? parObjId : viewId, req);
        Object[] col = vc.getViewColDetByColId(colId);
        return col == null ? null : (String) col[1];
    }

    /** The least and the greatest value of the filter's column in the table of the view: {min, max}. */
    public static Object[] fetchMinMaxVals(Long viewId, ZAFieldInstance fieldInst, ChartContext ctx) throws Exception
    {
        ZDBRequest req = ctx.getZDBRequest();
        Long tblObjId = fieldInst.getTableObjId() != null ? fieldInst.getTableObjId() : viewId;
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
        Object[] col = vc.getViewColDetByColId(fieldInst.getId());
        if (col == null)
        {
            return new Object[] {null, null};
        }
        String column = "\"" + col[1] + "\""; // No I18N
        String sql = "select min(" + column + "), max(" + column + ") from \"" + vc.getTableName() + "\""; // No I18N
        Object[] result = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(vc.getDBID()));
        return result == null || result.length < 2 ? new Object[] {null, null} : new Object[] {result[0], result[1]};
    }

    /** The range as the client's slider takes it: [min, max], dates as dd MMM yyyy, nulls as empty text. */
    public static JSONArray getMinMaxValsAsArray(ChartContext ctx, Object[] result, ZAFieldInstance fieldInst) throws Exception
    {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < 2; i++)
        {
            Object v = result == null ? null : result[i];
            arr.put(v == null ? "" : v instanceof Date ? ZAUIConstants.DATE_FORMAT.get().format((Date) v) : v);
        }
        return arr;
    }

    /** Puts the slider ranges the request's filters found (attribute ZAVMFILTERSLIDERBOUNDS) into the chart's info. */
    public static void setSliderBounds(JSONObject chartInfoJSON, ZDBRequest req) throws Exception
    {
        Object bounds = req.getAttribute("ZAVMFILTERSLIDERBOUNDS");
        if (bounds != null)
        {
            chartInfoJSON.put("sliderBounds", bounds);
        }
    }

    /**
     * The filter's criteria from its workspace variable (22), for the user: the user's values, else
     * the variable's defaults, as the quoted list a criteria takes; [0] the criteria, [1] the
     * values as shown. An unknown variable gives the filter's stored default criteria.
     */
    public static String[] getValueOfVar(Row row, Long viewId, ZDBRequest req, long zuid, String emailID) throws Exception
    {
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
        ZRDBVarInfo info = ZDBCacheAPI.getDBConfig(vc.getDBID(), req).getZRDBVarInfo();
        String varName = info.getVariableNameFromVariableID(((Number) row.get("VARIABLE_ID")).longValue());
        if (varName == null)
        {
            String def = (String) row.get(17);
            return new String[] {def, def};
        }
        List<String> values = info.getValueListOfVariable(varName, emailID, req.getZAID());
        if (values.isEmpty())
        {
            values = info.getDefaultValueListOfVariable(varName, req.getZAID());
        }
        StringBuilder criteria = new StringBuilder();
        StringBuilder display = new StringBuilder();
        for (String v : values)
        {
            criteria.append(criteria.length() == 0 ? "" : ",").append('\'').append(v.replace("\\", "\\\\").replace("'", "\\'")).append('\'');
            display.append(display.length() == 0 ? "" : ", ").append(v);
        }
        return new String[] {criteria.toString(), display.toString()};
    }
}
