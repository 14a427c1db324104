// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.util;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.create.Datatype;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.swissqlapi.util.misc.CastingUtil;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Converts a parsed query in place to MySQL or PostgreSQL: names get the dialect's quotes (for
 * PostgreSQL, names known from SwisSQLAPI.tableColumnListMetadata are quoted in their stored
 * case), MySQL-only functions and operators get their PostgreSQL forms, and functions are checked
 * against the target's validation handler.
 */
public class DialectConverter
{
	public static final int POSTGRESQL = 4;
	public static final int MYSQL = 5;

	private static final String[][] DATE_FORMATS = {{"%Y", "YYYY"}, {"%y", "YY"}, {"%m", "MM"}, {"%c", "FMMM"}, {"%d", "DD"}, {"%e", "FMDD"}, {"%H", "HH24"}, {"%k", "FMHH24"}, {"%h", "HH12"}, {"%I", "HH12"}, {"%l", "FMHH12"}, {"%i", "MI"}, {"%s", "SS"}, {"%S", "SS"}, {"%f", "US"}, {"%p", "AM"}, {"%b", "Mon"}, {"%M", "FMMonth"}, {"%a", "Dy"}, {"%W", "FMDay"}, {"%j", "DDD"}, {"%T", "HH24:MI:SS"}, {"%%", "%"}};

	private final int dialect;
	private final SelectQueryStatement target;
	private boolean canUseUDFFunctionsForStrToDate = true;
	private boolean sawCoalesce;
	private boolean sawIf;

	public DialectConverter(int dialect, SelectQueryStatement target)
	{
		this.dialect = dialect;
		this.target = target;
	}

	public void setCanUseUDFFunctionsForStrToDate(boolean value)
	{
		this.canUseUDFFunctionsForStrToDate = value;
	}

	private boolean pg()
	{
		return dialect == POSTGRESQL;
	}

	/** Converts the query and the queries inside it; for the target query the select items holding COALESCE or IF are recorded. */
	public void convertQuery(SelectQueryStatement q) throws ConvertException
	{
		Vector items = q.getSelectStatement().getSelectItemList();
		for (int i = 0; i < items.size(); i++)
		{
			sawCoalesce = false;
			sawIf = false;
			if (q == target)
			{
				target.setCurrentIndexPosition(i);
			}
			items.set(i, convert(items.get(i)));
			if (q == target && sawCoalesce)
			{
				target.getCoalesceFunctionIndexList().add(i);
			}
			if (q == target && sawIf)
			{
				target.getIfFunctionListIndexList().add(i);
			}
		}
		if (q == target)
		{
			target.setCurrentIndexPosition(-1);
		}
		if (q.getFromClause() != null)
		{
			convertFrom(q.getFromClause());
		}
		convert(q.getWhereExpression());
		if (q.getGroupByStatement() != null)
		{
			convertVector(q.getGroupByStatement().getGroupByItemList());
		}
		if (q.getHavingStatement() != null)
		{
			convertVector(q.getHavingStatement().getHavingItems());
		}
		if (q.getOrderByStatement() != null)
		{
			for (Object item : q.getOrderByStatement().getOrderItemList())
			{
				OrderItem oi = (OrderItem) item;
				oi.setOrderSpecifier(convert(oi.getOrderSpecifier()));
			}
		}
		if (pg() && q.getLimitClause() != null)
		{
			q.getLimitClause().setCommaForm(false);
		}
		if (q.getSetOperatorClause() != null)
		{
			convertQuery(q.getSetOperatorClause().getSelectQueryStatement());
		}
	}

	private void convertFrom(FromClause fc) throws ConvertException
	{
		for (Object item : fc.getFromItemList())
		{
			FromTable ft = (FromTable) item;
			Object table = ft.getTableName();
			if (table instanceof String)
			{
				ft.setTableName(quoteDotted((String) table));
			}
			else if (table instanceof FromClause)
			{
				convertFrom((FromClause) table);
			}
			else
			{
				convert(table);
			}
			if (ft.getAliasName() != null)
			{
				ft.setAliasName(quoteName(ft.getAliasName()));
			}
			if (ft.getJoinExpression() != null)
			{
				convertVector(ft.getJoinExpression());
			}
		}
	}

	public void convertColumn(SelectColumn sc) throws ConvertException
	{
		convertVector(sc.getColumnExpression());
		if (sc.getAliasName() != null && !sc.getAliasName().startsWith("'"))
		{
			sc.setAliasName(quoteName(sc.getAliasName()));
		}
	}

