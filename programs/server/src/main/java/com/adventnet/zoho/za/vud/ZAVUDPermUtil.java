package com.adventnet.zoho.za.vud;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The columns of a view's underlying data (VUD) that sharing may offer: for the sharing dialog the
 * view's columns, the tables they come from and the view's type go on the request.
 */
public class ZAVUDPermUtil
{
	public static void setVUDColsDetForView(Long objId, ZDBRequest req) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		HashSet<Long> cols = new HashSet<Long>();
		Set<Long> tables = new HashSet<Long>();
		if (vc.isAnalysisView())
		{
			ChartContext ctx = new ChartContext(req, ((AnalysisViewConfig) vc).getAnalysisDO(req));
			tables.addAll(ctx.involvedTableObjIds());
			for (Long tblObjId : tables)
			{
				ViewConfig tvc = ZDBCacheAPI.getConfig(tblObjId, req);
				for (Object[] viewCol : tvc.viewCols)
				{
					cols.add((Long) viewCol[0]);
				}
			}
		}
		else
		{
			tables.add(objId);
			cols.addAll(vc.getUserViewColIds(req, true));
		}
		req.setAttribute("ZAVIEWCOLS", cols);
		req.setAttribute("VUDTABLESDT", ZADynDrillUtil.getTablesDet(tables, req));
		req.setAttribute("VIEWTYPE", vc.getViewType());
	}

	/**
	 * After the owner shows or hides columns of the view, the users shared the view with chosen
	 * underlying-data columns lose the columns that are no longer visible.
	 */
	public static void updateVisibleVUDColListForDBOwner(ZDBRequestHttpImpl req, Long objId) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Set<Long> visible = vc.getUserViewColIds(req, true);
		List<Object> hidden = new ArrayList<Object>();
		for (Object[] viewCol : vc.viewCols)
		{
			if (!visible.contains(viewCol[0]))
			{
				hidden.add(viewCol[0]);
			}
		}
		if (!hidden.isEmpty() && ZDBSecurityAPI.isObjectOwner(objId, req))
		{
			SQLQueryAPI.executeUpdate("ZDBDeleteVUDColsOfView", new Object[][] {{"OBJID", objId}, {"COLIDS", hidden.toArray()}}, null);
		}
	}
}
