package com.adventnet.zoho.za.field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The tables of a view's field list, the view's own table first. */
public class FieldOutput
{
	private final List<FieldTab> fields = new ArrayList<FieldTab>();

	void add(FieldTab tab)
	{
		fields.add(tab);
	}

	public Collection<FieldTab> getFields()
	{
		return fields;
	}
}
