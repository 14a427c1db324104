package com.zoho.reports.framework.template;

/** The id and name of a template's object (view, table or column), to find its copy by either. */
public class TempDBIdNameHolder
{
	private final Long id;
	private final String name;

	public TempDBIdNameHolder(Long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
