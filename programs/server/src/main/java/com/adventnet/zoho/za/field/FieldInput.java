package com.adventnet.zoho.za.field;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.Set;

/**
 * What the field list of a view is asked for: the view's table (parentViewId), the view, how many
 * lookups away tables may be (-1 any), and optionally the tables to keep and a text the column
 * names must contain.
 */
public class FieldInput
{
	final Long parentViewId;
	final Long objId;
	final int depth;
	final ZDBRequest req;
	final Set<Long> tableObjIds;
	final String search;

	public FieldInput(Long parentViewId, Long objId, int depth, ZDBRequest req, Set<Long> tableObjIds, String search)
	{
		this.parentViewId = parentViewId;
		this.objId = objId;
		this.depth = depth;
		this.req = req;
		this.tableObjIds = tableObjIds;
		this.search = search;
	}
}