	private void convertVector(Vector parts) throws ConvertException
	{
		if (parts == null)
		{
			return;
		}
		for (int i = 0; i < parts.size(); i++)
		{
			if (pg() && i + 2 < parts.size() && parts.get(i) instanceof TableColumn && ((TableColumn) parts.get(i)).toString().equalsIgnoreCase("INTERVAL"))
			{
				interval(parts, i);
			}
			parts.set(i, convert(parts.get(i)));
		}
	}

	/** MySQL's INTERVAL n unit (at index i) becomes INTERVAL 'n unit', or (n) * INTERVAL '1 unit' when n is no literal. */
	private static void interval(Vector parts, int i)
	{
		Object value = parts.get(i + 1);
		String unit = parts.get(i + 2).toString();
		String literal = value.toString();
		parts.remove(i + 2);
		parts.remove(i + 1);
		if (value instanceof String && !literal.isEmpty() && (Character.isDigit(literal.charAt(0)) || literal.startsWith("'")))
		{
			parts.set(i, "INTERVAL '" + (literal.startsWith("'") ? literal.substring(1, literal.length() - 1) : literal) + " " + unit + "'");
			return;
		}
		SelectColumn amount = new SelectColumn();
		amount.getColumnExpression().add(value);
		amount.setOpenBrace("(");
		amount.setCloseBrace(")");
		parts.set(i, amount);
		parts.add(i + 1, "*");
		parts.add(i + 2, "INTERVAL '1 " + unit + "'");
	}

	private Object convert(Object o) throws ConvertException
	{
		if (o instanceof TableColumn)
		{
			TableColumn tc = (TableColumn) o;
			if (target != null && !target.getCanAllowBackTipInColumnName() && unquote(tc.getColumnName()).indexOf('`') >= 0)
			{
				throw new ConvertException("Back-tick in column name " + tc.getColumnName());
			}
			if (tc.getOwnerName() != null)
			{
				tc.setOwnerName(quoteDotted(tc.getOwnerName()));
			}
			if (tc.getTableName() != null)
			{
				tc.setTableName(quoteName(tc.getTableName()));
			}
			tc.setColumnName(quoteName(tc.getColumnName()));
		}
		else if (o instanceof FunctionCalls)
		{
			return convertFunction((FunctionCalls) o);
		}
		else if (o instanceof SelectColumn)
		{
			convertColumn((SelectColumn) o);
		}
		else if (o instanceof WhereExpression)
		{
			convertVector(((WhereExpression) o).getWhereItems());
		}
		else if (o instanceof WhereItem)
		{
			WhereItem wi = (WhereItem) o;
			convert(wi.getLeftWhereExp());
			convert(wi.getRightWhereExp());
			convert(wi.getRightWhereSubQuery());
			if (pg() && wi.getOperator() != null)
			{
				String op = wi.getOperator().toUpperCase(Locale.ENGLISH);
				wi.setOperator(op.equals("REGEXP") || op.equals("RLIKE") ? "~" : op.equals("NOT REGEXP") || op.equals("NOT RLIKE") ? "!~" : op.equals("<=>") ? "IS NOT DISTINCT FROM" : wi.getOperator());
			}
		}
		else if (o instanceof WhereColumn)
		{
			convertVector(((WhereColumn) o).getColumnExpression());
		}
		else if (o instanceof CaseStatement)
		{
			CaseStatement cs = (CaseStatement) o;
			convert(cs.getCaseCondition());
			for (Object w : cs.getWhenClauseList())
			{
				WhenStatement when = (WhenStatement) w;
				convert(when.getWhenCondition());
				convert(when.getThenStatement());
				when.setThenStatement(textCast(when.getThenStatement()));
			}
			convert(cs.getElseStatement());
			cs.setElseStatement(textCast(cs.getElseStatement()));
		}
		else if (o instanceof SelectQueryStatement)
		{
			convertQuery((SelectQueryStatement) o);
		}
		else if (o instanceof Datatype)
		{
			Datatype dt = (Datatype) o;
			if (pg())
			{
				dt.setDatatypeName(pgType(dt.getDatatypeName(), dt.getOpenBrace() != null));
			}
		}
		else if (o instanceof String && pg() && ((String) o).startsWith("`"))
		{
			return quoteName((String) o);
		}
		return o;
	}

	private SelectColumn textCast(SelectColumn sc)
	{
		if (sc == null || target == null || !target.getCanCastAllToTextColumns())
		{
			return sc;
		}
		SelectColumn cast = new SelectColumn();
		cast.getColumnExpression().add(SelectQueryStatement.cast(sc, "TEXT"));
		return cast;
	}

