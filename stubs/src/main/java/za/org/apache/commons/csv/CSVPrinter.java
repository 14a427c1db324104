// Stand-in for the maker's repackaged copy of an old commons-csv.
package za.org.apache.commons.csv;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes CSV: print adds a value to the current line, println ends it. A value is quoted when it
 * holds the delimiter, the quote, a line break, or starts or ends with a space or starts with the
 * comment character; a quote inside is doubled. A failed write throws UncheckedIOException.
 */
public class CSVPrinter
{
	private final Writer out;
	private CSVStrategy strategy = new CSVStrategy(',', '"', '#');
	private String newLine = System.lineSeparator();
	private boolean newLineStarted = true;

	public CSVPrinter(Writer out)
	{
		this.out = out;
	}

	/** The line end; null keeps the one set (the system's by default). */
	public void setNewLine(String newLine)
	{
		this.newLine = newLine == null ? this.newLine : newLine;
	}

	public void setStrategy(CSVStrategy strategy)
	{
		this.strategy = strategy;
	}

	public void print(String value)
	{
		print(value, true);
	}

	/** Adds a value to the line; with checkForEscape false it is written as it is, never quoted. */
	public void print(String value, boolean checkForEscape)
	{
		StringBuilder text = new StringBuilder();
		if (!newLineStarted)
		{
			text.append(strategy.getDelimiter());
		}
		newLineStarted = false;
		String v = value == null ? "" : value;
		char quote = strategy.getEncapsulator();
		boolean quoted = checkForEscape && !v.isEmpty() && (v.indexOf(strategy.getDelimiter()) >= 0 || v.indexOf(quote) >= 0
			|| v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0 || v.charAt(0) == ' ' || v.charAt(v.length() - 1) == ' '
			|| (strategy.getCommentStart() != CSVStrategy.COMMENTS_DISABLED && v.charAt(0) == strategy.getCommentStart()));
		if (quoted)
		{
			text.append(quote).append(v.replace(String.valueOf(quote), String.valueOf(quote) + quote)).append(quote);
		}
		else
		{
			text.append(v);
		}
		write(text.toString());
	}

	/** Ends the line and flushes the writer. */
	public void println()
	{
		write(newLine);
		try
		{
			out.flush();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		newLineStarted = true;
	}

	public void println(String[] values)
	{
		for (String value : values)
		{
			print(value);
		}
		println();
	}

	private void write(String text)
	{
		try
		{
			out.write(text);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
