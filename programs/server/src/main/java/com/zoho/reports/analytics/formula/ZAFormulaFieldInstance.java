package com.zoho.reports.analytics.formula;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZAOperationUtil;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.rel.model.WindowFnProp;
import com.adventnet.zoho.za.rel.model.ZRTable;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Field instance for an aggregate formula of a report: field type 0, always a measure. The query
 * selects the formula's column (F_&lt;id&gt; of its table) as it is, so its operation is the
 * aggregate formula operation.
 */
public class ZAFormulaFieldInstance implements ZAFieldInstance
{
	private final ZDBFormulaConfig fc;
	private final ZDBRequest req;
	private final Long instanceId;
	private WindowFnProp wfp;
	private List<Object[]> colMetaList;
	private List<ZRTable> tablesList;

	public ZAFormulaFieldInstance(ZDBFormulaConfig fc, ZDBRequest req, Long instanceId)
	{
		this.fc = fc;
		this.req = req;
		this.instanceId = instanceId;
	}

	public ZDBFormulaConfig getFormuConfig()
	{
		return fc;
	}

	public ZAOperation getZAOperation()
	{
		return OperationUtil.getAggFormulaOperation();
	}

	public Object[] getViewCol()
	{
		return fc.getOrigViewCol();
	}

	public Object[] getViewCol(int opCode)
	{
		return getViewCol();
	}

	public List<Object[]> getColDetails()
	{
		List<Object[]> details = new ArrayList<Object[]>(1);
		details.add(getViewCol());
		return details;
	}

	/** One meta row: [0] formula id, [1] table name, [3] column name F_&lt;id&gt;, [4] display name, [29] table id. */
	public List<Object[]> getColMetaList() throws Exception
	{
		if (colMetaList == null)
		{
			Object[] meta = new Object[31];
			meta[0] = fc.getFormulaId();
			meta[1] = getTableName();
			meta[2] = fc.getDisplayColName();
			meta[3] = "F_" + fc.getFormulaId();
			meta[4] = fc.getDisplayColName();
			meta[29] = getVC().getTableId();
			meta[30] = fc.getTableObjId();
			colMetaList = new ArrayList<Object[]>(1);
			colMetaList.add(meta);
		}
		return colMetaList;
	}

	private ViewConfig getVC() throws Exception
	{
		return ZDBCacheAPI.getConfig(fc.getTableObjId(), req);
	}

	public String getDisplayName()
	{
		return fc.getDisplayColName();
	}

	public boolean isStatFuncCol()
	{
		return fc.isStatFormula();
	}

	public String getDisplayOperation(String displayField)
	{
		return ZAOperationUtil.getI18NDisplayOp(displayField, req);
	}

	public Long getId()
	{
		return fc.getFormulaId();
	}

	public String getDisplayValueForLabel()
	{
		if (fc.isSysFormula())
		{
			return ZAOperationUtil.getDisplayStringForLbl(fc.getDisplayColName(), fc.getFormulaOp().getPersistedOperation(), req);
		}
		return fc.getDisplayColName();
	}

	public int getFieldType()
	{
		return 0;
	}

	public String getDisplayColName()
	{
		return fc.getDisplayColName();
	}

	public void setWindowFnProp(WindowFnProp fprop)
	{
		this.wfp = fprop;
	}

	public WindowFnProp getWindowFnProp()
	{
		return wfp;
	}

	public Long getTableObjId()
	{
		return fc.getTableObjId();
	}

	/** The tables of the columns that the formula uses. */
	public List<ZRTable> getTablesList()
	{
		if (tablesList == null)
		{
			tablesList = new ArrayList<ZRTable>();
			Set<String> names = new HashSet<String>();
			for (Object colName : fc.getConvertedFormulaConf()[1])
			{
				String name = colName.toString();
				String table = name.substring(0, name.lastIndexOf('.'));
				if (names.add(table))
				{
					tablesList.add(new ZRTable(table));
				}
			}
		}
		return tablesList;
	}

	/** A formula that joins its tables its own way (usejoin). */
	public boolean isCusJoinAggFormula()
	{
		return fc.getStoredFormula().replace(" ", "").toLowerCase().contains("usejoin(");
	}

	public Integer getGeoRole(Row row)
	{
		return null;
	}

	/** The object ids of the tables of the columns that the formula uses, its own table first. */
	public List<Long> getTableObjIdList()
	{
		List<Long> ids = new ArrayList<Long>();
		ids.add(fc.getTableObjId());
		for (Object[] meta : fc.colMetaDataByTableColName.values())
		{
			Object objId = meta.length > 30 ? meta[30] : null;
			if (objId instanceof Long && !ids.contains(objId))
			{
				ids.add((Long) objId);
			}
		}
		return ids;
	}

	public boolean isMeasure()
	{
		return true;
	}

	public String getTableName() throws Exception
	{
		return getVC().getTableName();
	}

	public ZDBRequest getZDBRequest()
	{
		return req;
	}

	public String getOperation()
	{
		return getZAOperation().getOperation();
	}

	/** The columns that the formula uses. */
	public Set<Long> getColId()
	{
		Set<Long> ids = new HashSet<Long>();
		for (Object id : fc.getConvertedFormulaConf()[0])
		{
			ids.add((Long) id);
		}
		return ids;
	}

	public Long getReferenceRowId()
	{
		return instanceId;
	}

	/** The table ids of the columns that the formula uses. */
	public List<Long> getProcessingTableSet()
	{
		List<Long> ids = new ArrayList<Long>();
		for (Map.Entry<String, Object[]> entry : fc.colMetaDataByTableColName.entrySet())
		{
			Object tableId = entry.getValue().length > 29 ? entry.getValue()[29] : null;
			if (tableId instanceof Long && !ids.contains(tableId))
			{
				ids.add((Long) tableId);
			}
		}
		return ids;
	}

	public boolean isExprCol()
	{
		return false;
	}
}
