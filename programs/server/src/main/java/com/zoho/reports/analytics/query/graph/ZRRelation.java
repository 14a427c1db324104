package com.zoho.reports.analytics.query.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * One lookup relation of a database: the child table's columns refer to the parent table's
 * columns. The join expressions are kept as "Table.Column" pairs, child side and parent side by
 * position.
 */
public class ZRRelation
{
	private final Long relId;
	private final Long childTableId;
	private final Long parentTableId;
	private final List<Long> childColIds = new ArrayList<Long>();
	private final List<Long> parentColIds = new ArrayList<Long>();
	private final List<String> childExpList = new ArrayList<String>();
	private final List<String> parentExpList = new ArrayList<String>();
	private final Integer relType;

	public ZRRelation(Long relId, Long childTableId, Long parentTableId, Integer relType)
	{
		this.relId = relId;
		this.childTableId = childTableId;
		this.parentTableId = parentTableId;
		this.relType = relType;
	}

	void addColumnPair(Long childColId, Long parentColId)
	{
		childColIds.add(childColId);
		parentColIds.add(parentColId);
	}

	void addExpressionPair(String childExp, String parentExp)
	{
		childExpList.add(childExp);
		parentExpList.add(parentExp);
	}

	public Long getRelId()
	{
		return relId;
	}

	public Long getChildTableId()
	{
		return childTableId;
	}

	public Long getParentTableId()
	{
		return parentTableId;
	}

	public Integer getRelType()
	{
		return relType;
	}

	public List<Long> getChildColIds()
	{
		return childColIds;
	}

	public List<Long> getParentColIds()
	{
		return parentColIds;
	}

	public Long getChildColId()
	{
		return childColIds.isEmpty() ? null : childColIds.get(0);
	}

	public Long getParentColId()
	{
		return parentColIds.isEmpty() ? null : parentColIds.get(0);
	}

	public List<String> getChildExpList()
	{
		return new ArrayList<String>(childExpList);
	}

	public List<String> getParentExpList()
	{
		return new ArrayList<String>(parentExpList);
	}

	/** The child expressions with the column oldColName renamed to newColName. */
	public List<String> getChildExpList(String oldColName, String newColName)
	{
		return renamed(childExpList, oldColName, newColName);
	}

	/** The parent expressions with the column oldColName renamed to newColName. */
	public List<String> getParentExpList(String oldColName, String newColName)
	{
		return renamed(parentExpList, oldColName, newColName);
	}

	private static List<String> renamed(List<String> expList, String oldColName, String newColName)
	{
		List<String> result = new ArrayList<String>(expList.size());
		for (String exp : expList)
		{
			int dot = exp.lastIndexOf('.');
			String col = dot < 0 ? exp : exp.substring(dot + 1);
			if (col.equals(oldColName) || col.equals("\"" + oldColName + "\"") || col.equals("`" + oldColName + "`"))
			{
				String quoted = col.equals(oldColName) ? newColName : col.charAt(0) + newColName + col.charAt(0);
				exp = (dot < 0 ? "" : exp.substring(0, dot + 1)) + quoted;
			}
			result.add(exp);
		}
		return result;
	}
}
