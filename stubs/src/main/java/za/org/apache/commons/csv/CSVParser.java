// Stand-in for the maker's repackaged copy of an old commons-csv.
package za.org.apache.commons.csv;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV records one at a time. A value may be enclosed in the strategy's encapsulator, which
 * lets it hold delimiters and line breaks; a doubled encapsulator inside stands for one. Empty
 * lines and, when the strategy has a comment start, lines beginning with it are skipped. Line
 * breaks are \n, \r\n or \r.
 */
public class CSVParser
{
	private final PushbackReader in;
	private final CSVStrategy strategy;
	private int lineNumber;

	public CSVParser(Reader input, CSVStrategy strategy)
	{
		this.in = new PushbackReader(input, 1);
		this.strategy = strategy;
	}

	/** The number of line breaks read so far. */
	public int getLineNumber()
	{
		return lineNumber;
	}

	/** The values of the next record, or null at the end of the input. */
	public String[] getLine() throws IOException
	{
		int c;
		while (true)
		{
			c = in.read();
			if (c == -1)
			{
				return null;
			}
			if (isLineBreak(c))
			{
				endLine(c);
				continue;
			}
			if (strategy.getCommentStart() != CSVStrategy.COMMENTS_DISABLED && c == strategy.getCommentStart())
			{
				while ((c = in.read()) != -1 && !isLineBreak(c))
				{
				}
				if (c != -1)
				{
					endLine(c);
				}
				continue;
			}
			in.unread(c);
			break;
		}
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		char quote = strategy.getEncapsulator();
		boolean quoted = false;
		boolean atStart = true;
		while (true)
		{
			c = in.read();
			if (quoted)
			{
				if (c == -1)
				{
					throw new IOException("(line " + (lineNumber + 1) + ") end of input inside an encapsulated value");
				}
				if (c == quote)
				{
					int next = in.read();
					if (next == quote)
					{
						value.append(quote);
						continue;
					}
					if (next != -1)
					{
						in.unread(next);
					}
					quoted = false;
					continue;
				}
				if (c == '\n' || (c == '\r' && peek() != '\n'))
				{
					lineNumber++;
				}
				value.append((char) c);
				continue;
			}
			if (c == -1 || isLineBreak(c))
			{
				values.add(value.toString());
				if (c != -1)
				{
					endLine(c);
				}
				return values.toArray(new String[0]);
			}
			if (c == strategy.getDelimiter())
			{
				values.add(value.toString());
				value.setLength(0);
				atStart = true;
				continue;
			}
			if (c == quote && atStart)
			{
				quoted = true;
				atStart = false;
				continue;
			}
			atStart = false;
			value.append((char) c);
		}
	}

	private static boolean isLineBreak(int c)
	{
		return c == '\n' || c == '\r';
	}

	/** Counts the line break c, taking the \n of a \r\n pair with it. */
	private void endLine(int c) throws IOException
	{
		if (c == '\r')
		{
			int next = in.read();
			if (next != '\n' && next != -1)
			{
				in.unread(next);
			}
		}
		lineNumber++;
	}

	private int peek() throws IOException
	{
		int next = in.read();
		if (next != -1)
		{
			in.unread(next);
		}
		return next;
	}
}
