// Stand-in for a commercial expression parser: arithmetic (+ - * / % ^, unary minus, brackets), numbers, quoted strings, variables and common functions.
package com.singularsys.jep;

import com.singularsys.jep.functions.IllegalParameterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses an expression once, then evaluates it with the values that its variables have at that
 * time. Variables need not be declared before parsing. Numbers are worked out as doubles; a + of
 * two strings joins them; an operator or function given anything else throws
 * IllegalParameterException.
 */
public class Jep
{
	private interface Node
	{
		Object eval() throws EvaluationException;
	}

	private final Map<String, Object> variables = new HashMap<>();
	private Node root;

	// parser state
	private String text;
	private int pos;

	public Jep()
	{
		variables.put("pi", Math.PI);
		variables.put("e", Math.E);
	}

	public void addVariable(String name, Object value)
	{
		variables.put(name, value);
	}

	/** Reads the expression; it is the one that evaluate() works out from now on. */
	public void parse(String expression) throws ParseException
	{
		text = expression;
		pos = 0;
		Node node = parseSum();
		skipSpaces();
		if (pos < text.length())
		{
			throw new ParseException("Unexpected '" + text.charAt(pos) + "' at " + (pos + 1) + " in " + expression);
		}
		root = node;
	}

	public Object evaluate() throws EvaluationException
	{
		if (root == null)
		{
			throw new EvaluationException("No expression is parsed");
		}
		return root.eval();
	}

	/**
	 * The grammar here stops at sums, so comparison and logical operators such as >, == or && give
	 * a ParseException in this stub, unlike Jep, which parses them in its standard setup.
	 */
	private Node parseSum() throws ParseException
	{
		Node left = parseProduct();
		while (true)
		{
			char op = peek();
			if (op != '+' && op != '-')
			{
				return left;
			}
			pos++;
			Node l = left;
			Node r = parseProduct();
			left = op == '+' ? () -> add(l.eval(), r.eval()) : () -> num(l.eval()) - num(r.eval());
		}
	}

	private Node parseProduct() throws ParseException
	{
		Node left = parseUnary();
		while (true)
		{
			char op = peek();
			if (op != '*' && op != '/' && op != '%')
			{
				return left;
			}
			pos++;
			Node l = left;
			Node r = parseUnary();
			if (op == '*')
			{
				left = () -> num(l.eval()) * num(r.eval());
			}
			else if (op == '/')
			{
				left = () -> num(l.eval()) / num(r.eval());
			}
			else
			{
				left = () -> num(l.eval()) % num(r.eval());
			}
		}
	}

	private Node parseUnary() throws ParseException
	{
		char op = peek();
		if (op == '-' || op == '+')
		{
			pos++;
			Node operand = parseUnary();
			return op == '-' ? () -> -num(operand.eval()) : () -> num(operand.eval());
		}
		return parsePower();
	}

	private Node parsePower() throws ParseException
	{
		Node base = parsePrimary();
		if (peek() == '^')
		{
			pos++;
			Node exponent = parseUnary();
			return () -> Math.pow(num(base.eval()), num(exponent.eval()));
		}
		return base;
	}

