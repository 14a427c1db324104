package com.adventnet.zoho.za.vud;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.operation.AbstractZAOperation;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.sheet.ZADataReqScanner;
import com.adventnet.zoho.za.sheet.ZASheetViewConfig;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRPathUtil;
import com.zoho.reports.analytics.query.graph.ZRRelation;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The underlying data (VUD) of a chart's point: the rows of the chart's table that make the point.
 * The point comes as CRITERIA, pairs "index value" of the chart's query columns separated by
 * commas (a comma or backslash inside a value escaped with a backslash), as the chart sends them.
 * Relations are of type 1 many to one, 2 one to one, 3 many to many.
 */
public class ZAVUDUtil
{
    static final int MANY_TO_MANY = 3;

    /** Whether the join from the base table to the parent table (the view's kept path, else the shortest) has a many-to-many relation. */
    public static boolean isRelTypeManyToManyForRelatedTbls(ZRGraphModel graphModel, Long baseTableId, Long parTableId, Long objId, ZDBRequest req) throws Exception
    {
        List<Long> relIds = new ArrayList<Long>();
        Map<String, List<ZAPathRelInfo>> kept = objId == null ? null : ZRRelUtil.getTableVsPathMapUsingViewId(objId, req);
        List<ZAPathRelInfo> path = kept == null ? null : kept.get(baseTableId + "_" + parTableId);
        if (path != null)
        {
            for (ZAPathRelInfo rel : path)
            {
                relIds.add(rel.getRelId());
            }
        }
        else
        {
            List<List<Long>> paths = ZRPathUtil.getPaths(graphModel, baseTableId, parTableId);
            if (!paths.isEmpty())
            {
                relIds = paths.get(0);
            }
        }
        for (Long relId : relIds)
        {
            ZRRelation relation = ZRRelationUtil.getRelInfoByRelId(graphModel, relId);
            if (relation != null && relation.getRelType() != null && relation.getRelType() == MANY_TO_MANY)
            {
                return true;
            }
        }
        return false;
    }

    /** The sheet of the point's rows: the shown columns of the chart's table, its query limited to the point. */
    public static ZASheetViewConfig getVUDSheetConfig(ChartContext ctx, ZDBRequest req, ZADataReqScanner scanner) throws Exception
    {
        ViewConfig pvc = ZDBCacheAPI.getConfig(ctx.getParentViewId(), req);
        ZASheetViewConfig vc = new ZASheetViewConfig();
        vc.viewDet = pvc.viewDet;
        vc.parentViewId = pvc.viewId;
        vc.ctx = ctx;
        vc.zaData = ctx.getZAConfig();
        vc.gridType = "VUDSheet"; // No I18N
        vc.viewCols = new ArrayList<Object[]>();
        for (Object[] col : pvc.viewCols)
        {
            if (col[12] == null || (Boolean) col[12])
            {
                vc.viewCols.add(col);
            }
        }
        vc.flatQC = ZDBDataAPI.getSQLForView((String) pvc.viewDet[0], pvc, req);
        String criteria = getPointCriteria(ctx, scanner.getParameter("CRITERIA"));
        if (criteria != null)
        {
            vc.flatQC.addCriteria(criteria);
        }
        return vc;
    }

    /** The same sheet for a database whose reports are queried through AQL. */
    public static ZASheetViewConfig getVUDSheetConfigForAQL(ChartContext ctx, ZDBRequest req, ZADataReqScanner scanner) throws Exception
    {
        return getVUDSheetConfig(ctx, req, scanner);
    }

    /** The page's query of the sheet's rows. */
    public static void constructAQLQuery(ZASheetViewConfig vc, ZADataReqScanner scanner, int startIndex, int fetchSize, boolean fetchTotalCount) throws Exception
    {
        vc.constructQuery(vc.flatQC, startIndex, fetchSize, fetchTotalCount);
    }

    /** The point as SQL on the chart's table's columns; null when the point names none. */
    static String getPointCriteria(ChartContext ctx, String pointCriteria) throws Exception
    {
        if (pointCriteria == null || pointCriteria.trim().isEmpty())
        {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        for (String pair : splitPairs(pointCriteria))
        {
            int sp = pair.indexOf(' ');
            if (sp < 0)
            {
                continue;
            }
            Row inst = ctx.getInstanceByIndex(Integer.parseInt(pair.substring(0, sp).trim()));
            String value = pair.substring(sp + 1);
            ZAFieldInstance field = ctx.getZAFieldInstance(inst);
            if (field.isExprCol() || field.getColDetails().isEmpty())
            {
                continue;
            }
            String col = "\"" + field.getColDetails().get(0)[1] + "\""; // No I18N
            ZAOperation op = field.getZAOperation();
            String cond;
            if (value.equals(ctx.getNullValueForData()))
            {
                cond = "(" + col + " is null)"; // No I18N
            }
            else if (op instanceof AbstractZAOperation)
            {
                cond = ((AbstractZAOperation) op).getVUDAbsCriteria(op.getOpCode(), col, ctx, value);
            }
            else
            {
                cond = "(" + col + " = '" + value.replace("'", "''") + "')"; // No I18N
            }
            sql.append(sql.length() == 0 ? "" : " and ").append(cond); // No I18N
        }
        return sql.length() == 0 ? null : sql.toString();
    }

    private static List<String> splitPairs(String criteria)
    {
        List<String> pairs = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < criteria.length(); i++)
        {
            char c = criteria.charAt(i);
            if (c == '\\' && i + 1 < criteria.length())
            {
                cur.append(criteria.charAt(++i));
            }
            else if (c == ',')
            {
                pairs.add(cur.toString());
                cur.setLength(0);
            }
            else
            {
                cur.append(c);
            }
        }
        pairs.add(cur.toString());
        return pairs;
    }
}
