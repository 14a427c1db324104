package com.zoho.reports.framework.template;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/** Copies of views, tables and formula columns, within a workspace or into another. */
public class ZDBCopyReportAPI
{
	/** The views of the workspace with the given names: rows of name and id. */
	public static ArrayList<Object[]> getResultAsListOfArray(Long dbId, String[] viewNames, Long zuid) throws Exception
	{
		if (viewNames.length == 0)
		{
			return new ArrayList<>();
		}
		String sql = SQLQueryAPI.getSQLString("ZRGetViewsByNames", new Object[][] {{"DBID", dbId}, {"VIEWNAMES", viewNames}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
	}

	/** Refuses the first name that is not among the valid ones. */
	public static void validateViewNames(String[] viewNames, List<String> validViewNames) throws Exception
	{
		for (String name : viewNames)
		{
			if (!validViewNames.contains(name))
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[] {name, ""}, null);
			}
		}
	}

	/** The views of the workspace with the given names, by id. */
	public static Map<Long, String> getValidViews(Long dbId, String[] viewNames, Long zuid) throws Exception
	{
		Map<Long, String> views = new LinkedHashMap<>();
		for (Object[] row : getResultAsListOfArray(dbId, viewNames, zuid))
		{
			views.put(((Number) row[1]).longValue(), (String) row[0]);
		}
		return views;
	}

	/** Copies the views of srcDBId into destDBId; returns each view's id with its copy's. */
	public static Map<Long, Long> copyReport(ZDBRequest req, Long srcDBId, Long destDBId, Long[] viewIds) throws Exception
	{
		ConnectorVisitor visitor = new ConnectorVisitor(req, destDBId, -1L);
		ZDBCopyReportHandler handler = new ZDBCopyReportHandler(srcDBId, destDBId, req);
		return new ZDBTemplateCreator(srcDBId, destDBId, req, visitor, Boolean.FALSE, handler).copyZDBObjects(Arrays.asList(viewIds));
	}

	/**
	 * The copy-reports call: the views named in ZOHO_VIEWTOCOPY (comma separated) of the
	 * request's workspace, with the views that depend on them when ZOHO_COPY_WITHDEPENDENTVIEW
	 * is set, into the user's workspace ZOHO_DATABASE_NAME.
	 */
	public static Map<Long, Long> copyReport(ZDBRequestHttpImpl req) throws Exception
	{
		long zuId = Long.parseLong(String.valueOf(req.getAttribute("ZUID")));
		long srcDBId = ZDBMetaDataUtil.getDBIDFromZuId((String) req.getAttribute("DBNAME"), zuId, true);
		long destDBId = ZDBMetaDataUtil.getDBIDFromZuId(req.getRequiredParam("ZOHO_DATABASE_NAME"), ZDBSecurityAPI.getZUID(), true);
		String[] names = req.getRequiredParam("ZOHO_VIEWTOCOPY").split("\\s*,\\s*");
		ArrayList<Long> viewIds = new ArrayList<>(getValidViews(srcDBId, names, zuId).keySet());
		validateViewNames(names, new ArrayList<>(getValidViews(srcDBId, names, zuId).values()));
		Boolean withDependents = req.getOptionalBooleanParam("ZOHO_COPY_WITHDEPENDENTVIEW");
		if (withDependents != null && withDependents)
		{
			for (Long view : ZDBCopyReportUtil.getAllDependentViews(new ArrayList<>(viewIds), srcDBId, req))
			{
				if (!viewIds.contains(view))
				{
					viewIds.add(view);
				}
			}
		}
		return copyReport(req, srcDBId, destDBId, viewIds.toArray(new Long[0]));
	}

	/** Puts the copy in the folder, else in the workspace's default folder, where the folder listings find it. */
	static void putInFolder(Long copyId, Object folderId, Long destDBId, ZDBRequest req) throws Exception
	{
		ZDBNavigation.moveTo(copyId, folderId != null ? (Long) folderId : (Long) ListDBObjectsController.getDefaultFolderInfo(destDBId)[0], req);
	}

