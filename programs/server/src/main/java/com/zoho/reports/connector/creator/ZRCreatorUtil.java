package com.zoho.reports.connector.creator;

import com.adventnet.zoho.db.api.ZDBReportAPIServlet;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBNavigation;

/** Folders that connectors put their tables and reports in. */
public class ZRCreatorUtil
{
	/** The workspace's folder of the name, made (with the description) when there is none; returns its id. */
	public static Long handleFolder(Long dbId, ZDBRequest req, String folderName, String desc) throws Exception
	{
		Long folderId = ZDBReportAPIServlet.getFolderIdFromFolderName(dbId, folderName);
		if (folderId != null)
		{
			return folderId;
		}
		return ZDBNavigation.saveFolder(dbId, req, folderName, desc).getLong("FOLDERID");
	}
}
