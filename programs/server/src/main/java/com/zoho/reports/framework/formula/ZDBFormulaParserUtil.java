package com.zoho.reports.framework.formula;

import com.adventnet.zoho.db.parser.FunctionCallExpList;
import com.adventnet.zoho.db.parser.FunctionCalls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the parser's expression trees (tokens, function calls whose arguments are token lists)
 * into flat token lists and component lists, and formulas back into text.
 */
public class ZDBFormulaParserUtil
{
	private static final String OPERATORS = "+-*/%^&|<>=";

	/** The function call as tokens: its name, "(", the arguments separated by ",", ")". */
	public static List<String> getFuncElementsInString(FunctionCalls fc)
	{
		List<String> els = new ArrayList<String>();
		els.add(String.valueOf(fc.getFunctionName()));
		els.add("(");
		ArrayList args = fc.getFunctionArgs();
		for (int i = 0; i < args.size(); i++)
		{
			if (i > 0)
			{
				els.add(",");
			}
			Object arg = args.get(i);
			if (arg instanceof ArrayList)
			{
				els.addAll(getLinearExprListInString((ArrayList) arg));
			}
			else
			{
				addElement(els, arg);
			}
		}
		els.add(")");
		return els;
	}

	/** The expression tree as a flat list of tokens. */
	public static List<String> getLinearExprListInString(ArrayList exprList)
	{
		List<String> els = new ArrayList<String>();
		for (Object obj : exprList)
		{
			addElement(els, obj);
		}
		return els;
	}

	private static void addElement(List<String> els, Object obj)
	{
		if (obj instanceof FunctionCalls)
		{
			els.addAll(getFuncElementsInString((FunctionCalls) obj));
		}
		else if (obj instanceof ArrayList)
		{
			els.addAll(getLinearExprListInString((ArrayList) obj));
		}
		else if (obj != null)
		{
			els.add(obj.toString());
		}
	}

	/** Parses the formula and gives its tokens in order. */
	public static List<String> getParsedExprInString(String formula) throws Exception
	{
		return getLinearExprListInString(FunctionCallExpList.getFormulaExprList(formula).getExprList());
	}