	/** A copy of the table in its workspace, with its lookups and data when asked; returns the copy's id. */
	public static Long copyTable(Long viewIdToCopy, String newViewName, String desc, boolean hugeDataCopy, Long srcDBId, boolean copyLookup, boolean copyData, Long folderId, ZDBRequestHttpImpl req, HttpServletResponse response) throws Exception
	{
		ZDBMetaDataFetchUtil.MetaDataFetcher mf = new ZDBMetaDataFetchUtil.MetaDataFetcher(ZDBMetaDataFetchUtil.UPDATE_WITH_NEWSURROGATE, req);
		mf.copyLookupInfo = copyLookup;
		mf.copyTableOnly = true;
		ZDBMetaDataFetchUtil.fetchDBObject(mf, viewIdToCopy, newViewName, desc, copyData);
		Row obj = mf.dao.getFirstRow("ZDBDBObject");
		ZDBImportAPI.importDBConfig(mf.dao, true, req.getEmailId(), true, req.getZUID());
		putInFolder(((Number) obj.get(1)).longValue(), folderId, srcDBId, req);
		if (copyData)
		{
			mf.populateTableData();
		}
		ZDBCopyReportUtil.checkAndStoreIdMapForObjCopy(srcDBId, mf);
		return ((Number) obj.get(1)).longValue();
	}

	/**
	 * Adds to the destination's table of the same name (as the parent view in the source) each
	 * named formula column of the parent view; returns each name with its new column's id.
	 */
	public static Map<String, Long> copyFormula(Long srcDBId, Long destDBId, Long parentViewId, List<String> formulaNames, ZDBRequest req) throws Exception
	{
		ViewConfig src = ZDBCacheAPI.getConfig(parentViewId, req);
		Long destObjId = new ConnectorVisitor(req, destDBId, -1L).getObjectIdForName(new TempDBIdNameHolder(parentViewId, src.getDisplayName()));
		if (destObjId == null)
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[] {src.getDisplayName(), destDBId}, null);
		}
		Map<String, Long> copied = new LinkedHashMap<>();
		for (String name : formulaNames)
		{
			Object[] col = src.allViewColLCaseDispNameMap.get(name.toLowerCase(Locale.ENGLISH));
			if (col == null)
			{
				col = src.getVirtualColsMap().get(name);
			}
			if (col == null || col[19] == null)
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[] {name, src.getDisplayName()}, null);
			}
			MetaDataAction.addDerivedFieldInNewTxn(destObjId, name, col[19].toString(), -1L, req, null, false);
			Object[] newCol = ZDBCacheAPI.getConfig(destObjId, req).allViewColLCaseDispNameMap.get(name.toLowerCase(Locale.ENGLISH));
			copied.put(name, newCol == null ? null : ((Number) newCol[0]).longValue());
		}
		return copied;
	}

	/**
	 * The copy-formula call: the formula columns ZOHO_FORMULATOCOPY (comma separated) of the
	 * table ZOHO_TABLENAME of the request's workspace, into the table of that name in the user's
	 * workspace ZOHO_DATABASE_NAME.
	 */
	public static Map<String, Long> copyFormula(ZDBRequestHttpImpl req) throws Exception
	{
		long zuId = Long.parseLong(String.valueOf(req.getAttribute("ZUID")));
		long srcDBId = ZDBMetaDataUtil.getDBIDFromZuId((String) req.getAttribute("DBNAME"), zuId, true);
		long destDBId = ZDBMetaDataUtil.getDBIDFromZuId(req.getRequiredParam("ZOHO_DATABASE_NAME"), ZDBSecurityAPI.getZUID(), true);
		Long tableId = ZDBCopyReportUtil.getViewId(req.getRequiredParam("ZOHO_TABLENAME"), srcDBId, req);
		return copyFormula(srcDBId, destDBId, tableId, Arrays.asList(req.getRequiredParam("ZOHO_FORMULATOCOPY").split("\\s*,\\s*")), req);
	}
}
