package com.adventnet.zoho.za.operation;

/**
 * Groups the rows on the column's actual values, each value a category. Text groups byte by byte,
 * so that values that differ in case stay apart.
 */
public class GroupByOperation extends AbstractZAOperation
{
	public GroupByOperation(String operation)
	{
		super(operation);
	}

	public ZAQueryCol getQueryCol(ZAQueryIP ip) throws Exception
	{
		if (ip.addOnTypeCode == CATEGORICAL || ip.addOnTypeCode == STRINGCONTINUOUS)
		{
			return OperationUtil.getBinaryGroupCol(ip);
		}
		return OperationUtil.getGroupCol(ip, false);
	}
}
