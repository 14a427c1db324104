package com.zoho.reports.framework.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a parsed formula: a column, a variable, a function call with its arguments, or
 * any other token (operator, bracket, literal). Its text is the token as the formula holds it.
 */
public class ZDBFormulaComponent
{
	public static final int OTHER = 0;
	public static final int COLUMN = 1;
	public static final int VARIABLE = 2;
	public static final int FUNCTION = 3;

	private final int type;
	private final String text;
	private final Object[] colMetaData;
	private final List<List<ZDBFormulaComponent>> args;

	public ZDBFormulaComponent(int type, String text, Object[] colMetaData, List<List<ZDBFormulaComponent>> args)
	{
		this.type = type;
		this.text = text;
		this.colMetaData = colMetaData;
		this.args = args != null ? args : new ArrayList<List<ZDBFormulaComponent>>();
	}

	public int getType()
	{
		return type;
	}

	public boolean isColumn()
	{
		return type == COLUMN;
	}

	public boolean isVariable()
	{
		return type == VARIABLE;
	}

	/** The column's meta data row for a column, else null. */
	public Object[] getColMetaData()
	{
		return colMetaData;
	}

	/** The arguments of a function call, each a list of components. */
	public List<List<ZDBFormulaComponent>> getArgs()
	{
		return args;
	}

	/** The column name without its quotes and table, for a column or variable. */
	public String getName()
	{
		String name = text;
		int dot = name.lastIndexOf("\".\"");
		if (dot >= 0)
		{
			name = name.substring(dot + 2);
		}
		else if (!name.startsWith("\"") && name.indexOf('.') > 0)
		{
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
		{
			name = name.substring(1, name.length() - 1);
		}
		return name;
	}

	/** The table that the token names before its column ("T"."c" or T.c), else null. */
	public String getTable()
	{
		int dot = text.indexOf("\".\"");
		if (dot >= 0)
		{
			return text.substring(0, dot).replace("\"", "");
		}
		if (!text.startsWith("\"") && text.indexOf('.') > 0)
		{
			return text.substring(0, text.lastIndexOf('.'));
		}
		return null;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
