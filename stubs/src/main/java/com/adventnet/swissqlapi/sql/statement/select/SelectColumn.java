// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.parser.SQLParser;
import com.adventnet.swissqlapi.util.DialectConverter;
import java.util.Vector;

/**
 * One expression of a select list, function argument, group or order item: its parts in order
 * (TableColumn, FunctionCalls, CaseStatement, SelectColumn, WhereExpression, WhereItem,
 * SelectQueryStatement, or a String for an operator, literal or keyword), optional braces and alias.
 */
public class SelectColumn
{
	private Vector columnExpression = new Vector();
	private String aliasName;
	private boolean isAS;
	private String openBrace;
	private String closeBrace;

	public Vector getColumnExpression()
	{
		return columnExpression;
	}

	public void setColumnExpression(Vector columnExpression)
	{
		this.columnExpression = columnExpression;
	}

	public String getAliasName()
	{
		return aliasName;
	}

	public void setAliasName(String aliasName)
	{
		this.aliasName = aliasName;
	}

	public void setIsAS(boolean isAS)
	{
		this.isAS = isAS;
	}

	public String getOpenBrace()
	{
		return openBrace;
	}

	public void setOpenBrace(String openBrace)
	{
		this.openBrace = openBrace;
	}

	public String getCloseBrace()
	{
		return closeBrace;
	}

	public void setCloseBrace(String closeBrace)
	{
		this.closeBrace = closeBrace;
	}

	/**
	 * This column in PostgreSQL, converted with the settings of the target statement (such as
	 * casting every CASE and COALESCE result to text); this column itself is left as it is.
	 */
	public SelectColumn toPostgreSQLSelect(SelectQueryStatement target, SelectQueryStatement original) throws ConvertException, ParseException
	{
		SelectQueryStatement copy = SQLParser.parseSelect("SELECT " + this);
		SelectColumn column = (SelectColumn) copy.getSelectStatement().getSelectItemList().get(0);
		new DialectConverter(DialectConverter.POSTGRESQL, target).convertColumn(column);
		return column;
	}

	@Override
	public String toString()
	{
		String s = SQLText.braced(openBrace, SQLText.join(columnExpression), closeBrace);
		if (aliasName != null)
		{
			s += (isAS ? " AS " : " ") + aliasName;
		}
		return s;
	}
}
