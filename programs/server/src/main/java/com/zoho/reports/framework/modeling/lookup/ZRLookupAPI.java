package com.zoho.reports.framework.modeling.lookup;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.reports.connector.ConnTblObjects;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Lookups between tables: a child table's column that refers to a parent table's column. A lookup
 * is a relation (ZDBTableRelInfo: the two tables, the join of their columns, its type and, for a
 * lookup that the database enforces, its foreign key constraint) with its columns
 * (ZDBRelColInfo: the child's, then the parent's); the child column is marked as a lookup column.
 */
public class ZRLookupAPI
{
	private static final Logger LOGGER = Logger.getLogger(ZRLookupAPI.class.getName());

	/** Relation type of a plain lookup: many child rows to one parent row. */
	private static final int MANY_TO_ONE = 1;

	/** The join of two columns as a relation stores it: [[child, operator, parent]]. */
	public static String joinDataInJSONFormat(String childExp, String parentExp, String operator)
	{
		return new JSONArray().put(new JSONArray().put(childExp).put(operator).put(parentExp)).toString();
	}

	public static Long addNewLookup(Long dbId, Long childColId, Long parentColId, Long childTableId, Long parentTableId, boolean validate, ZDBRequest req) throws Exception
	{
		return addNewLookup(dbId, childColId, parentColId, childTableId, parentTableId, null, null, false, validate, req);
	}

	public static Long addNewLookup(Long dbId, Long childColId, Long parentColId, Long childTableId, Long parentTableId, Boolean checkSystemTable, boolean validate, ZDBRequest req) throws Exception
	{
		return addNewLookup(dbId, childColId, parentColId, childTableId, parentTableId, null, null, checkSystemTable != null && checkSystemTable, validate, req);
	}

