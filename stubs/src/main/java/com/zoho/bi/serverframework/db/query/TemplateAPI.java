// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db.query;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Named SQL templates. A list file names one SQL file per line (relative to the list file, '#'
 * starts a comment); in a SQL file a line "[Name]" starts the template Name, which runs to the
 * next such line. In a template ${KEY} takes the value of KEY as SQL literals and #{KEY} takes it
 * as plain text (names of tables or columns). A literal is NULL for null or NULL_OBJECT, the number
 * or boolean itself, else the text in single quotes; an array or collection gives its items
 * separated by commas, and an array or collection of rows gives "(a, b), (c, d)".
 */
public final class TemplateAPI
{
	/** A value that stands for SQL NULL. */
	public static final Object NULL_OBJECT = new Object()
	{
		@Override
		public String toString()
		{
			return "NULL";
		}
	};

	private static final Map<String, String> TEMPLATES = new ConcurrentHashMap<>();
	private static final Pattern HEADER = Pattern.compile("^\\[([^\\]]+)\\]\\s*$");
	private static final Pattern PLACEHOLDER = Pattern.compile("([$#])\\{([A-Za-z0-9_]+)\\}");

	private TemplateAPI()
	{
	}

	/** Loads the SQL files that each list file names. */
	public static void loadListedSQLFiles(String[] listFiles) throws IOException
	{
		for (String listFile : listFiles)
		{
			File list = new File(listFile);
			if (!list.exists())
			{
				continue;
			}
			for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8))
			{
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#"))
				{
					File sqlFile = new File(line);
					loadSQLFile(sqlFile.isAbsolute() ? sqlFile : new File(list.getParentFile(), line));
				}
			}
		}
	}

	private static void loadSQLFile(File file) throws IOException
	{
		String name = null;
		StringBuilder sql = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			Matcher m = HEADER.matcher(line);
			if (m.matches())
			{
				put(name, sql);
				name = m.group(1).trim();
				sql.setLength(0);
			}
			else if (name != null)
			{
				sql.append(line).append('\n');
			}
		}
		put(name, sql);
	}

	private static void put(String name, StringBuilder sql)
	{
		if (name != null)
		{
			TEMPLATES.put(name, sql.toString().trim());
		}
	}

	/** Every loaded template, by name (read only). */
	public static Map<String, String> getQueryMap()
	{
		return java.util.Collections.unmodifiableMap(TEMPLATES);
	}

	static String getTemplate(String name)
	{
		String sql = TEMPLATES.get(name);
		if (sql == null)
		{
			throw new IllegalArgumentException("No SQL template named " + name);
		}
		return sql;
	}

	/** The template with its placeholders filled from the key-value pairs of each given array. */
	static String fill(String name, Object[][]... valueSets)
	{
		String sql = getTemplate(name);
		Matcher m = PLACEHOLDER.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find())
		{
			Object[] pair = find(m.group(2), valueSets);
			if (pair == null)
			{
				throw new IllegalArgumentException("No value for " + m.group(2) + " in SQL template " + name);
			}
			String text = "$".equals(m.group(1)) ? literal(pair[1]) : plain(pair[1]);
			m.appendReplacement(out, Matcher.quoteReplacement(text));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static Object[] find(String key, Object[][][] valueSets)
	{
		for (Object[][] values : valueSets)
		{
			if (values != null)
			{
				for (Object[] pair : values)
				{
					if (pair != null && pair.length > 1 && key.equals(pair[0]))
					{
						return pair;
					}
				}
			}
		}
		return null;
	}

	static Object[][] toPairs(Map<String, ?> values)
	{
		if (values == null)
		{
			return null;
		}
		Object[][] pairs = new Object[values.size()][];
		int i = 0;
		for (Map.Entry<String, ?> e : values.entrySet())
		{
			pairs[i++] = new Object[] {e.getKey(), e.getValue()};
		}
		return pairs;
	}

	private static String plain(Object value)
	{
		if (value == null)
		{
			return "";
		}
		if (value instanceof Collection || value.getClass().isArray())
		{
			// Items that are rows (arrays) go in parentheses: "(a, b), (c, d)".
			StringBuilder sb = new StringBuilder();
			for (Object item : items(value))
			{
				sb.append(sb.length() > 0 ? "," : "").append(item);
			}
			return sb.toString();
		}
		return String.valueOf(value);
	}

	private static String literal(Object value)
	{
		if (value == null || value == NULL_OBJECT)
		{
			return "NULL";
		}
		if (value instanceof Number || value instanceof Boolean)
		{
			return value.toString();
		}
		if (value instanceof Collection || value.getClass().isArray())
		{
			// Items that are rows (arrays) go in parentheses: "(a, b), (c, d)".
			StringBuilder sb = new StringBuilder();
			for (Object item : items(value))
			{
				String text = literal(item);
				sb.append(sb.length() > 0 ? ", " : "").append(item instanceof Object[] ? "(" + text + ")" : text);
			}
			return sb.toString();
		}
		// PostgreSQL's text holds no NUL character (the code's "no character", e.g. an import's comment character): it is left out.
		return "'" + value.toString().replace("'", "''").replace("\0", "") + "'";
	}

	private static Collection<?> items(Object value)
	{
		if (value instanceof Collection)
		{
			return (Collection<?>) value;
		}
		if (value instanceof Object[])
		{
			return Arrays.asList((Object[]) value);
		}
		Object[] items = new Object[Array.getLength(value)];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = Array.get(value, i);
		}
		return Arrays.asList(items);
	}
}
