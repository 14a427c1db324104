// Stand-in for the repackaged old CSV library's strategy (that API is not on Maven Central): the three characters a CSVPrinter writes with.
package zr.org.apache.commons.csv;

public class CSVStrategy
{
	final char delimiter;
	final char encapsulator;
	final char commentStart;

	public CSVStrategy(char delimiter, char encapsulator, char commentStart)
	{
		this.delimiter = delimiter;
		this.encapsulator = encapsulator;
		this.commentStart = commentStart;
	}
}
