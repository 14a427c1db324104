// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.parser.SQLParser;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.create.Datatype;
import com.adventnet.swissqlapi.util.DialectConverter;
import com.adventnet.swissqlapi.util.FunctionValidateHandler;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A parsed SELECT: its clauses, and the query joined to it by UNION, INTERSECT or EXCEPT. The
 * settings below steer its conversion to another dialect.
 */
public class SelectQueryStatement implements SwisSQLStatement
{
	private SelectStatement selectStatement;
	private String intoStatement;
	private FromClause fromClause;
	private WhereExpression whereExpression;
	private GroupByStatement groupByStatement;
	private HavingStatement havingStatement;
	private OrderByStatement orderByStatement;
	private LimitClause limitClause;
	private FetchClause fetchClause;
	private String forUpdateStatement;
	private SetOperatorClause setOperatorClause;
	private Object createStatement;
	private boolean setOperatorSelectQueryStatement;
	private String openBrace;
	private String closeBrace;

	private FunctionValidateHandler validationHandler;
	private boolean canHandleFunctionArgumentsCountMismatch;
	private boolean canAllowBackTipInColumnName = true;
	private boolean canCastAllToTextColumns;
	private int currentIndexPosition = -1;
	private final Set<Integer> coalesceFunctionIndexList = new TreeSet<>();
	private final Set<Integer> ifFunctionListIndexList = new TreeSet<>();
	private final Set<Integer> stringLiteralIndexes = new TreeSet<>();
	private final Set<Integer> nullStringIndexes = new TreeSet<>();

	public SelectStatement getSelectStatement()
	{
		return selectStatement;
	}

	public void setSelectStatement(SelectStatement selectStatement)
	{
		this.selectStatement = selectStatement;
	}

	/** The INTO part of SELECT ... INTO, as written; null when there is none. */
	public String getIntoStatement()
	{
		return intoStatement;
	}

	public void setIntoStatement(String intoStatement)
	{
		this.intoStatement = intoStatement;
	}

	public FromClause getFromClause()
	{
		return fromClause;
	}

	public void setFromClause(FromClause fromClause)
	{
		this.fromClause = fromClause;
	}

	public WhereExpression getWhereExpression()
	{
		return whereExpression;
	}

	public void setWhereExpression(WhereExpression whereExpression)
	{
		this.whereExpression = whereExpression;
	}

	public GroupByStatement getGroupByStatement()
	{
		return groupByStatement;
	}

	public void setGroupByStatement(GroupByStatement groupByStatement)
	{
		this.groupByStatement = groupByStatement;
	}

	public HavingStatement getHavingStatement()
	{
		return havingStatement;
	}

	public void setHavingStatement(HavingStatement havingStatement)
	{
		this.havingStatement = havingStatement;
	}

	public OrderByStatement getOrderByStatement()
	{
		return orderByStatement;
	}

	public void setOrderByStatement(OrderByStatement orderByStatement)
	{
		this.orderByStatement = orderByStatement;
	}

	public LimitClause getLimitClause()
	{
		return limitClause;
	}

	public void setLimitClause(LimitClause limitClause)
	{
		this.limitClause = limitClause;
	}

	public FetchClause getFetchClause()
	{
		return fetchClause;
	}

	public void setFetchClause(FetchClause fetchClause)
	{
		this.fetchClause = fetchClause;
	}

	/** FOR UPDATE (or FOR SHARE ...) as written; null when there is none. */
	public String getForUpdateStatement()
	{
		return forUpdateStatement;
	}

	public void setForUpdateStatement(String forUpdateStatement)
	{
		this.forUpdateStatement = forUpdateStatement;
	}

	/** The CREATE statement this query belongs to; queries parsed alone have none. */
	public Object getCreateStatement()
	{
		return createStatement;
	}

	public SetOperatorClause getSetOperatorClause()
	{
		return setOperatorClause;
	}

	public void setSetOperatorClause(SetOperatorClause setOperatorClause)
	{
		this.setOperatorClause = setOperatorClause;
	}

	/** Whether this query stands after UNION, INTERSECT or EXCEPT in another. */
	public boolean isSetOperatorSelectQueryStatement()
	{
		return setOperatorSelectQueryStatement;
	}

	public void setSetOperatorSelectQueryStatement(boolean value)
	{
		this.setOperatorSelectQueryStatement = value;
	}

	public void setBraces(String openBrace, String closeBrace)
	{
		this.openBrace = openBrace;
		this.closeBrace = closeBrace;
	}

	public FunctionValidateHandler getValidationHandler()
	{
		return validationHandler;
	}

	/** Functions are checked against the handler's lists when the query is converted. */
	public void setValidationHandler(FunctionValidateHandler validationHandler)
	{
		this.validationHandler = validationHandler;
	}

	public boolean getCanHandleFunctionArgumentsCountMismatch()
	{
		return canHandleFunctionArgumentsCountMismatch;
	}

	/** When true, a whitelisted function called with too few or too many arguments fails the conversion. */
	public void setCanHandleFunctionArgumentsCountMismatch(boolean value)
	{
		this.canHandleFunctionArgumentsCountMismatch = value;
	}

