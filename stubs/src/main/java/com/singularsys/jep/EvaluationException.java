// Stand-in for a commercial expression parser.
package com.singularsys.jep;

/** An expression that can't be worked out with the values given. */
public class EvaluationException extends Exception
{
	public EvaluationException(String message)
	{
		super(message);
	}
}
