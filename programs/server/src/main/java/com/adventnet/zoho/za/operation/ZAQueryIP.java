package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.common.ZDBRequest;

/**
 * The input from which an operation builds its query column: the column, its table alias and the
 * operation to apply.
 */
public class ZAQueryIP extends ZASelColIP
{
	public ZAQueryIP(Long dbId, ZDBRequest req)
	{
		super(dbId, req);
	}
}