	/** Adds the lookup of the child column on the parent column, checked first when validate is set; returns the relation's id. */
	public static Long addNewLookup(Long dbId, Long childColId, Long parentColId, Long childTableId, Long parentTableId, Integer relType, Integer dateOperation, boolean checkSystemTable, boolean validate, ZDBRequest req) throws Exception
	{
		if (validate)
		{
			validateForAddLookup(dbId, childTableId, parentTableId, childColId, parentColId, relType, checkSystemTable, true, req);
		}
		Object[] child = getColumn(childColId);
		Object[] parent = getColumn(parentColId);
		long relId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBTableRelInfo.ID");
		SQLQueryAPI.executeUpdate("ZRAddTableRelation", new Object[][] {{"ID", relId}, {"PARENT_TABLE_ID", parentTableId}, {"CHILD_TABLE_ID", childTableId}, {"JOIN_DATA", joinDataInJSONFormat((String) child[0], (String) parent[0], "=")}, {"RELATION_TYPE", relType == null ? MANY_TO_ONE : relType}, {"DATE_OPERATION", dateOperation == null ? TemplateAPI.NULL_OBJECT : dateOperation}}, null);
		for (Long colId : new Long[] {childColId, parentColId})
		{
			SQLQueryAPI.executeUpdate("ZRAddRelationColumn", new Object[][] {{"ID", ZDBMetaDataUtil.getNextSeqGenValue("ZDBRelColInfo.ID")}, {"RELID", relId}, {"COLUMNID", colId}}, null);
		}
		SQLQueryAPI.executeUpdate("ZRSetColumnLookupInfo", new Object[][] {{"COLUMNID", childColId}, {"LOOKUPINFO", ZDBUserDefinedTypeAPI.REFCOL.intValue()}}, null);
		ZDBCacheAPI.setDBConfigModified(dbId, req);
		ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req); // the tables' columns now show the lookup
		return relId;
	}

	private static Object[] getColumn(Long colId) throws Exception
	{
		Object[] col = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRLookupColumn", new Object[][] {{"COLUMNID", colId}}), null);
		if (col == null || col.length == 0)
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.NO_SUCH_LOOKUP_DEFINED, new Object[] {colId}, null);
		}
		return col;
	}

	private static List<Long> getLongs(String queryName, Object[][] values) throws Exception
	{
		List<Long> ids = new ArrayList<>();
		for (Object id : SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString(queryName, values), 1, null))
		{
			ids.add(((Number) id).longValue());
		}
		return ids;
	}

	private static Long getTableObjId(Long tableId) throws Exception
	{
		Object objId = SQLQueryAPI.getFirstValue("ZRGetTableObjId", new Object[][] {{"TABLEID", tableId}}, null);
		return objId == null ? null : ((Number) objId).longValue();
	}

	/**
	 * Refuses a lookup from a column that already has one, or onto a column that is itself a
	 * lookup; with checkSystemTable, lookups between connector tables must stay within one
	 * connector.
	 */
	public static void validateForAddLookup(Long dbId, Long childTableId, Long parentTableId, Long childColId, Long parentColId, Integer relType, Boolean checkSystemTable, boolean throwError, ZDBRequest req) throws Exception
	{
		if (!getLongs("ZRActiveRelationsOfChildColumn", new Object[][] {{"TABLEID", childTableId}, {"COLUMNID", childColId}}).isEmpty())
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.ALREADY_LOOKUP, new Object[] {getColumn(childColId)[0]}, null);
		}
		if (!getLongs("ZRActiveRelationsOfChildColumn", new Object[][] {{"TABLEID", parentTableId}, {"COLUMNID", parentColId}}).isEmpty())
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP, new Object[] {getColumn(parentColId)[0]}, null);
		}
		Long childObjId = getTableObjId(childTableId);
		if (checkSystemTable != null && checkSystemTable && childObjId != null && DesignViewController.checkAndThrowIfSystemDBObj(req, childObjId, false, null))
		{
			new ConnTblObjects(req, childObjId).checkForSameConnector(getTableObjId(parentTableId), throwError);
		}
	}

	/**
	 * Removes the lookup. The views built on it go too when delDependencies is set; else, when
	 * checkDependents is set, they refuse the removal. A connector table's lookups stay when
	 * checkSystemTable is set. The child column stays a lookup column while columnDeleted (it is
	 * gone with its table's change) is set.
	 */
	public static void deleteLookup(Long dbId, Long relId, Boolean delDependencies, Boolean checkSystemTable, boolean columnDeleted, boolean checkDependents, ZDBRequest req) throws Exception
	{
		Object[] rel = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRGetRelation", new Object[][] {{"RELID", relId}}), null);
		if (rel == null || rel.length == 0)
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.NO_SUCH_LOOKUP_DEFINED, new Object[] {relId}, null);
		}
		Long childObjId = getTableObjId(((Number) rel[1]).longValue());
		if (checkSystemTable != null && checkSystemTable && childObjId != null)
		{
			DesignViewController.checkAndThrowIfSystemDBObj(req, childObjId, true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_MODIFICATION);
		}
		List<Long> views = getLongs("ZRGetViewsUsingRelation", new Object[][] {{"RELID", relId}});
		if (!views.isEmpty())
		{
			if (delDependencies != null && delDependencies)
			{
				for (Long view : views)
				{
					ZDBMetaDataAPI.deleteView(view, true, req, true, false, false);
				}
			}
			else if (checkDependents)
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_INVOLVED_IN_VIEWS, null, null);
			}
		}
		if (rel[4] != null)
		{
			dropConstraint(relId);
		}
		List<Long> cols = getLongs("ZRGetRelationColumns", new Object[][] {{"RELID", relId}});
		SQLQueryAPI.executeUpdate("ZRDeleteRelationColumns", new Object[][] {{"RELID", relId}}, null);
		SQLQueryAPI.executeUpdate("ZRDeleteTableRelation", new Object[][] {{"RELID", relId}}, null);
		if (!columnDeleted && !cols.isEmpty())
		{
			SQLQueryAPI.executeUpdate("ZRSetColumnLookupInfo", new Object[][] {{"COLUMNID", cols.get(0)}, {"LOOKUPINFO", TemplateAPI.NULL_OBJECT}}, null);
		}
		ZDBCacheAPI.setDBConfigModified(dbId, req);
		ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req);
	}

	/** Points the lookup at other columns, with another type or date operation. */
	public static Long editLookup(Long dbId, Long relId, Long childColId, Long parentColId, Long childTableId, Long parentTableId, Integer dateOperation, boolean validate, Integer relType, ZDBRequest req) throws Exception
	{
		deleteLookup(dbId, relId, false, false, false, false, req);
		return addNewLookup(dbId, childColId, parentColId, childTableId, parentTableId, relType, dateOperation, false, validate, req);
	}

	/** Stores what a change of the parent row does to its child rows (the lookup's constraint setting). */
	public static void editFKConstraint(Long dbId, Long relId, Integer fkConstraint, ZDBRequest req) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdateRelationFKConstraint", new Object[][] {{"RELID", relId}, {"FKCONSTRAINT", fkConstraint}}, null);
		ZDBCacheAPI.setDBConfigModified(dbId, req);
	}

	private static void dropConstraint(Long relId) throws Exception
	{
		Object[] constraint = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRGetRelationConstraint", new Object[][] {{"RELID", relId}}), null);
		if (constraint != null && constraint.length > 0)
		{
			SQLQueryAPI.execute(SQLQueryAPI.getSQLString("ZRDropConstraint", new Object[][] {{"TABLE", constraint[1]}, {"CONSTRAINT", constraint[0]}}), null);
		}
		SQLQueryAPI.executeUpdate("ZRClearRelationConstraint", new Object[][] {{"RELID", relId}}, null);
	}

	/** The database stops enforcing the lookup: its foreign key goes, the lookup stays. */
	public static void changePhysicalLookupToLogicalLookup(Long dbId, Long relId, ZDBRequest req) throws Exception
	{
		dropConstraint(relId);
		ZDBCacheAPI.setDBConfigModified(dbId, req);
	}

	/** Every lookup of the workspace that the database enforces becomes a plain one. */
	public static void processPhyLookupMigForDbId(Long dbId, ZDBRequest req) throws Exception
	{
		List<Long> relIds = getLongs("ZRGetPhysicalRelationsOfDB", new Object[][] {{"DBID", dbId}});
		for (Long relId : relIds)
		{
			dropConstraint(relId);
		}
		if (!relIds.isEmpty())
		{
			ZDBCacheAPI.setDBConfigModified(dbId, req);
		}
		LOGGER.log(Level.INFO, "{0} physical lookups of workspace {1} made logical", new Object[] {relIds.size(), dbId});
	}

	/** processPhyLookupMigForDbId for each workspace of the user. */
	public static void processPhyLookupMigForZUID(Long zuid, ZDBRequest req) throws Exception
	{
		for (Long dbId : ZDBUserDBDetails.getDBListForAnUser(zuid))
		{
			processPhyLookupMigForDbId(dbId, req);
		}
	}
}