	private static String pgType(String type, boolean sized)
	{
		String t = type.toUpperCase(Locale.ENGLISH);
		if (t.equals("SIGNED") || t.equals("UNSIGNED") || t.startsWith("SIGNED ") || t.startsWith("UNSIGNED "))
		{
			return "BIGINT";
		}
		if (t.equals("DATETIME"))
		{
			return "TIMESTAMP";
		}
		if (t.equals("DOUBLE"))
		{
			return "DOUBLE PRECISION";
		}
		if (t.equals("CHAR") || t.equals("NCHAR"))
		{
			return sized ? "VARCHAR" : "TEXT";
		}
		if (t.equals("LONGTEXT") || t.equals("MEDIUMTEXT"))
		{
			return "TEXT";
		}
		return type;
	}

	private Object convertFunction(FunctionCalls fc) throws ConvertException
	{
		String name = fc.getFunctionName().getColumnName();
		String upper = name.toUpperCase(Locale.ENGLISH);
		Vector args = fc.getFunctionArguments();
		validate(upper, args);
		convertVector(args);
		if (upper.equals("COALESCE") || upper.equals("IFNULL") || upper.equals("NVL"))
		{
			sawCoalesce = true;
		}
		if (!pg())
		{
			return fc;
		}
		switch (upper)
		{
			case "IF":
				if (args.size() == 3)
				{
					sawIf = true;
					CaseStatement cs = new CaseStatement();
					WhenStatement when = new WhenStatement();
					when.setWhenCondition(condition((SelectColumn) args.get(0)));
					when.setThenStatement(textCast((SelectColumn) args.get(1)));
					cs.getWhenClauseList().add(when);
					cs.setElseStatement(textCast((SelectColumn) args.get(2)));
					return cs;
				}
				break;
			case "IFNULL":
			case "NVL":
				rename(fc, "COALESCE");
				castArguments(args);
				break;
			case "COALESCE":
			case "GREATEST":
			case "LEAST":
				castArguments(args);
				break;
			case "UCASE":
				rename(fc, "UPPER");
				break;
			case "LCASE":
				rename(fc, "LOWER");
				break;
			case "RAND":
				rename(fc, "RANDOM");
				break;
			case "TRUNCATE":
				rename(fc, "TRUNC");
				break;
			case "DATABASE":
				rename(fc, "CURRENT_DATABASE");
				break;
			case "CURDATE":
			case "CURTIME":
				if (args.isEmpty())
				{
					rename(fc, upper.equals("CURDATE") ? "CURRENT_DATE" : "CURRENT_TIME");
					fc.setOpenBracesForFunctionNameRequired(false);
				}
				break;
			case "INSTR":
				rename(fc, "STRPOS");
				break;
			case "LOCATE":
				if (args.size() == 2)
				{
					rename(fc, "STRPOS");
					args.add(args.remove(0));
				}
				break;
			case "FROM_UNIXTIME":
				if (args.size() == 1)
				{
					rename(fc, "TO_TIMESTAMP");
				}
				break;
			case "DATE_FORMAT":
				if (dateFormatArgument(args))
				{
					rename(fc, "TO_CHAR");
				}
				break;
			case "STR_TO_DATE":
				if (!canUseUDFFunctionsForStrToDate && dateFormatArgument(args))
				{
					rename(fc, "TO_TIMESTAMP");
				}
				break;
			default:
				break;
		}
		return fc;
	}

	/** Turns a literal MySQL date format (the second argument) into PostgreSQL's; false when it is no literal. */
	private static boolean dateFormatArgument(Vector args)
	{
		if (args.size() != 2 || !(args.get(1) instanceof SelectColumn))
		{
			return false;
		}
		Vector parts = ((SelectColumn) args.get(1)).getColumnExpression();
		if (parts.size() != 1 || !(parts.get(0) instanceof String) || !((String) parts.get(0)).startsWith("'"))
		{
			return false;
		}
		String format = (String) parts.get(0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < format.length(); i++)
		{
			String replaced = null;
			for (String[] f : DATE_FORMATS)
			{
				if (format.startsWith(f[0], i))
				{
					replaced = f[1];
					break;
				}
			}
			if (replaced != null)
			{
				sb.append(replaced);
				i++;
			}
			else
			{
				sb.append(format.charAt(i));
			}
		}
		parts.set(0, sb.toString());
		return true;
	}

