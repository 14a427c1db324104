// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.parser;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.create.Datatype;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FetchClause;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * A recursive-descent parser for SELECT statements (MySQL and PostgreSQL forms) into the
 * statement tree; names, literals and quotes are kept as written, so toString gives the
 * statement back.
 */
public class SQLParser
{
	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "BY", "HAVING", "ORDER", "LIMIT", "OFFSET", "FETCH", "UNION", "INTERSECT", "EXCEPT", "MINUS", "ALL", "DISTINCT", "AS", "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL", "AND", "OR", "NOT", "IN", "LIKE", "ILIKE", "IS", "NULL", "BETWEEN", "CASE", "WHEN", "THEN", "ELSE", "END", "INTO", "FOR", "USING", "EXISTS", "ASC", "DESC", "STRAIGHT_JOIN", "REGEXP", "RLIKE", "WINDOW", "NULLS", "SEPARATOR", "XOR", "DIV", "MOD", "INTERVAL"));
	private static final Set<String> COMPARISONS = new HashSet<>(Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=", "<=>", "~", "~*", "!~", "!~*"));
	private static final Set<String> ARITHMETIC = new HashSet<>(Arrays.asList("+", "-", "*", "/", "%", "&", "|", "^", "||", "<<", ">>", "::", "->", "->>", "#>", "#>>", "@>", "<@"));

	private final List<String> tokens;
	private int pos;

	private SQLParser(String sql) throws ParseException
	{
		this.tokens = tokenize(sql);
	}

	/** Parses one SELECT statement (a trailing semicolon is allowed). */
	public static SelectQueryStatement parseSelect(String sql) throws ParseException
	{
		SQLParser p = new SQLParser(sql);
		SelectQueryStatement q = p.query();
		p.accept(";");
		if (p.pos < p.tokens.size())
		{
			throw new ParseException("Encountered \"" + p.tokens.get(p.pos) + "\" at token " + (p.pos + 1) + " of: " + sql);
		}
		return q;
	}

	/** Whether the statement starts with SELECT (or a bracket before it). */
	public static boolean isSelect(String sql) throws ParseException
	{
		for (String t : tokenize(sql))
		{
			if (!t.equals("("))
			{
				return t.equalsIgnoreCase("SELECT");
			}
		}
		return false;
	}

	/** Splits SQL text into tokens; comments are dropped. */
	public static List<String> tokenize(String sql) throws ParseException
	{
		List<String> out = new ArrayList<>();
		int n = sql.length();
		int i = 0;
		while (i < n)
		{
			char c = sql.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (sql.startsWith("--", i) || c == '#' && !sql.startsWith("#>", i))
			{
				int e = sql.indexOf('\n', i);
				i = e < 0 ? n : e + 1;
			}
			else if (sql.startsWith("/*", i))
			{
				int e = sql.indexOf("*/", i + 2);
				if (e < 0)
				{
					throw new ParseException("Unclosed comment");
				}
				i = e + 2;
			}
			else if (c == '\'' || c == '"' || c == '`')
			{
				int j = i + 1;
				while (true)
				{
					if (j >= n)
					{
						throw new ParseException("Unclosed quote " + c + " in: " + sql);
					}
					char d = sql.charAt(j);
					if (d == '\\' && c == '\'')
					{
						j += 2;
					}
					else if (d == c && j + 1 < n && sql.charAt(j + 1) == c)
					{
						j += 2;
					}
					else if (d == c)
					{
						break;
					}
					else
					{
						j++;
					}
				}
				out.add(sql.substring(i, j + 1));
				i = j + 1;
			}
			else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))
			{
				int j = i;
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '.'
						|| (sql.charAt(j) == '-' || sql.charAt(j) == '+') && (sql.charAt(j - 1) == 'e' || sql.charAt(j - 1) == 'E') && Character.isDigit(sql.charAt(i))))
				{
					j++;
				}
				out.add(sql.substring(i, j));
				i = j;
			}
			else if (Character.isLetter(c) || c == '_' || c == '$' || c == '@')
			{
				int j = i + 1;
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$@#".indexOf(sql.charAt(j)) >= 0))
				{
					j++;
				}
				out.add(sql.substring(i, j));
				i = j;
			}
			else
			{
				String op = null;
				for (String candidate : new String[] {"<=>", "->>", "#>>", "!~*", "<>", "!=", ">=", "<=", "||", "&&", "::", "<<", ">>", "->", "#>", "@>", "<@", "~*", "!~"})
				{
					if (sql.startsWith(candidate, i))
					{
						op = candidate;
						break;
					}
				}
				if (op == null)
				{
					op = String.valueOf(c);
				}
				out.add(op);
				i += op.length();
			}
		}
		return out;
	}

	// ---- tokens

	private String peek()
	{
		return peek(0);
	}

	private String peek(int ahead)
	{
		return pos + ahead < tokens.size() ? tokens.get(pos + ahead) : "";
	}

	private boolean is(String word)
	{
		return peek().equalsIgnoreCase(word);
	}

	private boolean isAt(int ahead, String word)
	{
		return peek(ahead).equalsIgnoreCase(word);
	}

	private boolean accept(String word)
	{
		if (is(word))
		{
			pos++;
			return true;
		}
		return false;
	}

	private String next() throws ParseException
	{
		if (pos >= tokens.size())
		{
			throw new ParseException("Unexpected end of statement");
		}
		return tokens.get(pos++);
	}

	private String expect(String word) throws ParseException
	{
		if (!is(word))
		{
			throw new ParseException("Expected " + word + " but found \"" + peek() + "\"");
		}
		return next().toUpperCase(Locale.ENGLISH);
	}

	private static boolean isName(String t)
	{
		if (t.isEmpty())
		{
			return false;
		}
		char c = t.charAt(0);
		return c == '`' || c == '"' || (Character.isLetter(c) || c == '_' || c == '$' || c == '@') && !KEYWORDS.contains(t.toUpperCase(Locale.ENGLISH));
	}

	private static boolean isWord(String t)
	{
		return !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_');
	}

	// ---- statements

	private SelectQueryStatement query() throws ParseException
	{
		SelectQueryStatement q;
		if (is("(") && (isAt(1, "SELECT") || isAt(1, "(")))
		{
			next();
			q = query();
			expect(")");
			q.setBraces("(", ")");
		}
		else
		{
			q = select();
		}
		if (is("UNION") || is("INTERSECT") || is("EXCEPT") || is("MINUS"))
		{
			SetOperatorClause set = new SetOperatorClause();
			String op = next().toUpperCase(Locale.ENGLISH);
			if (is("ALL") || is("DISTINCT"))
			{
				op += " " + next().toUpperCase(Locale.ENGLISH);
			}
			set.setSetClause(op);
			SelectQueryStatement right = query();
			right.setSetOperatorSelectQueryStatement(true);
			set.setSelectQueryStatement(right);
			q.setSetOperatorClause(set);
		}
		return q;
	}

	private SelectQueryStatement select() throws ParseException
	{
		SelectQueryStatement q = new SelectQueryStatement();
		expect("SELECT");
		SelectStatement s = new SelectStatement();
		if (is("DISTINCT") || is("ALL") || is("DISTINCTROW"))
		{
			s.setSelectQualifier(next().toUpperCase(Locale.ENGLISH));
		}
		do
		{
			s.getSelectItemList().add(selectColumn(true));
		}
		while (accept(","));
		q.setSelectStatement(s);
		if (is("INTO"))
		{
			StringBuilder into = new StringBuilder(next().toUpperCase(Locale.ENGLISH));
			while (pos < tokens.size() && !is("FROM") && !is(";") && !is(")"))
			{
				into.append(' ').append(next());
			}
			q.setIntoStatement(into.toString());
		}
		if (accept("FROM"))
		{
			q.setFromClause(fromItems(new FromClause()));
		}
		if (accept("WHERE"))
		{
			q.setWhereExpression(condition());
		}
		if (is("GROUP") && isAt(1, "BY"))
		{
			pos += 2;
			GroupByStatement g = new GroupByStatement();
			do
			{
				g.getGroupByItemList().add(selectColumn(false));
			}
			while (accept(","));
			q.setGroupByStatement(g);
		}
		if (accept("HAVING"))
		{
			HavingStatement h = new HavingStatement();
			h.getHavingItems().add(condition());
			q.setHavingStatement(h);
		}
		if (is("ORDER") && isAt(1, "BY"))
		{
			q.setOrderByStatement(orderBy());
		}
		if (accept("LIMIT"))
		{
			String first = next();
			if (accept(","))
			{
				q.setLimitClause(new LimitClause(next(), first, true));
			}
			else if (accept("OFFSET"))
			{
				q.setLimitClause(new LimitClause(first, next(), false));
			}
			else
			{
				q.setLimitClause(new LimitClause(first, null, false));
			}
		}
		else if (is("OFFSET") && !is("FETCH"))
		{
			next();
			String offset = next();
			accept("ROW");
			accept("ROWS");
			q.setLimitClause(new LimitClause("ALL", offset, false));
		}
		if (is("FETCH"))
		{
			StringBuilder f = new StringBuilder();
			while (pos < tokens.size() && !is(";") && !is(")") && !is("FOR") && !is("UNION") && !is("INTERSECT") && !is("EXCEPT"))
			{
				f.append(f.length() > 0 ? " " : "").append(next());
			}
			q.setFetchClause(new FetchClause(f.toString()));
		}
		if (is("FOR") && (isAt(1, "UPDATE") || isAt(1, "SHARE")))
		{
			StringBuilder f = new StringBuilder();
			while (pos < tokens.size() && !is(";") && !is(")"))
			{
				f.append(f.length() > 0 ? " " : "").append(next().toUpperCase(Locale.ENGLISH));
			}
			q.setForUpdateStatement(f.toString());
		}
		return q;
	}

	private OrderByStatement orderBy() throws ParseException
	{
		pos += 2;
		OrderByStatement o = new OrderByStatement();
		do
		{
			OrderItem item = new OrderItem();
			item.setOrderSpecifier(selectColumn(false));
			if (is("ASC") || is("DESC"))
			{
				item.setOrder(next().toUpperCase(Locale.ENGLISH));
			}
			if (is("NULLS"))
			{
				item.setNullsOrder(next().toUpperCase(Locale.ENGLISH) + " " + next().toUpperCase(Locale.ENGLISH));
			}
			o.getOrderItemList().add(item);
		}
		while (accept(","));
		return o;
	}

	private FromClause fromItems(FromClause fc) throws ParseException
	{
		fc.getFromItemList().add(fromTable(null));
		while (true)
		{
			if (accept(","))
			{
				fc.getFromItemList().add(fromTable(null));
				continue;
			}
			String join = joinKeywords();
			if (join == null)
			{
				return fc;
			}
			FromTable t = fromTable(join);
			if (accept("ON"))
			{
				Vector on = new Vector();
				on.add(condition());
				t.setJoinExpression(on);
			}
			else if (accept("USING"))
			{
				t.setUsingClause(bracketedText());
			}
			fc.getFromItemList().add(t);
		}
	}

	private String joinKeywords()
	{
		int start = pos;
		List<String> words = new ArrayList<>();
		while (is("NATURAL") || is("INNER") || is("CROSS") || is("LEFT") || is("RIGHT") || is("FULL") || is("OUTER"))
		{
			words.add(tokens.get(pos++).toUpperCase(Locale.ENGLISH));
		}
		if (is("JOIN") || is("STRAIGHT_JOIN"))
		{
			words.add(tokens.get(pos++).toUpperCase(Locale.ENGLISH));
			return String.join(" ", words);
		}
		pos = start;
		return null;
	}

	private FromTable fromTable(String join) throws ParseException
	{
		FromTable t = new FromTable();
		t.setJoinClause(join);
		if (is("(") && (isAt(1, "SELECT") || isAt(1, "(") && isAt(2, "SELECT")))
		{
			next();
			t.setTableName(query());
			expect(")");
		}
		else if (accept("("))
		{
			t.setTableName(fromItems(FromClause.nested()));
			expect(")");
		}
		else
		{
			StringBuilder name = new StringBuilder(next());
			while (is(".") && pos + 1 < tokens.size())
			{
				name.append(next()).append(next());
			}
			t.setTableName(name.toString());
		}
		if (accept("AS"))
		{
			t.setIsAS(true);
			t.setAliasName(next());
		}
		else if (isName(peek()))
		{
			t.setAliasName(next());
		}
		return t;
	}

	private String bracketedText() throws ParseException
	{
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		do
		{
			String t = next();
			depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
			sb.append(sb.length() == 0 || t.equals(")") || t.equals(",") || sb.charAt(sb.length() - 1) == '(' ? "" : " ").append(t);
		}
		while (depth > 0);
		return sb.toString();
	}

	// ---- expressions

	private SelectColumn selectColumn(boolean allowAlias) throws ParseException
	{
		SelectColumn sc = toSelectColumn(expression());
		if (allowAlias)
		{
			if (accept("AS"))
			{
				sc.setIsAS(true);
				sc.setAliasName(next());
			}
			else if (isName(peek()) || peek().startsWith("'"))
			{
				sc.setAliasName(next());
			}
		}
		return sc;
	}

	private static SelectColumn toSelectColumn(Object e)
	{
		if (e instanceof SelectColumn)
		{
			return (SelectColumn) e;
		}
		SelectColumn sc = new SelectColumn();
		if (e instanceof Vector)
		{
			sc.setColumnExpression((Vector) e);
		}
		else
		{
			sc.getColumnExpression().add(e);
		}
		return sc;
	}

	private WhereExpression condition() throws ParseException
	{
		Object e = expression();
		if (e instanceof WhereExpression)
		{
			return (WhereExpression) e;
		}
		WhereExpression we = new WhereExpression();
		we.getWhereItems().add(toItem(e));
		return we;
	}

	private static Object toItem(Object e)
	{
		if (e instanceof WhereExpression || e instanceof WhereItem)
		{
			return e;
		}
		WhereItem wi = new WhereItem();
		wi.setLeftWhereExp(whereColumn(e instanceof Vector ? (Vector) e : new Vector(Arrays.asList(e))));
		return wi;
	}

	private static WhereColumn whereColumn(Vector parts)
	{
		WhereColumn wc = new WhereColumn();
		wc.setColumnExpression(parts);
		return wc;
	}

	/** A full expression: a Vector of parts, or a WhereItem or WhereExpression when it is a condition. */
	private Object expression() throws ParseException
	{
		return logical(0);
	}

	private static final String[][] LOGICAL = {{"OR"}, {"XOR"}, {"AND", "&&"}};

	private Object logical(int level) throws ParseException
	{
		if (level == LOGICAL.length)
		{
			return negation();
		}
		Object first = logical(level + 1);
		if (!isLogical(level))
		{
			return first;
		}
		WhereExpression we = new WhereExpression();
		we.getWhereItems().add(toItem(first));
		while (isLogical(level))
		{
			we.getOperator().add(next().toUpperCase(Locale.ENGLISH));
			we.getWhereItems().add(toItem(logical(level + 1)));
		}
		return we;
	}

	private boolean isLogical(int level)
	{
		for (String op : LOGICAL[level])
		{
			if (is(op))
			{
				return true;
			}
		}
		return false;
	}

	private Object negation() throws ParseException
	{
		if (is("NOT") && !isAt(1, "EXISTS") || is("!") && !isAt(1, "="))
		{
			next();
			WhereExpression we = new WhereExpression();
			we.setNot(true);
			we.getWhereItems().add(toItem(negation()));
			return we;
		}
		return predicate();
	}

	private Object predicate() throws ParseException
	{
		if (is("EXISTS") || is("NOT") && isAt(1, "EXISTS"))
		{
			WhereItem wi = new WhereItem();
			wi.setOperator(is("NOT") ? next().toUpperCase(Locale.ENGLISH) + " " + next().toUpperCase(Locale.ENGLISH) : next().toUpperCase(Locale.ENGLISH));
			expect("(");
			wi.setRightWhereSubQuery(query());
			expect(")");
			return wi;
		}
		Vector left = arithmetic();
		if (left.size() == 1 && (left.get(0) instanceof WhereExpression || left.get(0) instanceof WhereItem) && !isComparison())
		{
			return left.get(0);
		}
		if (!isComparison())
		{
			return left;
		}
		WhereItem wi = new WhereItem();
		wi.setLeftWhereExp(whereColumn(left));
		String op = comparisonOperator();
		wi.setOperator(op);
		String upper = op.toUpperCase(Locale.ENGLISH);
		if (upper.endsWith("IN"))
		{
			if (is("(") && isAt(1, "SELECT"))
			{
				next();
				wi.setRightWhereSubQuery(query());
				expect(")");
			}
			else
			{
				expect("(");
				Vector list = new Vector();
				list.add("(");
				do
				{
					if (list.size() > 1)
					{
						list.add(",");
					}
					list.add(toSelectColumn(expression()));
				}
				while (accept(","));
				expect(")");
				list.add(")");
				wi.setRightWhereExp(whereColumn(list));
			}
		}
		else if (upper.endsWith("BETWEEN"))
		{
			Vector range = arithmetic();
			range.add(expect("AND"));
			range.addAll(arithmetic());
			wi.setRightWhereExp(whereColumn(range));
		}
		else if (upper.startsWith("IS"))
		{
			if (!upper.endsWith("NULL") && !upper.endsWith("TRUE") && !upper.endsWith("FALSE") && !upper.endsWith("UNKNOWN"))
			{
				wi.setRightWhereExp(whereColumn(arithmetic()));
			}
		}
		else if ((is("ANY") || is("ALL") || is("SOME")) && isAt(1, "(") && !isAt(2, "SELECT"))
		{
			// An array operand, as in x <> ALL (CAST(ARRAY[...] AS BIGINT[]))
			Vector right = new Vector();
			right.add(next().toUpperCase(Locale.ENGLISH));
			right.addAll(arithmetic());
			wi.setRightWhereExp(whereColumn(right));
		}
		else if ((is("ANY") || is("ALL") || is("SOME")) && isAt(1, "("))
		{
			wi.setRightWhereSubQueryExp(next().toUpperCase(Locale.ENGLISH));
			expect("(");
			wi.setRightWhereSubQuery(query());
			expect(")");
		}
		else if (is("(") && isAt(1, "SELECT"))
		{
			next();
			wi.setRightWhereSubQuery(query());
			expect(")");
		}
		else
		{
			Vector right = arithmetic();
			if (upper.endsWith("LIKE") && accept("ESCAPE"))
			{
				right.add("ESCAPE");
				right.add(next());
			}
			wi.setRightWhereExp(whereColumn(right));
		}
		return wi;
	}

	private boolean isComparison()
	{
		String t = peek().toUpperCase(Locale.ENGLISH);
		if (COMPARISONS.contains(t) || t.equals("IN") || t.equals("LIKE") || t.equals("ILIKE") || t.equals("BETWEEN") || t.equals("IS") || t.equals("REGEXP") || t.equals("RLIKE") || t.equals("SOUNDS"))
		{
			return true;
		}
		String u = peek(1).toUpperCase(Locale.ENGLISH);
		return t.equals("NOT") && (u.equals("IN") || u.equals("LIKE") || u.equals("ILIKE") || u.equals("BETWEEN") || u.equals("REGEXP") || u.equals("RLIKE"));
	}

	private String comparisonOperator() throws ParseException
	{
		String op = next();
		String upper = op.toUpperCase(Locale.ENGLISH);
		if (upper.equals("NOT"))
		{
			return "NOT " + next().toUpperCase(Locale.ENGLISH);
		}
		if (upper.equals("IS"))
		{
			StringBuilder sb = new StringBuilder("IS");
			if (accept("NOT"))
			{
				sb.append(" NOT");
			}
			if (is("NULL") || is("TRUE") || is("FALSE") || is("UNKNOWN"))
			{
				sb.append(' ').append(next().toUpperCase(Locale.ENGLISH));
			}
			else if (is("DISTINCT") && isAt(1, "FROM"))
			{
				sb.append(' ').append(next().toUpperCase(Locale.ENGLISH)).append(' ').append(next().toUpperCase(Locale.ENGLISH));
			}
			return sb.toString();
		}
		if (upper.equals("SOUNDS"))
		{
			return "SOUNDS " + expect("LIKE");
		}
		return Character.isLetter(op.charAt(0)) ? upper : op;
	}

	/** Operands joined by arithmetic operators, in order. */
	private Vector arithmetic() throws ParseException
	{
		Vector parts = new Vector();
		operand(parts);
		while (true)
		{
			String t = peek().toUpperCase(Locale.ENGLISH);
			if (ARITHMETIC.contains(t) || t.equals("DIV") || t.equals("MOD") || t.equals("COLLATE"))
			{
				String op = next();
				parts.add(Character.isLetter(op.charAt(0)) ? op.toUpperCase(Locale.ENGLISH) : op);
				if (op.equals("::") || t.equals("COLLATE"))
				{
					parts.add(typeName().toString());
				}
				else
				{
					operand(parts);
				}
			}
			else
			{
				return parts;
			}
		}
	}

	private void operand(Vector parts) throws ParseException
	{
		while (is("-") || is("+") || is("~") || is("BINARY"))
		{
			parts.add(next().toUpperCase(Locale.ENGLISH));
		}
		String t = peek();
		String upper = t.toUpperCase(Locale.ENGLISH);
		if (t.isEmpty())
		{
			throw new ParseException("Unexpected end of statement");
		}
		if (t.equals("("))
		{
			next();
			if (is("SELECT"))
			{
				SelectQueryStatement sub = query();
				expect(")");
				sub.setBraces("(", ")");
				parts.add(sub);
				return;
			}
			Object inner = expression();
			if (is(","))
			{
				Vector row = new Vector();
				row.add(toSelectColumn(inner));
				while (accept(","))
				{
					row.add(",");
					row.add(toSelectColumn(expression()));
				}
				inner = row;
			}
			expect(")");
			if (inner instanceof WhereExpression && ((WhereExpression) inner).getOpenBrace() == null)
			{
				((WhereExpression) inner).setOpenBrace("(");
				((WhereExpression) inner).setCloseBrace(")");
				parts.add(inner);
			}
			else if (inner instanceof WhereItem && ((WhereItem) inner).getOpenBrace() == null)
			{
				((WhereItem) inner).setOpenBrace("(");
				((WhereItem) inner).setCloseBrace(")");
				parts.add(inner);
			}
			else
			{
				SelectColumn sc = new SelectColumn();
				if (inner instanceof Vector)
				{
					sc.setColumnExpression((Vector) inner);
				}
				else
				{
					sc.getColumnExpression().add(inner);
				}
				sc.setOpenBrace("(");
				sc.setCloseBrace(")");
				parts.add(sc);
			}
			return;
		}
		if (upper.equals("CASE"))
		{
			parts.add(caseStatement());
			return;
		}
		if (upper.equals("INTERVAL") && !isAt(1, "("))
		{
			next();
			parts.add(column(t));
			operand(parts);
			parts.add(column(next()));
			return;
		}
		if (t.startsWith("'") || Character.isDigit(t.charAt(0)) || t.startsWith(".") || t.equals("?") || t.equals("*"))
		{
			parts.add(next());
			if (t.startsWith("'"))
			{
				while (peek().startsWith("'"))
				{
					parts.add(next());
				}
			}
			return;
		}
		if (upper.equals("NULL") || upper.equals("TRUE") || upper.equals("FALSE"))
		{
			parts.add(next());
			return;
		}
		if (isWord(t) || t.startsWith("`") || t.startsWith("\"") || t.startsWith("@"))
		{
			if (KEYWORDS.contains(upper) && !upper.equals("LEFT") && !upper.equals("RIGHT") && !upper.equals("MOD") && !upper.equals("INTERVAL"))
			{
				throw new ParseException("Encountered \"" + t + "\" where an expression was expected");
			}
			next();
			if (is("(") && !t.startsWith("\"") && !t.startsWith("`"))
			{
				parts.add(functionCall(t));
				return;
			}
			List<String> names = new ArrayList<>();
			names.add(t);
			while (is("."))
			{
				next();
				if (is("*"))
				{
					next();
					parts.add(String.join(".", names));
					parts.add(".*");
					return;
				}
				names.add(next());
			}
			TableColumn tc = new TableColumn();
			tc.setColumnName(names.get(names.size() - 1));
			if (names.size() > 1)
			{
				tc.setTableName(names.get(names.size() - 2));
			}
			if (names.size() > 2)
			{
				tc.setOwnerName(String.join(".", names.subList(0, names.size() - 2)));
			}
			parts.add(tc);
			return;
		}
		throw new ParseException("Encountered \"" + t + "\" where an expression was expected");
	}

	private static TableColumn column(String name)
	{
		TableColumn tc = new TableColumn();
		tc.setColumnName(name);
		return tc;
	}

	private CaseStatement caseStatement() throws ParseException
	{
		expect("CASE");
		CaseStatement cs = new CaseStatement();
		if (!is("WHEN"))
		{
			WhereExpression operand = new WhereExpression();
			operand.getWhereItems().add(toItem(expression()));
			cs.setCaseCondition(operand);
		}
		while (accept("WHEN"))
		{
			WhenStatement when = new WhenStatement();
			when.setWhenCondition(condition());
			expect("THEN");
			when.setThenStatement(toSelectColumn(expression()));
			cs.getWhenClauseList().add(when);
		}
		if (accept("ELSE"))
		{
			cs.setElseStatement(toSelectColumn(expression()));
		}
		expect("END");
		return cs;
	}

	private FunctionCalls functionCall(String name) throws ParseException
	{
		FunctionCalls fc = new FunctionCalls();
		fc.setFunctionName(column(name));
		expect("(");
		String upper = name.toUpperCase(Locale.ENGLISH);
		if (accept(")"))
		{
			over(fc);
			return fc;
		}
		if (upper.equals("EXTRACT"))
		{
			fc.setTrailingString(next());
			fc.setFromInTrim(expect("FROM"));
		}
		else if (upper.equals("TRIM"))
		{
			if (is("LEADING") || is("TRAILING") || is("BOTH"))
			{
				fc.setArgumentQualifier(next().toUpperCase(Locale.ENGLISH));
			}
			if (!is("FROM"))
			{
				int start = pos;
				Object first = expression();
				if (is("FROM"))
				{
					fc.setTrailingString(toSelectColumn(first).toString());
				}
				else
				{
					pos = start;
				}
			}
			if (is("FROM"))
			{
				fc.setFromInTrim(expect("FROM"));
			}
		}
		else if (is("DISTINCT") || is("ALL"))
		{
			fc.setArgumentQualifier(next().toUpperCase(Locale.ENGLISH));
		}
		Vector args = new Vector();
		args.add(toSelectColumn(expression()));
		if ((upper.equals("CAST") || upper.equals("CONVERT") && is("USING")) && (is("AS") || is("USING")))
		{
			fc.setAsDatatype(next().toUpperCase(Locale.ENGLISH));
			args.add(upper.equals("CAST") ? typeName() : next());
		}
		else if (upper.equals("POSITION") && accept("IN"))
		{
			fc.setAsDatatype("IN");
			args.add(toSelectColumn(expression()));
		}
		while (accept(","))
		{
			args.add(upper.equals("CONVERT") && args.size() == 1 ? typeName() : toSelectColumn(expression()));
		}
		fc.setFunctionArguments(args);
		if (!is(")"))
		{
			StringBuilder suffix = new StringBuilder();
			int depth = 0;
			while (depth > 0 || !is(")"))
			{
				String t = next();
				depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
				suffix.append(suffix.length() > 0 ? " " : "").append(t);
			}
			fc.setArgumentsSuffix(suffix.toString());
		}
		expect(")");
		over(fc);
		return fc;
	}

	private void over(FunctionCalls fc) throws ParseException
	{
		if (is("OVER") && isAt(1, "("))
		{
			next();
			fc.setOverClause(bracketedText());
		}
	}

	private Datatype typeName() throws ParseException
	{
		StringBuilder name = new StringBuilder(next());
		while (isWord(peek()) && !KEYWORDS.contains(peek().toUpperCase(Locale.ENGLISH)) && !is(")"))
		{
			name.append(' ').append(next());
		}
		String size = null;
		if (accept("("))
		{
			StringBuilder sb = new StringBuilder();
			while (!is(")"))
			{
				sb.append(next());
			}
			expect(")");
			size = sb.toString();
		}
		while (is("[") && isAt(1, "]"))
		{
			name.append(next()).append(next());
		}
		return new Datatype(name.toString(), size);
	}
}
