package com.adventnet.zoho.db.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The rows of a mail schedule instance: the schedule row, its audit rows and the views, email
 * ids, groups and options that belong to it. Every table holds the instance id in its first
 * column; the other columns are addressed by the positions that ZDBMailScheduleSettings writes.
 */
public class ZDBMailScheduleDO
{
	private static final String SCHEDULE = "ZDBMailSchedule";
	private static final String AUDIT = "ZDBMailSchAudit";
	private static final String OBJECTS = "ZDBMailScheduleObjects";
	private static final String EMAILS = "ZDBScheduledEmails";
	private static final String GROUPS = "ZDBScheduledGroups";
	private static final String EMAILOPTS = "ZDBScheduleEmailOpts";

	private static Criteria instanceCriteria(String tableName, Long instanceId)
	{
		return new Criteria(new Column(tableName, 1), instanceId, QueryConstants.EQUAL);
	}

	/**
	 * Moves the rows of one table from the old instance id to the new one.
	 */
	private static void changeInstanceId(String tableName, Long oldInstanceId, Long newInstanceId) throws Exception
	{
		DataObject dao = DataAccess.get(tableName, instanceCriteria(tableName, oldInstanceId));
		Iterator<Row> rows = dao.getRows(tableName);
		while(rows.hasNext())
		{
			Row row = rows.next();
			row.set(1, newInstanceId);
			dao.updateRow(row);
		}
		DataAccess.update(dao);
	}

	private static void deleteRows(String tableName, Long instanceId) throws Exception
	{
		DataAccess.delete(instanceCriteria(tableName, instanceId));
	}

	public static void updateMailSchObjsRowsWithNewInstId(Long oldInstanceId, Long newInstanceId) throws Exception
	{
		changeInstanceId(OBJECTS, oldInstanceId, newInstanceId);
	}

	public static void updateSchMailIdsRowsWithNewInstId(Long oldInstanceId, Long newInstanceId) throws Exception
	{
		changeInstanceId(EMAILS, oldInstanceId, newInstanceId);
	}

	public static void updateSchGroupRowsWithNewInstId(Long oldInstanceId, Long newInstanceId) throws Exception
	{
		changeInstanceId(GROUPS, oldInstanceId, newInstanceId);
	}

	public static void updateSchEmailOptsRowsWithNewInstId(Long oldInstanceId, Long newInstanceId) throws Exception
	{
		changeInstanceId(EMAILOPTS, oldInstanceId, newInstanceId);
	}

	/**
	 * The old instance's views are deleted now; the new ones, in list order, are only added to dao,
	 * which the caller persists.
	 */
	public static DataObject updateMailSchObjsRows(Long oldInstanceId, ArrayList<Long> newObjList, ZDBMailScheduleInstance newSchInst, DataObject dao) throws Exception
	{
		deleteRows(OBJECTS, oldInstanceId);
		for(int i = 0; i < newObjList.size(); i++)
		{
			Row row = new Row(OBJECTS);
			row.set(1, newSchInst.getInstanceId());
			row.set(2, newObjList.get(i));
			row.set(3, i);
			dao.addRow(row);
		}
		return dao;
	}

	public static DataObject updateSchMailIdsRows(Long oldInstanceId, ArrayList<String> newMailIdList, ZDBMailScheduleInstance newSchInst, DataObject dao) throws Exception
	{
		deleteRows(EMAILS, oldInstanceId);
		if(newMailIdList != null)
		{
			for(String mailId : newMailIdList)
			{
				Row row = new Row(EMAILS);
				row.set(1, newSchInst.getInstanceId());
				row.set(2, mailId);
				dao.addRow(row);
			}
		}
		return dao;
	}

	public static DataObject updateSchGroupRows(Long oldInstanceId, ArrayList<Long> newGrpIdList, ZDBMailScheduleInstance newSchInst, DataObject dao) throws Exception
	{
		deleteRows(GROUPS, oldInstanceId);
		if(newGrpIdList != null)
		{
			for(Long groupId : newGrpIdList)
			{
				Row row = new Row(GROUPS);
				row.set(1, newSchInst.getInstanceId());
				row.set(2, groupId);
				dao.addRow(row);
			}
		}
		return dao;
	}

	public static DataObject updateSchEmailOptsRows(Long oldInstanceId, Map<String, String> newEmailOptsMap, ZDBMailScheduleInstance newSchInst, DataObject dao) throws Exception
	{
		deleteRows(EMAILOPTS, oldInstanceId);
		for(Map.Entry<String, String> opt : newEmailOptsMap.entrySet())
		{
			Row row = new Row(EMAILOPTS);
			row.set(1, newSchInst.getInstanceId());
			row.set(2, opt.getKey());
			row.set(3, opt.getValue());
			dao.addRow(row);
		}
		return dao;
	}

	public static void deleteZDBMailScheduleAndAuditEntries(Long instanceId) throws Exception
	{
		deleteRows(SCHEDULE, instanceId);
		deleteRows(AUDIT, instanceId);
	}

	/**
	 * A new domain makes the editor the schedule's owner and its last modifier. The text "NULL"
	 * stands for no domain.
	 */
	public static void updateZaIdAndZuIdInZDBMailSchedule(Long instanceId, String zaId, Long zuId) throws Exception
	{
		updateScheduleRow(instanceId, "NULL".equals(zaId) ? null : zaId, zuId, true);
	}

	public static void updateModifiedByZuIdInZDBMailSchedule(Long instanceId, Long zuId) throws Exception
	{
		updateScheduleRow(instanceId, null, zuId, false);
	}

	/**
	 * Column 4 is the owner, 12 the last modifier and 13 the domain id, as createMailScheduleRow
	 * writes them.
	 */
	private static void updateScheduleRow(Long instanceId, String zaId, Long zuId, boolean changeOwnerAndDomain) throws Exception
	{
		DataObject dao = DataAccess.get(SCHEDULE, instanceCriteria(SCHEDULE, instanceId));
		Iterator<Row> rows = dao.getRows(SCHEDULE);
		while(rows.hasNext())
		{
			Row row = rows.next();
			if(changeOwnerAndDomain)
			{
				row.set(4, zuId);
				row.set(13, zaId);
			}
			row.set(12, zuId);
			dao.updateRow(row);
		}
		DataAccess.update(dao);
	}
}