	private void castArguments(Vector args)
	{
		for (int i = 0; i < args.size(); i++)
		{
			if (args.get(i) instanceof SelectColumn)
			{
				args.set(i, textCast((SelectColumn) args.get(i)));
			}
		}
	}

	private static void rename(FunctionCalls fc, String name)
	{
		fc.getFunctionName().setColumnName(name);
	}

	private static WhereExpression condition(SelectColumn sc)
	{
		Vector parts = sc.getColumnExpression();
		if (parts.size() == 1 && parts.get(0) instanceof WhereExpression)
		{
			return (WhereExpression) parts.get(0);
		}
		WhereExpression we = new WhereExpression();
		if (parts.size() == 1 && parts.get(0) instanceof WhereItem)
		{
			we.getWhereItems().add(parts.get(0));
		}
		else
		{
			WhereItem wi = new WhereItem();
			WhereColumn wc = new WhereColumn();
			wc.getColumnExpression().add(sc);
			wi.setLeftWhereExp(wc);
			we.getWhereItems().add(wi);
		}
		return we;
	}

	private void validate(String name, Vector args) throws ConvertException
	{
		FunctionValidateHandler handler = target == null ? null : target.getValidationHandler();
		if (handler == null)
		{
			return;
		}
		List<String> black = handler.getBlackListedFunctions();
		if (black != null && CastingUtil.ContainsIgnoreCase(black, name))
		{
			throw new ConvertException("Function " + name + " is not allowed");
		}
		Map white = handler.getWhiteListedFunctions();
		Object row = CastingUtil.getValueIgnoreCase(white, name);
		if (white != null && row == null)
		{
			throw new ConvertException("Function " + name + " is not supported");
		}
		if (target.getCanHandleFunctionArgumentsCountMismatch() && row instanceof Object[] && ((Object[]) row).length > 2
				&& ((Object[]) row)[1] instanceof Integer && ((Object[]) row)[2] instanceof Integer)
		{
			int least = (Integer) ((Object[]) row)[1];
			int most = (Integer) ((Object[]) row)[2];
			if (args.size() < least || most >= 0 && args.size() > most)
			{
				throw new ConvertException("Function " + name + " takes " + (least == most ? String.valueOf(least) : least + " to " + (most < 0 ? "any" : String.valueOf(most))) + " arguments, not " + args.size());
			}
		}
	}

	private String quoteDotted(String name)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : splitDotted(name))
		{
			sb.append(sb.length() > 0 ? "." : "").append(quoteName(part));
		}
		return sb.toString();
	}

	private static List<String> splitDotted(String name)
	{
		List<String> parts = new java.util.ArrayList<>();
		int start = 0;
		char quote = 0;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (quote != 0)
			{
				quote = c == quote ? 0 : quote;
			}
			else if (c == '"' || c == '`')
			{
				quote = c;
			}
			else if (c == '.')
			{
				parts.add(name.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(name.substring(start));
		return parts;
	}

	private static String unquote(String name)
	{
		if (name.length() > 1 && (name.startsWith("`") && name.endsWith("`") || name.startsWith("\"") && name.endsWith("\"")))
		{
			return name.substring(1, name.length() - 1);
		}
		return name;
	}

	/** The name in the dialect's quotes; an unquoted name is quoted for PostgreSQL only when the metadata knows it. */
	public String quoteName(String name)
	{
		if (name == null || name.isEmpty())
		{
			return name;
		}
		char first = name.charAt(0);
		if (pg())
		{
			if (first == '`')
			{
				return "\"" + unquote(name).replace("\"", "\"\"") + "\"";
			}
			if (Character.isLetter(first) || first == '_')
			{
				String known = knownName(name);
				return known == null ? name : "\"" + known + "\"";
			}
			return name;
		}
		if (first == '"')
		{
			return "`" + unquote(name).replace("\"\"", "\"") + "`";
		}
		return name;
	}

	private static String knownName(String name)
	{
		Map metadata = SwisSQLAPI.tableColumnListMetadata;
		if (metadata == null)
		{
			return null;
		}
		for (Object e : metadata.entrySet())
		{
			Map.Entry entry = (Map.Entry) e;
			if (name.equalsIgnoreCase(String.valueOf(entry.getKey())))
			{
				return String.valueOf(entry.getKey());
			}
			if (entry.getValue() instanceof Collection)
			{
				for (Object column : (Collection) entry.getValue())
				{
					if (name.equalsIgnoreCase(String.valueOf(column)))
					{
						return String.valueOf(column);
					}
				}
			}
		}
		return null;
	}
}
