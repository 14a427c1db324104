// Stand-in for the maker's repackaged copy of an old commons-csv.
package za.org.apache.commons.csv;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes CSV: print adds a value to the current line, println ends it. A value is quoted when it
 * holds the delimiter, the quote, a line break, or starts or ends with a space or starts with the
 * comment character; a quote inside is doubled.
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

	public void setNewLine(String newLine)
	{
		this.newLine = newLine;
	}

	public void setStrategy(CSVStrategy strategy)
	{
		this.strategy = strategy;
	}

	public void print(String value) throws IOException
	{
		print(value, true);
	}

	/** Adds a value to the line; with checkForEscape false it is written as it is, never quoted. */
	public void print(String value, boolean checkForEscape) throws IOException
	{
		if (!newLineStarted)
		{
			out.write(strategy.getDelimiter());
		}
		newLineStarted = false;
		String v = value == null ? "" : value;
		if (!checkForEscape)
		{
			out.write(v);
			out.flush();
			return;
		}
		char quote = strategy.getEncapsulator();
		boolean quoted = !v.isEmpty() && (v.indexOf(strategy.getDelimiter()) >= 0 || v.indexOf(quote) >= 0 || v.indexOf('\n') >= 0
			|| v.indexOf('\r') >= 0 || v.charAt(0) == ' ' || v.charAt(v.length() - 1) == ' '
			|| (strategy.getCommentStart() != CSVStrategy.COMMENTS_DISABLED && v.charAt(0) == strategy.getCommentStart()));
		if (quoted)
		{
			out.write(quote + v.replace(String.valueOf(quote), String.valueOf(quote) + quote) + quote);
		}
		else
		{
			out.write(v);
		}
		out.flush();
	}

	public void println() throws IOException
	{
		out.write(newLine);
		out.flush();
		newLineStarted = true;
	}

	public void println(String[] values) throws IOException
	{
		for (String value : values)
		{
			print(value);
		}
		println();
	}
}
