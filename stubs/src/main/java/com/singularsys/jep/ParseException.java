// Stand-in for a commercial expression parser.
package com.singularsys.jep;

/** An expression that can't be read. */
public class ParseException extends Exception
{
	public ParseException(String message)
	{
		super(message);
	}
}
