// Stand-in for the repackaged old CSV library's printer (that API is not on Maven Central): writes values as CSV records.
package zr.org.apache.commons.csv;

import java.io.IOException;
import java.io.Writer;

public class CSVPrinter
{
	private final Writer out;
	private CSVStrategy strategy = new CSVStrategy(',', '"', '#');
	private boolean newLine = true;

	public CSVPrinter(Writer out)
	{
		this.out = out;
	}

	public void setStrategy(CSVStrategy strategy)
	{
		this.strategy = strategy;
	}

	/**
	 * Writes one value of the current record. A value holding the delimiter, the encapsulator, a
	 * line break, outer blanks or a leading comment character is encapsulated, with the
	 * encapsulator doubled inside; null is written as an empty value.
	 */
	public void print(String value) throws IOException
	{
		if (!newLine)
		{
			out.write(strategy.delimiter);
		}
		newLine = false;
		if (value == null || value.isEmpty())
		{
			return;
		}
		char q = strategy.encapsulator;
		boolean quote = value.charAt(0) == strategy.commentStart || Character.isWhitespace(value.charAt(0)) || Character.isWhitespace(value.charAt(value.length() - 1));
		for (int i = 0; i < value.length() && !quote; i++)
		{
			char c = value.charAt(i);
			quote = c == strategy.delimiter || c == q || c == '\n' || c == '\r';
		}
		if (!quote)
		{
			out.write(value);
			return;
		}
		out.write(q);
		out.write(value.replace(String.valueOf(q), "" + q + q));
		out.write(q);
	}

	/** Ends the current record. */
	public void println() throws IOException
	{
		out.write('\n');
		out.flush();
		newLine = true;
	}
}
