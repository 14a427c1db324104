package com.zoho.reports.ui;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.util.ZDBSnapshotGenerationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The snapshot images shown on the cards of views and workspaces. A view's card shows the image
 * drawn of the view (ZDBSnapshotFiles, by ZDBSnapshotGenerationUtil); a workspace's card shows the
 * newest image of its views. A view without an image is queued to be drawn, and its card gets ""
 * until then. Images are named by their file id.
 */
public class ZRSCardSnapshotUtil
{
	private static final String FILES = "ZDBSnapshotFiles";
	private static final String VIEWS = "ZDBView";

	/** The file ids of the views' images: view id to file id, "" for a view that has none yet (it is queued). */
	public static JSONObject getImageURLsForViews(String[] viewIds, long zuId, String[] dbIds, String[] viewTypes) throws Exception
	{
		JSONObject result = new JSONObject();
		Map<Long, Row> files = getFileRows(toLongs(viewIds));
		for (String viewId : viewIds)
		{
			Row file = files.get(Long.valueOf(viewId));
			if (file == null)
			{
				ZDBSnapshotGenerationUtil.addObjectIdToPendingQueue(zuId, Long.valueOf(viewId));
			}
			result.put(viewId, file == null ? "" : String.valueOf(file.get("ID")));
		}
		return result;
	}

	/** The file ids of the workspaces' card images: workspace id to file id, "" for one none of whose views has an image. */
	public static JSONObject getImageURLsForDB(String[] dbIds, long zuId) throws Exception
	{
		JSONObject result = new JSONObject();
		for (String dbId : dbIds)
		{
			Row file = getNewestFileRow(Long.parseLong(dbId));
			result.put(dbId, file == null ? "" : String.valueOf(file.get("ID")));
		}
		return result;
	}

	/**
	 * The addresses the image servlet serves the cards' images at, for views (type "VIEWS") or
	 * workspaces (type "DB"); "" for a card with no image yet.
	 */
	public static JSONObject getImageURLsForOnPremise(ZDBRequest req, String[] ids, String type) throws Exception
	{
		JSONObject result = new JSONObject();
		if ("DB".equals(type))
		{
			for (String dbId : ids)
			{
				Row file = getNewestFileRow(Long.parseLong(dbId));
				result.put(dbId, file == null ? "" : "/ZDBSnapshotImageFetchForOnpremise?action=snapshot&ZDBFILEID=" + file.get("ID") + "&DBID=" + dbId + "&OBJID=" + file.get("OBJID")); // No I18N
			}
			return result;
		}
		ZDBSnapshotGenerationUtil snapshots = new ZDBSnapshotGenerationUtil();
		for (String viewId : ids)
		{
			Object url = snapshots.fetchURLForViewId(req, Long.valueOf(viewId));
			if (url == null)
			{
				ZDBSnapshotGenerationUtil.addObjectIdToPendingQueue(req.getZUID(), Long.valueOf(viewId));
			}
			result.put(viewId, url == null ? "" : url);
		}
		return result;
	}

	/** The views of the workspace that have an image, view id to file id. */
	public static Map<String, String> getViewIDsToSnapShotDFSIDForUser(long dbId, Long zuId) throws Exception
	{
		Map<String, String> result = new HashMap<>();
		for (Row file : getFileRows(getViewIds(dbId)).values())
		{
			result.put(String.valueOf(file.get("OBJID")), String.valueOf(file.get("ID")));
		}
		return result;
	}

	/** When none of the workspace's views has an image yet, queues the one opened last, so that the workspace's card gets one. */
	public static void triggerSnapshotGenerationAdditionProcess(ZDBRequest req, Long zuId, Long dbId) throws Exception
	{
		if (getNewestFileRow(dbId) != null)
		{
			return;
		}
		Row newest = null;
		Iterator<Row> it = ZDBPersistenceUtil.getPersistence().get(VIEWS, new Criteria(new Column(VIEWS, "DBID"), dbId, QueryConstants.EQUAL)).getRows(VIEWS);
		while (it.hasNext())
		{
			Row view = it.next();
			if (view.get("LASTACCESSTIME") != null && (newest == null || ((Number) view.get("LASTACCESSTIME")).longValue() > ((Number) newest.get("LASTACCESSTIME")).longValue()))
			{
				newest = view;
			}
		}
		if (newest != null)
		{
			ZDBSnapshotGenerationUtil.addObjectIdToPendingQueue(zuId, ((Number) newest.get("OBJID")).longValue());
		}
	}

	private static Row getNewestFileRow(long dbId) throws Exception
	{
		Row newest = null;
		for (Row file : getFileRows(getViewIds(dbId)).values())
		{
			if (newest == null || ((Number) file.get("CREATEDTIME")).longValue() > ((Number) newest.get("CREATEDTIME")).longValue())
			{
				newest = file;
			}
		}
		return newest;
	}

	private static List<Long> getViewIds(long dbId) throws Exception
	{
		// all the workspace's objects (ZDBView holds its tables alone; the images are of its charts)
		List<Long> ids = new ArrayList<>();
		Iterator<Row> it = ZDBPersistenceUtil.getPersistence().get("ZDBDBObject", new Criteria(new Column("ZDBDBObject", "DBID"), dbId, QueryConstants.EQUAL)).getRows("ZDBDBObject");
		while (it.hasNext())
		{
			ids.add(((Number) it.next().get("ID")).longValue());
		}
		return ids;
	}

	private static Map<Long, Row> getFileRows(List<Long> objIds) throws Exception
	{
		Map<Long, Row> files = new HashMap<>();
		if (objIds.isEmpty())
		{
			return files;
		}
		Iterator<Row> it = ZDBPersistenceUtil.getPersistence().get(FILES, new Criteria(new Column(FILES, "OBJID"), objIds.toArray(new Long[0]), QueryConstants.IN)).getRows(FILES);
		while (it.hasNext())
		{
			Row file = it.next();
			files.put(((Number) file.get("OBJID")).longValue(), file);
		}
		return files;
	}

	private static List<Long> toLongs(String[] ids)
	{
		List<Long> list = new ArrayList<>();
		for (String id : ids)
		{
			list.add(Long.valueOf(id));
		}
		return list;
	}
}
