package com.zoho.reports.analytics.interactions.raf;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAErrorCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Report as filter (RAF): the points a user picks in one report filter the others. Each zaraf
 * element of a request names one picked value set as a criteria on a column (cno, or a formula
 * when ft is 0) with its operation (op), add-on type (aot), values (cr) and exclusion (ex); the
 * criteria of one excluded point share a group (grp), while those of no group (-1) each filter on
 * their own. They are held on the request by report and handed to the report's ChartContext,
 * whose query applies them.
 */
public class ZARAFUtil
{
	private static final Logger LOGGER = Logger.getLogger(ZARAFUtil.class.getName());

	/** The request attribute holding, by report id, the criteria groups read from zaraf elements. */
	private static final String RAF_CRITERIA = "ZARAF_CRITERIA";

	/**
	 * Whether report as filter is on for the workspace: for all when zdb.raf.enable is set, else
	 * for the workspaces listed in zdb.raf.enabled.dbids (ids separated by commas).
	 */
	public static boolean isRAFEnabledForDB(Long dbId, ZDBRequest req)
	{
		if (Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.raf.enable", "false")))
		{
			return true;
		}
		String dbIds = ZDBGlobalSettings.get("zdb.raf.enabled.dbids", "");
		return dbId != null && Arrays.asList(dbIds.replace(" ", "").split(",")).contains(String.valueOf(dbId));
	}

	/** Whether report as filter is on for the workspace (DBID) of a dashboard request. */
	public static boolean isDashRpFilEnabled(ZDBRequest req) throws Exception
	{
		return isRAFEnabledForDB(req.getOptionalLongParam("DBID"), req);
	}

	public static void visitElement_ZARptFilterValue(Element child, DataObject dao, Long viewId, boolean isNewView, Long pvId, String placeOfCall, ZDBRequest req, Long objId, Set allowedColIds) throws Exception
	{
		visitElement_ZARptFilterValue(child, dao, viewId, isNewView, pvId, placeOfCall, req, objId, allowedColIds, false);
	}

	/**
	 * Reads one zaraf element into a criteria row (laid out as a ZACriteria row: view 2, column 3,
	 * add-on type 4, operation 5, values 6, exclusion 8, formula 13) held on the request for the
	 * report viewId. Its column must be one the user may use (allowedColIds). When
	 * isParentTableGiven, pvId is the table the picked report was built on.
	 */
	public static void visitElement_ZARptFilterValue(Element child, DataObject dao, Long viewId, boolean isNewView, Long pvId, String placeOfCall, ZDBRequest req, Long objId, Set allowedColIds, boolean isParentTableGiven) throws Exception
	{
		Long colId = ZDBGeneralUtil.getReqLongAttr(child, "cno", placeOfCall);
		if (!allowedColIds.contains(colId))
		{
			LOGGER.log(Level.SEVERE, "Report as filter on a column not allowed: {0} view: {1} parent: {2}", new Object[] { colId, viewId, pvId });
			throw new ZDBException(ZAErrorCodes.ILLEGAL_COLUMN, null, null, "ColId : " + colId);
		}
		Long fieldType = ZDBGeneralUtil.getOptionalLongAttr(child, "ft", placeOfCall);
		Row critRow = new Row("ZACriteria");
		critRow.set(2, viewId);
		if (fieldType != null && fieldType.longValue() == 0)
		{
			critRow.set(13, colId);
		}
		else
		{
			critRow.set(3, colId);
		}
		critRow.set(4, ZDBGeneralUtil.getAttr(child, "aot", true, placeOfCall));
		critRow.set(5, ZDBGeneralUtil.getAttr(child, "op", true, placeOfCall));
		critRow.set(6, ZDBGeneralUtil.getAttr(child, "cr", true, placeOfCall));
		critRow.set(8, ZDBGeneralUtil.getOptionalBooleanAttr(child, "ex", placeOfCall, false));
		Integer group = ZDBGeneralUtil.getOptionalIntAttr(child, "grp", placeOfCall);
		group = group == null ? Integer.valueOf(-1) : group;

		Map<Long, Map<Integer, ArrayList>> rafByView = getRAFCriteria(req);
		Map<Integer, ArrayList> groups = rafByView.get(viewId);
		if (groups == null)
		{
			groups = new LinkedHashMap<Integer, ArrayList>();
			rafByView.put(viewId, groups);
		}
		ArrayList rows = groups.get(group);
		if (rows == null)
		{
			rows = new ArrayList();
			groups.put(group, rows);
		}
		rows.add(critRow);
	}

	/** Hands the report's criteria read from the request to its ChartContext. */
	public static void updateRAFCriteriaInChartContext(ChartContext ctx, DataObject data, ZDBRequest req) throws Exception
	{
		Long viewId = (Long) data.getFirstValue("ZDBDBObject", 1);
		Map<Integer, ArrayList> groups = getRAFCriteria(req).get(viewId);
		if (groups != null)
		{
			ctx.setRAFCriteriaMap(groups);
		}
	}

	/** Drops the criteria read from the request, once the report is drawn. */
	public static void clearRAFCriteriaInChartContext(ZDBRequest req)
	{
		req.removeAttribute(RAF_CRITERIA);
	}

	private static Map<Long, Map<Integer, ArrayList>> getRAFCriteria(ZDBRequest req)
	{
		Map<Long, Map<Integer, ArrayList>> rafByView = (Map<Long, Map<Integer, ArrayList>>) req.getAttribute(RAF_CRITERIA);
		if (rafByView == null)
		{
			rafByView = new HashMap<Long, Map<Integer, ArrayList>>();
			req.setAttribute(RAF_CRITERIA, rafByView);
		}
		return rafByView;
	}
}
