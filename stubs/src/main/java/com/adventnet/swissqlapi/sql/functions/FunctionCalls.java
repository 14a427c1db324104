// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.functions;

import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import java.util.Vector;

/**
 * A function call: its name (as a TableColumn), its arguments (each a SelectColumn, or a
 * Datatype for CAST), DISTINCT or ALL before them, and the parts of the special forms:
 * EXTRACT(unit FROM x), TRIM([LEADING|TRAILING|BOTH] [chars] FROM x), CAST(x AS type).
 */
public class FunctionCalls
{
	private TableColumn functionName;
	private Vector functionArguments = new Vector();
	private String argumentQualifier;
	private String trailingString;
	private String fromInTrim;
	private String asDatatype;
	private String argumentsSuffix;
	private String overClause;
	private boolean openBracesForFunctionNameRequired = true;

	public TableColumn getFunctionName()
	{
		return functionName;
	}

	public void setFunctionName(TableColumn functionName)
	{
		this.functionName = functionName;
	}

	public Vector getFunctionArguments()
	{
		return functionArguments;
	}

	public void setFunctionArguments(Vector functionArguments)
	{
		this.functionArguments = functionArguments;
	}

	public String getArgumentQualifier()
	{
		return argumentQualifier;
	}

	public void setArgumentQualifier(String argumentQualifier)
	{
		this.argumentQualifier = argumentQualifier;
	}

	public String getTrailingString()
	{
		return trailingString;
	}

	public void setTrailingString(String trailingString)
	{
		this.trailingString = trailingString;
	}

	public String getFromInTrim()
	{
		return fromInTrim;
	}

	public void setFromInTrim(String fromInTrim)
	{
		this.fromInTrim = fromInTrim;
	}

	public String getAsDatatype()
	{
		return asDatatype;
	}

	public void setAsDatatype(String asDatatype)
	{
		this.asDatatype = asDatatype;
	}

	/** What stands after the arguments inside the brackets, such as ORDER BY or SEPARATOR of GROUP_CONCAT. */
	public void setArgumentsSuffix(String argumentsSuffix)
	{
		this.argumentsSuffix = argumentsSuffix;
	}

	/** The window of an analytic call: OVER (...). */
	public void setOverClause(String overClause)
	{
		this.overClause = overClause;
	}

	public boolean getOpenBracesForFunctionNameRequired()
	{
		return openBracesForFunctionNameRequired;
	}

	public void setOpenBracesForFunctionNameRequired(boolean required)
	{
		this.openBracesForFunctionNameRequired = required;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder().append(functionName);
		if (!openBracesForFunctionNameRequired)
		{
			return sb.toString();
		}
		sb.append('(');
		for (String part : new String[] {argumentQualifier, trailingString, fromInTrim})
		{
			if (part != null)
			{
				sb.append(part).append(' ');
			}
		}
		for (int i = 0; i < functionArguments.size(); i++)
		{
			if (i > 0)
			{
				sb.append(asDatatype != null && i == 1 ? " " + asDatatype + " " : ", ");
			}
			sb.append(functionArguments.get(i));
		}
		if (argumentsSuffix != null)
		{
			sb.append(' ').append(argumentsSuffix);
		}
		sb.append(')');
		if (overClause != null)
		{
			sb.append(" OVER ").append(overClause);
		}
		return sb.toString();
	}
}
