// Stand-in for the maker's REST resource library.
package com.zoho.resource;

/** A condition on one field of a resource: the field equals the value, by default with case. */
public class Criteria
{
	private final String field;
	private final String value;
	private boolean caseSensitive = true;

	public Criteria(String field, String value)
	{
		this.field = field;
		this.value = value;
	}

	public Criteria setCaseSenitive(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
		return this;
	}

	public String getField()
	{
		return field;
	}

	public boolean matches(String fieldValue)
	{
		if (value == null || fieldValue == null)
		{
			return value == fieldValue;
		}
		return caseSensitive ? value.equals(fieldValue) : value.equalsIgnoreCase(fieldValue);
	}
}
