// Stand-in for the maker's repackaged copy of an old commons-csv.
package za.org.apache.commons.csv;

/** How CSV is read and written: the value delimiter, the quote around values and the comment start. */
public class CSVStrategy
{
	/** The comment start that means comments are not recognised. */
	public static final char COMMENTS_DISABLED = (char) 0;
	/** Commas, double quotes and no comments. */
	public static final CSVStrategy DEFAULT_STRATEGY = new CSVStrategy(',', '"', COMMENTS_DISABLED);

	private char delimiter;
	private char encapsulator;
	private char commentStart;

	public CSVStrategy(char delimiter, char encapsulator, char commentStart)
	{
		this.delimiter = delimiter;
		this.encapsulator = encapsulator;
		this.commentStart = commentStart;
	}

	public char getDelimiter()
	{
		return delimiter;
	}

	public void setDelimiter(char delimiter)
	{
		this.delimiter = delimiter;
	}

	public char getEncapsulator()
	{
		return encapsulator;
	}

	public void setEncapsulator(char encapsulator)
	{
		this.encapsulator = encapsulator;
	}

	public char getCommentStart()
	{
		return commentStart;
	}
}
