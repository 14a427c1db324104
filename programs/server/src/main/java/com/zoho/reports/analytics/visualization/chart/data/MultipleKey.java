package com.zoho.reports.analytics.visualization.chart.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** A key made of several values, one per legend or category column; equal when the values are equal in order. */
public class MultipleKey implements Iterable<Object>
{
	private final List<Object> items = new ArrayList<Object>();

	public MultipleKey()
	{
	}

	/** A key of the given values: the items of a collection or array, else the single value. */
	public MultipleKey(Object value)
	{
		if (value instanceof Collection)
		{
			items.addAll((Collection<?>) value);
		}
		else if (value instanceof Object[])
		{
			for (Object item : (Object[]) value)
			{
				items.add(item);
			}
		}
		else
		{
			items.add(value);
		}
	}

	public void add(Object item)
	{
		items.add(item);
	}

	public Object getItem(int index)
	{
		return items.get(index);
	}

	public int getSize()
	{
		return items.size();
	}

	@Override
	public Iterator<Object> iterator()
	{
		return items.iterator();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof MultipleKey && items.equals(((MultipleKey) o).items);
	}

	@Override
	public int hashCode()
	{
		return items.hashCode();
	}

	/** The values joined by ", ". */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Object item : items)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