	public boolean getCanAllowBackTipInColumnName()
	{
		return canAllowBackTipInColumnName;
	}

	/** When false, a column name holding a back-tick fails the conversion. */
	public void setCanAllowBackTipInColumnName(boolean value)
	{
		this.canAllowBackTipInColumnName = value;
	}

	public boolean getCanCastAllToTextColumns()
	{
		return canCastAllToTextColumns;
	}

	/** When true, conversion casts each CASE result and each COALESCE, GREATEST and LEAST argument to text. */
	public void setCanCastAllToTextColumns(boolean value)
	{
		this.canCastAllToTextColumns = value;
	}

	public int getCurrentIndexPosition()
	{
		return currentIndexPosition;
	}

	/** The select item being converted (-1: none). */
	public void setCurrentIndexPosition(int currentIndexPosition)
	{
		this.currentIndexPosition = currentIndexPosition;
	}

	/** Positions of the select items that hold COALESCE, as recorded by the conversion that made this query. */
	public Set<Integer> getCoalesceFunctionIndexList()
	{
		return coalesceFunctionIndexList;
	}

	/** Positions of the select items whose IF became a CASE in the conversion that made this query. */
	public Set<Integer> getIfFunctionListIndexList()
	{
		return ifFunctionListIndexList;
	}

	/** Marks select items to be cast to text by replaceSelectItemsForSetQueriesDataTypeMismatchedColumns(). */
	public void addAllIndexPositionsForStringLiterals(Set<Integer> positions)
	{
		stringLiteralIndexes.addAll(positions);
	}

	/** Casts the marked select items to text, keeping their aliases, and clears the marks. */
	public void replaceSelectItemsForSetQueriesDataTypeMismatchedColumns()
	{
		for (Integer position : stringLiteralIndexes)
		{
			castSelectItem(position, "TEXT");
		}
		stringLiteralIndexes.clear();
	}

	public void addIndexPostionForNULLString(int position)
	{
		nullStringIndexes.add(position);
	}

	public void removeIndexPositionForNULLString(int position)
	{
		nullStringIndexes.remove(position);
	}

	/** Casts the select items marked by addIndexPostionForNULLString to the given type. */
	public void replaceSelectItemsForSetQueriesDataTypeMismatchedColumns(String dataType)
	{
		for (Integer position : nullStringIndexes)
		{
			castSelectItem(position, dataType);
		}
	}

	private void castSelectItem(int position, String dataType)
	{
		Vector items = selectStatement.getSelectItemList();
		if (position < 0 || position >= items.size() || !(items.get(position) instanceof SelectColumn))
		{
			return;
		}
		SelectColumn column = (SelectColumn) items.get(position);
		SelectColumn argument = new SelectColumn();
		argument.setColumnExpression(column.getColumnExpression());
		argument.setOpenBrace(column.getOpenBrace());
		argument.setCloseBrace(column.getCloseBrace());
		column.setOpenBrace(null);
		column.setCloseBrace(null);
		Vector expression = new Vector();
		expression.add(cast(argument, dataType));
		column.setColumnExpression(expression);
	}

	/** CAST(argument AS dataType). */
	public static FunctionCalls cast(SelectColumn argument, String dataType)
	{
		FunctionCalls cast = new FunctionCalls();
		TableColumn name = new TableColumn();
		name.setColumnName("CAST");
		cast.setFunctionName(name);
		Vector arguments = new Vector();
		arguments.add(argument);
		arguments.add(new Datatype(dataType, null));
		cast.setFunctionArguments(arguments);
		cast.setAsDatatype("AS");
		return cast;
	}

	/** This query in MySQL, checked against the validation handler; this query itself is left as it is. */
	public SelectQueryStatement toMySQLSelect() throws ConvertException, ParseException
	{
		return convertedCopy(DialectConverter.MYSQL);
	}

	/** This query in PostgreSQL; this query itself is left as it is. */
	public SelectQueryStatement toPostgreSQLSelect() throws ConvertException, ParseException
	{
		return convertedCopy(DialectConverter.POSTGRESQL);
	}

	private SelectQueryStatement convertedCopy(int dialect) throws ConvertException, ParseException
	{
		SelectQueryStatement copy = SQLParser.parseSelect(toString());
		copy.validationHandler = validationHandler;
		copy.canHandleFunctionArgumentsCountMismatch = canHandleFunctionArgumentsCountMismatch;
		copy.canAllowBackTipInColumnName = canAllowBackTipInColumnName;
		copy.canCastAllToTextColumns = canCastAllToTextColumns;
		new DialectConverter(dialect, copy).convertQuery(copy);
		return copy;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder().append(selectStatement);
		boolean removeLimit = SwisSQLAPI.isRemoveLimitAndFetchClause();
		for (Object part : new Object[] {intoStatement, fromClause, whereExpression == null ? null : "WHERE " + whereExpression, groupByStatement, havingStatement, orderByStatement, removeLimit ? null : limitClause, removeLimit ? null : fetchClause, forUpdateStatement})
		{
			if (part != null)
			{
				sb.append(' ').append(part);
			}
		}
		String s = SQLText.braced(openBrace, sb.toString(), closeBrace);
		return setOperatorClause != null ? s + " " + setOperatorClause : s;
	}
}