	private Node parsePrimary() throws ParseException
	{
		char c = peek();
		if (c == '(')
		{
			pos++;
			Node inner = parseSum();
			expect(')');
			return inner;
		}
		if (c == '"')
		{
			int end = text.indexOf('"', pos + 1);
			if (end < 0)
			{
				throw new ParseException("Unclosed string at " + (pos + 1) + " in " + text);
			}
			String value = text.substring(pos + 1, end);
			pos = end + 1;
			return () -> value;
		}
		if (Character.isDigit(c) || c == '.')
		{
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
			{
				pos++;
			}
			if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E'))
			{
				int mark = pos++;
				if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
				{
					pos++;
				}
				if (pos < text.length() && Character.isDigit(text.charAt(pos)))
				{
					while (pos < text.length() && Character.isDigit(text.charAt(pos)))
					{
						pos++;
					}
				}
				else
				{
					pos = mark;
				}
			}
			try
			{
				Double value = Double.valueOf(text.substring(start, pos));
				return () -> value;
			}
			catch (NumberFormatException e)
			{
				throw new ParseException("Bad number " + text.substring(start, pos) + " in " + text);
			}
		}
		if (Character.isLetter(c) || c == '_')
		{
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
			{
				pos++;
			}
			String name = text.substring(start, pos);
			if (peek() == '(')
			{
				pos++;
				List<Node> args = new ArrayList<>();
				if (peek() != ')')
				{
					args.add(parseSum());
					while (peek() == ',')
					{
						pos++;
						args.add(parseSum());
					}
				}
				expect(')');
				return function(name, args);
			}
			return () -> {
				if (!variables.containsKey(name))
				{
					throw new EvaluationException("Variable " + name + " has no value");
				}
				return variables.get(name);
			};
		}
		throw new ParseException(pos < text.length() ? "Unexpected '" + c + "' at " + (pos + 1) + " in " + text : "Unexpected end of " + text);
	}

	private Node function(String name, List<Node> args) throws ParseException
	{
		int n = args.size();
		switch (name)
		{
			case "abs": case "sqrt": case "exp": case "ln": case "log": case "round": case "floor": case "ceil": case "sin": case "cos": case "tan":
				arity(name, n, 1);
				Node a = args.get(0);
				return () -> unary(name, num(a.eval()));
			case "pow": case "mod":
				arity(name, n, 2);
				Node x = args.get(0);
				Node y = args.get(1);
				return name.equals("pow") ? () -> Math.pow(num(x.eval()), num(y.eval())) : () -> num(x.eval()) % num(y.eval());
			case "min": case "max":
				if (n == 0)
				{
					throw new ParseException(name + " needs at least one argument");
				}
				return () -> {
					double result = num(args.get(0).eval());
					for (int i = 1; i < n; i++)
					{
						double v = num(args.get(i).eval());
						result = name.equals("min") ? Math.min(result, v) : Math.max(result, v);
					}
					return result;
				};
			case "if":
				arity(name, n, 3);
				return () -> num(args.get(0).eval()) != 0 ? args.get(1).eval() : args.get(2).eval();
			// A function not listed above, such as asin or atan, gives a ParseException in this
			// stub, while Jep's standard function table has them.
			default:
				throw new ParseException("Unknown function " + name + " in " + text);
		}
	}

	private static Double unary(String name, double v)
	{
		switch (name)
		{
			case "abs": return Math.abs(v);
			case "sqrt": return Math.sqrt(v);
			case "exp": return Math.exp(v);
			case "ln": return Math.log(v);
			case "log": return Math.log10(v);
			case "round": return (double) Math.round(v);
			case "floor": return Math.floor(v);
			case "ceil": return Math.ceil(v);
			case "sin": return Math.sin(v);
			case "cos": return Math.cos(v);
			default: return Math.tan(v);
		}
	}

	private static void arity(String name, int given, int wanted) throws ParseException
	{
		if (given != wanted)
		{
			throw new ParseException(name + " takes " + wanted + " argument(s), not " + given);
		}
	}

	private static Object add(Object l, Object r) throws IllegalParameterException
	{
		if (l instanceof String && r instanceof String)
		{
			return (String) l + r;
		}
		return num(l) + num(r);
	}

	private static double num(Object value) throws IllegalParameterException
	{
		if (value instanceof Number)
		{
			return ((Number) value).doubleValue();
		}
		throw new IllegalParameterException("Not a number: " + value);
	}

	private char peek()
	{
		skipSpaces();
		return pos < text.length() ? text.charAt(pos) : '\0';
	}

	private void skipSpaces()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
		{
			pos++;
		}
	}

	private void expect(char c) throws ParseException
	{
		if (peek() != c)
		{
			throw new ParseException("'" + c + "' expected at " + (pos + 1) + " in " + text);
		}
		pos++;
	}
}