	/**
	 * True when the expression has an operator outside brackets, so that it must be bracketed
	 * before it is put into another expression ("a+b" into "x*col").
	 */
	public static boolean isParanthesisNeeded(String expr)
	{
		int depth = 0;
		boolean inQuote = false;
		char quote = 0;
		String str = expr.trim();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (inQuote)
			{
				if (ch == quote)
				{
					inQuote = false;
				}
			}
			else if (ch == '\'' || ch == '"' || ch == '`')
			{
				inQuote = true;
				quote = ch;
			}
			else if (ch == '(')
			{
				depth++;
			}
			else if (ch == ')')
			{
				depth--;
			}
			else if (depth == 0 && i > 0 && (OPERATORS.indexOf(ch) >= 0 || Character.isWhitespace(ch)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The expression tree as components: a token that names a column of colMetaDataByColName
	 * (without quotes or with the base table's name) becomes a column, a variable id ("V_<id>")
	 * of varIdStringVsVarName a variable, a function call a function with its arguments. Without
	 * a column map, every quoted name or word that is no keyword and no function name is a column.
	 */
	public static ArrayList convToCompTree(ArrayList exprTree, String baseTableName, Map<String, Object[]> colMetaDataByColName, HashMap aliasMap, HashMap<String, String> varIdStringVsVarName)
	{
		ArrayList comps = new ArrayList();
		for (int i = 0; i < exprTree.size(); i++)
		{
			Object obj = exprTree.get(i);
			if (obj instanceof FunctionCalls)
			{
				FunctionCalls fc = (FunctionCalls) obj;
				List<List<ZDBFormulaComponent>> args = new ArrayList<List<ZDBFormulaComponent>>();
				for (Object arg : fc.getFunctionArgs())
				{
					ArrayList argList = arg instanceof ArrayList ? (ArrayList) arg : new ArrayList(java.util.Collections.singletonList(arg));
					args.add(getLinearExprList(convToCompTree(argList, baseTableName, colMetaDataByColName, aliasMap, varIdStringVsVarName)));
				}
				comps.add(new ZDBFormulaComponent(ZDBFormulaComponent.FUNCTION, String.valueOf(fc.getFunctionName()), null, args));
			}
			else if (obj instanceof ArrayList)
			{
				comps.add(convToCompTree((ArrayList) obj, baseTableName, colMetaDataByColName, aliasMap, varIdStringVsVarName));
			}
			else if (obj != null)
			{
				String token = obj.toString();
				Object next = i + 1 < exprTree.size() ? exprTree.get(i + 1) : null;
				boolean isFunctionName = "(".equals(next);
				ZDBFormulaComponent probe = new ZDBFormulaComponent(ZDBFormulaComponent.COLUMN, token, null, null);
				String name = probe.getName();
				String table = probe.getTable();
				Object[] meta = isFunctionName || colMetaDataByColName == null ? null : findColumn(colMetaDataByColName, name);
				if (colMetaDataByColName == null && !isFunctionName && isColumnName(token))
				{
					comps.add(new ZDBFormulaComponent(ZDBFormulaComponent.COLUMN, token, null, null));
				}
				else if (meta != null && (table == null || table.isEmpty() || table.equalsIgnoreCase(baseTableName)))
				{
					comps.add(new ZDBFormulaComponent(ZDBFormulaComponent.COLUMN, token, meta, null));
				}
				else if (!isFunctionName && varIdStringVsVarName != null && varIdStringVsVarName.containsKey(name))
				{
					comps.add(new ZDBFormulaComponent(ZDBFormulaComponent.VARIABLE, token, null, null));
				}
				else
				{
					comps.add(new ZDBFormulaComponent(ZDBFormulaComponent.OTHER, token, null, null));
				}
			}
		}
		return comps;
	}

	private static final java.util.Set<String> KEYWORDS = new java.util.HashSet<String>(java.util.Arrays.asList("and", "or", "not", "null", "is", "in", "like", "case", "when", "then", "else", "end", "true", "false", "distinct", "as", "between", "div", "mod", "interval", "year", "quarter", "month", "week", "day", "hour", "minute", "second"));

	/** A token that can only be a column: a quoted name or a word that is no keyword or number. */
	private static boolean isColumnName(String token)
	{
		if (token.startsWith("\""))
		{
			return token.length() > 2;
		}
		if (token.isEmpty() || token.startsWith("'") || !(Character.isLetter(token.charAt(0)) || token.charAt(0) == '_'))
		{
			return false;
		}
		for (char ch : token.toCharArray())
		{
			if (!(Character.isLetterOrDigit(ch) || ch == '_' || ch == '.' || ch == '"'))
			{
				return false;
			}
		}
		return !KEYWORDS.contains(token.toLowerCase());
	}

	private static Object[] findColumn(Map<String, Object[]> colMetaDataByColName, String name)
	{
		Object[] meta = colMetaDataByColName.get(name);
		if (meta == null)
		{
			meta = colMetaDataByColName.get(name.toLowerCase());
		}
		if (meta == null)
		{
			for (Map.Entry<String, Object[]> entry : colMetaDataByColName.entrySet())
			{
				if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name))
				{
					return entry.getValue();
				}
			}
		}
		return meta;
	}

	/** The component tree flattened: a function gives its name, "(", its arguments with ",", ")". */
	public static List<ZDBFormulaComponent> getLinearExprList(ArrayList compTree)
	{
		List<ZDBFormulaComponent> list = new ArrayList<ZDBFormulaComponent>();
		for (Object obj : compTree)
		{
			if (obj instanceof ArrayList)
			{
				list.addAll(getLinearExprList((ArrayList) obj));
			}
			else if (obj instanceof ZDBFormulaComponent)
			{
				addComponent(list, (ZDBFormulaComponent) obj);
			}
		}
		return list;
	}

	private static void addComponent(List<ZDBFormulaComponent> list, ZDBFormulaComponent comp)
	{
		if (comp.getType() != ZDBFormulaComponent.FUNCTION)
		{
			list.add(comp);
			return;
		}
		list.add(new ZDBFormulaComponent(ZDBFormulaComponent.OTHER, comp.toString(), null, null));
		list.add(new ZDBFormulaComponent(ZDBFormulaComponent.OTHER, "(", null, null));
		List<List<ZDBFormulaComponent>> args = comp.getArgs();
		for (int i = 0; i < args.size(); i++)
		{
			if (i > 0)
			{
				list.add(new ZDBFormulaComponent(ZDBFormulaComponent.OTHER, ",", null, null));
			}
			for (ZDBFormulaComponent arg : args.get(i))
			{
				addComponent(list, arg);
			}
		}
		list.add(new ZDBFormulaComponent(ZDBFormulaComponent.OTHER, ")", null, null));
	}

	/**
	 * The formula's text with each column that the alias map names (by its name in lower case)
	 * written as its alias; other components as they stand. Tokens are joined with a space where
	 * two words would otherwise run together.
	 */
	public static String getFormulaByAlias(List<ZDBFormulaComponent> comps, HashMap aliasMap)
	{
		StringBuilder formula = new StringBuilder();
		for (ZDBFormulaComponent comp : comps)
		{
			String text = comp.toString();
			if (comp.isColumn() && aliasMap != null)
			{
				Object alias = aliasMap.get(comp.getName().toLowerCase());
				if (alias != null)
				{
					text = alias.toString();
				}
			}
			if (formula.length() > 0 && !text.isEmpty() && isWordChar(formula.charAt(formula.length() - 1)) && isWordChar(text.charAt(0)))
			{
				formula.append(' ');
			}
			formula.append(text);
		}
		return formula.toString();
	}

	private static boolean isWordChar(char ch)
	{
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '"' || ch == '\'' || ch == '`';
	}
}
